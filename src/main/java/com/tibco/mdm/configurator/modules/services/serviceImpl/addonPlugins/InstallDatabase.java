/*
 * Runs a plugin's database install or migration scripts as child processes and reports the outcome
 * as a Result. execute chooses one path from the migration flag and dbType. Each path builds a
 * command line and environment variables from customValues, runs the command in a plugin, dbHome
 * or MQ_HOME directory, and appends every output line to the log at MQ_HOME plus fileName. Success
 * is judged by scanning that output for error markers and by caught exceptions; no exit code is
 * used. Because result and output are fields, the prototype scope gives each lookup its own fresh
 * state.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl.addonPlugins;

import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
@Scope("prototype")
public class InstallDatabase extends IPluginInstaller {
	
	StringBuilder output = new StringBuilder();
	/**
	 * Shared success flag for execute and all helpers. It starts true, and the install helpers
	 * only ever set it to false, so one matching line or one exception decides the outcome;
	 * migratePlugin sets it back to true just before building its process.
	 */
	boolean result = true;
	/**
	 * Relative log path. Helpers append to MQ_HOME plus this, so MQ_HOME /opt/mq gives
	 * /opt/mq/log/InstallDatabase.log, while the returned Result carries only the relative part.
	 */
	String fileName = "/log/InstallDatabase.log";
	
	@Resource
	ApplicationContext applicationContext;
	
	@Override
	public Result execute(Map<String, String> customValues) {
		String databaseType = customValues.get("dbType");
		logger.debug(" In InstallDatabase execute . Database selected :- " + databaseType);
		// This runs before any branch; the helpers below open the log in append mode, so they add
		// after whatever this call leaves in the file.
		deleteLogFile( fileName );
		try {
			// Any case of "true" in migration selects migratePlugin. Otherwise "oracle" or
			// "SQLSERVER", in any case, pick their helpers, and every other dbType, including a
			// missing one, falls to installPluginForDb2.
			if (!"true".equalsIgnoreCase(customValues.get("migration"))) {
				if ("oracle".equalsIgnoreCase(databaseType)) {
					installPluginForOracle(customValues);
				} else if ("SQLSERVER".equalsIgnoreCase(databaseType)) {
					installPluginForSQLserver(customValues);
				}else {
					installPluginForDb2(customValues);
				}
			}else {
				migratePlugin(customValues);
			}
		} catch (Exception exc) {
			// The helpers catch their own exceptions, so this mostly sees failures thrown outside
			// their try blocks, such as migratePlugin calling toUpperCase on a missing dbType.
			result = false;
			exc.printStackTrace();
			output.append("\nERROR :- ").append(exc.getMessage());
		}
		logger.debug(" Database result is :- " + result);
		// Under prototype scope, getBean returns a new Result each call; the setters return that
		// instance, so they chain.
		return applicationContext.getBean(Result.class).setInstalled(result).setLogFile(fileName);
	}
	
	/**
	 * Installing Database for sqlserver.
	 * @param customValues
	 */
	private void installPluginForSQLserver(Map<String, String> customValues) {
		try {
			String pluginHome = customValues.get("Plugin_Location");
			// The configured name has no extension; the suffix is added below by OS, so a value of
			// name gives <Plugin_Location>/db/sqlserver/install/name.sh when OS_TYPE is not WIN.
			String scriptName = pluginHome + "/db/sqlserver/install/" + customValues.get("script_location_sqlserver");
			logger.debug(" Installing database for : sqlserver :- script name " + scriptName);
			
			String[] commandArgs;
			// Only an OS_TYPE of WIN, in any case, runs the .bat through cmd.exe /c; every other
			// value runs the .sh through sh.
			if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
				String scriptFileName = scriptName + ".bat";
				commandArgs = new String[] {"cmd.exe", "/c", scriptFileName};
			}else {
				String scriptFileName = scriptName + ".sh";
				// the script path is handed to the shell as a separate argument so the shell does not interpret it
				commandArgs = new String[] {"sh", "-c", "\"$0\"", scriptFileName };
			}
			logger.debug(" Command executing:-\n " + commandArgs);
			ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			// Connection values go to the script as environment variables, not arguments. The
			// ProcessBuilder environment map rejects null values, so a missing key throws
			// NullPointerException, the outer catch sets result false, and nothing is logged.
			Map<String, String> env = processbuilder.environment();
			env.put("SERVER", customValues.get("instanceName"));
			env.put("INSTANCE", customValues.get("databaseName"));
			env.put("USER_NAME", customValues.get("userName"));
			env.put("USER_PWD", customValues.get("pass"));
			String MQ_HOME = customValues.get("MQ_HOME");
			// The writer opens before the process starts. If MQ_HOME/log does not exist,
			// FileOutputStream throws, and the outer catch fails the run without any log output.
			PrintWriter printWriter = new PrintWriter(new FileOutputStream(MQ_HOME + fileName, true));
			String lineSeperator = System.getProperty("line.separator");
			processbuilder.directory(new File(pluginHome + "/db/sqlserver/install"));
			try {
				// Merging stderr into stdout lets the single read loop see both streams and keeps
				// the child from stalling on an unread error pipe.
				processbuilder.redirectErrorStream(true);
				Process process = processbuilder.start();
				BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String currentLine;
				while ((currentLine = inStream.readLine()) != null) {
					// A line fails the run if it contains "Msg ", "Error:" or the cmd text for a
					// missing sqlcmd. Once result is false the check short-circuits, but every
					// line is still logged.
					if (result && (currentLine.contains("Msg ") || currentLine.contains("Error:") || currentLine.contains("'sqlcmd' is not recognized as an internal or external command"))) {
						result = false;
					}
					printWriter.append(lineSeperator).append(currentLine);
				}
				BufferedReader outStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				while ((currentLine = outStream.readLine()) != null) {
					printWriter.append(lineSeperator).append(currentLine);
					if (result && (currentLine.contains("Msg ") || currentLine.contains("Error:") || currentLine.contains("'sqlcmd' is not recognized as an internal or external command"))) {
						result = false;
					}
				}
				// The exit value of waitFor is discarded, so a script that exits non-zero still
				// counts as success unless a marker appeared.
				process.waitFor();
				printWriter.flush();
			} catch (Exception exc) {
				// Errors while starting or reading the process are also written to the log, so the
				// file shows why result is false; the writer is still closed after this catch.
				result = false;
				logger.debug("\n Exception occur while executing sqlserver scripts :-" + exc.getMessage(), exc);
				printWriter.append("\n Exception occur while executing sqlserver scripts :-").append(exc.getMessage());
				exc.printStackTrace();
			}
			printWriter.flush();
			printWriter.close();
		} catch (Exception exc) {
			result = false;
			logger.debug("\n Exception occur while executiing sqlserver scripts :-" + exc.getMessage(), exc);
			exc.printStackTrace();
		}
	}

	/**
	 * Installing Database for oracle.
	 * @param customValues
	 */
	private void installPluginForOracle(Map<String, String> customValues) {
		try {
			long start = System.currentTimeMillis();
			String pluginHome = customValues.get("Plugin_Location");
			// Unlike the other branches, this name gets no plugin-home prefix and no extension. It
			// is passed to sqlplus after @, with the process running in db/oracle/install.
			String scriptName = customValues.get("script_location_oracle");
			logger.debug(" Installing databse for : ORACLE :- script name " + scriptName);
			StringBuilder logs = new StringBuilder();
			String newTableSpaceName = customValues.get("tablespace");
			// The replacement runs only when the chosen tablespace differs from VELODBDATA1,
			// ignoring case, so tablespace velodbdata1 skips it. It gets the db/oracle and
			// db/oracle_backup directories plus the old and new names.
			if (!"VELODBDATA1".equalsIgnoreCase(newTableSpaceName)) {
				ConfigUtil.replaceTableSpaceName(pluginHome + "/db/oracle", pluginHome + "/db/oracle_backup", "VELODBDATA1", newTableSpaceName, logs);
			}
			
			// sqlplus is resolved under dbHome/bin. If it is absent, start throws, the inner catch
			// sets result false, and the exception text goes to the log.
			String sqlplus = customValues.get("dbHome") + "/bin/sqlplus";
			// the logon leaves the password out: sqlplus asks for it and reads it from its standard input
			String credentials = customValues.get("userName") + "@" + customValues.get("databaseName");
			String scripts = "@" + scriptName;
			logger.debug(" Command executing:-\n " + sqlplus + " " + credentials + " " + scripts);
			// Each argument is a separate list element, so no shell splits the logon or script
			// name. With -L, sqlplus tries the logon once and does not prompt again on failure.
			ProcessBuilder processbuilder = new ProcessBuilder(sqlplus, "-L", credentials, scripts);
			Map<String, String> env = processbuilder.environment();
			String MQ_HOME = customValues.get("MQ_HOME");
			PrintWriter printWriter = new PrintWriter(new FileOutputStream(MQ_HOME + fileName, true));
			String lineSeperator = System.getProperty("line.separator");
			env.put("DB_NAME", customValues.get("databaseName"));
			env.put("DB_ALIAS", customValues.get("databaseName"));
			env.put("USER_NAME", customValues.get("userName"));
			env.put("USER_PWD", customValues.get("pass"));
			env.put("NLS_LANG", ConfigUtil.getNlsLangForOracle());
			try {
				processbuilder.directory(new File(pluginHome + "/db/oracle/install"));
				processbuilder.redirectErrorStream(true);
				Process process = processbuilder.start();
				// The password is followed by the platform line separator to end the prompt reply;
				// getBytes uses the platform default charset.
				process.getOutputStream().write((customValues.get("pass") + lineSeperator).getBytes());
				// Closing stdin gives sqlplus end-of-input, so it cannot sit waiting for more
				// lines after the script ends.
				process.getOutputStream().close();
				BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String currentLine;
				while ((currentLine = inStream.readLine()) != null) {
					// Markers here are ORA-, SP2- and the shell or cmd texts for a missing
					// command; a match anywhere in a line counts.
					if (result && (currentLine.contains("ORA-") || currentLine.contains("SP2-") || currentLine.contains("command not found") || currentLine.contains("is not recognized as an internal or external command"))) {
						result = false;
					}
					printWriter.append(lineSeperator).append(currentLine);
				}
				BufferedReader outStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				while ((currentLine = outStream.readLine()) != null) {
					printWriter.append(lineSeperator).append(currentLine);
					if (result && (currentLine.contains("ORA-") || currentLine.contains("SP2-") || currentLine.contains("command not found") || currentLine.contains("is not recognized as an internal or external command"))) {
						result = false;
					}
				}
				process.waitFor();
				printWriter.flush();
			} catch (Exception exc) {
				result = false;
				logger.debug("\n Exception occur while executing ORACLE scripts :-" + exc.getMessage(), exc);
				printWriter.append("\n Exception occur while executing ORACLE scripts :-").append(exc.getMessage());
				exc.printStackTrace();
			}
			long end = System.currentTimeMillis();
			// This sits outside the inner try, so the elapsed time is logged even after a failed
			// run.
			printWriter.append("\n Time taken for installing oracle plugin data :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end - start)).append("ms");
			printWriter.flush();
			printWriter.close();
			logger.debug("\n Successfully executed the scripts.");
		} catch (Exception exc) {
			result = false;
			logger.debug("\nException occured while calling the scripts :" + exc.getMessage(), exc);
			exc.printStackTrace();
		}
	}

	/**
	 * Installing Database for DB2.
	 * @param customValues
	 */
	private void installPluginForDb2(Map<String, String> customValues) {
		try {
			long start = System.currentTimeMillis();
			String pluginHome = customValues.get("Plugin_Location");
			// The path is built as in the sqlserver branch: install directory plus the configured
			// name, with .bat or .sh added below.
			String scriptName = pluginHome + "/db/db2/install/" + customValues.get("script_location_db2");
			logger.debug(" Installing databse for : DB2 :- script name " + scriptName);
			StringBuilder logs = new StringBuilder();
			String newTableSpaceName = customValues.get("tablespace");
			// The tablespace rewrite runs only when the value differs from VELODATA, ignoring
			// case, and uses the db/db2 and db/db2_backup directories.
			if (!"VELODATA".equalsIgnoreCase(newTableSpaceName)) {
				ConfigUtil.replaceTableSpaceName(pluginHome + "/db/db2", pluginHome + "/db/db2_backup", "VELODATA", newTableSpaceName, logs);
			}
			String[] commandArgs;
			if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
				String scriptFileName = scriptName + ".bat";
				commandArgs = new String[] {"cmd.exe", "/c", scriptFileName};
			}else {
				String scriptFileName = scriptName + ".sh";
				// the script path is handed to the shell as a separate argument so the shell does not interpret it
				commandArgs = new String[] {"sh", "-c", "\"$0\"", scriptFileName };
			}
			logger.debug(" Command executing:-\n " + commandArgs);
			ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			Map<String, String> env = processbuilder.environment();
			// Only on WIN is DB2CLP set to this fixed command text; on other systems the child
			// keeps whatever DB2CLP it inherits.
			if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
				env.put("DB2CLP", "db2cmd -c -i echo %DB2CLP%");
			}
			env.put("DB_NAME", customValues.get("databaseName"));
			env.put("DB_ALIAS", customValues.get("databaseName"));
			env.put("USER_NAME", customValues.get("userName"));
			env.put("USER_PWD", customValues.get("pass"));
			String MQ_HOME = customValues.get("MQ_HOME");
			PrintWriter printWriter = new PrintWriter(new FileOutputStream(MQ_HOME + fileName, true));
			String lineSeperator = System.getProperty("line.separator");
			processbuilder.directory(new File(pluginHome + "/db/db2/install"));
			try {
				processbuilder.redirectErrorStream(true);
				Process process = processbuilder.start();
				BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String currentLine;
				while ((currentLine = inStream.readLine()) != null) {
					// Any line containing SQLSTATE, or a missing-command text from sh or cmd,
					// marks the run failed.
					if (result && (currentLine.contains("SQLSTATE") || currentLine.contains("command not found") || currentLine.contains("is not recognized as an internal or external command"))) {
						result = false;
					}
					printWriter.append(lineSeperator).append(currentLine);
				}
				BufferedReader outStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				while ((currentLine = outStream.readLine()) != null) {
					printWriter.append(lineSeperator).append(currentLine);
					if (result && (currentLine.contains("SQLSTATE") || currentLine.contains("command not found") || currentLine.contains("is not recognized as an internal or external command"))) {
						result = false;
					}
				}
				process.waitFor();
				printWriter.flush();
			} catch (Exception exc) {
				result = false;
				logger.debug("\n Exception occur while executiing DB2 scripts :-" + exc.getMessage(), exc);
				printWriter.append("\n Exception occur while executiing DB2 scripts :-").append(exc.getMessage());
				exc.printStackTrace();
			}
			long end = System.currentTimeMillis();
			printWriter.append("\n Time taken for installing db2 plugin data :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end - start)).append("ms");
			printWriter.flush();
			printWriter.close();
		} catch (Exception exc) {
			result = false;
			logger.debug("\n Exception occur while executiing DB2 scripts :-" + exc.getMessage(), exc);
			exc.printStackTrace();
		}
	}

	/**
	 * Runs the plugin's database migration script.
	 * @param customValues
	 */
	private void migratePlugin(Map<String, String> customValues) {
		long start = System.currentTimeMillis();
		String fromVersion = customValues.get("fromVersion");
		String toVersion = customValues.get("toVersion");
		logger.debug("MigrateDatabase : - from version -" + fromVersion +	" to version - " + toVersion);
		output.append("MigrateDatabase : - from version -").append(fromVersion).append(" to version - ").append(toVersion);
		// DatabaseFile names the script under Plugin_Location without extension, so
		// Plugin_Location /p and DatabaseFile db/migrate give /p/db/migrate.bat or
		// /p/db/migrate.sh.
		String scriptName = customValues.get("Plugin_Location") + "/" + customValues.get("DatabaseFile");
		// This line is outside the try, so a missing dbType throws up to execute's catch. The
		// upper-cased value, such as ORACLE, is the first script argument and, compared ignoring
		// case, still selects the oracle setup below.
		String databaseType = customValues.get("dbType").toUpperCase(); 
		String dbHome =customValues.get("dbHome");
		String databaseName = customValues.get("databaseName");
		String userName = customValues.get("userName");
		String pass = customValues.get("pass");

		PrintWriter printWriter = null;
		try {
			String[] commandArgs = null;
			ArrayList<String> arguments = new ArrayList<>();
			int index = 0;
			String MQ_HOME = customValues.get("MQ_HOME");
			// With fromVersion 1.0 and toVersion 2.0 this builds "-1.0_2.0", the last script
			// argument.
			StringBuilder version = new StringBuilder() .append("-") .append(fromVersion) .append("_") .append(toVersion);
			if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
				String command = scriptName + ".bat";
				// index++ just appends in order: cmd.exe, /c, the script, type, database, user,
				// password and version at positions 0 to 7.
				arguments.add(index++, "cmd.exe");
				arguments.add(index++, "/c");
				arguments.add(index++, command);
				arguments.add(index++, databaseType);
				arguments.add(index++, databaseName);
				arguments.add(index++, userName);
				arguments.add(index++, pass);
				arguments.add(index , version.toString());
				commandArgs = arguments.toArray(new String[0]);
			}else {
				String command = scriptName + ".sh";
				// the values are handed to the script as separate arguments so the shell does not interpret them
				commandArgs = new String[] { "sh", "-c", "\"$0\" \"$@\"", command, databaseType, String.valueOf(databaseName),
						String.valueOf(userName), String.valueOf(pass), version.toString() };
			}
			logger.debug("MigrateDatabase : - calling command :-" + commandArgs);
			result = true;
			ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			printWriter = new PrintWriter(new FileOutputStream(MQ_HOME + fileName, true));
			/*
			 * This updation is required before process builder is started.
			 */
			Map<String, String> env = processbuilder.environment();
			env.put("MQ_HOME", MQ_HOME);
			env.put("ISCONFIGURATOR", "true");
			// For "oracle" the process runs in dbHome/bin with NLS_LANG set. Every other type runs
			// in MQ_HOME/db2temp, which is created here along with its logs subdirectory.
			if ("oracle".equalsIgnoreCase(databaseType)) {
				processbuilder.directory(new File(dbHome + "/bin"));
				env.put("NLS_LANG", ConfigUtil.getNlsLangForOracle());
			} else {
				File file = new File(MQ_HOME + "/db2temp");
				// mkdir creates only one level, so db2temp must exist before db2temp/logs. Both
				// calls just return false if a directory is already there, and MQ_HOME itself must
				// exist.
				file.mkdir();
				File logfile = new File(MQ_HOME + "/db2temp/logs");
				logfile.mkdir();
				processbuilder.directory(new File(MQ_HOME + "/db2temp"));
				if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
					env.put("DB2CLP", "db2cmd -c -i echo %DB2CLP%");
				}
			}
			processbuilder.redirectErrorStream(true);
			Process process = processbuilder.start();
			BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String currentLine;
			while ((currentLine = inStream.readLine()) != null) {
				// Migration checks only ORA- and SQLSTATE, with no short-circuit on result, and
				// logs lines with "\n" rather than the platform separator.
				if (currentLine.contains("ORA-") || currentLine.contains("SQLSTATE")) {
					result = false;
				}
				printWriter.append("\n").append(currentLine);
			}
			process.waitFor();
			BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while ((currentLine = errStream.readLine()) != null) {
				printWriter.append("\n").append(currentLine);
				if (currentLine.contains("ORA-") || currentLine.contains("SQLSTATE")) {
					result = false;
				}
			}
			inStream.close();
			errStream.close();
			long end = System.currentTimeMillis();
			printWriter.append("\n Time taken for migration :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end - start)).append("ms");
			printWriter.flush();
			printWriter.close();
		} catch (Exception exc) {
			result = false;
			exc.printStackTrace();
			logger.debug("ERROR :- " + exc.getMessage());
			// printWriter is still null if the failure came before it was opened, for example
			// while building the command or starting the builder.
			if (null != printWriter) {
				printWriter.close();
			}
		}
	}
}
