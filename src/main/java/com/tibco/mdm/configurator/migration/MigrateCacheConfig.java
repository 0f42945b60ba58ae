/*
 * Migrates CacheConfig.xml by running an external merge script that folds the old installation's
 * cache settings into the new file, then checks the result. migrate sets the instance MQ_HOME and
 * clears the old log. For source versions containing "82", it backs up the new file and launches
 * the platform's merge script, passing the old file as -prop and the new file as both -xmlin and
 * -xmlout. The script's output is scanned for error markers to decide success. Afterwards,
 * checkCacheConfigFileExists restores a ".1" copy if the merged file is missing, and all gathered
 * text is appended to the log under MQ_HOME.
 */
package com.tibco.mdm.configurator.migration;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

public class MigrateCacheConfig implements IMigrate
{

	/**
	 * Log path relative to MQ_HOME; the Result carries the same relative string.
	 */
	private String fileName = "/log/cacheconfigValues.log";
	/**
	 * migrate sets this before deleteLogFile and prepareLogFile build their paths from it.
	 */
	private String MQ_HOME = null;
	static AFFLogger logger = AFFLoggerFactory.getLogger(MigrateCacheConfig.class);

	/**
	 * 
	 * migrate Method to migrate the cache config values
	 * 
	 */
	@Override
	public Result migrate(String fromVersion, String toVersion, Map<String, String> CustomValues)
	{
		long start = System.currentTimeMillis();
		boolean result = false;
		StringBuilder output = new StringBuilder();
		logger.debug("MigrateCacheConfigValues : - from version -" + fromVersion + " to version - " + toVersion);
		output.append("MigrateCacheConfigValues : - from version -").append(fromVersion).append(" to version - ").append(toVersion);
		String originalFileName = null;
		try
		{
			MQ_HOME = CustomValues.get("MQ_HOME"); // THe Mq_Home
			String configValues = MQ_HOME + "/config/ConfigValues.xml"; // The configvalue file path.
			deleteLogFile();
			ArrayList<String> arguments = new ArrayList<String>();
			int index = 0; // the command index
			// With fromVersion "82" and toVersion "90" this yields "-82_90", which becomes the
			// script's first argument.
			StringBuilder version = new StringBuilder().append("-").append(fromVersion).append("_").append(toVersion);
			String[] commandArgs = null;
			// the original cache config file
			File originalConfigFile = new File(MQ_HOME + "/config/CacheConfig.xml");
			// old cache config file.
			File oldCacheConfigFile = new File(CustomValues.get("OLD_MQ_HOME") + "/config/CacheConfig.xml");
			// Set before the version check, so the existence check after the try has a path even
			// when the branch below is skipped or throws.
			originalFileName = MQ_HOME + "/config/CacheConfig.xml";

			// A substring test, so "82" and "821" both take the merge path.
			if (fromVersion.contains("82"))
			{
				// check to see if the both the files are existing
				if (originalConfigFile.exists() && oldCacheConfigFile.exists())
				{
					// Take back up the file before migrating it.
					ConfigUtil.fileBackupByIncrementNum(originalConfigFile.getAbsolutePath());
					// The backup is taken before the script rewrites the file in place;
					// checkCacheConfigFileExists later looks for a copy at this path plus ".1".
					originalFileName = originalConfigFile.getAbsolutePath();
					if (osType.equalsIgnoreCase("WIN"))
					{
						String command = MQ_HOME + "/bin/CacheConfigMergeUtil.bat"; // mergeUtil for window platform
						// index is incremented after each add so the arguments keep their order;
						// the last add does not need the increment.
						arguments.add(index++, "cmd.exe");
						arguments.add(index++, "/c");
						arguments.add(index++, command);
						arguments.add(index++, version.toString());
						arguments.add(index++, "-prop");
						arguments.add(index++, oldCacheConfigFile.getAbsolutePath()); // properties value file path.
						arguments.add(index++, "-xmlin");
						arguments.add(index++, originalConfigFile.getAbsolutePath()); // original xml file
						arguments.add(index++, "-xmlout");
						// Same file as -xmlin, so the merge overwrites CacheConfig.xml in place.
						arguments.add(index, originalConfigFile.getAbsolutePath()); // out put xml file
						commandArgs = arguments.toArray(new String[0]);
					}
					else
					{
						String command = MQ_HOME + "/bin/CacheConfigMergeUtil.sh";
						// With sh -c, the next argument becomes $0 and the rest become $@. The
						// script therefore runs with each argument quoted, and paths containing
						// spaces stay whole.
						commandArgs = new String[] { "sh", "-c", "\"$0\" \"$@\"", command, version.toString(), "-prop", oldCacheConfigFile.getAbsolutePath(),
								"-xmlin", originalConfigFile.getAbsolutePath(), "-xmlout", originalConfigFile.getAbsolutePath() };
					}
					ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
					// This is a copy of the JVM's environment, so puts affect only the child
					// process. A null value, such as a missing softwareEdition, makes put throw
					// NullPointerException, which the catch below records as a failure.
					Map<String, String> env = processbuilder.environment();

					// adding all the environment variables
					env.put("MQ_HOME", MQ_HOME);
					// Points at the new installation's ConfigValues.xml built above.
					env.put("MQ_CONFIG_FILE", configValues);
					env.put("NODE_ID", ConfigUtil.getNodeID());
					env.put("MQ_LOG", MQ_HOME + "/log");
					env.put("edition", CustomValues.get("softwareEdition"));
					processbuilder.directory(new File(MQ_HOME));
					// Standard error is merged into the input stream, so the reader below sees
					// every line the script prints.
					processbuilder.redirectErrorStream(true);
					// start the external process for merging the cache config.
					Process process = processbuilder.start(); // process running the merge utility
					// Assumed true once the script starts; any output line carrying either error
					// marker turns it false.
					result = true;
					BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));

					String currentLine;
					while ((currentLine = inStream.readLine()) != null)
					{
						if (currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:"))
							result = false;
						output.append("\n").append(currentLine);
					}

					// Waits for the script to exit after its output has been read to the end.
					process.waitFor();

					BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
					while ((currentLine = errStream.readLine()) != null)
					{
						if (currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:"))
							result = false;
						output.append("\n").append(currentLine);

					}

					inStream.close();
					errStream.close();
				}
				else
				{
					// Names the missing file. If the new file exists, the old one must be missing;
					// otherwise the new one is reported, even when both are missing.
					if (originalConfigFile.exists())
						throw new Exception(oldCacheConfigFile + " File does not exists");
					else
						throw new Exception(originalConfigFile + " File does not exists");
				}
			}
			else
			{
				// Other source versions need no merge and count as success.
				result = true;
				output.append("\n Path Not supported for CacheConfig migration.");
			}
		}
		catch (Exception exc)
		{
			result = false;
			exc.printStackTrace();
			output.append("CIM_Migration_Exception : - ").append(exc.getMessage());
		}

		// Runs on every path, including exceptions and unsupported versions, so a missing
		// CacheConfig.xml fails the migration even when no merge ran.
		if (!checkCacheConfigFileExists(originalFileName, output))
		{
			result = false;
		}
		long end = System.currentTimeMillis();
		output.append("\n Time taken for migrating cache config :- ").append(ConfigUtil.getTimeStringForMilliSeconds((end - start))).append("ms");
		prepareLogFile(output);
		return new IMigrate.Result(result, fileName);
	}

