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
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * the purpose of this class is Upgrade the Cache Config. Use a utility method
 * to upgrade the cache config files with the new version from the old version.
 * 
 * The Cache file is not updated only if there is an exception.
 */
@Configuration
public class MigrateCacheConfig implements IMigrate {
	private String fileName = "/log/cacheconfigValues.log";

	/**
	 * Set on each migrate call. prepareLogFile and deleteLogFile read it, so they must run after
	 * it is assigned.
	 */
	private String MQ_HOME = null;

	static AFFLogger logger = AFFLoggerFactory.getLogger(MigrateCacheConfig.class);

	@Resource
	private ApplicationContext applicationContext;

	/**
	 * Migrate the cache config file. Command Line Format:
	 * CacheConfigMergeUtil -fromVersion_toVersion -prop oldfile -xmlin file -xmlout
	 * file
	 */
	@Override
	public Result migrate(String fromVersion, String toVersion, Map<String, String> customValues) {
		long start = System.currentTimeMillis();
		boolean result = false;
		StringBuilder output = new StringBuilder();
		logger.debug("MigrateCacheConfigValues : - from version -" + fromVersion + " to version - " + toVersion);
		output.append("MigrateCacheConfigValues : - from version -").append(fromVersion).append(" to version - ").append(toVersion);
		String originalFileName = null;
		try {
			/** get the MQ_HOME of the application. */
			MQ_HOME = customValues.get("MQ_HOME");
			String configValues = MQ_HOME + "/config/ConfigValues.xml";
			/** delete the old log file. */
			deleteLogFile();
			ArrayList<String> arguments = new ArrayList<>();
			int index = 0;
			/** version argument for the merge utility. */
			StringBuilder version = new StringBuilder().append("-").append(fromVersion).append("_").append(toVersion);
			String commandArgs[] = null;
			File originalConfigFile = new File(MQ_HOME + "/config/CacheConfig.xml");
			File oldCacheConfigFile = new File(customValues.get("OLD_MQ_HOME") + "/config/CacheConfig.xml");
			// Set before the version check so that the existence check after the try has a path on
			// every branch.
			originalFileName = MQ_HOME + "/config/CacheConfig.xml";
			// Matches any fromVersion containing "82", for example "821" or "182". Any other
			// version is reported as success and nothing is changed.
			if(fromVersion.contains("82")) {
				if (originalConfigFile.exists() && oldCacheConfigFile.exists()) {
					// The backup is taken before the tool rewrites the file in place.
					// checkCacheConfigFileExists restores from this path with ".1" appended.
					ConfigUtil.fileBackupByIncrementNum(originalConfigFile.getAbsolutePath());
					originalFileName = originalConfigFile.getAbsolutePath();
					if (osType.equalsIgnoreCase("WIN")) {
						String command = MQ_HOME + "/bin/CacheConfigMergeUtil.bat";
						// for windows add the below commands.
						arguments.add(index++, "cmd.exe");
						arguments.add(index++, "/c");
						arguments.add(index++, command);
						arguments.add(index++, version.toString());
						arguments.add(index++, "-prop");
						arguments.add(index++, oldCacheConfigFile.getAbsolutePath());
						arguments.add(index++, "-xmlin");
						arguments.add(index++, originalConfigFile.getAbsolutePath()); // original config
						arguments.add(index++, "-xmlout");
						// -xmlin and -xmlout name the same file, so the merged result replaces the
						// current config.
						arguments.add(index++, originalConfigFile.getAbsolutePath()); // merged config
						commandArgs = arguments.toArray(new String[0]);
					} else {
						String command = MQ_HOME + "/bin/CacheConfigMergeUtil.sh";
						// the values are passed as positional parameters so the shell does not parse them.
						commandArgs = new String[] { "sh", "-c", "\"$0\" \"$@\"", command, version.toString(), "-prop", oldCacheConfigFile.getAbsolutePath(),
								"-xmlin", originalConfigFile.getAbsolutePath(), "-xmlout", originalConfigFile.getAbsolutePath() };
					}
					/** make the process by passing the arguments. */
					ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
					/** add the environment properties with the process builder. */
					Map<String, String> env = processbuilder.environment();
					/** Place all the configuration property in the environment. */
					env.put("MQ_HOME", MQ_HOME);
					// Points at the new ConfigValues.xml under MQ_HOME.
					env.put("MQ_CONFIG_FILE", configValues);
					env.put("NODE_ID", ConfigUtil.getNodeID());

					// Edition Param is Added for GDSN flavour;
					env.put("MQ_LOG", MQ_HOME + "/log");
					env.put("edition", customValues.get("softwareEdition"));

					processbuilder.directory(new File(MQ_HOME));
					// With stderr merged into stdout, the first loop sees every line the tool
					// prints.
					processbuilder.redirectErrorStream(true);
					// make the process execute.
					Process process = processbuilder.start();
					// Set only after the process has started. A line containing either marker
					// turns it back to false.
					result = true;
					// read the output from the process.
					BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String currentLine;
					while ((currentLine = inStream.readLine()) != null) {
						if (currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")) {
							result = false;
						}
						output.append("\n").append(currentLine);
					}
					// Output is read to the end before waitFor, so the child cannot block on a
					// full pipe.
					process.waitFor();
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
				} else {
					// The message names the missing file: the old one if the current one exists,
					// otherwise the current one.
					if (originalConfigFile.exists()) {
						throw new Exception(oldCacheConfigFile + " File does not exists");
					} else {
						throw new Exception(originalConfigFile + " File does not exists");
					}
				}
			} else {
				result = true;
				output.append("\n Path Not supported for CacheConfig migration.");
			}
		} catch (Exception exc) {
			result = false;
			exc.printStackTrace();
			output.append("CIM_Migration_Exception : - ").append(exc.getMessage());
		}
		// Runs on every path, including after an exception. If the merge left CacheConfig.xml
		// missing, it is restored.
		if (!checkCacheConfigFileExists(originalFileName, output)) {
			result = false;
		}
		long end = System.currentTimeMillis();
		output.append("\n Time taken for migrating cache config :- ").append(ConfigUtil.getTimeStringForMilliSeconds((end - start))).append("ms");
		prepareLogFile(output);
		return applicationContext.getBean(Result.class).setInstalled(result).setLogFile(fileName);
	}

	/**
	 * Returns true when the file exists. Otherwise copies sourceFileName + ".1" back to it and
	 * returns false.
	 */
	private boolean checkCacheConfigFileExists(String sourceFileName, StringBuilder output) {
		boolean result = true;
		File destFile = new File(sourceFileName);
		if (!destFile.exists()) {
			output.append("\n CIM_Migration_Exception :- ").append(destFile.getAbsolutePath()).append(" is not migrated. Reverting the original file back.");
			result = false;
			File sourceFile = new File(sourceFileName + ".1");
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
			// Appends. deleteLogFile at the start of migrate clears the previous run's log.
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
