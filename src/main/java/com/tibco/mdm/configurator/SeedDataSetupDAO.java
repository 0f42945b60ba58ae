/*
 * Drives database setup by starting outside programs and reading what they print. Oracle jobs
 * write their SQL to a temporary script under MQ_HOME and hand it to sqlplus, with the password
 * sent on standard input. DB2 jobs start a batch or shell script of MQ_HOME, with their values
 * passed as environment variables. Both paths go through run, which merges the error stream into
 * the output, copies every line to a builder and collects the lines that carry an error marker.
 * The seed data installs rewrite tablespace names in the DDL scripts and keep the product's copies
 * in a temp folder, so deleteTempFile or db2deleteTempFile is expected after an install to put
 * them back.
 */
package com.tibco.mdm.configurator;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the database setup of the older servlets: Oracle through sqlplus, DB2 through the product's scripts.
 * Every job answers "Success" or the first error line the outside program printed; the seed data jobs answer
 * a report (tablespaces, seed data, number of errors and warnings, log files).
 */
public class SeedDataSetupDAO {

	static AFFLogger logger = AFFLoggerFactory.getLogger(SeedDataSetupDAO.class);

	/**
	 * Relative to MQ_HOME, like the Constants temp paths: tempScript and deleteTempFile both put
	 * ConfigUtil.getMqHome() in front of it.
	 */
	private static final String MDM_INSTANCE_TEMP_FILE = Constants.LOG_DIR + "/MDMInstance.sql";
	/**
	 * Used both in the scripts written to disk and in the lines sent to the programs and copied to
	 * output.
	 */
	private static final String NEW_LINE = System.getProperty(Constants.LINE_SEPARATOR);

	private static SeedDataSetupDAO instance;

	private SeedDataSetupDAO() {
	}

	/**
	 * Synchronized so that two threads calling this first at the same moment still share one
	 * instance; the object has no fields of its own.
	 */
	public static synchronized SeedDataSetupDAO getInstance() {
		if (instance == null) {
			instance = new SeedDataSetupDAO();
		}
		return instance;
	}

	/**
	 * installSeeddataDb2 calls this first without append and then with it, to build one log out of
	 * two.
	 */
	public static void copyFiles(String inputFile, String outputFile, boolean append) {
		ConfigUtil.copyFiles(inputFile, outputFile, append);
	}

	/** Removes the temporary SQL files and logs under MQ_HOME/log and puts back the product's DDL scripts. */
	public void deleteTempFile() {
		// The temp scripts and tablespace logs of the Oracle jobs; each path is relative to
		// MQ_HOME.
		for (String file : new String[] { Constants.TEXT_CONNECTION_TEMP_FILE, Constants.CREATE_USER_TEMP_FILE,
				Constants.TABLESPACE_TEMP_FILE, MDM_INSTANCE_TEMP_FILE, Constants.TABLESPACE_ERROR_LOG,
				Constants.TABLESPACE_OUTPUT_LOG }) {
			ConfigUtil.deleteFile(ConfigUtil.getMqHome() + file);
		}
		// Without this the DDL scripts keep the chosen tablespace names; a later renameTableSpaces
		// would still start from the saved copies, since it saves each script only once.
		restoreScripts(ConfigUtil.getMqHome() + Constants.SCRIPT_DDL_PATH);
	}

	public String testConnection(DBSetupServlet.DBConfigValues values) {
		// Runs a trivial query as the DBA. The answer is the success flag when no printed line
		// carries an error marker, else the first line that does.
		return firstError(sqlplus(values, true, tempScript(Constants.TEXT_CONNECTION_TEMP_FILE, "select * from dual;"),
				null, new StringBuilder()));
	}

	public String createUser(DBSetupServlet.DBConfigValues values) {
		String schema = values.getSchemaName();
		// The password sits in double quotes inside the statement, while the schema name is
		// written bare.
		String sql = "CREATE USER " + schema + " IDENTIFIED BY \"" + values.getSchemaPassword() + "\""
				+ Constants.SEMICOLON_NEWLINE + "GRANT CONNECT, RESOURCE, CREATE VIEW, CREATE SYNONYM TO " + schema + ";";
		// The statement, password included, stays in the temp file until deleteTempFile removes
		// it.
		return firstError(sqlplus(values, true, tempScript(Constants.CREATE_USER_TEMP_FILE, sql), null, new StringBuilder()));
	}