	/**
	 * 
	 * checkCacheConfigFileExists Method to check if the migrated file is present. If there are issues in the migration, then the file will not
	 * be there and the backup copy is restored.
	 * 
	 * @param sourceFileName
	 * @param output
	 * @return false if the file was missing
	 */
	private boolean checkCacheConfigFileExists(String sourceFileName, StringBuilder output)
	{
		boolean result = true;
		File destFile = new File(sourceFileName);
		// When the file is missing, ConfigUtil.copyDirectory copies sourceFileName plus ".1" back
		// to sourceFileName.
		if (!destFile.exists())
		{
			output.append("\n CIM_Migration_Exception :- ").append(destFile.getAbsolutePath()).append(" is not migrated. Reverting the original file back.");
			result = false;
			File sourceFile = new File(sourceFileName + ".1");
			ConfigUtil.copyDirectory(sourceFile, destFile, output);
		}
		return result;
	}

	@Override
	public void prepareLogFile(StringBuilder output)
	{
		try
		{
			String Mq_home = MQ_HOME;
			// Opens in append mode, but deleteLogFile removed the earlier log at the start of
			// migrate, so the file holds only this run unless that delete failed.
			FileWriter writer = new FileWriter(new File(Mq_home + fileName), true);
			writer.write(output.toString());
			writer.flush();
			writer.close();

			logger.debug("[Info] the log file created is  " + Mq_home + fileName);

		}
		catch (IOException exc)
		{
			logger.debug("CIM_Migration_Exception: Could not write in to the logs(" + fileName + ") " + exc.getMessage());
		}
		catch (Exception exc)
		{
			logger.debug("CIM_Migration_Exception: Could not write in to the logs (" + fileName + ")" + exc.getMessage());
		}
	}

	/**
	 * 
	 * deleteLogFile Method to delete the log file
	 * 
	 */
	private void deleteLogFile()
	{
		try
		{
			File logfile = new File(MQ_HOME + fileName);
			if (logfile.exists())
			{
				logger.debug("[Info] log file deleted.");
				// Removes the previous run's log so the append in prepareLogFile starts from an
				// empty file; the message below is logged either way.
				logfile.delete();
			}

			logger.debug("[Info] the log file deleted is  " + MQ_HOME + fileName);
		}
		catch (Exception exc)
		{
			logger.debug("CIM_Migration_Exception: Could not write in to the logs (" + fileName + ")" + exc.getMessage());
		}

	}

}
