/*
 * Brings an older install's rule files forward in three steps: it adds files from the current
 * common directory into the old one, then runs the MigrateRulesFromWizard script for MDM, and then
 * runs that script a second time for GDSN when the edition is GDSN. The public migrate first
 * copies MQ_HOME from customValues into a static field. deleteLogFile, the script runs and
 * prepareLogFile all read that field, so it must be set before any of them. Every step appends its
 * text to the output buffer, which is written once to MQ_HOME plus fileName at the end. The steps'
 * booleans fold into one Result that keeps the first failure.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl.migration;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
@Scope("prototype") // a new log per run
public class MigrateRulesFromWizard implements IMigrate{
	/**
	 * Static, so every instance shares it and sees whatever the latest migrate call read from
	 * customValues.
	 */
	static String MQ_HOME=null;

	/**
	 * Relative to MQ_HOME; the log's full path is MQ_HOME + fileName, but the returned Result
	 * carries only this relative part.
	 */
	static String fileName = "/log/MigrateRules.log";

	static AFFLogger logger = AFFLoggerFactory.getLogger(MigrateRulesFromWizard.class);

	/**
	 * Created with the instance and never cleared, so a second migrate call on the same instance
	 * appends to the first run's text; the prototype scope gives each bean lookup its own
	 * instance.
	 */
	StringBuilder output = new StringBuilder();

	@Resource
	private ApplicationContext applicationContext;
	@Override
	public Result migrate(final String fromVersion, final String toVersion, final Map<String, String> customValues) {
		final long start = System.currentTimeMillis();
		boolean result = true;
		MQ_HOME = customValues.get("MQ_HOME");
		logger.debug(" Migrate Rules : from version -"+fromVersion+" to version -"+toVersion);
		output.append(" Migrate Rules : from version -").append(fromVersion).append(" to version -").append(toVersion);
		// The single argument passed to each script run; for example, fromVersion "82" and
		// toVersion "83" give "-82_83".
		final StringBuilder version = new StringBuilder().append("-").append(fromVersion).append("_").append(toVersion);


		// Must follow the MQ_HOME assignment because the path depends on it; removing the old log
		// lets the appending write in prepareLogFile leave a file holding only this run.
		deleteLogFile();

		/*
		 * new files of the common dir are added to the old common dir.
		 */

		boolean isSuccess = copyMDMCommonFiles(customValues);
    	// Once result is false it stays false, so a later success cannot hide an earlier failure:
    	// if the copy fails and MDM succeeds, result remains false.
    	if(result)
    	{
    		result = isSuccess;
    	}
    	/*
    	 * MDM rules always, GDSN rules only for the GDSN edition.
    	 */
		final String softwareEdition = customValues.get("softwareEdition");
		//MDM
		isSuccess = migrate(version.toString(), customValues, "MDM");
    	if(result)
    	{
    		result = isSuccess;
    	}
		//GDSN
    	if("GDSN".equalsIgnoreCase(softwareEdition))
    	{
			isSuccess = migrate(version.toString(), customValues, "GDSN");
	    	if(result)
	    	{
	    		result = isSuccess;
	    	}
    	}

		final long end = System.currentTimeMillis();

		output.append("\n Time taken for migrating Rules :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end-start)).append("ms");
		prepareLogFile(output);

		// Result is prototype scoped, so getBean yields a new object here and the chained setters
		// fill and return it.
		return applicationContext.getBean(Result.class).setInstalled(result).setLogFile(fileName);
	}

	/**
	 * Runs one edition's script as a child process and collects all its output into output.
	 * Returns false if the process cannot start, exits non-zero, or prints any of the three
	 * failure markers.
	 */
	public boolean migrate(final String version, final Map<String, String> customValues, final String softwareEdition)
    {

		boolean result = true;

    	logger.debug(" Migrate Rules for edition :-"+softwareEdition);
    	output.append(" Migrate Rules for edition :-").append(softwareEdition);
		try {
			final ArrayList<String> arguments = new ArrayList<String>();
	        int index = 0;
	        String command;
	        String[] commandArgs = null;

	        // On WIN the .bat runs through cmd.exe /c; anywhere else the .sh runs through sh.
	        if (osType.equalsIgnoreCase("WIN"))
	        {
		        command = MQ_HOME + "/bin/MigrateRulesFromWizard.bat";
		        arguments.add(index++, "cmd.exe");
	            arguments.add(index++, "/c");
		        arguments.add(index++, command);
		        arguments.add(index, version);
		        commandArgs = arguments.toArray(new String[0]);
	        } else
	        {
		        command = MQ_HOME + "/bin/MigrateRulesFromWizard.sh";
		        commandArgs = new String[]{"sh", command, version};
	        }

	        final ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
	        final Map<String, String> env = processbuilder.environment();
	        // ProcessBuilder's environment map rejects null values with NullPointerException, so a
	        // missing customValues key such as MQ_CONFIG_FILE fails the run through the catch
	        // below.
	        env.put("MQ_HOME", MQ_HOME);
	        env.put("MQ_CONFIG_FILE", customValues.get("MQ_CONFIG_FILE"));
	        env.put("edition", softwareEdition);
	        env.put("MQ_COMMON_DIR", customValues.get("MQ_COMMON_DIR"));
	        env.put("NODE_ID", ConfigUtil.getNodeID());
	        env.put("MQ_LOG", MQ_HOME+"/log");
	        env.put("OLD_MQ_HOME", customValues.get("OLD_MQ_HOME"));

	        // Reads the configured edition rather than the softwareEdition parameter, so under
	        // GDSN the MDM pass also gets GDSN_HOME.
	        if( "GDSN".equalsIgnoreCase(customValues.get("softwareEdition"))) {
				env.put("GDSN_HOME", ConfigUtil.getGDSNHome());
			}

	        // Merging stderr into stdout lets one loop capture both. Reading that stream to its
	        // end before waitFor keeps the child from stalling on a full pipe.
	        processbuilder.redirectErrorStream(true);
	        final Process process = processbuilder.start();

	        String currentLine;
	        final BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        while ((currentLine = inStream.readLine()) != null) {
	        	// A marker anywhere in the output fails the run even when the exit code is 0.
	        	if(currentLine.contains("Usage:") || currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")){
	        			result = false;
	        		}
	        		output.append("\n").append(currentLine);
	        }

	        if(0 != process.waitFor()){
	        	result = false;
	        }

	        final BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	        while ((currentLine = errStream.readLine()) != null) {
	           if(currentLine.contains("Usage:") || currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")){
	        	   result = false;
	           }
	        	output.append("\n").append(currentLine);
	        }

	        inStream.close();
	        errStream.close();

		} catch(final Exception exc) {
			// Any exception, including a failed start, becomes false with its message in the log
			// instead of being thrown.
			result = false;
			exc.printStackTrace();
			output.append("ERROR :- ").append(exc.getMessage());
		}
		return result;
    }
	/*
	 * Method for preparing log file
	 */
	@Override
	public void prepareLogFile(final StringBuilder output) {
		try {
			final String Mq_home = MQ_HOME;
			// Opened in append mode; write failures are only logged and never change the Result.
			final FileWriter writer = new FileWriter(new File(Mq_home + fileName), true);
			writer.write(output.toString());
			writer.flush();
			writer.close();
			logger.debug("[Info] the log file created is  " + Mq_home + fileName);
		} catch(final IOException exc) {
			logger.debug("Error: Could not write in to the logs(" + fileName + ") " + exc.getMessage());
		} catch (final Exception exc) {
			logger.debug("Error: Could not write in to the logs (" + fileName + ")" + exc.getMessage());
		}
	}
	/*
	 * deletes the existing log file
	 */
	private void deleteLogFile()
	{
		try {
			File logfile = new File(MQ_HOME + fileName);
			if(logfile.exists()) {
				logger.debug("[Info] log file deleted.");
				logfile.delete();
			}
			logger.debug("[Info] the log file deleted is  " + MQ_HOME + fileName);
		} catch (final Exception exc) {
			logger.debug("Error: Could not write in to the logs (" + fileName + ")" + exc.getMessage());
		}
	}
	/*
	 * copy the dir structure and files from one location to another. will add files which are new.
	 */
	private boolean copyMDMCommonFiles(final Map<String, String> customValues)
	{
		// Adds to the old common dir (oldMQ_Common) the entries of the new one (MQ_COMMON_DIR)
		// that it lacks. Returns false when either directory check fails or any copy throws, with
		// the reason appended to output.
		output.append("\n copying MDM common dir files.....");
		boolean result = true;
		try {
			File newCommonDir = new File(customValues.get("MQ_COMMON_DIR"));
			// Passes whenever the new path exists, while the old path must both exist and be a
			// directory.
			if(newCommonDir.exists() || newCommonDir.isDirectory()) {
				File commonDir = new File(customValues.get("oldMQ_Common"));
				if(commonDir.exists() && commonDir.isDirectory())
				{
					File[] newCommondirlist = newCommonDir.listFiles();
					for (int incr = 0; incr < newCommondirlist.length; incr++)
                    {
						final File currentFile = newCommondirlist[incr];
						// Each top-level entry maps to the same name under the old dir; an
						// exception from copyDirectory ends the loop, so later entries are
						// skipped.
						copyDirectory(currentFile, new File(commonDir+"/"+currentFile.getName()));
                    }
				} else {
					output.append("\nError:- The old common dir is not existing").append(commonDir.getAbsolutePath());
					result = false;
				}
			} else {
				output.append("\nError :- ").append(newCommonDir.getAbsolutePath()).append(" dir does not exists");
				result = false;
			}
		} catch (Exception exc) {
			result = false;
			exc.printStackTrace();
			output.append("\nERROR :- ").append(exc.getMessage());
		}
		return result;
	}
	/*
	 * copy common dir to another location.
	 */
	private void copyDirectory(File sourceFolder, File destinationfolder) throws IOException
	{
		try
		{
			// Recurses depth first and creates each destination directory before visiting its
			// children, so a single-level mkdir is enough.
			if(sourceFolder.isDirectory())
	        {
	            if (!destinationfolder.exists())
	            {
	                destinationfolder.mkdir();

	            }

	            final File[] subFolders = sourceFolder.listFiles();
	            for (int i = 0; i < subFolders.length; i++) {
	               final File sub = subFolders[i];
	                copyDirectory(sub, new File(destinationfolder+"/"+sub.getName()));
	            }

	        }
	        else if(sourceFolder.isFile())
	        {
				// Files already at the destination are left as they are, so only files new to the
				// old tree are added and nothing there is overwritten.
				if(!destinationfolder.exists())
				{

					output.append("\n\t Adding file :- ").append(destinationfolder.getName()).append(" ( at location :- ").append(destinationfolder.getAbsolutePath()).append(")");
					final int COPY_CHUNK_SIZE = 8192;
					final FileInputStream source = new FileInputStream(sourceFolder);
					final FileOutputStream destination = new FileOutputStream(destinationfolder);
					final BufferedInputStream buffInStream = new BufferedInputStream(source,COPY_CHUNK_SIZE);
					final BufferedOutputStream buffOutStream = new BufferedOutputStream(destination,COPY_CHUNK_SIZE);
					try
					{
						int bytesRead = 0;
						final byte[] byteBuff = new byte[COPY_CHUNK_SIZE];
						// Copies in 8192-byte chunks until read returns -1; an empty source still
						// creates an empty destination file.
						while( (bytesRead = buffInStream.read(byteBuff))>0)
						{
							buffOutStream.write(byteBuff,0,bytesRead);
						}
						buffOutStream.flush();
					}finally
					{
						buffInStream.close();
						buffOutStream.close();
						source.close();
						destination.close();
					}
				}
			}
		}catch(Exception exc){
            exc.printStackTrace();
            logger.debug("\n exception occured.."+exc.getMessage());
            // Rethrown so that copyMDMCommonFiles marks the whole copy as failed.
            throw exc;
        }
	}
}