	/**
	 * Creates the tablespaces as the DBA, gives them to the schema, puts their names into the DDL scripts and runs
	 * install.sql (install_gdsn.sql for the GDSN edition) as the schema user, then records the MDM instance.
	 */
	public String installSeedDataForOracle(DBSetupServlet.DBConfigValues values) {
		String mqHome = ConfigUtil.getMqHome();
		// A null map counts as no tablespaces: no CREATE statements are written, and every default
		// name below stays as it is.
		Map<String, DBSetupServlet.TableSpace> tableSpaces = values.getTableSpaceValues() == null
				? new HashMap<String, DBSetupServlet.TableSpace>() : values.getTableSpaceValues();
		String schema = values.getSchemaName();
		StringBuilder sql = new StringBuilder();
		// For each tablespace: one data file that grows from the minimum to the maximum size in
		// megabytes, plus an unlimited quota for the schema. Quotes in the location are doubled
		// for the SQL literal; min 100 and max 500 give SIZE 100M AUTOEXTEND ON MAXSIZE 500M.
		for (DBSetupServlet.TableSpace tableSpace : tableSpaces.values()) {
			sql.append("CREATE TABLESPACE ").append(tableSpace.getTableSpaceName()).append(" DATAFILE '")
					.append(tableSpace.getTableSpaceLocation().replace("'", "''")).append("' SIZE ")
					.append(tableSpace.getMinSize()).append("M AUTOEXTEND ON MAXSIZE ").append(tableSpace.getMaxSize())
					.append("M").append(Constants.SEMICOLON_NEWLINE).append("ALTER USER ").append(schema)
					.append(" QUOTA UNLIMITED ON ").append(tableSpace.getTableSpaceName()).append(Constants.SEMICOLON_NEWLINE);
		}
		// Maps each default tablespace name of the DDL scripts to the name to write in its place;
		// at first each value is the key under which the tablespace is looked up.
		Map<String, String> names = new HashMap<String, String>();
		names.put(Constants.VELODBDATA1, Constants.FIXED_TABLE_NAME);
		names.put(Constants.VELODBINDX1, Constants.FIXED_INDEX_NAME);
		names.put(Constants.VELODBDF, Constants.DATASOURCE_TABLE_NAME);
		for (Map.Entry<String, String> name : names.entrySet()) {
			DBSetupServlet.TableSpace tableSpace = tableSpaces.get(name.getValue());
			// Without a chosen tablespace the value becomes the default name itself, so
			// renameTableSpaces later replaces that name with itself.
			name.setValue(tableSpace == null ? name.getKey() : tableSpace.getTableSpaceName());
		}
		// The schema's default tablespace is whatever name now stands for VELODBDATA1.
		sql.append("ALTER USER ").append(schema).append(" DEFAULT TABLESPACE ").append(names.get(Constants.VELODBDATA1)).append(';');
		StringBuilder tableSpaceOutput = new StringBuilder();
		// Runs as the DBA. Its output and errors go to their own logs before the install starts,
		// so they stay apart from the install logs.
		List<String> tableSpaceErrors = sqlplus(values, true, tempScript(Constants.TABLESPACE_TEMP_FILE, sql.toString()),
				null, tableSpaceOutput);
		ConfigUtil.prepareLogFile(tableSpaceOutput, mqHome + Constants.TABLESPACE_OUTPUT_LOG);
		ConfigUtil.prepareLogFile(lines(tableSpaceErrors), mqHome + Constants.TABLESPACE_ERROR_LOG);

		// An I/O failure here is added to tableSpaceErrors, so it marks the tablespace step in the
		// report and is not counted among the seed data errors.
		renameTableSpaces(mqHome + Constants.SCRIPT_DDL_PATH, names, tableSpaceErrors);
		StringBuilder output = new StringBuilder();
		// The GDSN script is chosen only when GDSN is both installed and enabled.
		String script = ConfigUtil.isGDSNInstalled() && ConfigUtil.isGDSNEnabled() ? Constants.GDSN_INSTALL_SCRIPT_FILE
				: Constants.INSTALL_SCRIPT_FILE;
		// Runs as the schema user; the script is passed by name, so sqlplus looks for it in the
		// Oracle install folder given as its working directory.
		List<String> errors = sqlplus(values, false, script, new File(mqHome + Constants.ORACLE_INSTALL_LOCATION), output);
		// The instance row is written only when a name was given. A null description is stored as
		// an empty string and a fresh UUID is the ID, so a second run adds a second row; the
		// errors join those of the install.
		if (null != values.getMdmInstanceName()) {
			String description = null == values.getMdmInstancedescription() ? "" : values.getMdmInstancedescription();
			errors.addAll(sqlplus(values, false, tempScript(MDM_INSTANCE_TEMP_FILE,
					"Insert into MDMINSTANCE (ID, NAME, DESCRIPTION) values ('" + UUID.randomUUID() + "', '"
							+ values.getMdmInstanceName().replace("'", "''") + "', '" + description.replace("'", "''")
							+ "')" + Constants.SEMICOLON_NEWLINE + "COMMIT;"), null, output));
		}
		// Creates the log folder before prepareLogFile is handed a path inside it.
		new File(mqHome + Constants.OUTPUT_LOG_FILE).getParentFile().mkdirs();
		ConfigUtil.prepareLogFile(output, mqHome + Constants.OUTPUT_LOG_FILE);
		ConfigUtil.prepareLogFile(lines(errors), mqHome + Constants.ERROR_LOG_FILE);
		return report(tableSpaceErrors, errors, output, mqHome + Constants.OUTPUT_LOG_FILE, mqHome + Constants.ERROR_LOG_FILE);
	}

