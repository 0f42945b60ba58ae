/*
 * Runs the database migration script for a version pair as a child process and decides success by
 * scanning its output for database error markers. migrate reads connection settings from
 * customValues, may rewrite tablespace names in the Oracle or DB2 migration scripts, clears the
 * previous log, and builds a platform-specific command line and environment. Every output line
 * goes into the output buffer. DB2 runs use a scratch db2temp working directory, and its log files
 * are folded into the buffer and then removed. The buffer plus elapsed time is written to
 * MQ_HOME/log/databaseMigration.log, and the Result carries the success flag and that relative log
 * path.
 */
package com.tibco.mdm.configurator.migration;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.ConfigUtil;
import com.tibco.mdm.configurator.MigrationWizardHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

public class MigrateDatabase implements IMigrate {

	/**
	 * Static, so each migrate call overwrites it for every instance; the helpers and
	 * prepareLogFile read whatever value was assigned last.
	 */
	static String MQ_HOME = null;
	/**
	 * Joined to MQ_HOME for writing and deleting, but returned in the Result without that prefix.
	 */
	static String fileName = "/log/databaseMigration.log";

	static AFFLogger logger = AFFLoggerFactory.getLogger(MigrateDatabase.class);

	/**
	 * Holds the whole report for one instance; nothing here resets it, so a second migrate call on
	 * the same instance appends after the first report.
	 */
	StringBuilder output = new StringBuilder();

