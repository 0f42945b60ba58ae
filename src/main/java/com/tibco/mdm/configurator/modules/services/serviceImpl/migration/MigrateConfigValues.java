package com.tibco.mdm.configurator.modules.services.serviceImpl.migration;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * the purpose of this class is Update the ConfigValues.xml. Use a utility
 * method to Update the config Values.xml with the values of the old version.
 * 
 * The ConfigValues.xml file is not updated only if there is an exception.
 */
@Configuration
public class MigrateConfigValues implements IMigrate {
	private String fileName = "/log/configValues.log";

	/**
	 * Set on each migrate call. prepareLogFile and deleteLogFile read it, so they must run after
	 * it is assigned.
	 */
	private String MQ_HOME = null;

	static AFFLogger logger = AFFLoggerFactory.getLogger(MigrateConfigValues.class);

	@Resource
	private ApplicationContext applicationContext;

	/**
	 * Back up the config values.xml and merge the old config values in to it
	 * using the Merge utility. The bus, queue and log properties are passed only
	 * when migrating from version 70.
	 * 
	 */
	@Override
	public Result migrate(String fromVersion, String toVersion, Map<String, String> customValues) {
		long start = System.currentTimeMillis();
		boolean result = false;
		StringBuilder output = new StringBuilder();
		logger.debug("MigrateConfigValues : - from version -" + fromVersion + " to version - " + toVersion);
		output.append("MigrateConfigValues : - from version -").append(fromVersion).append(" to version - ").append(toVersion);
		String orginalFileName = null;
		String mergedFileName = null;
		try {
			/** get the MQ_HOME of the application. */
			MQ_HOME = customValues.get("MQ_HOME");
			/** delete the old log file. */
			deleteLogFile();
			List<String> arguments = new ArrayList<>();
			int index = 0;
			/** version argument for the merge utility. */
			StringBuilder version = new StringBuilder().append("-").append(fromVersion).append("_").append(toVersion);
			String commandArgs[] = null;
			File orginialConfigFile = new File(customValues.get("MQ_CONFIG_FILE"));
			if (orginialConfigFile.exists()) {
				// An older ".orig" is removed first because renameTo can fail when the target
				// already exists.
				File backupfile = new File(orginialConfigFile.getAbsolutePath() + ".orig");
				if (backupfile.exists()) {
					backupfile.delete();
				}
				// The untouched config moves to ".orig" and a copy is placed at the original name.
				// For example, the tool reads ConfigValues.xml.orig and writes ConfigValues.xml.
				orginialConfigFile.renameTo(new File(orginialConfigFile.getAbsolutePath() + ".orig"));
				orginalFileName = orginialConfigFile.getAbsolutePath() + ".orig";
				mergedFileName = orginialConfigFile.getAbsolutePath();
				ConfigUtil.copyFiles(orginalFileName, mergedFileName, false);
			} else {
				output.append("\n").append(orginialConfigFile.getAbsolutePath()).append(" Does not exists");
				// With no current file, the tool reads the missing path and writes to the ".bakup"
				// path instead.
				orginalFileName = orginialConfigFile.getAbsolutePath();
				mergedFileName = orginialConfigFile.getAbsolutePath() + ".bakup";
			}
			if (osType.equalsIgnoreCase("WIN")) {
				String command = MQ_HOME + "/bin/ConfigValuesMergeUtil.bat";
				// for windows add the below commands.
				arguments.add(index++, "cmd.exe");
				arguments.add(index++, "/c");
				arguments.add(index++, command);
				arguments.add(index++, version.toString());
				arguments.add(index++, "-prop");
				arguments.add(index++, customValues.get("oldConfigValues"));
				// Exact match, so only "70" qualifies and "701" does not.
				if ("70".equals(fromVersion)) {
					// the below properties are only required when migrating from version 70.
					arguments.add(index++, "-bus");
					arguments.add(index++, customValues.get("busProp"));
					arguments.add(index++, "-queue");
					arguments.add(index++, customValues.get("queueProp"));
					arguments.add(index++, "-log");
					arguments.add(index++, customValues.get("logProp"));
				}
				arguments.add(index++, "-xmlin");
				arguments.add(index++, orginalFileName); // original config
				arguments.add(index++, "-xmlout");
				// This is the last argument, so index is not advanced.
				arguments.add(index, mergedFileName); // merged config
				commandArgs = arguments.toArray(new String[0]);
			} else {
				String command = MQ_HOME + "/bin/ConfigValuesMergeUtil.sh";
				// the values are passed as positional parameters so the shell does not parse them.
				arguments.addAll(Arrays.asList("sh", "-c", "\"$0\" \"$@\"", command, version.toString(), "-prop", String.valueOf(customValues.get("oldConfigValues"))));
				if ("70".equals(fromVersion)) {
					arguments.addAll(Arrays.asList("-bus", String.valueOf(customValues.get("busProp")), "-queue", String.valueOf(customValues.get("queueProp"))));
					arguments.addAll(Arrays.asList("-log", String.valueOf(customValues.get("logProp"))));
				}
				arguments.addAll(Arrays.asList("-xmlin", orginalFileName, "-xmlout", mergedFileName));
				commandArgs = arguments.toArray(new String[0]);
			}
			/** make the process by passing the arguments. */
			ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			/** add the environment properties with the process builder. */
			Map<String, String> env = processbuilder.environment();
			/** Place all the configuration property in the environment. */
			env.put("MQ_HOME", MQ_HOME);
			// Points at the old config values, not at the file being written.
			env.put("MQ_CONFIG_FILE", customValues.get("oldConfigValues"));
			env.put("NODE_ID", ConfigUtil.getNodeID());

			// Edition Param is Added for GDSN flavour;
			env.put("MQ_LOG", MQ_HOME + "/log");
			env.put("edition", customValues.get("softwareEdition"));
			// GDSN_HOME is exported only for the GDSN edition, matched case-insensitively.
			if ("GDSN".equalsIgnoreCase(customValues.get("softwareEdition"))) {
				env.put("GDSN_HOME", ConfigUtil.getGDSNHome());
			}

			processbuilder.directory(new File(MQ_HOME));
			processbuilder.redirectErrorStream(true);
			// Set to true before start. An exception while starting lands in the catch and resets
			// it.
			result = true;
			// make the process execute.
			Process process = processbuilder.start();
			// read the output from the process.
			BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String currentLine;
			while ((currentLine = inStream.readLine()) != null) {
				// Success is judged from the tool's output text: a line with either marker marks
				// the run failed.
				if (currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")) {
					result = false;
				}
				output.append("\n").append(currentLine);
			}
			// A non-zero exit code also marks failure, on top of the output markers.
			if (0 != process.waitFor()) {
				result = false;
			}
			// read the stream for failure stream.
			BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while ((currentLine = errStream.readLine()) != null) {
				if (currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")) {
					result = false;
				}
				output.append("\n").append(currentLine);
			}
			// close the reader
			inStream.close();
			errStream.close();
		} catch (Exception exc) {
			result = false;
			exc.printStackTrace();
			output.append("CIM_Migration_Exception : - ").append(exc.getMessage());
		}

		// Runs on every path, including after an exception. If the merged file is missing, the
		// original (the ".orig" copy when one was made) is copied back to it.
		if (!checkConfigValueExists(mergedFileName, orginalFileName, output)) {
			result = false;
		}
		long end = System.currentTimeMillis();
		output.append("\n Time taken for migrating configvalues :- ").append(ConfigUtil.getTimeStringForMilliSeconds((end - start))).append("ms");
		prepareLogFile(output);
		return applicationContext.getBean(Result.class).setInstalled(result).setLogFile(fileName);
	}

