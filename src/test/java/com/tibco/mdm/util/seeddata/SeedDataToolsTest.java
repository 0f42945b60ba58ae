/*
 * Runs the seed data install and migration tools against small SQL and property files written
 * under the db folder of the MQ home. It checks the counts they return or record and that template
 * files are left as they were on disk. Oracle and SQL Server settings point at port 1 on
 * 127.0.0.1. The PostgreSQL test needs a server at PG that accepts the postgres login with an
 * empty password, and it drops whatever it made in its finally block. All three db folders are
 * deleted after all tests.
 */
package com.tibco.mdm.util.seeddata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tibco.fom.bootstrap.TestApp;
import com.tibco.mdm.util.seeddata.install.OracleSeedInstallation;
import com.tibco.mdm.util.seeddata.util.JDBCConnectionUtil;
import com.tibco.mdm.util.seeddata.util.SeedDataInstallUtil;
import com.tibco.mdm.util.seeddata.util.SeedDataMigrationUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

/** The seed data install and migration tools, on Oracle and SQL Server addresses nothing answers and on PostgreSQL. */
class SeedDataToolsTest {

	/**
	 * Also used directly by the PostgreSQL test to check logins and to clean up.
	 */
	static final String PG = "jdbc:postgresql://127.0.0.1:5432/postgres";
	static File mq;

	@BeforeAll
	static void homes() {
		mq = TestApp.homes();
	}

	@AfterAll
	static void cleanUp() {
		for (String db : new String[] { "oracle", "sqlserver", "postgreSQL" }) {
			// Deletes the db folders the tests filled, leaving the rest of the home alone.
			FileSystemUtils.deleteRecursively(new File(mq, "db/" + db));
		}
	}

	static void file(String path, String text) throws Exception {
		File file = new File(mq, path);
		// Creates the parent folders, since paths such as "db/oracle/configure/..." are nested.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	static String read(String path) throws Exception {
		return Files.readString(new File(mq, path).toPath());
	}

	/** Settings of a database nothing answers at, plus name, value, ... */
	static Properties settings(String... nameValues) {
		// Defaults for every call; the name/value pairs that follow override them, for example
		// PORT set to "5432".
		Properties prop = new Properties();
		prop.putAll(Map.of("HOST", "127.0.0.1", "PORT", "1", "DATABASE", "db", "USERNAME", "u", "PASSWORD", "x",
				"MDMINSTANCENAME", "i", "MDMINSTANCEDESC", "d"));
		for (int i = 0; i < nameValues.length; i += 2) {
			prop.setProperty(nameValues[i], nameValues[i + 1]);
		}
		return prop;
	}

	@Test
	void oracleInstallCountsAFailedStepAndKeepsItsTemplates() throws Exception {
		// The templates contain the placeholder text that constantForJDBC.prop maps names to;
		// after the rollback each must read exactly as written.
		Map<String, String> templates = Map.of("db/oracle/configure/createtablespace.sql",
				"CREATE TABLESPACE VELODBDATA1 DATAFILE 'TSLOC/velodbdata1.dbf';\n", "db/oracle/configure/dropuser.sql",
				"DROP USER MDMUSER CASCADE;\n");
		for (Map.Entry<String, String> template : templates.entrySet()) {
			file(template.getKey(), template.getValue());
		}
		file("db/oracle/configure/constantForJDBC.prop", "USERNAME=MDMUSER\nPASSWORD=MDMPASSWORD\nTABLESPACELOCATION=TSLOC\n");
		Properties prop = settings("DATABASETYPE", "ORACLE", "TABLESPACELOCATION", "/u01/a");
		// two scripts find no database, and without db/oracle/install the MDM instance script can't be written
		SeedDataInstallUtil.installSeedData(prop, false);
		// The summary is kept per database type and holds its counts as strings.
		assertEquals("3", SeedDataInstallUtil.getErrorSummary("ORACLE").get("TABLESPACE_ERROR"));
		new OracleSeedInstallation().rollbackTransaction(prop);
		for (Map.Entry<String, String> template : templates.entrySet()) {
			assertEquals(template.getValue(), read(template.getKey()));
		}
	}

