/*
 * Sets up or migrates a plugin's database by running external SQL scripts as child processes and
 * scanning their output for error markers. execute takes the migration path when "migration" is
 * "true". Otherwise it picks an install branch by dbType. Each branch builds an OS-specific
 * command, passes connection details through environment variables or arguments, and appends every
 * output line to MQ_HOME plus fileName. The branches share the result field and set it false when
 * a line holds a known error marker or an exception occurs; execute then returns that field with
 * the log path.
 */
package com.tibco.mdm.configurator.addonPlugins;

import com.tibco.mdm.configurator.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

/**
 * This plugin will install the plugin database by running the scripts of the selected database type,
 * or migrate the plugin database when a migration is requested.
 *
 */
public class InstallDatabase extends IPluginInstaller {

	// to holds output of the execution
	StringBuilder output = new StringBuilder();
	// to holds status of the execution
	boolean result = true;
	// to define log location.
	String fileName = "/log/InstallDatabase.log";

	/**
	 * Returns the shared result flag with the relative log path. The flag starts true, and the
	 * install branches only ever set it false; only migratePlugin sets it back to true, so an
	 * install run on the same instance keeps an earlier false.
	 */
	@Override
	public Result execute(Map<String, String> customValues) {
		final String databaseType = customValues.get("dbType");
		logger.debug(" In InstallDatabase execute . Database selected :- "+databaseType);
		// Called before any branch runs; every branch later opens MQ_HOME plus this path in append
		// mode.
		deleteLogFile(fileName);
		try {
			// Calling equalsIgnoreCase on the literal means a missing "migration" key counts as an
			// install and does not throw.
			if(!"true".equalsIgnoreCase(customValues.get("migration"))){
				if ("oracle".equalsIgnoreCase(databaseType)) {
					installPluginForOracle(customValues);
				} else if("SQLSERVER".equalsIgnoreCase(databaseType)) {
					installPluginForSQLserver(customValues);
				} else {
					// Any dbType other than oracle or SQLSERVER, including null, takes the DB2
					// path.
					installPluginForDb2(customValues);
				}
			} else {
				migratePlugin(customValues);
			}

		} catch (final Exception exc) {
			// Each branch catches its own exceptions, so this catch only sees what escapes, such
			// as migratePlugin's lines before its try block.
			result=false;
			exc.printStackTrace();
			output.append("\nERROR :- ").append(exc.getMessage());
		}
		logger.debug(" Database result is :- "+result);
		return new Result(result, fileName);
	}