	/** Puts back the product's DB2 DDL scripts. */
	public void db2deleteTempFile() {
		restoreScripts(ConfigUtil.getMqHome() + Constants.DB2_DDL_PATH);
	}

	/**
	 * Adds the instance user's credentials and the database location to the common variables that
	 * the script reads.
	 */
	public String createDatabaseForDb2(DB2DBSetupServlet.Db2configValue values) {
		Map<String, String> env = db2Environment(values);
		env.put(Constants.DB2_INSTANCE_ENV_VAR, values.getInstance());
		env.put(Constants.INSTANCE_USER_ENV_VAR, values.getInstUser());
		env.put(Constants.INSTANCE_PWD_ENV_VAR, values.getInstPassword());
		env.put(Constants.DB_DRIVE_ENV_VAR, values.getLocation());
		return firstError(db2(Constants.DB2_CONFIGURE_LOC, Constants.CREATE_NEW_DATABASE_BATCH,
				Constants.CREATE_NEW_DATABASE_SH, env, Constants.CREATE_NEW_DATABASE_LOG, new StringBuilder()));
	}

	public String testConnectionDb2(DB2DBSetupServlet.Db2configValue values) {
		return firstError(db2(Constants.DB2_CONFIGURE_LOC, Constants.TEST_CONNECTION_BATCH, Constants.TEST_CONNECTION_SHELL,
				db2Environment(values), "/" + Constants.TEST_CONNECTION_LOG, new StringBuilder()));
	}

