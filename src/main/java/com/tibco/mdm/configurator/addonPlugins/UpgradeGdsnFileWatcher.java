/*
 * Merges the GDSN plugin's FileWatcher configuration into FileWatcher.xml under MQ_HOME/config by
 * running the fileWatcherMergeUtil script. It first moves or copies the current file to
 * FileWatcher.xml.orig. The script gets that backup as -prop and the plugin's FileWatcher.gdsn.xml
 * as -xmlin, and writes to the FileWatcher.xml path. Success means exit code 0. If FileWatcher.xml
 * is then missing while the backup exists, the backup is renamed back; output and elapsed time go
 * to the log through prepareLogFile.
 */
package com.tibco.mdm.configurator.addonPlugins;

import com.tibco.mdm.configurator.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

/**
 * This plugin will merge the GDSN version of fileWatcher with the
 * MDM FileWatcher.xml.
 * 
 */
public class UpgradeGdsnFileWatcher extends IPluginInstaller  {

	//to holds log location
	String fileName = "/log/upgradeGdsnFileWatcher.log"; //NON-NLS-1$
	private final static String SEP = "/"; //NON-NLS-1$
	
	/**
	 * result starts false and becomes true only when the merge process exits with 0.
	 */
	@Override
	public Result execute(final Map<String, String> customValues) {
		final long start = System.currentTimeMillis();
		final StringBuilder output = new StringBuilder();
		boolean result = false;
		String fileWatcherFileName = null;
		final String MQ_HOME =  customValues.get("MQ_HOME"); //NON-NLS-1$
		try {
			String backUpOrginalFile = null;
			final String GDSN_HOME = customValues.get("Plugin_Location"); //NON-NLS-1$
			fileWatcherFileName = MQ_HOME +"/config/FileWatcher.xml"; //NON-NLS-1$
			final String gdsnFileWatcher = GDSN_HOME + "/config/FileWatcher.gdsn.xml"; //NON-NLS-1$
			
			/*Making a backup copy of original file*/
			output.append("\n Calling batch file FileWatcher"); //NON-NLS-1$
			backUpOrginalFile = fileWatcherFileName + ".orig"; //NON-NLS-1$
			final File fileWatcherFile = new File(fileWatcherFileName);
			// If the rename fails, any existing backup is deleted and the file is copied instead,
			// so the original stays in place.
			if(!fileWatcherFile.renameTo(new File(backUpOrginalFile))) {
				final File destFile = new File(backUpOrginalFile);
				destFile.delete();
				ConfigUtil.copyDirectory(fileWatcherFile,destFile,output);
			}
			
			String[] commandArgs = null;
			if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
				final ArrayList<String> arguments = new ArrayList<String>();
				int index =0;
				final String command =  MQ_HOME+"/bin/fileWatcherMergeUtil.bat"; //NON-NLS-1$
				arguments.add(index++,"cmd.exe"); //NON-NLS-1$
				arguments.add(index++,"/c"); //NON-NLS-1$
				arguments.add(index++,command);
				// Both systems use the same argument order: -72_82, then -prop with the backup,
				// -xmlin with the GDSN file and -xmlout with the live FileWatcher.xml path.
				arguments.add(index++,"-72_82"); //NON-NLS-1$
				arguments.add(index++,"-prop"); //NON-NLS-1$
				arguments.add(index++,backUpOrginalFile);
				arguments.add(index++,"-xmlin"); //NON-NLS-1$
				arguments.add(index++,gdsnFileWatcher);
				arguments.add(index++,"-xmlout"); //NON-NLS-1$
				arguments.add(index,fileWatcherFileName);
				commandArgs = arguments.toArray(new String[0]);
			} else  {
				final String command =  MQ_HOME+"/bin/fileWatcherMergeUtil.sh"; //NON-NLS-1$
				// As with the Windows list, "$0" "$@" passes each later value to the script as its
				// own argument.
				commandArgs = new String[] { "sh", "-c", "\"$0\" \"$@\"", command, "-72_82", "-prop", backUpOrginalFile, //NON-NLS-1$
						"-xmlin", gdsnFileWatcher, "-xmlout", fileWatcherFileName }; //NON-NLS-1$
			}
			final ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			final Map<String, String> env = processbuilder.environment();
			env.put("MQ_HOME", MQ_HOME); //NON-NLS-1$
			env.put("MQ_CONFIG_FILE",MQ_HOME +"/config/ConfigValues.xml"); //NON-NLS-1$
			// MQ_COMMON_DIR comes from cim.support.plugin.common, and NODE_ID is fixed to Member1.
			env.put("MQ_COMMON_DIR",customValues.get("cim.support.plugin.common")); //NON-NLS-1$
			env.put("NODE_ID", "Member1"); //NON-NLS-1$
			env.put("MQ_LOG", MQ_HOME +"/log"); //NON-NLS-1$
			processbuilder.directory(new File(MQ_HOME+"/bin")); //NON-NLS-1$
			// With stderr merged into stdout, the first loop collects all output and the
			// error-stream loop reads nothing.
			processbuilder.redirectErrorStream(true);
			final Process process = processbuilder.start();
			BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String currentLine = null;
			while ((currentLine = inStream.readLine()) != null) {
				output.append("\n").append(currentLine); //NON-NLS-1$
			}
			BufferedReader errStream =new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while ((currentLine = errStream.readLine()) != null) {
				output.append("\n").append(currentLine); //NON-NLS-1$
			}
			final int exitValue = process.waitFor();
			inStream.close();
			errStream.close();
			result = 0 == exitValue;
		} catch (final Exception exc) {
			exc.printStackTrace();
			logger.debug("The exception has occured while process.."+exc.getMessage()); //NON-NLS-1$
			output.append("\nThe exception has occured while process..").append(exc.getMessage()); //NON-NLS-1$
			result=false;
		}
		// Runs after both success and failure. If the merge left no FileWatcher.xml but the backup
		// exists, the backup is renamed back; if a file was written, the backup stays.
		final File fileWatcherFile = new File(MQ_HOME+"/config/FileWatcher.xml"); //NON-NLS-1$
		final File newVersionFileWatcher = new File(MQ_HOME+"/config/FileWatcher.xml.orig"); //NON-NLS-1$
		if (!fileWatcherFile.exists() && newVersionFileWatcher.exists()) {
			output.append("\n File migration was not successfull. so reverting back. "); //NON-NLS-1$
			newVersionFileWatcher.renameTo(new File(MQ_HOME+"/config/FileWatcher.xml")); //NON-NLS-1$
		}
		// The elapsed time includes the backup, the merge and any restore.
		final long end = System.currentTimeMillis();
		output.append("\n Time taken for upgrading filewatcher :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end-start)).append("ms"); //NON-NLS-1$
		prepareLogFile(fileName, output);
		return new Result(result, fileName);
	}

}
