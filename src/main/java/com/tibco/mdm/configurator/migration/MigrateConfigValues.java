package com.tibco.mdm.configurator.migration;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.ConfigUtil;
import com.tibco.mdm.configurator.SeedDataSetupDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * 
 * 
 * MigrateConfigValues Class The class to migrate the configvalues data file. The ConfigValuesMergeUtil is called from here and the result is
 * taken from its output.
 * 
 */
public class MigrateConfigValues implements IMigrate
{

	private String fileName = "/log/configValues.log";
	private String MQ_HOME = null;
	static AFFLogger logger = AFFLoggerFactory.getLogger(MigrateConfigValues.class);

	/**
	 * 
	 * migrate fromVersion - The version from which the product has to be migrated Toversion - The version to which it has to be migrated
	 * customValues - Custom values which is extra to migrate
	 * 
	 */
	@Override
	public Result migrate(String fromVersion, String toVersion, Map<String, String> CustomValues)
	{
		long start = System.currentTimeMillis();
		boolean result = false;
		StringBuilder output = new StringBuilder();
		logger.debug("MigrateConfigValues : - from version -" + fromVersion + " to version - " + toVersion);
		output.append("MigrateConfigValues : - from version -").append(fromVersion).append(" to version - ").append(toVersion);
		// These receive values only inside the try. checkConfigValueExists receives whatever they
		// hold at that point.
		String orginalFileName = null, mergedFileName = null;
		try
		{
			MQ_HOME = CustomValues.get("MQ_HOME"); // THe Mq_Home

			deleteLogFile();
			ArrayList<String> arguments = new ArrayList<String>();
			int index = 0; // the command index
			// For example, fromVersion "70" and toVersion "90" give "-70_90".
			StringBuilder version = new StringBuilder().append("-").append(fromVersion).append("_").append(toVersion);
			String[] commandArgs = null;
			// the original config values file

			File orginialConfigFile = new File(CustomValues.get("MQ_CONFIG_FILE"));
			/*
			 * The merged result is written back to the location of the original config values file, so the original is renamed to
			 * <file>.orig, copied back to the original location, and the .orig copy is used as the merge input.
			 */
			if (orginialConfigFile.exists())
			{
				// renameTo can fail when the target already exists, so any .orig left from an
				// earlier run is deleted first.
				File backupfile = new File(orginialConfigFile.getAbsolutePath() + ".orig");
				if (backupfile.exists())
					backupfile.delete();
				orginialConfigFile.renameTo(new File(orginialConfigFile.getAbsolutePath() + ".orig"));
				orginalFileName = orginialConfigFile.getAbsolutePath() + ".orig";
				mergedFileName = orginialConfigFile.getAbsolutePath();
				// copy orginial to secondary file
				SeedDataSetupDAO.copyFiles(orginalFileName, mergedFileName, false);
			}
			else
			{
				output.append("\n").append(orginialConfigFile.getAbsolutePath()).append(" Does not exists");
				orginalFileName = orginialConfigFile.getAbsolutePath();
				mergedFileName = orginialConfigFile.getAbsolutePath() + ".bakup";
			}

			if (osType.equalsIgnoreCase("WIN"))
			{
				String command = MQ_HOME + "/bin/ConfigValuesMergeUtil.bat"; // mergeUtil for window platform
				arguments.add(index++, "cmd.exe");
				arguments.add(index++, "/c");
				arguments.add(index++, command);
				arguments.add(index++, version.toString());
				arguments.add(index++, "-prop");
				// oldConfigValues is passed as -prop and is also set as MQ_CONFIG_FILE in the
				// child environment.
				arguments.add(index++, CustomValues.get("oldConfigValues")); // properties value file path.
				// Only an exact "70" adds the -bus, -queue and -log property files.
				if ("70".equals(fromVersion))
				{ // for migration from 70, we need the old values for bus.properties, queue.properties,
					// log.properties.
					arguments.add(index++, "-bus");
					arguments.add(index++, CustomValues.get("busProp"));
					arguments.add(index++, "-queue");
					arguments.add(index++, CustomValues.get("queueProp"));
					arguments.add(index++, "-log");
					arguments.add(index++, CustomValues.get("logProp"));
				}
				arguments.add(index++, "-xmlin");
				arguments.add(index++, orginalFileName); // original xml file
				arguments.add(index++, "-xmlout");
				arguments.add(index, mergedFileName); // out put xml file
				commandArgs = arguments.toArray(new String[0]);
			}
			else
			{
				String command = MQ_HOME + "/bin/ConfigValuesMergeUtil.sh";
				// String.valueOf turns a missing value into the text "null". A null element would
				// make ProcessBuilder.start throw NullPointerException.
				arguments.addAll(Arrays.asList("sh", "-c", "\"$0\" \"$@\"", command, version.toString(), "-prop", String.valueOf(CustomValues.get("oldConfigValues"))));
				if ("70".equals(fromVersion))
				{ // for migration from 70, we need the old values for bus.properties, queue.properties,
					// log.properties.
					arguments.addAll(Arrays.asList("-bus", String.valueOf(CustomValues.get("busProp")), "-queue", String.valueOf(CustomValues.get("queueProp"))));
					arguments.addAll(Arrays.asList("-log", String.valueOf(CustomValues.get("logProp"))));
				}
				arguments.addAll(Arrays.asList("-xmlin", orginalFileName, "-xmlout", mergedFileName));
				commandArgs = arguments.toArray(new String[0]);

			}
			ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			Map<String, String> env = processbuilder.environment();

			// adding all the environment variables
			env.put("MQ_HOME", MQ_HOME);
			env.put("MQ_CONFIG_FILE", CustomValues.get("oldConfigValues"));
			env.put("NODE_ID", ConfigUtil.getNodeID());
			env.put("MQ_LOG", MQ_HOME + "/log");
			env.put("edition", CustomValues.get("softwareEdition"));
			// GDSN_HOME is set only for the GDSN edition, compared case-insensitively.
			if ("GDSN".equalsIgnoreCase(CustomValues.get("softwareEdition")))
				env.put("GDSN_HOME", ConfigUtil.getGDSNHome());
			processbuilder.directory(new File(MQ_HOME));
			processbuilder.redirectErrorStream(true);
			// Starts as success. A failure marker in the output, a non-zero exit code or an
			// exception clears it.
			result = true;
			Process process = processbuilder.start(); // process running the merge utility
			BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String currentLine;
			while ((currentLine = inStream.readLine()) != null)
			{
				if (currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:"))
					result = false;
				output.append("\n").append(currentLine);
			}

			// The exit status is read only after stdout has been drained, so the child cannot
			// stall on a full pipe.
			if (0 != process.waitFor())
				result = false;

			// Stays empty because redirectErrorStream merged stderr into stdout.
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
		catch (Exception exc)
		{
			result = false;
			exc.printStackTrace();
			output.append("CIM_Migration_Exception : - ").append(exc.getMessage());
		}
		if (!checkConfigValueExists(mergedFileName, orginalFileName, output))
		{
			result = false;
		}
		long end = System.currentTimeMillis();
		output.append("\n Time taken for migrating configvalues :- ").append(ConfigUtil.getTimeStringForMilliSeconds((end - start))).append("ms");
		prepareLogFile(output);
		return new IMigrate.Result(result, fileName);
	}

	/**
	 * 
	 * checkConfigValueExists Method to check that the merged config value file exists; if it does not, the original file is copied back
	 * 
	 * @param destFileName
	 * @param sourceFileName
	 * @param output
	 * @return false if the merged file was missing
	 */
	private boolean checkConfigValueExists(String destFileName, String sourceFileName, StringBuilder output)
	{
		// Returns true whenever the merged file exists, whatever the merge reported.
		boolean result = true;
		File destFile = new File(destFileName);
		if (!destFile.exists())
		{
			output.append("\n CIM_Migration_Exception :- ").append(destFile.getAbsolutePath()).append(" is not migrated. Reverting the original file back.");
			result = false;
			File sourceFile = new File(sourceFileName);
			ConfigUtil.copyDirectory(sourceFile, destFile, output);
		}
		return result;
	}

	/**
	 * 
	 * prepareLogFile Method to prepare the log file for the migration
	 * 
	 * @param output
	 */
	@Override
	public void prepareLogFile(StringBuilder output)
	{
		try
		{
			String Mq_home = MQ_HOME;
			// Opened in append mode. The log was deleted at the start of migrate.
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