	/**
	 * This method called the sql server scrips to install and configure the
	 * database.
	 * @param customValues 
	 */
	private void installPluginForSQLserver(Map<String, String> customValues) {
		// Runs script_location_sqlserver from Plugin_Location/db/sqlserver/install. Server,
		// database and credentials reach the script only through the environment: InstanceName
		// becomes SERVER, databaseName becomes INSTANCE, and userName and pass become USER_NAME
		// and USER_PWD.
		try {
			final StringBuilder output = new StringBuilder();
			final String pluginHome = customValues.get("Plugin_Location");
			final String scriptName = pluginHome+"/db/sqlserver/install/"+customValues.get("script_location_sqlserver");
			logger.debug(" Installing database for : sqlserver :- script name "+scriptName);
			String[] commandArgs = null;
			// OS_TYPE "WIN" runs the .bat file under cmd.exe /c; any other value runs the .sh file
			// through sh.
			if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
				final String scriptFileName = scriptName +".bat";
				commandArgs = new String[] { "cmd.exe", "/c", scriptFileName };
			} else {
				final String scriptFileName = scriptName +".sh";
				// sh -c runs the string "$0" with $0 bound to the script path that follows, so the
				// quotes keep a path with spaces as one word.
				commandArgs = new String[] { "sh", "-c", "\"$0\"", scriptFileName };
			}
			logger.debug(" Command executing:-\n "+commandArgs);
			final ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			final Map<String, String> env = processbuilder.environment();
			env.put("SERVER", customValues.get("InstanceName"));
			env.put("INSTANCE",customValues.get("databaseName"));
			env.put("USER_NAME",customValues.get("userName"));
			env.put("USER_PWD",customValues.get("pass"));
			
			final String MQ_HOME=customValues.get("MQ_HOME");
			// Opened with append true, so this run's output goes after whatever the file already
			// holds. If the directory is missing this throws, and the outer catch records the
			// failure only in the logger.
			final PrintWriter printWriter = new PrintWriter(new FileOutputStream(MQ_HOME+fileName,true));
			final String lineSeperator = System.getProperty("line.separator");
			// The script runs with its own install folder as working directory, so relative paths
			// inside it resolve there.
			processbuilder.directory(new File(pluginHome+"/db/sqlserver/install"));
			try {
				// Merging stderr into stdout lets one reader drain all output, so the child cannot
				// block on a full, unread error pipe.
				processbuilder.redirectErrorStream(true);
				final Process process = processbuilder.start();
				String currentLine = null;
				BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
				while ((currentLine = inStream.readLine()) != null) {
					// For example, a line holding "Msg 208, Level 16" or "Error:" sets failure.
					// Once result is false the marker check is skipped, but every line is still
					// written to the log.
					if(result && ((currentLine.contains("Msg ") || currentLine.contains("Error:") || currentLine
							.contains("'sqlcmd' is not recognized as an internal or external command")))) {
						result=false;
					}
					printWriter.append(lineSeperator).append(currentLine);
				}
				// With the streams merged, the error stream reports end-of-input at once, so this
				// loop adds no lines.
				BufferedReader outStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				while ((currentLine = outStream.readLine()) != null) {
					printWriter.append(lineSeperator).append(currentLine);
					if(result && ((currentLine.contains("Msg ") || currentLine.contains("Error:") || currentLine
							.contains("'sqlcmd' is not recognized as an internal or external command")))) {
						result=false;
					}
				}
				// Waits only after the output is fully read; success here is judged from the
				// output markers alone.
				process.waitFor();
				printWriter.flush();
			} catch (final Exception exc) {
				// Failures while starting or reading the process are also written to the log file,
				// unlike the outer catch, which only reaches the logger.
				result=false;
				logger.debug("\n Exception occur while executing sqlserver scripts :-"+exc.getMessage(),exc);
				printWriter.append("\n Exception occur while executing sqlserver scripts :-").append(exc.getMessage());
				exc.printStackTrace();
			}
			printWriter.flush();
			printWriter.close();
		} catch (final Exception exc) {
			result=false;
			logger.debug("\n Exception occur while executiing sqlserver scripts :-"+exc.getMessage(),exc);
			exc.printStackTrace();
		}
	}
	
	/**
	 * This method called the ORCALE sql plus scrips to install and configure the
	 * database.
	 * @param customValues 
	 */
	private void installPluginForOracle(Map<String, String> customValues) {
		// Runs the script named by script_location_oracle with sqlplus from dbHome/bin, logging on
		// as userName@databaseName. The -L flag makes sqlplus try the logon only once instead of
		// prompting again.
		try {
			final long start = System.currentTimeMillis(); 
			final String pluginHome = customValues.get("Plugin_Location"); 
			final String scriptName = customValues.get("script_location_oracle");
			logger.debug(" Installing databse for : ORACLE :- script name "+scriptName);
			final StringBuilder logs =new StringBuilder();
			final String newTableSpaceName = customValues.get("Tablespace");
			// The default tablespace name is compared case-insensitively. Any other value,
			// including a missing one because equalsIgnoreCase(null) is false, goes to
			// ConfigUtil.replaceTableSpaceName along with the oracle script folder, a backup
			// folder path, and the old and new names.
			if(!"VELODBDATA1".equalsIgnoreCase(newTableSpaceName)) {
				ConfigUtil.replaceTableSpaceName(pluginHome+"/db/oracle", pluginHome+"/db/oracle_backup", "VELODBDATA1", newTableSpaceName, logs);
			}
			final String sqlplus = customValues.get("dbHome") + "/bin/sqlplus";
			final String credentials = customValues.get("userName") + "@" + customValues.get("databaseName");
			// The leading @ makes sqlplus run the named file as a script, resolved against the
			// install folder set as the working directory below.
			final String scripts = "@"+scriptName;
			// the logon leaves the password out: sqlplus asks for it and reads it from its standard input
			logger.debug(" Command executing:-\n "+sqlplus+" "+credentials+" "+scripts);
			final ProcessBuilder processbuilder = new ProcessBuilder(sqlplus,"-L", credentials,scripts);
			final Map<String, String> env = processbuilder.environment();
			final String MQ_HOME=customValues.get("MQ_HOME"); 
			final PrintWriter printWriter = new PrintWriter(new FileOutputStream(MQ_HOME+fileName,true));
			final String lineSeperator = System.getProperty("line.separator");
			// DB_NAME and DB_ALIAS both receive databaseName.
			env.put("DB_NAME",customValues.get("databaseName"));
			env.put("DB_ALIAS",customValues.get("databaseName"));
			env.put("USER_NAME",customValues.get("userName"));
			env.put("USER_PWD",customValues.get("pass"));
			env.put("NLS_LANG",ConfigUtil.getNlsLangForOracle());
			try {
				processbuilder.directory(new File(pluginHome+"/db/oracle/install"));
				processbuilder.redirectErrorStream(true);
				final Process process = processbuilder.start();
				// Writes the password and a line separator to sqlplus's standard input and then
				// closes it, so the password prompt gets its answer and any later read sees
				// end-of-input.
				process.getOutputStream().write((customValues.get("pass") + lineSeperator).getBytes());
				process.getOutputStream().close();
				String currentLine = null;
				BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
				while ((currentLine = inStream.readLine()) != null) {
					// A line with an ORA- or SP2- prefix sets failure, as does shell text saying
					// sqlplus could not be found on Unix or Windows.
					if(result && ((currentLine.contains("ORA-") || currentLine.contains("SP2-") || currentLine.contains("command not found") || currentLine
							.contains("is not recognized as an internal or external command")))) {
						result=false;
					}
					printWriter.append(lineSeperator).append(currentLine);
				}
				BufferedReader outStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				while ((currentLine = outStream.readLine()) != null) {
					printWriter.append(lineSeperator).append(currentLine);
					if(result && ((currentLine.contains("ORA-") || currentLine.contains("SP2-") || currentLine.contains("command not found") || currentLine
							.contains("is not recognized as an internal or external command")))) {
						result=false;
					}
				}
				process.waitFor();
				printWriter.flush();
			
			} catch (final Exception exc) {
				result=false;
				logger.debug("\n Exception occur while executing ORACLE scripts :-"+exc.getMessage(),exc);
				printWriter.append("\n Exception occur while executing ORACLE scripts :-").append(exc.getMessage());
				exc.printStackTrace();
			}
			final long end = System.currentTimeMillis();
			// The elapsed time covers both the tablespace replacement and the script run;
			// ConfigUtil formats it and the literal "ms" follows.
			printWriter.append("\n Time taken for installing oracle plugin data :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end-start)).append("ms");
			printWriter.flush();
			printWriter.close();
			logger.debug("\n Successfully executed the scripts.");
		} catch (final Exception exc) {
			result=false;
			logger.debug("\nException occured while calling the scripts :"+exc.getMessage(),exc);
			exc.printStackTrace();
		} 
	}
	
	/**
	 * This method called the DB2 scrips to install and configure the
	 * database.
	 * @param customValues 
	 */
	private void installPluginForDb2(Map<String, String> customValues) {
		// Follows the SQL Server path, but uses Plugin_Location/db/db2/install and
		// script_location_db2. It adds the Oracle path's tablespace swap, here with the default
		// VELODATA, and sets DB_NAME, DB_ALIAS, USER_NAME and USER_PWD in the environment.
		try {
			final long start = System.currentTimeMillis();
			final StringBuilder output = new StringBuilder();
			final String pluginHome = customValues.get("Plugin_Location");
			final String scriptName = pluginHome+"/db/db2/install/"+customValues.get("script_location_db2");
			logger.debug(" Installing databse for : DB2 :- script name "+scriptName);
			final StringBuilder logs =new StringBuilder();
			final String newTableSpaceName = customValues.get("Tablespace");
			if(!"VELODATA".equalsIgnoreCase(newTableSpaceName)) {
				ConfigUtil.replaceTableSpaceName(pluginHome+"/db/db2", pluginHome+"/db/db2_backup", "VELODATA", newTableSpaceName, logs);
			}
			String[] commandArgs = null;
			if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
				final String scriptFileName = scriptName +".bat";
				commandArgs = new String[] { "cmd.exe", "/c", scriptFileName };
			} else {
				final String scriptFileName = scriptName +".sh";
				commandArgs = new String[] { "sh", "-c", "\"$0\"", scriptFileName };
			}
			logger.debug(" Command executing:-\n "+commandArgs);
			final ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			final Map<String, String> env = processbuilder.environment();
			if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
				// On Windows only, DB2CLP gets this literal text, including %DB2CLP%; Java itself
				// does not expand it.
				env.put("DB2CLP","db2cmd -c -i echo %DB2CLP%");
			}
			env.put("DB_NAME",customValues.get("databaseName"));
			env.put("DB_ALIAS",customValues.get("databaseName"));
			env.put("USER_NAME",customValues.get("userName"));
			env.put("USER_PWD",customValues.get("pass"));
			
			final String MQ_HOME=customValues.get("MQ_HOME"); 
			final PrintWriter printWriter = new PrintWriter(new FileOutputStream(MQ_HOME+fileName,true));
			final String lineSeperator = System.getProperty("line.separator");
			processbuilder.directory(new File(pluginHome+"/db/db2/install"));
			try {
				processbuilder.redirectErrorStream(true);
				final Process process = processbuilder.start();
				String currentLine = null;
				BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
				while ((currentLine = inStream.readLine()) != null) {
					// Any line containing SQLSTATE sets failure, as does shell text for a missing
					// command on Unix or Windows.
					if(result && ((currentLine.contains("SQLSTATE") || currentLine.contains("command not found") || currentLine
							.contains("is not recognized as an internal or external command")))) {
						result=false;
					}
					printWriter.append(lineSeperator).append(currentLine);
				}
				BufferedReader outStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				while ((currentLine = outStream.readLine()) != null) {
					printWriter.append(lineSeperator).append(currentLine);
					if(result && ((currentLine.contains("SQLSTATE") || currentLine.contains("command not found") || currentLine
							.contains("is not recognized as an internal or external command")))) {
						result=false;
					}
				}
				process.waitFor();
				printWriter.flush();
			} catch (final Exception exc) {
				result=false;
				logger.debug("\n Exception occur while executiing DB2 scripts :-"+exc.getMessage(),exc);
				printWriter.append("\n Exception occur while executiing DB2 scripts :-").append(exc.getMessage());
				exc.printStackTrace();
			}
			final long end = System.currentTimeMillis();
			printWriter.append("\n Time taken for installing db2 plugin data :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end-start)).append("ms");			
			printWriter.flush();
			printWriter.close();
		} catch (final Exception exc) {
			result=false;
			logger.debug("\n Exception occur while executiing DB2 scripts :-"+exc.getMessage(),exc);
			exc.printStackTrace();
		}
	}
	
	/**
	 * This method is used to provide migration for the MDM plugin from its old version to new version. 
	 * @param customValues
	 */
	private void migratePlugin(Map<String, String> customValues) {
		// Runs Plugin_Location/DatabaseFile (.bat or .sh), passing as arguments the upper-cased
		// dbType, databaseName, userName, pass and a version tag.
		final long start = System.currentTimeMillis();
		final String fromVersion = customValues.get("fromVersion");
		final String toVersion   = customValues.get("toVersion");
		logger.debug("MigrateDatabase : - from version -"+fromVersion+" to version - "+toVersion);
		output.append("MigrateDatabase : - from version -").append(fromVersion).append(" to version - ").append(toVersion);
	
		final String scriptName = customValues.get("Plugin_Location")+"/"+customValues.get("DatabaseFile");
		// This line sits outside the try, so a missing dbType throws NullPointerException here and
		// execute's catch records the failure.
		final String databaseType = customValues.get("dbType").toUpperCase();
		final String dbHome = customValues.get("dbHome");
		final String databaseName = customValues.get("databaseName");
		final String userName  = customValues.get("userName");
		final String pass      = customValues.get("pass");
		PrintWriter printWriter = null;
		try {
			final ArrayList<String> arguments = new ArrayList<String>();
			int index =0;
			final String MQ_HOME=customValues.get("MQ_HOME"); 
			// For example, fromVersion 8.0 and toVersion 9.0 give the tag "-8.0_9.0".
			final StringBuilder version = new StringBuilder().append("-").append(fromVersion).append("_").append(toVersion);
			String[] commandArgs = null; 
			if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
				final String command = scriptName +".bat";
				// Each add with index++ appends in order, giving cmd.exe /c script type name user
				// pass tag.
				arguments.add(index++,"cmd.exe");
				arguments.add(index++,"/c");
				arguments.add(index++,command);
				arguments.add(index++,databaseType);
				arguments.add(index++,databaseName);
				arguments.add(index++,userName);
				arguments.add(index++,pass);
				arguments.add(index,version.toString());
				commandArgs = arguments.toArray(new String[0]);
			} else {
				final String command =  scriptName + ".sh";
				// The string "$0" "$@" makes sh run the script as $0 with each later element as
				// its own quoted argument, so values with spaces stay intact.
				commandArgs = new String[] { "sh", "-c", "\"$0\" \"$@\"", command, databaseType, databaseName,
						userName, pass, version.toString() };
			}
			logger.debug("MigrateDatabase : - calling command :-"+commandArgs);
			String currentLine =null;
			// Reset to true so the scan starts from success; only a matching output line or an
			// exception clears it.
			result=true;
			final ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			// The writer is declared outside the try so the catch can close it if a later step
			// fails.
			printWriter = new PrintWriter(new FileOutputStream(MQ_HOME+fileName,true));
			final Map<String, String> env =processbuilder.environment();
			env.put("MQ_HOME", MQ_HOME);
			env.put("ISCONFIGURATOR","true");
			// databaseType is already upper case, and the case-insensitive compare still matches
			// "ORACLE". Oracle runs from dbHome/bin with NLS_LANG set; every other type runs from
			// MQ_HOME/db2temp.
			if ("oracle".equalsIgnoreCase(databaseType)) {
				processbuilder.directory(new File(dbHome+"/bin"));
				env.put("NLS_LANG",ConfigUtil.getNlsLangForOracle());
			} else {
				final java.io.File file=new File(MQ_HOME+"/db2temp");
				// The result of mkdir is ignored, so an existing folder is fine; a logs folder is
				// then created inside it.
				file.mkdir();
				
				final java.io.File logfile=new File(MQ_HOME+"/db2temp/logs");
				logfile.mkdir();
				
				processbuilder.directory(new File(MQ_HOME+"/db2temp"));
				if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
					env.put("DB2CLP","db2cmd -c -i echo %DB2CLP%");
				}
			}
			processbuilder.redirectErrorStream(true);
			final Process process = processbuilder.start();
			final BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((currentLine = inStream.readLine()) != null) {
				// Only ORA- and SQLSTATE are checked here, and each matching line sets false
				// without a guard on result.
				if(currentLine.contains("ORA-") || currentLine.contains("SQLSTATE")) {
					result=false;
				} 
				printWriter.append("\n").append(currentLine);
			}
			// Waits after stdout reaches end-of-input; since stderr is merged, the loop below
			// reads nothing.
			process.waitFor();
			final BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while ((currentLine = errStream.readLine()) != null) {
				printWriter.append("\n").append(currentLine);
				if(currentLine.contains("ORA-") || currentLine.contains("SQLSTATE" )) {
					result=false;
				}
			}
			inStream.close();
			errStream.close();
			final long end = System.currentTimeMillis();
			printWriter.append("\n Time taken for migration :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end-start)).append("ms");
			printWriter.flush();
			printWriter.close();
		}catch (final Exception exc) {
			result=false;
			exc.printStackTrace();
			logger.debug("ERROR :- "+exc.getMessage());
			if (null != printWriter) {
				printWriter.close();
			}
		} 
		
	}

}
