/*
 * Drives /DatabaseSetup.do as a logged-in admin. It covers connection tests that pass or return
 * the driver's own error, and a full install of user, schema, tablespaces and seed tables into a
 * local PostgreSQL from a small script tree. It also covers Oracle datafile paths, counts of
 * failing SQL Server steps, and log download. The values parameter is a JSON string built by hand.
 * The script tree goes under the homes folder, and dropAll() removes it along with the database,
 * tablespaces and role the install creates. Servers on port 1, where nothing answers, give the
 * failing connections.
 */
package com.tibco.mdm.configurator.modules.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fom.bootstrap.TestApp;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.FileSystemUtils;

/** /DatabaseSetup.do against the machine's PostgreSQL, with a small db/postgreSQL tree of the MDM scripts. */
class DatabaseSetupControllerTest {

	/**
	 * Opening of a values object for the local PostgreSQL on port 5432; callers put the brace
	 * before it and the remaining keys after it.
	 */
	static final String PG = "\"DATABASETYPE\":\"POSTGRES\",\"HOST\":\"127.0.0.1\",\"PORT\":\"5432\",";
	static HttpClient client;
	/**
	 * The db/postgreSQL tree that the install reads; the install test builds it and dropAll()
	 * removes it.
	 */
	static File postgresTree;

	@BeforeAll
	static void logIn() throws Exception {
		client = TestApp.loggedIn(TestApp.RELATIONAL, "dbsetup-c", "ADMIN");
		postgresTree = new File(TestApp.homes(), "db/postgreSQL");
	}

	@AfterAll
	static void dropAll() throws Exception {
		FileSystemUtils.deleteRecursively(postgresTree);
		// The database is dropped first, with FORCE ending its open connections, because
		// PostgreSQL drops a tablespace only once no database keeps objects in it; the role goes
		// last, after the objects it owns.
		sql("DROP DATABASE IF EXISTS c_seed_db WITH (FORCE)", "DROP TABLESPACE IF EXISTS c_seed_data",
				"DROP TABLESPACE IF EXISTS c_seed_indx", "DROP ROLE IF EXISTS c_seed_user");
	}

	/**
	 * Runs the statements in order, as postgres on the postgres database, over one connection.
	 */
	static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
				Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	static JSONObject post(String... nameValues) throws Exception {
		return new JSONObject(TestApp.post(client, TestApp.RELATIONAL, "/DatabaseSetup.do", nameValues).body());
	}

	@Test
	void testsTheConnectionAndAnswersTheDriversError() throws Exception {
		// Stops right after USERNAME, so each call below appends a user name and closes the
		// object.
		String user = "{" + PG + "\"DATABASE\":\"postgres\",\"PASSWORD\":\"x\",\"USERNAME\":";
		assertTrue(post("action", "testConnection", "values", user + "\"postgres\"}").getBoolean("success"));
		// The message is the PostgreSQL driver's own text for a role that does not exist.
		assertEquals("FATAL: role \"nobody_c\" does not exist",
				post("action", "testConnection", "values", user + "\"nobody_c\"}").getString("message"));
		// With dbaUser true the same missing user still succeeds, since SYSUSERNAME and
		// INITIALDATABASE are supplied for the connection.
		assertTrue(post("action", "testConnection", "dbaUser", "true", "values", user
				+ "\"nobody_c\",\"SYSUSERNAME\":\"postgres\",\"SYSPASSWORD\":\"x\",\"INITIALDATABASE\":\"postgres\"}")
						.getBoolean("success"));
		// Port 1 has no server; the fragment leaves the port's quote open, so callers end it with
		// a closing quote and brace, or add URL settings first.
		String unreachable = ",\"HOST\":\"127.0.0.1\",\"DATABASE\":\"db\",\"USERNAME\":\"u\",\"PASSWORD\":\"x\",\"PORT\":\"1";
		assertTrue(post("action", "testConnection", "values", "{\"DATABASETYPE\":\"ORACLE\"" + unreachable + "\"}")
				.getString("message").startsWith("IO Error: The Network Adapter could not establish the connection"));
		// the port ends the URL: loginTimeout spares the SQL Server driver's 15 s of retries
		assertTrue(post("action", "testConnection", "values", "{\"DATABASETYPE\":\"SQLSERVER\"" + unreachable
				+ ";loginTimeout=2\"}")
				.getString("message").startsWith("The TCP/IP connection to the host 127.0.0.1, port 1 has failed."));
	}