	/**
	 * Creates the buffer pools and tablespaces (createTablespace), puts the tablespace names into the DDL scripts and
	 * installs the seed data (installBasic); DoAll.log holds both logs.
	 */
	public String installSeeddataDb2(DB2DBSetupServlet.Db2configValue values) {
		String mqHome = ConfigUtil.getMqHome();
		// Missing buffer pools fall back to defaults: the first to the default name and size, the
		// second to the temporary pool's key as its name, with the default size.
		Map<String, String> env = db2Environment(values);
		Map<String, DB2DBSetupServlet.BufferPool> bufferPools = values.getBufferPool() == null
				? new HashMap<String, DB2DBSetupServlet.BufferPool>() : values.getBufferPool();
		DB2DBSetupServlet.BufferPool pool = bufferPools.get(Constants.CIM_BUFFER_POOL);
		env.put(Constants.BPOOL_NAME_ONE_ENV_VER, pool == null ? Constants.DEFAULT_BUFFERPOOL_NAME : pool.getName());
		env.put(Constants.BPOOL_SIZE_ONE_ENV_VER, String.valueOf(pool == null ? Constants.DEFAULT_BUFFERPOOL_SIZE : pool.getSize()));
		pool = bufferPools.get(Constants.TEMPARORY_POOL);
		env.put(Constants.BPOOL_NAME_TWO_ENV_VER, pool == null ? Constants.TEMPARORY_POOL : pool.getName());
		env.put(Constants.BPOOL_SIZE_TWO_ENV_VER, String.valueOf(pool == null ? Constants.DEFAULT_BUFFERPOOL_SIZE : pool.getSize()));
		// A TreeMap orders the tablespaces by key, so the numbering is the same for the same
		// input. For keys A, B and C, where B has the VELOTEMP id, A becomes 1 and C becomes 2.
		Map<String, DB2DBSetupServlet.TableSpace> tableSpaces = new TreeMap<String, DB2DBSetupServlet.TableSpace>();
		if (values.getTableSpace() != null) {
			tableSpaces.putAll(values.getTableSpace());
		}
		Map<String, String> names = new HashMap<String, String>();
		int index = 0;
		for (DB2DBSetupServlet.TableSpace tableSpace : tableSpaces.values()) {
			// The temporary tablespace only passes its location; it is neither numbered nor
			// renamed in the DDL scripts.
			if (Constants.VELOTEMP.equalsIgnoreCase(tableSpace.getId())) {
				env.put(Constants.VELOTEMP_LOC, tableSpace.getLoc());
			} else {
				index++;
				// Numbering starts at 1, and each number gets both a name and a location variable.
				env.put(Constants.TABLE_NAME_ + index, tableSpace.getName());
				env.put(Constants.TABLE_LOC_ + index, tableSpace.getLoc());
				// Keyed by id, which renameTableSpaces replaces as a whole word in the DDL
				// scripts.
				names.put(tableSpace.getId(), tableSpace.getName());
			}
		}
		StringBuilder tableSpaceOutput = new StringBuilder();
		// The install below runs from another folder but with the same environment, so it sees the
		// buffer pool and tablespace variables too.
		List<String> tableSpaceErrors = db2(Constants.DB2_CONFIGURE_LOC, Constants.CREATE_TABLESPACE_BAT,
				Constants.CREATE_TABLESPACE_SH, env, Constants.CREATE_TABLESPACE_LOG, tableSpaceOutput);
		renameTableSpaces(mqHome + Constants.DB2_DDL_PATH, names, tableSpaceErrors);
		StringBuilder output = new StringBuilder();
		List<String> errors = db2(Constants.DB2_INSTALL_SEED_LOC, Constants.INSTALL_BASIC_BAT, Constants.INSTALL_BASIC_SH,
				env, Constants.INSTALL_BASIC_LOG, output);
		// DoAll.log is rebuilt on every run: the tablespace log replaces it, then the install log
		// is appended.
		copyFiles(mqHome + Constants.CREATE_TABLESPACE_LOG, mqHome + Constants.DOALL_LOG, false);
		copyFiles(mqHome + Constants.INSTALL_BASIC_LOG, mqHome + Constants.DOALL_LOG, true);
		// DB2 keeps no separate error log, so the report leaves out that node.
		return report(tableSpaceErrors, errors, output, mqHome + Constants.DOALL_LOG, null);
	}

	private Map<String, String> db2Environment(DB2DBSetupServlet.Db2configValue values) {
		Map<String, String> env = new HashMap<String, String>();
		env.put(Constants.DB2_HOME_STRING, values.getDbHome());
		env.put(Constants.DB_NAME_ENV_VAR, values.getDatabaseName());
		// The database name fills both the name and the alias variables. Null values are skipped
		// in db2, so the script sees such a variable unset rather than empty.
		env.put(Constants.DB_ALIAS_ENV_VAR, values.getDatabaseName());
		env.put(Constants.USER_NAME_ENV_VAR, values.getUserName());
		env.put(Constants.USER_PWD_ENV_VAR, values.getPassword());
		env.put(Constants.SCHEMA_NAME, values.getSchemaName());
		return env;
	}

	/** Runs a DB2 script of MQ_HOME/folder with the given environment and writes its output to MQ_HOME + log. */
	private List<String> db2(String folder, String batch, String shell, Map<String, String> env, String log,
			StringBuilder output) {
		File dir = new File(ConfigUtil.getMqHome(), folder);
		// The OS type picks the batch file, run through the command interpreter with /c, or the
		// shell script, run by the shell.
		boolean windows = Constants.WINDOWS.equalsIgnoreCase(ConfigUtil.OS_TYPE);
		File script = new File(dir, windows ? batch : shell);
		ProcessBuilder builder = windows ? new ProcessBuilder(Constants.COMMAND_EXE, "/c", script.getPath())
				: new ProcessBuilder(Constants.SHELL_EXECUTION, script.getPath());
		// The script runs in its own folder, so any relative paths it uses resolve there.
		builder.directory(dir);
		for (Map.Entry<String, String> value : env.entrySet()) {
			if (null != value.getValue()) {
				builder.environment().put(value.getKey(), value.getValue());
			}
		}
		if (windows) {
			// Set after the caller's values, so it wins over any entry of env with the same key.
			builder.environment().put(Constants.DB2_Command_LINE_CLP, Constants.DB2_CLP_FOR_WINDOWS);
		}
		List<String> errors = new ArrayList<String>();
		// A missing script is reported as an invalid MQ_HOME, and the message also goes to output
		// so that the log shows it.
		if (script.isFile()) {
			errors = run(builder, null, output, null, Constants.DB2_SQL_STATE);
		} else {
			errors.add("Invalid MQ_HOME: " + script.getPath() + " not found");
			output.append(errors.get(0)).append(NEW_LINE);
		}
		// The log is written even when the script was not found.
		File logFile = new File(ConfigUtil.getMqHome() + log);
		logFile.getParentFile().mkdirs();
		ConfigUtil.prepareLogFile(output, logFile.getPath());
		return errors;
	}

