/*
 * Runs the rules migration script from MQ_HOME/bin as a child process, after first copying
 * common-directory files. The script runs once for the MDM edition, and once more for GDSN when
 * the configured edition is GDSN. migrate(from,to,values) sets the static MQ_HOME, which the log
 * helpers and the per-edition migrate read, so it must run before them. Each step appends text to
 * the instance buffer output, and that buffer is appended to MQ_HOME plus fileName at the end. The
 * returned Result pairs the combined success flag with that relative log name, and each step
 * reports failure by returning false rather than throwing.
 */
package com.tibco.mdm.configurator.migration;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.ConfigUtil;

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

public class MigrateRulesFromWizard implements IMigrate{

	/**
	 * Static, so it is shared by every instance; it is set from customValues at the start of
	 * migrate, and all script and log paths are built from it.
	 */
	static String MQ_HOME=null;
	/**
	 * Relative to MQ_HOME: with MQ_HOME /opt/mq the log is written to
	 * /opt/mq/log/MigrateRules.log.
	 */
	static String fileName = "/log/MigrateRules.log";
	static AFFLogger logger = AFFLoggerFactory.getLogger(MigrateRulesFromWizard.class);
	/**
	 * Collects the text of every step in a run; prepareLogFile writes it out once, at the end of
	 * migrate.
	 */
	StringBuilder output = new StringBuilder();
		
	@Override
	public Result migrate(String fromVersion, String toVersion, Map<String, String> customValues) {
		long start = System.currentTimeMillis();
		boolean result = true;
		// Must be assigned before deleteLogFile and the script launches, which build their paths
		// from it.
		MQ_HOME= customValues.get("MQ_HOME");
		logger.debug(" Migrate Rules : from version -"+fromVersion+" to version -"+toVersion);
		output.append(" Migrate Rules : from version -").append(fromVersion).append(" to version -").append(toVersion);		
		
		// For fromVersion 82 and toVersion 83 this gives "-82_83", which is passed to the script
		// as its only argument.
		StringBuilder version = new StringBuilder().append("-").append(fromVersion).append("_").append(toVersion);
				
		// prepareLogFile appends, so removing the previous log first keeps the file to this run's
		// text.
		deleteLogFile();
		
		boolean isSuccess = copyMDMCommonFiles(customValues);
		// Once result is false it stays false, so the returned flag is the AND of all steps; later
		// steps still run after a failure.
		if (result) { result = isSuccess; }
		
		String softwareEdition = customValues.get("softwareEdition");
		isSuccess = migrate(version.toString(),customValues,"MDM");
		if (result) { result = isSuccess; }
		// MDM rules are always migrated; the GDSN pass is added only for that edition, compared
		// case-insensitively.
		if("GDSN".equalsIgnoreCase(softwareEdition)){
			isSuccess = migrate(version.toString(),customValues,"GDSN");
			if (result) { result = isSuccess; }
		}
	
		long end = System.currentTimeMillis();
		output.append("\n Time taken for migrating Rules :- ")
		.append(ConfigUtil.getTimeStringForMilliSeconds(end-start)).append("ms");

		prepareLogFile(output);
		// Result carries the log name relative to MQ_HOME, not the full path.
		return new Result(result, fileName);

	}
		
	/**
	 * Runs the script for one edition and returns false if the launch throws, the exit code is
	 * nonzero, or any output line contains "Usage:"; all output goes into output.
	 */
	public boolean migrate(String version, Map<String, String> customValues,String softwareEdition){
		boolean result = true;
		logger.debug(" Migrate Rules for edition :-"+softwareEdition);
		output.append(" Migrate Rules for edition :-").append(softwareEdition);
		try{
		
			ArrayList<String> arguments = new ArrayList<String>();
			int index = 0;
			String commandArgs[] = null;
			
			// On Windows the batch file runs through cmd.exe /c with the version as its argument.
			if(osType.equalsIgnoreCase("WIN")){
				String command = MQ_HOME+"/bin/MigrateRulesFromWizard.bat";
				arguments.add(index++, "cmd.exe");
				arguments.add(index++, "/c");
				arguments.add(index++, command);
				arguments.add(index, version);
				commandArgs = arguments.toArray(new String[0]);
			}else{
				String command = MQ_HOME+"/bin/MigrateRulesFromWizard.sh";
				 // With sh -c, the script path binds to $0 and the version to $@, each quoted, so
				 // an MQ_HOME containing spaces still resolves to one path.
				 commandArgs = new String[]{"sh", "-c", "\"$0\" \"$@\"", command, version};
			 }
			 ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
	         Map<String, String> env = processbuilder.environment();
	         env.put("MQ_HOME",MQ_HOME);
	         env.put("MQ_CONFIG_FILE",customValues.get("MQ_CONFIG_FILE"));
	         // edition is the pass being run (MDM or GDSN), whereas the GDSN_HOME check below
	         // reads the configured edition.
	         env.put("edition",softwareEdition);
			 env.put("MQ_COMMON_DIR",customValues.get("MQ_COMMON_DIR"));
			 env.put("NODE_ID", ConfigUtil.getNodeID());
			 env.put("MQ_LOG",MQ_HOME+"/log");
			 env.put("OLD_MQ_HOME",customValues.get("OLD_MQ_HOME"));
			 if("GDSN".equalsIgnoreCase(customValues.get("softwareEdition"))){
				 env.put("GDSN_HOME", ConfigUtil.getGDSNHome());
			 }
	         // Merges stderr into stdout so that one read loop sees all script output.
	         processbuilder.redirectErrorStream(true);
			 Process process = processbuilder.start();
			
			 BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
			 String currentLine;
			
			 // a usage message means the script rejected its arguments
			 while ((currentLine = inStream.readLine()) != null) {
				if (currentLine.contains("Usage:")) {
					result = false;
				}
				output.append("\n").append(currentLine);

			}

			// Output is drained to end of stream before waiting, so the exit code is read after
			// the script has finished writing.
			if (0 != process.waitFor()) {
				result = false;
			}
			
	        BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	        while ((currentLine = errStream.readLine()) != null) {
					if (currentLine.contains("Usage:")) {
						result = false;
					}
					output.append("\n").append(currentLine);
			}
			inStream.close();
			errStream.close();
				
		}catch(Exception exc){
			result = false;
		    exc.printStackTrace();
			output.append("ERROR :- ").append(exc.getMessage());

		}
		return result;

	}
	