	@Test
	void installsUserSchemaTablespacesAndSeedTablesAndCountsTheErrors(@TempDir Path locations) throws Exception {
		// PostgreSQL creates a tablespace only in a directory owned by its server account, so the
		// temp folder and the data and indx folders are handed to postgres.
		UserPrincipal postgres = locations.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres");
		for (Path p : new Path[] {locations, Files.createDirectory(locations.resolve("data")),
				Files.createDirectory(locations.resolve("indx"))}) {
			Files.setOwner(p, postgres);
		}
		Map<String, String> scripts = new LinkedHashMap<>();
		// Maps each value key to the placeholder the scripts use, such as USERNAME to MDMUSER.
		scripts.put("configure/constantForJDBC.prop", "USERNAME=MDMUSER\nPASSWORD=MDMPASSWORD\nDATABASE=MDMDATABASE\n"
				+ "VELOSCHEMA=MDMSCHEMA\nTABLESPACELOCATIONvelodbData=DATALOC\nTABLESPACELOCATIONvelodbindx=INDXLOC\n");
		scripts.put("configure/create_users.sql", "CREATE USER MDMUSER PASSWORD 'MDMPASSWORD';\n"
				+ "GRANT CREATE ON TABLESPACE VELODBDATA TO MDMUSER;\nGRANT CREATE ON TABLESPACE VELODBINDX TO MDMUSER;\n");
		scripts.put("configure/create_schema.sql", "CREATE SCHEMA MDMSCHEMA AUTHORIZATION MDMUSER;\n");
		scripts.put("configure/alter_searchpath.sql", "ALTER USER MDMUSER SET search_path TO MDMSCHEMA;\n");
		// Names the scripts in run order; missing.sql is never written, and rows.sql ends with an
		// insert into a table that does not exist, whose error the log check below finds.
		scripts.put("install/insert_seeddata_JDBC.sql", "/scripts/ddl/tables.sql\n/scripts/ddl/functions.sql\n"
				+ "/MDMInstance.sql\n/scripts/ddl/rows.sql\n/scripts/ddl/missing.sql\n");
		// Gives functions.sql its own delimiter entry; the instances() call below shows that its
		// dollar-quoted function was created.
		scripts.put("install/delimiterFiles.prop", "functions.sql=;\n");
		scripts.put("install/scripts/ddl/tables.sql", "CREATE TABLE MDMINSTANCE (ID VARCHAR(64), NAME VARCHAR(256), "
				+ "DESCRIPTION VARCHAR(1024)) TABLESPACE VELODBDATA;\nCREATE INDEX MDMINSTANCE_NAME ON MDMINSTANCE (NAME) "
				+ "TABLESPACE VELODBINDX;\n");
		scripts.put("install/scripts/ddl/functions.sql", "CREATE FUNCTION INSTANCES() RETURNS BIGINT AS $$\nBEGIN\n"
				+ "RETURN (SELECT COUNT(*) FROM MDMINSTANCE);\nEND;\n$$ LANGUAGE plpgsql COST 100;\n");
		scripts.put("install/scripts/ddl/rows.sql", "SELECT 'seeded';\nSELECT NAME FROM MDMINSTANCE;\n"
				+ "INSERT INTO NO_SUCH_TABLE VALUES (1);\n");
		for (Map.Entry<String, String> script : scripts.entrySet()) {
			new File(postgresTree, script.getKey()).getParentFile().mkdirs();
			Files.writeString(new File(postgresTree, script.getKey()).toPath(), script.getValue());
		}
		// The logs folder is made before the install, for the two log files the reply names.
		new File(postgresTree, "install/logs").mkdirs();

		// The mixed-case C_Seed_User is later connected to as c_seed_user, since PostgreSQL folds
		// unquoted names to lower case; tableSpaceValues maps the IDs velodbindx and velodbdata to
		// the tablespace names.
		JSONObject reply = post("action", "installSeedData", "dbaUser", "true", "values", "{" + PG
				+ "\"USERNAME\":\"C_Seed_User\",\"PASSWORD\":\"pw\",\"SYSUSERNAME\":\"postgres\",\"SYSPASSWORD\":\"x\","
				+ "\"INITIALDATABASE\":\"postgres\",\"DATABASE\":\"c_seed_db\",\"VELOSCHEMA\":\"c_seed_schema\","
				+ "\"MDMINSTANCENAME\":\"inst\",\"MDMINSTANCEDESC\":\"it's c\",\"TABLESPACELOCATIONvelodbData\":\""
				+ locations.resolve("data") + "\",\"TABLESPACELOCATIONvelodbindx\":\"" + locations.resolve("indx") + "\"}",
				"tableSpaceValues", "{\"tableSpaceValues\":[{\"tableSpaceID\":\"velodbindx\",\"tableSpaceName\":"
				+ "\"c_seed_indx\"},{\"tableSpaceID\":\"velodbdata\",\"tableSpaceName\":\"c_seed_data\"}]}");
		// similar() compares the JSON regardless of key order: the schema steps run with no
		// errors, while the seed scripts count two.
		assertTrue(reply.getJSONObject("message").similar(new JSONObject("{\"schemaErrorCount\":0,\"errorCount\":2,"
				+ "\"logFilePath\":\"/db/postgreSQL/install/logs/db_install_jdbc.log\","
				+ "\"schemaLogFilePath\":\"/db/postgreSQL/install/logs/db_install_Schema_jdbc.log\"}")), reply.toString());
		assertTrue(Files.readString(new File(postgresTree, "install/logs/db_install_jdbc.log").toPath())
				.contains("ERROR:-ERROR: relation \"no_such_table\" does not exist"));
		// The service leaves every script file on disk exactly as written.
		for (Map.Entry<String, String> script : scripts.entrySet()) {
			assertEquals(script.getValue(), Files.readString(new File(postgresTree, script.getKey()).toPath()));
		}
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/c_seed_db", "c_seed_user", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT d.description, instances(), "
						+ "pg_tablespace_location(t.oid), pg_tablespace_location(i.oid) FROM mdminstance d, "
						+ "pg_tablespace t, pg_tablespace i WHERE t.spcname = 'c_seed_data' AND i.spcname = 'c_seed_indx'")) {
			assertTrue(rs.next());
			// One row checks the description with its quote kept, the function counting the single
			// instance row as 1, and both tablespaces at the given folders.
			assertEquals("it's c 1 " + locations.resolve("data") + " " + locations.resolve("indx"),
					rs.getString(1) + " " + rs.getLong(2) + " " + rs.getString(3) + " " + rs.getString(4));
		}
	}

	@Test
	void installsOracleDatafilesUnderTheLocationAndCountsTheSqlServerStepsThatFail() throws Exception {
		File oracle = new File(TestApp.homes(), "db/oracle/configure");
		oracle.mkdirs();
		String unreachable = "\"HOST\":\"127.0.0.1\",\"DATABASE\":\"db\",\"USERNAME\":\"u\",\"PASSWORD\":\"x\","
				+ "\"MDMINSTANCENAME\":\"i\",\"MDMINSTANCEDESC\":\"d\",\"PORT\":\"1";
		String tableSpace = "\",\"minSize\":\"10\",\"maxSize\":\"20\"}]}";
		try {
			// The server is unreachable, so only the written createtablespace.sql is checked:
			// /u01/data joined with mdmdata.DBF gives the datafile path, and minSize 10 gives SIZE
			// 10M.
			post("action", "installSeedData", "values", "{\"DATABASETYPE\":\"ORACLE\",\"TABLESPACELOCATION\":\"/u01/data\","
					+ unreachable + "\"}", "tableSpaceValues", "{\"tableSpaceValues\":[{\"tableSpaceID\":\"CimFixedTable\","
					+ "\"tableSpaceName\":\"MDMDATA\",\"tableSpaceLocation\":\"mdmdata.DBF" + tableSpace);
			assertTrue(Files.readString(new File(oracle, "createtablespace.sql").toPath())
					.startsWith("CREATE TABLESPACE MDMDATA DATAFILE '/u01/data/mdmdata.DBF' SIZE 10M"));
		} finally {
			// Removes the whole db/oracle folder made for this test.
			FileSystemUtils.deleteRecursively(oracle.getParentFile());
		}
		// without db/sqlserver neither the schema's scripts can be written nor install_JDBC.sql read
		FileSystemUtils.deleteRecursively(new File(TestApp.homes(), "db/sqlserver"));
		JSONObject reply = post("action", "installSeedData", "values", "{\"DATABASETYPE\":\"SQLSERVER\"," + unreachable
				+ ";loginTimeout=1\"}", "tableSpaceValues", "{\"tableSpaceValues\":[{\"tableSpaceID\":\"Primary\","
				+ "\"tableSpaceName\":\"data\",\"tableSpaceLocation\":\"/d" + tableSpace).getJSONObject("message");
		// Two schema steps and one seed step fail, read together as "2 1".
		assertEquals("2 1", reply.getLong("schemaErrorCount") + " " + reply.getLong("errorCount"));
	}

	@Test
	void downloadsALogUnderMqHome() throws Exception {
		File log = new File(postgresTree, "install/logs/download_c.log");
		log.getParentFile().mkdirs();
		Files.writeString(log.toPath(), "the log");
		HttpResponse<String> reply = TestApp.post(client, TestApp.RELATIONAL, "/DatabaseSetup.do", "action", "download",
				"fileType", "/db/postgreSQL/install/logs/download_c.log");
		assertEquals("the log", reply.body());
		assertEquals("anything; filename=\"download_c.log\";", reply.headers().firstValue("Content-Disposition").get());

		// The file really exists one level above MQ_HOME, so the refusal comes from the path check
		// and not from a missing file.
		File outside = new File(TestApp.homes().getParentFile(), "download_c.log");
		Files.writeString(outside.toPath(), "not under MQ_HOME");
		try {
			assertEquals("Requested file is outside the installation directory: /../download_c.log",
					post("action", "download", "fileType", "/../download_c.log").getString("message"));
		} finally {
			outside.delete();
		}
		// Without a session, both download and downloadFOM are answered as an expired session.
		for (String download : new String[] {"download", "downloadFOM"}) {
			assertEquals("Session Expired", new JSONObject(TestApp.post(HttpClient.newHttpClient(), TestApp.RELATIONAL,
					"/DatabaseSetup.do", "action", download, "fileType", "/db/postgreSQL/install/logs/download_c.log",
					"CONFIG", "dbConfig").body()).getString("message"));
		}
	}
}