	/**
	 * Runs ORACLE_HOME/bin/sqlplus -L user@database @script in dir (MQ_HOME/log when null); sqlplus asks for the
	 * password and reads it from its input.
	 */
	private List<String> sqlplus(DBSetupServlet.DBConfigValues values, boolean dba, String script, File dir,
			StringBuilder output) {
		// dba picks both the user and the password: the DBA's for setup jobs, the schema user's
		// for the install.
		String user = dba ? values.getDbaName() : values.getSchemaName();
		// user@database carries no password, so sqlplus asks for it and run writes it to its
		// input; -L makes sqlplus try to log on only once.
		ProcessBuilder builder = new ProcessBuilder(values.getDbHome() + Constants.SQL_PLUS_COMMAND_WITHOUT_L, "-L",
				user + Constants.AT_THE_RATE_SYMBOL + values.getDbName(), Constants.AT_THE_RATE_SYMBOL + script);
		builder.directory(null == dir ? new File(ConfigUtil.getMqHome() + Constants.LOG_DIR) : dir);
		// ORACLE_HOME and NLS_LANG are set for the child process only.
		builder.environment().put(Constants.ORACLE_HOME_STRING, values.getDbHome());
		builder.environment().put(Constants.NLS_LANG_STR, ConfigUtil.getNlsLangForOracle());
		return run(builder, dba ? values.getDbaPass() : values.getSchemaPassword(), output, Constants.ERROR_MESS_ORACLE_PATH,
				Constants.ORACLE_ERROR, Constants.SQL_PLUS_ERROR);
	}

	/** Writes the statements and an exit to MQ_HOME + file; returns the file's path. */
	private String tempScript(String file, String statements) {
		File script = new File(ConfigUtil.getMqHome() + file);
		try {
			script.getParentFile().mkdirs();
			// Overwrites any earlier content. The closing exit ends sqlplus after the statements;
			// a failed write is only logged, and the path is returned anyway.
			Files.write(script.toPath(), (statements + NEW_LINE + "exit;" + NEW_LINE).getBytes(StandardCharsets.UTF_8));
		} catch (IOException exc) {
			logger.error("Could not write " + script, exc);
		}
		return script.getAbsolutePath();
	}