	@Override
	public void prepareLogFile(StringBuilder output) {
		try {
			String Mq_home = MQ_HOME;
			FileWriter writer = new FileWriter(new File(Mq_home + fileName), true);
			writer.write(output.toString());
			writer.flush();
			writer.close();
			logger.debug("[Info] the log file created is  " + Mq_home + fileName);
		} catch (IOException exc) {
			logger.debug("Error: Could not write in to the logs("+fileName+") " + exc.getMessage());

		} catch (Exception exc) {
			logger.debug("Error: Could not write in to the logs (" + fileName + ")" + exc.getMessage());

		}

	}
	
	/**
	 * Removes a log left by a previous run, if present; any exception is logged and swallowed.
	 */
	private void deleteLogFile() {
		try {
			File logfile = new File(MQ_HOME + fileName);
			if (logfile.exists()) {
				logger.debug("[Info] log file deleted.");
				logfile.delete();
			}
			logger.debug("[Info] the log file deleted is  "+MQ_HOME+fileName);
		} catch (Exception exc) {
			logger.debug("Error: Could not write in to the logs (" + fileName + ")" + exc.getMessage());

		}
		
	}
	
	/**
	 * Copies each entry of the new common dir (MQ_COMMON_DIR) into the old one (oldMQ_Common),
	 * adding only files the old dir lacks. It returns false if the new dir does not exist, the old
	 * dir is not a directory, or a copy throws.
	 */
	private boolean copyMDMCommonFiles(Map<String, String> customValues){
		output.append("\n copying MDM common dir files.....");
		boolean result = true;
		try{
			File newCommonDir = new File(customValues.get("MQ_COMMON_DIR"));
			if ((!newCommonDir.exists()) && (!newCommonDir.isDirectory())) {
				output.append("\nError :- ").append(newCommonDir.getAbsolutePath()).append(" dir does not exists");
				result = false;
			}else{
				File commonDir = new File(customValues.get("oldMQ_Common"));
				if (commonDir.exists() && commonDir.isDirectory()) {
					// An exception from copyDirectory ends this loop at that entry: earlier
					// entries stay copied and later ones are skipped.
					File newCommondirlist[] = newCommonDir.listFiles();
					for (int incr = 0; incr < newCommondirlist.length; incr++) {
						File currentFile = newCommondirlist[incr];
						copyDirectory(currentFile, new File(commonDir + "/" + currentFile.getName()));
					}
				} else {
					output.append("\nError:- The old common dir is not existing").append(commonDir.getAbsolutePath());
					result = false;

				}
			}
		}catch(Exception exc){
			result = false;
			exc.printStackTrace();
			output.append("\nERROR :- ").append(exc.getMessage());
		}
		return result;
	}
	
	/**
	 * Recursively mirrors sourceFolder into destinationfolder. Directories are created one level
	 * at a time as the recursion descends, so each parent exists before its children, and a file
	 * is copied only when its destination does not yet exist.
	 */
	private void copyDirectory(File sourceFolder, File destinationfolder) throws IOException {
		try {
			if (sourceFolder.isDirectory()) {
				if (!destinationfolder.exists()) {
					destinationfolder.mkdir();

				}
				File subFolders[] = sourceFolder.listFiles();
				for (int i = 0; i < subFolders.length; i++) {
					File sub = subFolders[i];
					copyDirectory(sub, new File(destinationfolder + "/" + sub.getName()));

				}
			} else {
				// existing files in the destination are left untouched
				if (sourceFolder.isFile() && !destinationfolder.exists()) {
					output.append("\n\t Adding file :- ").append(destinationfolder.getName()).append(" ( at location :- ")
					.append(destinationfolder.getAbsolutePath()).append(")");
					
					// Copies in 8 KB (8192-byte) chunks; read returns -1 at end of stream, which
					// ends the loop.
					int COPY_CHUNK_SIZE = 1024 * 8;
					FileInputStream source = new FileInputStream(sourceFolder);
					FileOutputStream destination = new FileOutputStream(destinationfolder);
					BufferedInputStream buffInStream = new BufferedInputStream(source, COPY_CHUNK_SIZE);
					BufferedOutputStream buffOutStream = new BufferedOutputStream(destination, COPY_CHUNK_SIZE);
					try {
						int bytesRead = 0;
						byte byteBuff[] = new byte[COPY_CHUNK_SIZE];
						while ((bytesRead = buffInStream.read(byteBuff)) > 0) {
							buffOutStream.write(byteBuff, 0, bytesRead);
						}
						buffOutStream.flush();
					} finally {
						buffInStream.close();
						buffOutStream.close();
						source.close();
						destination.close();

					}
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			logger.debug("\n exception occured.." + exc.getMessage());
			// Rethrown after logging so that copyMDMCommonFiles records the failure and returns
			// false.
			throw exc;
		}
	}

}