	@Test
	void postgresInstallInErrorModeRollsBackAFailedInstallAndKeepsItsTemplates() throws Exception {
		// Only the templates are compared after the run; the other scripts just let the install
		// get as far as the schema.
		Map<String, String> templates = Map.of("configure/create_tablespaces.sql", "-- tablespaces in DATALOC and INDXLOC\n",
				"configure/drop_schema.sql", "DROP SCHEMA MDMSCHEMA CASCADE;\n", "configure/drop_users.sql",
				"DROP DATABASE MDMDATABASE WITH (FORCE);\nDROP USER MDMUSER;\n");
		Map<String, String> scripts = Map.of("configure/constantForJDBC.prop", "USERNAME=MDMUSER\nPASSWORD=MDMPASSWORD\n"
				+ "DATABASE=MDMDATABASE\nVELOSCHEMA=MDMSCHEMA\nTABLESPACELOCATIONvelodbData=DATALOC\n"
				+ "TABLESPACELOCATIONvelodbindx=INDXLOC\n", "configure/create_users.sql",
				"CREATE USER MDMUSER PASSWORD 'MDMPASSWORD';\n", "configure/create_schema.sql",
				"CREATE SCHEMA MDMSCHEMA AUTHORIZATION MDMUSER;\n", "configure/alter_searchpath.sql",
				"ALTER USER MDMUSER SET search_path TO MDMSCHEMA;\n");
		for (Map<String, String> files : List.of(templates, scripts)) {
			for (Map.Entry<String, String> script : files.entrySet()) {
				file("db/postgreSQL/" + script.getKey(), script.getValue());
			}
		}
		// no install/insert_seeddata_JDBC.sql: the install fails once user, database and schema are made
		new File(mq, "db/postgreSQL/install/logs").mkdirs();
		// ERRORMODE is true, and the sys user postgres creates the user, database and schema.
		Properties prop = settings("DATABASETYPE", "POSTGRES", "PORT", "5432", "USERNAME", "t_seed_user", "SYSUSERNAME",
				"postgres", "SYSPASSWORD", "x", "INITIALDATABASE", "postgres", "DATABASE", "t_seed_db", "VELOSCHEMA",
				"t_seed_schema", "TABLESPACELOCATIONvelodbData", "/d", "TABLESPACELOCATIONvelodbindx", "/i", "VELODBDATA",
				"pg_default", "ERRORMODE", "true");
		try {
			// One failure is returned while the tablespace count stays at 0.
			assertEquals(1, SeedDataInstallUtil.installSeedData(prop, true));
			assertEquals("0", SeedDataInstallUtil.getErrorSummary("POSTGRES").get("TABLESPACE_ERROR"));
			// The user can no longer log in, so the install's work was rolled back.
			assertThrows(SQLException.class, () -> DriverManager.getConnection(PG, "t_seed_user", "").close());
			for (Map.Entry<String, String> template : templates.entrySet()) {
				assertEquals(template.getValue(), read("db/postgreSQL/" + template.getKey()));
			}
		} finally {
			// Puts the static rollback flag back to false for the tests that follow.
			JDBCConnectionUtil.rollback = false;
			// Drops the database and role in case they are still there.
			try (Connection c = DriverManager.getConnection(PG, "postgres", ""); Statement st = c.createStatement()) {
				st.execute("DROP DATABASE IF EXISTS t_seed_db WITH (FORCE)");
				st.execute("DROP ROLE IF EXISTS t_seed_user");
			}
		}
	}

	@Test
	void migrationCountsTheErrorsOfEveryScriptAndOfAScriptThatCannotRun() throws Exception {
		for (String db : new String[] { "oracle", "sqlserver" }) {
			// Maps each version to a comma-separated script list: 9.0 runs two scripts, 9.1 runs
			// one.
			file("db/" + db + "/migration/migrationPath.prop", "9.0=a/one.sql,b/two.sql\n9.1=one.sql\n");
		}
		for (String script : new String[] { "a/one.sql", "b/two.sql" }) {
			// Each SQL Server script lists step.sql, which sits in the folder named by the
			// script's first letter.
			file("db/sqlserver/migration/" + script, "step.sql\n");
			file("db/sqlserver/migration/" + script.charAt(0) + "/step.sql", "SELECT 1\nGO\n");
		}
		// every script finds no database; one.sql names no folder
		assertEquals(2, SeedDataMigrationUtil.migrateSeedData(settings("DATABASETYPE", "ORACLE", "VERSION", "9.0")));
		// 9.0 counts one error per script, 2 in all; 9.1 counts 1.
		assertEquals(1, SeedDataMigrationUtil.migrateSeedData(settings("DATABASETYPE", "ORACLE", "VERSION", "9.1")));
		// Adding loginTimeout=1 to the port makes the SQL Server driver give up after one second.
		String sqlserver = "1;loginTimeout=1";
		assertEquals(2, SeedDataMigrationUtil.migrateSeedData(settings("DATABASETYPE", "SQLSERVER", "VERSION", "9.0",
				"PORT", sqlserver)));
		assertEquals(1, SeedDataMigrationUtil.migrateSeedData(settings("DATABASETYPE", "SQLSERVER", "VERSION", "9.1",
				"PORT", sqlserver)));
		// A type the tool doesn't handle is counted as 1.
		assertEquals(1, SeedDataMigrationUtil.migrateSeedData(settings("DATABASETYPE", "MYSQL", "VERSION", "9.0")));
	}
}