	/**
	 * Runs the program with the input line (if any) on its input, then closed; every line goes to output, the lines holding an error marker (or
	 * "command not found") are returned. A program that can't be started gives notStarted (else its message).
	 */
	private List<String> run(ProcessBuilder builder, String input, StringBuilder output, String notStarted, String... markers) {
		List<String> errors = new ArrayList<String>();
		// Merging the error stream lets one reader see every line, in the order the program
		// printed them.
		builder.redirectErrorStream(true);
		try {
			Process process = builder.start();
			if (null != input) {
				process.getOutputStream().write((input + NEW_LINE).getBytes(StandardCharsets.UTF_8));
			}
			// Closed even without input, so a program that reads its input sees end of input and
			// does not wait.
			process.getOutputStream().close();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = in.readLine(); null != line; line = in.readLine()) {
					output.append(line).append(NEW_LINE);
					// A line is an error when it holds "command not found", the not-recognized
					// message or any of the markers; each such line is counted once.
					boolean error = line.contains(Constants.ERROR_CMD_NOT_FOUND) || line.contains(Constants.ERROR_NOT_RECOGINZED);
					for (String marker : markers) {
						error = error || line.contains(marker);
					}
					if (error) {
						errors.add(line);
					}
				}
			}
			// Waits only after the output is fully read. The exit code is not looked at: only the
			// printed lines decide success.
			process.waitFor();
		} catch (IOException exc) {
			logger.error("Could not run " + builder.command().get(0), exc);
			output.append(exc.getMessage()).append(NEW_LINE);
			// The caller's notStarted message, when given, replaces the exception text in the
			// errors.
			errors.add(null == notStarted ? exc.getMessage() : notStarted);
		} catch (InterruptedException exc) {
			// Restores the interrupt flag so that the caller's thread can still see it.
			Thread.currentThread().interrupt();
			errors.add(exc.toString());
		}
		return errors;
	}

	/**
	 * Puts the chosen tablespace names (default name to chosen name) into the DDL scripts of ddlDir; the product's
	 * scripts are kept in ddlDir/temp until restoreScripts. A failure is added to errors.
	 */
	private void renameTableSpaces(String ddlDir, Map<String, String> names, List<String> errors) {
		// Only files are renamed; a missing folder gives null and the method returns without
		// adding an error.
		File[] scripts = new File(ddlDir).listFiles(File::isFile);
		if (null == scripts) {
			return;
		}
		File temp = new File(ddlDir, Constants.TEMP_FOLDER);
		temp.mkdirs();
		try {
			for (File script : scripts) {
				File original = new File(temp, script.getName());
				// A script is saved only once, so every run rewrites from the product's version
				// and never from an already renamed script.
				if (!original.exists()) {
					Files.copy(script.toPath(), original.toPath());
				}
				// ISO-8859-1 maps each byte to one char and back, so bytes outside ASCII pass
				// through unchanged.
				String text = new String(Files.readAllBytes(original.toPath()), StandardCharsets.ISO_8859_1);
				for (Map.Entry<String, String> name : names.entrySet()) {
					// Matches whole words only: a default name X is replaced in "X," but not in
					// "X2". Both the name and its replacement are quoted, so regex signs in them
					// count as plain text.
					text = text.replaceAll("\\b" + Pattern.quote(name.getKey()) + "\\b", Matcher.quoteReplacement(name.getValue()));
				}
				Files.write(script.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (IOException exc) {
			logger.error("Could not put the tablespace names into " + ddlDir, exc);
			errors.add(exc.toString());
		}
	}

	private void restoreScripts(String ddlDir) {
		File temp = new File(ddlDir, Constants.TEMP_FOLDER);
		// Null when there is no temp folder, as after a restore: nothing to put back.
		File[] originals = temp.listFiles();
		if (null == originals) {
			return;
		}
		try {
			for (File original : originals) {
				// Overwrites the renamed scripts. The folder is deleted only after all moves; on a
				// failed move the rest stays in temp.
				Files.move(original.toPath(), new File(ddlDir, original.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			temp.delete();
		} catch (IOException exc) {
			logger.error("Could not put back the scripts of " + ddlDir, exc);
		}
	}

	private String report(List<String> tableSpaceErrors, List<String> errors, StringBuilder output, String outputLog,
			String errorLog) {
		// Counts the output lines that start with "Warning:", whatever the program.
		long warnings = output.toString().lines().filter(line -> line.startsWith("Warning:")).count();
		StringBuilder report = new StringBuilder(Constants.REPORT_NODE);
		// The tablespace and seed data nodes each hold a flag; the error count covers only the
		// install errors, not the tablespace errors.
		report.append(Constants.TABLESPACE_NODE).append(flag(tableSpaceErrors)).append(Constants.TABLESPACE_END_NODE);
		report.append(Constants.SEEDDATA_NODE).append(flag(errors)).append(Constants.SEEDDATA_END_NODE);
		report.append(Constants.ERROR_NODE).append(errors.size()).append(Constants.ERROR_END_NODE);
		report.append(Constants.WARNING_NODE).append(warnings).append(Constants.WARNING_END_NODE);
		report.append(Constants.OUTPUT_LOG_NODE).append(outputLog).append(Constants.OUTPUT_LOG_END_NODE);
		if (null != errorLog) {
			report.append(Constants.ERROR_LOG_NODE).append(errorLog).append(Constants.ERROR_LOG_END_NODE);
		}
		return report.append(Constants.REPORT_END_NODE).toString();
	}

	private static String flag(List<String> errors) {
		return errors.isEmpty() ? Constants.SUCCESS_FLAG : Constants.ERROR_FLAG;
	}

	/**
	 * Success flag when the list is empty, else its first line.
	 */
	private static String firstError(List<String> errors) {
		return errors.isEmpty() ? Constants.SUCCESS_FLAG : errors.get(0);
	}

	private static StringBuilder lines(List<String> lines) {
		return new StringBuilder(String.join(NEW_LINE, lines));
	}
}