	/**
	 * Returns true when destFileName exists. Otherwise copies sourceFileName to it and returns
	 * false.
	 */
	private boolean checkConfigValueExists(String destFileName, String sourceFileName, StringBuilder output) {
		boolean result = true;
		File destFile = new File(destFileName);
		if (!destFile.exists()) {
			output.append("\n CIM_Migration_Exception :- ").append(destFile.getAbsolutePath()).append(" is not migrated. Reverting the original file back.");
			result = false;
			File sourceFile = new File(sourceFileName);
			ConfigUtil.copyDirectory(sourceFile, destFile, output);
		}
		return result;
	}

	/**
	 * Write the collected output in to the log file.
	 * 
	 * @param output The StringBuilder will all the values to write in to the file.
	 */
	@Override
	public void prepareLogFile(StringBuilder output) {
		try {

			String Mq_home = MQ_HOME;
			// Appends. deleteLogFile at the start of migrate keeps earlier runs out of this log.
			FileWriter writer = new FileWriter(new File(Mq_home + fileName), true);
			writer.write(output.toString());
			writer.flush();
			writer.close();
			logger.debug("[Info] the log file created is  " + Mq_home + fileName);
		} catch (IOException exc) {
			logger.debug("CIM_Migration_Exception: Could not write in to the logs(" + fileName + ") " + exc.getMessage());
		} catch (Exception exc) {
			logger.debug("CIM_Migration_Exception: Could not write in to the logs (" + fileName + ")" + exc.getMessage());
		}
	}

	/**
	 * delete a log file if exists before starting to write.
	 */
	private void deleteLogFile() {
		try {
			File logfile = new File(MQ_HOME + fileName);
			if (logfile.exists()) {
				logger.debug("[Info] log file deleted.");
				logfile.delete();
			}
			logger.debug("[Info] the log file deleted is  " + MQ_HOME + fileName);
		} catch (Exception exc) {
			logger.debug("CIM_Migration_Exception: Could not write in to the logs (" + fileName + ")" + exc.getMessage());
		}
	}

}