	@Override
	public Result migrate(String fromVersion, String toVersion, Map<String, String> customValues) {
		long start = System.currentTimeMillis();
		boolean result = false;

		// Assigned first because the tablespace helper, deleteLogFile, the command paths and
		// prepareLogFile all build paths from it.
		MQ_HOME = customValues.get("MQ_HOME");

		logger.debug("MigrateDatabase : - from version -" + fromVersion + " to version - " + toVersion);
		output.append("MigrateDatabase : - from version -").append(fromVersion).append(" to version - ")
				.append(toVersion);

		// A missing dbType throws here, before the try block, so migrate ends with an exception
		// rather than a false Result; upper-casing gives the later comparisons one spelling.
		String databaseType = customValues.get("dbType").toUpperCase();
		String dbHome = customValues.get("dbHome");
		String databaseName = customValues.get("databaseName");
		String userName = customValues.get("userName");
		String pass = customValues.get("pass");
		String softwareEdition = customValues.get("softwareEdition");
		String tablespaceName = customValues.get("Tablespace");
		String sqlInstanceName = customValues.get("SQlInstance");

		// Any fromVersion containing the digit 8 triggers this; types other than Oracle and DB2
		// are ignored inside the helper.
		if (fromVersion.contains("8")) {
			// replace the default tablespace name in the migration scripts with the configured one
			replaceTablespaceName(databaseType, tablespaceName, output);
		}

		deleteLogFile();
		try {
			ArrayList<String> arguments = new ArrayList<>();
			int index = 0;
			// Version argument for the script, e.g. fromVersion 9.0 and toVersion 10.0 give
			// -9.0_10.0.
			StringBuilder version = new StringBuilder().append("-").append(fromVersion).append("_").append(toVersion);

			String[] commandArgs = null;
			String command;
			// Windows runs the batch script through cmd.exe /c and also passes the SQL Server
			// instance name as a last argument; other systems run the shell script through sh
			// without it.
			if (osType.equalsIgnoreCase("WIN")) {

				command = MQ_HOME + "/bin/DatabaseMigration.bat";
				arguments.add(index++, "cmd.exe");
				arguments.add(index++, "/c");

				arguments.add(index++, command);
				arguments.add(index++, version.toString());
				arguments.add(index++, databaseType);
				arguments.add(index++, databaseName);
				arguments.add(index++, userName);
				arguments.add(index++, pass);
				arguments.add(index, sqlInstanceName);
				// ProcessBuilder.start throws NullPointerException for a null list element, so a
				// missing setting here is caught below and yields a false result.
				commandArgs = arguments.toArray(new String[0]);

			} else {
				command = MQ_HOME + "/bin/DatabaseMigration.sh";

				// String.valueOf turns a missing value into the literal text null instead of
				// failing.
				commandArgs = new String[] { "sh", command, version.toString(), databaseType,
						String.valueOf(databaseName), String.valueOf(userName), String.valueOf(pass) };
			}

			logger.debug("MigrateDatabase : - calling command :-" + commandArgs);
			// Starts optimistic: only an error marker in the output or an exception turns it
			// false.
			result = true;
			String error1 = "ORA-";
			String error2 = "SP2-";
			String error3 = "SQLSTATE";
			// The default markers match Oracle and DB2 client messages; SQL Server swaps all
			// three, including the shell message shown when sqlcmd is not on the path.
			if ("SQLSERVER".equalsIgnoreCase(databaseType)) {
				error1 = "Msg ";
				error2 = "Error:";
				error3 = "'sqlcmd' is not recognized as an internal or external command";
			}
			ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			Map<String, String> env = processbuilder.environment();
			// The process environment map rejects null values, so a missing MQ_HOME or
			// softwareEdition throws here and is caught as a failure.
			env.put("MQ_HOME", MQ_HOME);
			env.put("edition", softwareEdition);
			env.put("ISCONFIGURATOR", "true");
			if ("GDSN".equalsIgnoreCase(customValues.get("softwareEdition"))) {
				env.put("GDSN_HOME", ConfigUtil.getGDSNHome());
			}

			// Working directory per type: Oracle runs from its client bin directory with NLS_LANG
			// from ConfigUtil, DB2 from a scratch MQ_HOME/db2temp with a logs subfolder, and any
			// other type from MQ_HOME/bin.
			if ("oracle".equalsIgnoreCase(databaseType)) {
				processbuilder.directory(new File(dbHome + "/bin"));
				env.put("NLS_LANG", ConfigUtil.getNlsLangForOracle());
			} else if ("db2".equalsIgnoreCase(databaseType)) {
				File file = new File(MQ_HOME + "/db2temp");
				file.mkdir();
				File logfile = new File(MQ_HOME + "/db2temp/logs");
				logfile.mkdir();
				processbuilder.directory(new File(MQ_HOME + "/db2temp"));
				if (osType.equalsIgnoreCase("WIN")) {
					env.put("DB2CLP", "db2cmd -c -i echo %DB2CLP%");// this property value is used while migrating at DB2
				}
			} else {
				processbuilder.directory(new File(MQ_HOME + "/bin"));
			}
			// redirects error & output stream.
			processbuilder.redirectErrorStream(true);
			// creates process
			Process process = processbuilder.start();

			// capturing the output
			BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String currentLine;
			while ((currentLine = inStream.readLine()) != null) {
				// Every line is kept in the report; one matching line anywhere marks the whole
				// migration failed.
				if (currentLine.contains(error1) || currentLine.contains(error2) || currentLine.contains(error3)) {
					result = false;
				}
				output.append("\n").append(currentLine);
			}
			// Waits for the script to end once its merged output has been read through.
			process.waitFor();

			// capturing the error
			BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));

			while ((currentLine = errStream.readLine()) != null) {
				output.append("\n").append(currentLine);
				if (currentLine.contains(error1) || currentLine.contains(error2) || currentLine.contains(error3)) {
					result = false;
				}
			}
			inStream.close();
			errStream.close();

