/*
 * Merges plugin configuration values into MQ_HOME/config/ConfigValues.xml by running the
 * XMLconfigPluginMerge script for the current OS. If the core file exists, it is moved to a .orig
 * file that becomes the merge input, and the merge output goes back to the original path.
 * Otherwise the missing core path is the input and a .bakup file is the output. The script's
 * output goes into the log, and success requires both a zero exit code and an existing destination
 * file. If the destination is missing, the source is copied back to it.
 */
package com.tibco.mdm.configurator.addonPlugins;

import com.tibco.mdm.configurator.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

/**
 * This class will merge the plugin config values to core config values
 */
public class InstallConfigValues extends IPluginInstaller {
	
	/**
	 * This is relative to ConfigUtil.getMqHome(), where the base class deletes and writes the log.
	 */
	String logFileName ="/log/installConfigValues.log";
		

	/* (non-Javadoc)
	 * @see com.tibco.mdm.configurator.addonPlugins.IPluginInstaller#execute(java.util.Map)
	 */
	
	public Result execute(Map<String, String> customValues) {
		long start = System.currentTimeMillis();
		boolean result = false;
		StringBuilder output = new StringBuilder();
		String sourceFileName=null;
		String destFileName=null;
		try {
			String MQ_HOME = customValues.get("MQ_HOME");
			String coreConfigValues = MQ_HOME+"/config/ConfigValues.xml";
			logger.debug(" In InstallConfigValues execute. configValues :-"+coreConfigValues);
			deleteLogFile(logFileName);

			File coreConfigValuesFile =  new File(coreConfigValues);
			String[] commandArgs = null;
			if(coreConfigValuesFile.exists()){

				// An existing .orig file is removed first so the rename has a free target.
				File backupfile = new File(coreConfigValuesFile.getAbsolutePath()+".orig");
				if(backupfile.exists()){
					backupfile.delete();
				}
				// File.renameTo can fail depending on the platform. The fallback copy leaves the
				// original in place.
				if(!coreConfigValuesFile.renameTo(backupfile)) {
					ConfigUtil.copyDirectory(coreConfigValuesFile, backupfile, output);
				}
				// For example, MQ_HOME/config/ConfigValues.xml gives -prop
				// ...ConfigValues.xml.orig and -xmlout ...ConfigValues.xml.
				sourceFileName = coreConfigValuesFile.getAbsolutePath()+".orig";
				destFileName = coreConfigValuesFile.getAbsolutePath();
				
			}else{
				output.append("\n").append(coreConfigValuesFile.getAbsolutePath()).append(" Does not exists");
				// Here the input is the nonexistent core path and the output is
				// ConfigValues.xml.bakup.
				sourceFileName = coreConfigValuesFile.getAbsolutePath();
				destFileName = coreConfigValuesFile.getAbsolutePath()+".bakup";
			}
			logger.debug(" Source File :- "+sourceFileName +": destFileName :"+destFileName);
			String pluginConfigvalues = customValues.get("pluginConfigValues");
			// call tool to merge config values to core config values.
			if(ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")){
				ArrayList<String> arguments = new ArrayList<String>();
				int index = 0;
				String command = MQ_HOME+"/bin/XMLconfigPluginMerge.bat";
				arguments.add(index++, "cmd.exe");
				arguments.add(index++, "/c");
				arguments.add(index++, command );
				arguments.add(index++, "-GDSN");
				arguments.add(index++, "-prop");
				arguments.add(index++, sourceFileName );
				arguments.add(index++, "-xmlin");
				arguments.add(index++, pluginConfigvalues );
				arguments.add(index++, "-xmlout");
				arguments.add(index, destFileName );
				commandArgs = arguments.toArray(new String[0]);
				logger.debug("Commands "+arguments);
			}else{
				// String.valueOf passes a missing pluginConfigValues as the text "null".
				String command =MQ_HOME+"/bin/XMLconfigPluginMerge.sh";
				// paths are passed as positional arguments so the shell never parses them
				commandArgs = new String[]{"sh" , "-c", "\"$0\" \"$@\"", command, "-GDSN", "-prop", sourceFileName,
						"-xmlin", String.valueOf(pluginConfigvalues), "-xmlout", destFileName};
			}
			logger.debug(" command :- "+commandArgs);
			ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			// The child process starts with a copy of the current environment, plus these
			// overrides. MQ_CONFIG_FILE points at the merge input.
			Map<String, String> env =  processbuilder.environment();
			env.put("MQ_HOME", MQ_HOME);
			env.put("MQ_CONFIG_FILE", sourceFileName);
			env.put("NODE_ID", "Member1");
			env.put("MQ_LOG", MQ_HOME+"/log");
			processbuilder.directory(new File(MQ_HOME));
			// With stderr merged into stdout, reading stdout to its end before waitFor collects
			// all output and keeps the child from blocking on a full pipe.
			processbuilder.redirectErrorStream(true);
			Process process = processbuilder.start();
			String currentLine;
			BufferedReader inStream  = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((currentLine=  inStream.readLine()) != null) {
				output.append("\n").append(currentLine);
			}

			int exitValue = process.waitFor();
			BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while ((currentLine = errStream.readLine()) != null) {
				output.append("\n").append(currentLine);
			}
			
			inStream.close();			
			errStream.close();
			// Only exit code 0 counts as a successful merge.
			result = 0 == exitValue;
		} catch (Exception exc) {
			result = false;
			exc.printStackTrace();
			output.append("ERROR : - ").append(exc.getMessage());

		}
		// This check also runs after an exception and can only lower the result.
		if(!checkConfigValueExists(destFileName,sourceFileName,output)){
			result = false;
		}
		long end = System.currentTimeMillis();
		output.append("\n Time taken for installing configvalues :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end-start)).append("ms");
		prepareLogFile(logFileName,output);
		logger.debug(" Configvalues installation :- "+result);
		return new Result(result,logFileName);

	}

	/**
	 * Returns false if the destination file is missing and copies the source back to it. In the
	 * existing-core case, this restores ConfigValues.xml from the .orig file.
	 */
	private boolean checkConfigValueExists(String destFileName, String sourceFileName,StringBuilder output) {
		boolean result = true;
		File destFile = new File(destFileName);
		if(!destFile.exists()){
			output.append("\n Error :- ").append(destFile.getAbsolutePath()).append(" is not migrated. Reverting the original file back.");
			result = false;
			File sourceFile = new File(sourceFileName);
			ConfigUtil.copyDirectory(sourceFile,destFile,output);
		}
		return result;
	}

}
