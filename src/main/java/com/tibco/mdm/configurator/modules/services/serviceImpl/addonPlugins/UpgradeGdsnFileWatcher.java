/*
 * Merges the plugin's file-watcher settings into MQ_HOME/config/FileWatcher.xml by running
 * fileWatcherMergeUtil. The live file is first moved to FileWatcher.xml.orig. The merge reads that
 * backup and the plugin's FileWatcher.gdsn.xml, and writes the live path again. If the live file
 * is missing afterwards while the backup exists, the backup is renamed back. Success means only a
 * zero exit value. Output and result are locals, so calls on this default-scoped bean share no run
 * state, and everything is written once through prepareLogFile.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl.addonPlugins;

import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UpgradeGdsnFileWatcher extends IPluginInstaller{
	String fileName = "/log/upgradeGdsnFileWatcher.log";
	private static final String SEP = "/";
	@Resource private ApplicationContext applicationContext;

	@Override
	public Result execute(Map<String, String> customValues) {
		long start = System.currentTimeMillis();
		StringBuilder output = new StringBuilder();
		boolean result = false;
		String MQ_HOME = customValues.get("MQ_HOME");
		try {
			String backUpOrginalFile = null;
			String fileWatcherFileName = null;
			String GDSN_HOME =  customValues.get("Plugin_Location");
			fileWatcherFileName =  MQ_HOME + "/config/FileWatcher.xml";
			String gdsnFileWatcher = GDSN_HOME + "/config/FileWatcher.gdsn.xml";
			output.append("\n Calling batch file FileWatcher");
			backUpOrginalFile = fileWatcherFileName + ".orig";
			File fileWatcherFile = new File(fileWatcherFileName);
			// If the rename fails, any existing .orig is deleted and the file is copied instead,
			// which leaves FileWatcher.xml in place.
			if (!fileWatcherFile.renameTo( new File( backUpOrginalFile ) )) {
				File destFile = new File(backUpOrginalFile);
				destFile.delete();
				ConfigUtil.copyDirectory(fileWatcherFile, destFile, output);
			}
			String[] commandArgs = null;
			if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
				ArrayList<String> arguments = new ArrayList<>();
				int index = 0;
				String command = MQ_HOME + "/bin/fileWatcherMergeUtil.bat";
				arguments.add(index++, "cmd.exe");
				arguments.add(index++, "/c");
				arguments.add(index++, command);
				// The merge reads the backup path given after -prop, so the backup must exist
				// before the process starts. The -72_82 flag is passed as it stands.
				arguments.add(index++, "-72_82");
				arguments.add(index++, "-prop");
				arguments.add(index++, backUpOrginalFile);
				arguments.add(index++, "-xmlin");
				arguments.add(index++, gdsnFileWatcher);
				arguments.add(index++, "-xmlout");
				arguments.add(index , fileWatcherFileName);
				commandArgs = arguments.toArray(new String[0]);
			}else {
				String command = MQ_HOME + "/bin/fileWatcherMergeUtil.sh";
				// the paths are handed to the script as separate arguments so the shell does not interpret them
				commandArgs = new String[] { "sh", "-c", "\"$0\" \"$@\"", command, "-72_82", "-prop", backUpOrginalFile,
						"-xmlin", gdsnFileWatcher, "-xmlout", fileWatcherFileName };
			}
			ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			Map<String, String> env = processbuilder.environment();
			env.put("MQ_HOME", MQ_HOME);
			env.put("MQ_CONFIG_FILE", MQ_HOME + "/config/ConfigValues.xml");
			env.put("MQ_COMMON_DIR", customValues.get("cim.support.plugin.common"));
			env.put("NODE_ID", "Member1");
			env.put("MQ_LOG", MQ_HOME + "/log");
			
			processbuilder.directory(new File(MQ_HOME + "/bin"));
			processbuilder.redirectErrorStream(true);
			Process process = processbuilder.start();
			BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String currentLine;
			while ((currentLine = inStream.readLine()) != null) {
				output.append("\n").append(currentLine);
			}
			BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while ((currentLine = errStream.readLine()) != null) {
				output.append("\n").append(currentLine);
			}
			// Only a zero exit value counts as success here; the captured output is logged but
			// never scanned.
			int exitValue = process.waitFor();
			inStream.close();
			errStream.close();
			result = 0 == exitValue;
		} catch (Exception exc) {
			exc.printStackTrace();
			logger.debug("The exception has occured while process.." + exc.getMessage());
			output.append("\nThe exception has occured while process..").append(exc.getMessage());
			result = false;
		}
		File fileWatcherFile = new File(MQ_HOME + "/config/FileWatcher.xml");
		File newVersionFileWatcher = new File(MQ_HOME + "/config/FileWatcher.xml.orig");
		// If the rename succeeded but the merge never wrote FileWatcher.xml, for example because
		// the script could not start, the backup is moved back. This check runs whatever result
		// is.
		if (!fileWatcherFile.exists() && newVersionFileWatcher.exists()) {
			output.append("\n File migration was not successfull. so reverting back. ");
			newVersionFileWatcher.renameTo(new File(MQ_HOME + "/config/FileWatcher.xml"));
		}
		long end = System.currentTimeMillis();
		output.append("\n Time taken for upgrading filewatcher :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end - start)).append("ms");
		prepareLogFile(fileName, output);
		return applicationContext.getBean(Result.class).setInstalled(result).setLogFile(fileName);
	}
}