			// if db2 database migration, then retrive all the logs from db2temp
			// directory.
			if ("db2".equalsIgnoreCase(databaseType)) {

				// copy all the DB2 migration logs to current logging files and then delete them
				copydb2logs(MQ_HOME + "/db2temp");
				// File.delete removes only an empty directory, so db2temp stays if anything
				// besides the emptied logs folder remains in it.
				File db2log = new File(MQ_HOME + "/db2temp");
				db2log.delete();
			}
		} catch (Exception exc) {
			// A failure while building or running the command is still written into the log file
			// below.
			result = false;
			exc.printStackTrace();
			output.append("ERROR :- ").append(exc.getMessage());
		}

		long end = System.currentTimeMillis();
		output.append("\n Time taken for migrating Database :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end - start)).append( "ms");
		prepareLogFile(output);
		return new Result(result, fileName);
	}

	/**
	 * Replace the default tablespace name in the migration scripts with the given
	 * tablespace name
	 * 
	 * @param databaseType
	 * @param tablespaceName
	 * @param logs
	 */
	private void replaceTablespaceName(String databaseType, String tablespaceName, StringBuilder logs) {
		// Nothing changes when the configured name equals the default, ignoring case: VELODBDATA1
		// for Oracle, VELODATA for DB2. The call passes the migration script directory and a
		// backup directory beside it.
		if ("oracle".equalsIgnoreCase(databaseType) && !"VELODBDATA1".equalsIgnoreCase(tablespaceName)) {
			ConfigUtil.replaceTableSpaceName(MQ_HOME + "/db/oracle/migration", MQ_HOME + "/db/oracle/migration_backup",
					"VELODBDATA1", tablespaceName, logs);
		} else if ("DB2".equalsIgnoreCase(databaseType) && !"VELODATA".equalsIgnoreCase(tablespaceName)) {
			ConfigUtil.replaceTableSpaceName(MQ_HOME + "/db/db2/migration", MQ_HOME + "/db/db2/migration_backup",
					"VELODATA", tablespaceName, logs);
		}
	}

	@Override
	public void prepareLogFile(StringBuilder output) {

		try {

			String Mq_home = MQ_HOME;
			// false opens the file in overwrite mode, so the log holds only this buffer's text;
			// write failures are only logged at debug level.
			FileWriter writer = new FileWriter(new File(Mq_home + fileName), false);
			writer.write(output.toString());
			writer.flush();
			writer.close();

			logger.debug("[Info] the log file created is  " + Mq_home + fileName);
		} catch (IOException exc) {

			logger.debug("Error: Could not write in to the logs(" + fileName + ") " + exc.getMessage());

		} catch (Exception exc) {

			logger.debug("Error: Could not write in to the logs (" + fileName + ")" + exc.getMessage());

		}

	}

	/**
	 * Method to retrieve the logs generated while migrating db2 database.
	 * 
	 * @param db2LogDir
	 */
	private void copydb2logs(String db2LogDir) {

		try {
			// open the db2temp\logs folder and get all the files
			File logDir = new File(db2LogDir + "/logs");
			// listFiles returns null when the logs directory is absent; the exception that follows
			// is caught and noted in the report.
			File[] logs = logDir.listFiles();
			for (int incr = 0; incr < logs.length; incr++) {
				if (logs[incr].isFile()) {
					// Each regular file's content is appended in listing order; every entry is
					// then deleted, and the emptied logs directory last.
					output.append(MigrationWizardHelper.getFileContent(logs[incr].getAbsolutePath()));
				}
				logs[incr].delete();
			}
			logDir.delete();
		} catch (Exception exc) {
			output.append("Got Exception while retriving the logs :-").append(exc.getMessage());
		}
	}

	/**
	 * Method to delete the log file.
	 */
	private void deleteLogFile() {

		try {
			File logfile = new File(MQ_HOME + fileName);
			if (logfile.exists()) {
				logger.debug("[Info] log file deleted.");
				logfile.delete();
			}

			// Logged even when no file existed.
			logger.debug("[Info] the log file deleted is  " + MQ_HOME + fileName);
		} catch (Exception exc) {
			logger.debug("Error: Could not write in to the logs (" + fileName + ")" + exc.getMessage());
		}

	}

}
