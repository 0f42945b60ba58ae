/*
 * Copies GDSN add-on content in two stages during a migration and reports the outcome in a log
 * file under MQ_HOME. migrate takes MQ_HOME from the custom values and clears the previous log. It
 * then recursively copies each entry of the GDSN common directory into the old common directory,
 * adding only files that are not already there. Next it copies the plugins, props and gdsn.config
 * from the GDSN home into MQ_HOME through ConfigUtil, backing up any target that would be
 * replaced. Progress text from every step collects in the shared output builder, which
 * prepareLogFile writes out at the end.
 */
package com.tibco.mdm.configurator.migration;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.ConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GdsnAddOnMigration implements IMigrate
{

	/**
	 * Static, so every instance shares it; migrate must set it before deleteLogFile and
	 * prepareLogFile build their paths from it. If the MQ_HOME key is absent it stays null, and
	 * the paths then start with the text "null".
	 */
	static String MQ_HOME = null;

	/**
	 * Relative to MQ_HOME; the Result carries this same relative string, not the full path.
	 */
	static String fileName = "/log/GdsnAddonFiles.log";
	static AFFLogger logger = AFFLoggerFactory.getLogger(GdsnAddOnMigration.class);

	/**
	 * migrate, copyDirectory and the ConfigUtil helpers all append to this buffer, and nothing
	 * shown clears it, so a second migrate on the same instance writes the earlier text to the log
	 * again.
	 */
	StringBuilder output = new StringBuilder();

	/**
	 * 
	 * migrate Method This method copies the GDSN add-on files to the old common directory and the GDSN jars and
	 * configuration into MQ_HOME.
	 * 
	 */
	@Override
	public Result migrate(String fromVersion, String toVersion, Map<String, String> CustomValues)
	{
		long start = System.currentTimeMillis();
		boolean result = false;
		MQ_HOME = CustomValues.get("MQ_HOME");
		// Runs after MQ_HOME is assigned, so it removes the log under the current MQ_HOME.
		deleteLogFile();
		logger.debug(" GdsnAddOnMigration : from Version -" + fromVersion + " to Version -" + toVersion);
		output.append("\n GdsnAddOnMigration : from Version -").append(fromVersion).append(" to Version -").append(toVersion);
		try
		{
			String gdsnCommonDir = ConfigUtil.getGDSNHome() + "/common"; // GDSN common directory on server
			File gdsnDatapool = new File(MQ_HOME + gdsnCommonDir);
			// A path that does not exist is never a directory, so this is true only when the path
			// is missing; any existing path goes on to the copy.
			if (!gdsnDatapool.exists() && !gdsnDatapool.isDirectory())
			{
				output.append("\nCIM_Migration_Exception :- ").append(gdsnDatapool.getAbsolutePath()).append(" dir does not exists");
				result = false;
			}
			else
			{
				// new File throws NullPointerException when oldMQ_Common is absent; the outer
				// catch then sets result to false and skips the plugin copy below.
				File commonDir = new File(CustomValues.get("oldMQ_Common"));

				if (commonDir.exists() && commonDir.isDirectory())
				{
					// result reflects only this copy unless the plugin step below fails.
					result = copyAddOnFiles(gdsnDatapool, commonDir); // copying the files
				}
				else
				{ // old common dir is not present.
					output.append("\nCIM_Migration_Exception:- The old common dir is not existing :- ").append(CustomValues.get("oldMQ_Common"));
					result = false;
				}
			}
			// This stage runs whatever the common-directory copy returned, including when the GDSN
			// common directory was missing.
			logger.debug("Copying GDSN plyugin Jar...");

			try
			{
				// Keys are source paths under the GDSN home inside MQ_HOME, and values are target
				// paths under MQ_HOME. Here they match, so config/gdsn.config goes from
				// MQ_HOME/<GDSN home>/config/gdsn.config to MQ_HOME/config/gdsn.config.
				Map<String, String> gdsnCopyFiles = new HashMap<String, String>();
				gdsnCopyFiles.put("lib/plugins", "lib/plugins");
				gdsnCopyFiles.put("config/gdsn.config", "config/gdsn.config");
				gdsnCopyFiles.put("lib/props", "lib/props");
				copyGDSNjarFiletoCoreLib(CustomValues, gdsnCopyFiles, output);

			}
			catch (Exception exc)
			{
				// A failure here sets result to false even if the common-directory copy succeeded.
				result = false;
				exc.printStackTrace();
				output.append("\nCIM_Migration_Exception :- ").append(exc.getMessage());
			}

		}
		catch (Exception exc)
		{
			result = false;
			exc.printStackTrace();
			output.append("\nCIM_Migration_Exception :- ").append(exc.getMessage());
		}
		long end = System.currentTimeMillis();
		output.append("\n Time taken for migrating GDSN add on components :- ").append(ConfigUtil.getTimeStringForMilliSeconds((end - start))).append("ms");
		// Written whether or not any step failed, so the log also records the errors.
		prepareLogFile(output);

		return new IMigrate.Result(result, fileName);
	}

	/**
	 * copyGDSNjarFiletoCoreLib method it will copy the GDSN relevant files from the GDSN home into MQ_HOME, backing up
	 * existing targets first.
	 * 
	 * @param CustomValues
	 * @param copyGdsnFiles
	 * @param output
	 */
	private void copyGDSNjarFiletoCoreLib(Map<String, String> CustomValues, Map<String, String> copyGdsnFiles, StringBuilder output)
	{
		// HashMap iteration order is unspecified, so the entries may be copied in any order; each
		// has its own target path.
		Iterator ite = copyGdsnFiles.keySet().iterator();
		while (ite.hasNext())
		{
			String from = (String) ite.next();
			String to = copyGdsnFiles.get(from);
			File sourceFile = new File(CustomValues.get("MQ_HOME") + "/" + ConfigUtil.getGDSNHome() + "/" + from);
			File destFile = new File(CustomValues.get("MQ_HOME") + "/" + to);
			output.append("\n Copying GDSN jar file from:- ").append(sourceFile.getAbsoluteFile()).append(" : to MQ_HOME lib :-").append(destFile.getAbsolutePath());
			// Backs up what would be replaced before ConfigUtil.copyDirectory writes. When both
			// sides are directories, only destination entries that share a name with a source
			// entry are backed up. If source plugins holds a.jar and b.jar and the destination
			// holds a.jar and c.jar, only a.jar is backed up.
			if (destFile.exists())
			{
				if (sourceFile.isDirectory() && destFile.isDirectory())
				{
					File[] subFolders = sourceFile.listFiles();
					for (File sub : subFolders)
					{
						File destSubFile = new File(destFile.getAbsolutePath() + "/" + sub.getName());
						if (destSubFile.exists())
						{
							ConfigUtil.createBackUpFile(destSubFile, output);
						}
					}
				}
				else
					ConfigUtil.createBackUpFile(destFile, output);
			}
			// Runs whether or not the destination existed.
			ConfigUtil.copyDirectory(sourceFile, destFile, output);
		}
	}

	/**
	 * 
	 * copyAddOnFiles Method to copy the files from one location to another
	 * 
	 * @param datapoolDir
	 * @param commonDir
	 * @return true if the copy finished without an exception
	 */
	private boolean copyAddOnFiles(File datapoolDir, File commonDir)
	{
		
		try
		{
			// listFiles returns null when datapoolDir is not a readable directory; the exception
			// this causes is caught and gives false.
			File[] datapoollist = datapoolDir.listFiles();
			for (int incr = 0; incr < datapoollist.length; incr++)
			{
				File currentFile = datapoollist[incr];
				// Each top-level entry goes to the same name under commonDir. A failure stops the
				// loop, and entries already copied stay in place.
				copyDirectory(currentFile, new File(commonDir + "/" + currentFile.getName()));
			}
			return true;
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			return false;
		}
		

	}

	/**
	 * 
	 * copyDirectory Method to copy the files from one folder to other folder
	 * 
	 * @param sourceFolder
	 * @param destinationfolder
	 */
	private void copyDirectory(File sourceFolder, File destinationfolder) throws IOException
	{
		try
		{
			// Check if sourceFile is a directory or file
			// If sourceFile is a directory then call copyDirectory Method
			// Recursively
			if (sourceFolder.isDirectory())
			{
				output.append("\n\nParsing ...").append(sourceFolder.getAbsolutePath()).append("\n");
				// mkdir creates one level only. The recursion creates each parent before its
				// children, so one level is enough as long as commonDir exists.
				if (!destinationfolder.exists())
				{
					destinationfolder.mkdir();
				}
				File[] subFolders = sourceFolder.listFiles();
				for (int i = 0; i < subFolders.length; i++)
				{
					File sub = subFolders[i];
					copyDirectory(sub, new File(destinationfolder + "/" + sub.getName()));
				}
			}
			else if (sourceFolder.isFile())
			{
				// existing files are not overwritten
				if (!destinationfolder.exists())
				{
					// Reached only when the target is absent, so an existing target file keeps its
					// content and is not logged.
					output.append("\n\t Adding :- ").append(destinationfolder.getName()).append(" ( path :- ").append(destinationfolder.getAbsolutePath()).append(")");
					FileInputStream source = new FileInputStream(sourceFolder);
					FileOutputStream destination = new FileOutputStream(destinationfolder);
					FileChannel sourceFileChannel = source.getChannel();
					FileChannel destinationFileChannel = destination.getChannel();
					// Maps the whole source read-only and writes it in one call. A zero-length
					// source maps an empty buffer and leaves an empty target file.
					MappedByteBuffer mbb = sourceFileChannel.map(FileChannel.MapMode.READ_ONLY, 0, sourceFileChannel.size());
					destinationFileChannel.write(mbb);
					sourceFileChannel.close();
					destinationFileChannel.close();
					source.close();
					destination.close();
				}
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			logger.debug("\n CIM_Migration_Exception : exception occured.." + exc.getMessage());
			// Logs and then rethrows, so copyAddOnFiles sees the failure and returns false.
			throw exc;
		}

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
			// Append is false, so the log holds only this run's output.
			FileWriter writer = new FileWriter(new File(Mq_home + fileName), false);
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
				// Clears the previous run's log; the message below is logged whether or not a file
				// existed.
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
