/*
 * Exercises the Oracle, DB2 and SQL Server setup servlets end to end. Shell scripts written under
 * the MQ home and the temporary homes echo back their arguments and environment, so each reply,
 * log and generated SQL file shows what the servlet passed on. ORACLE_HOME and DB2_HOME are set as
 * system properties before the tests and cleared after them. The db trees the tests write under
 * the MQ home are deleted at the end. Each test logs in with its own client, and the last test
 * checks the logout answer given without a login.
 */
package com.tibco.mdm.configurator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fom.bootstrap.TestApp;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The older database setup servlets, run up to scripts standing in for sqlplus and the product's DB2/SQL Server scripts. */
class DatabaseSetupServletsTest {

	@TempDir
	static Path homes;
	/**
	 * The MQ home from TestApp; relative paths given to file() and the servlets' scripts, SQL
	 * files and logs are all under it.
	 */
	static File mq;

	@BeforeAll
	static void homes() {
		mq = TestApp.homes();
		// The initialization and getDB2Home functions are expected to answer with these paths.
		System.setProperty("ORACLE_HOME", homes.resolve("oracle").toString());
		System.setProperty("DB2_HOME", homes.resolve("db2").toString());
	}

	@AfterAll
	static void cleanUp() throws Exception {
		System.clearProperty("ORACLE_HOME");
		System.clearProperty("DB2_HOME");
		// The test files are deleted deepest first, because File.delete removes a directory only
		// once it is empty.
		for (String dir : new String[] { "db/oracle", "db/db2", "db/sqlserver" }) {
			try (Stream<Path> files = Files.walk(new File(mq, dir).toPath())) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// The log and db directories go only if nothing else is left in them, for the same reason.
		new File(mq, "log").delete();
		new File(mq, "db").delete();
	}

	static void file(String path, String text) throws Exception {
		// A path starting with / is taken as absolute; any other is resolved under the MQ home,
		// for example db/oracle/install/install.sql.
		Path file = new File(path.startsWith("/") ? path : mq + "/" + path).toPath();
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
		file.toFile().setExecutable(true);
	}

	static String post(HttpClient client, String servlet, String function, String xml, String... more) throws Exception {
		// Builds the form as function, then xml, then any extra pairs such as fileType.
		String[] form = Stream.concat(Stream.of("function", function, "xml", xml), Stream.of(more)).toArray(String[]::new);
		return TestApp.post(client, TestApp.RELATIONAL, servlet, form).body();
	}

	@Test
	void dbSetupServletTestsCreatesTheSchemaAndInstallsOracleSeedDataThroughSqlplus() throws Exception {
		String oracle = homes.resolve("oracle").toString();
		file(oracle + "/bin/sqlplus", "read password; echo \"$@ [$password]\" >> \"$ORACLE_HOME/args\"\n"
				+ "case \"$2\" in bad@*) printf 'ERROR:\\nORA-01017: invalid username/password; logon denied\\n\\n"
				+ "SP2-0751: Unable to connect to Oracle.  Exiting SQL*Plus\\n'; exit 1;; esac\n"
				+ "case \"$3\" in @install.sql) printf 'Table created.\\nCREATE TABLE X\\n*\\nERROR at line 1:\\n"
				+ "ORA-00955: name is already used by an existing object\\n';; *) printf 'Connected.\\n\\nCommit complete.\\n';; esac\n");
		file("db/oracle/install/install.sql", "@scripts/ddl/tables.sql\nexit;\n");
		file("db/oracle/install/scripts/ddl/tables.sql", "CREATE TABLE X (ID NUMBER) TABLESPACE VELODBDATA1;\n");
		HttpClient client = TestApp.loggedIn(TestApp.RELATIONAL, "dbsetup", "ADMIN");
		String details = "<dbDetails><dbHome>" + oracle + "</dbHome><dbName>ORCL</dbName><dbaName>system</dbaName>"
				+ "<dbaPass>manager</dbaPass><schemaName>mdm</schemaName><schemaPassword>mdm1</schemaPassword>"
				+ "<MDMInstanceName>Main</MDMInstanceName></dbDetails>";
		String tableSpaces = "<tableSpaceDetails><ts name='CimFixedTable'><name>MDMDATA</name><path>/u01/mdmdata.DBF</path>"
				+ "</ts></tableSpaceDetails>";

		// The answer is the ORACLE_HOME property set in homes().
		assertEquals(oracle, post(client, "/DBSetupServlet", "initialization", ""));
		assertEquals("Success", post(client, "/DBSetupServlet", "testConnection", "<r>" + details + "</r>"));
		// testConnection runs sqlplus -L as the DBA on ORCL with a Test.sql under MQ_HOME/log,
		// feeding the password on standard input.
		assertTrue(Files.readString(Path.of(oracle, "args")).contains("-L system@ORCL @" + mq + "/log/Test.sql [manager]"));
		// From the failed logon's several lines of output, only the ORA-01017 line is returned.
		assertEquals("ORA-01017: invalid username/password; logon denied", post(client, "/DBSetupServlet", "testConnection",
				"<r>" + details.replace("system", "bad") + "</r>"));
		assertEquals("Success", post(client, "/DBSetupServlet", "createSchema", "<r>" + details + "</r>"));
		// The generated script quotes the schema password.
		assertTrue(Files.readString(new File(mq, "log/createUser.sql").toPath()).startsWith("CREATE USER mdm IDENTIFIED BY \"mdm1\";"));
		assertEquals("Success", post(client, "/DBSetupServlet", "validateTableSpace", "<r>" + details + tableSpaces + "</r>"));

		String logs = mq + "/db/oracle/install/logs/";
		// The ORA-00955 printed for install.sql counts as one error, so the seed data step reports
		// Error while the tablespace step reports Success; both log paths are under
		// db/oracle/install/logs.
		assertEquals("<report><Tablespace>Success</Tablespace><seeddata>Error</seeddata><errors>1</errors><warnings>0</warnings>"
				+ "<outputLog>" + logs + "DbSetup_Outputs.log</outputLog><errorLog>" + logs + "DBSetup_Errors.log</errorLog></report>",
				post(client, "/DBSetupServlet", "setupSeedData", "<r>" + details + tableSpaces + "</r>"));
		assertTrue(Files.readString(new File(mq, "log/createTableSpace.sql").toPath()).startsWith(
				"CREATE TABLESPACE MDMDATA DATAFILE '/u01/mdmdata.DBF' SIZE 100M AUTOEXTEND ON MAXSIZE 100M;\nALTER USER mdm QUOTA"));
		// The install script runs as the schema user, with the schema password.
		assertTrue(Files.readString(Path.of(oracle, "args")).contains("-L mdm@ORCL @install.sql [mdm1]"));
		// The DDL's VELODBDATA1 has been rewritten to the tablespace name that was given.
		assertTrue(Files.readString(new File(mq, "db/oracle/install/scripts/ddl/tables.sql").toPath()).contains("TABLESPACE MDMDATA;"));
		// fileType Error returns the error log, which holds just the ORA line; output returns the
		// output log.
		assertEquals("ORA-00955: name is already used by an existing object",
				post(client, "/DBSetupServlet", "download", "", "fileType", "Error"));
		assertTrue(post(client, "/DBSetupServlet", "download", "", "fileType", "output").startsWith("Table created."));
		// A tablespace given without a path gets a datafile named CIM directly under the Oracle
		// home.
		post(client, "/DBSetupServlet", "setupSeedData", "<r>" + details + "<tableSpaceDetails><ts name='CimFixedIndex'>"
				+ "<name>MDMINDX</name></ts></tableSpaceDetails></r>");
		assertTrue(Files.readString(new File(mq, "log/createTableSpace.sql").toPath()).startsWith(
				"CREATE TABLESPACE MDMINDX DATAFILE '" + oracle + "/CIM' SIZE"));

		// closeSetup removes the generated createUser.sql and puts the original tablespace name
		// back into the DDL.
		post(client, "/DBSetupServlet", "closeSetup", "");
		assertFalse(new File(mq, "log/createUser.sql").exists());
		assertTrue(Files.readString(new File(mq, "db/oracle/install/scripts/ddl/tables.sql").toPath()).contains("VELODBDATA1"));
	}

	@Test
	void db2SetupServletCreatesTestsAndInstallsThroughTheProductScripts() throws Exception {
		String db2 = homes.resolve("db2").toString();
		// The DB2 home gets these two empty files; the MQ home, which lacks them, is refused as
		// invalid at createNewDB.
		file(db2 + "/db2cmd.exe", "");
		file(db2 + "/db2.exe", "");
		file("db/db2/configure/createNewDatabase.sh", "echo create $DB2INSTANCE $DB_NAME on $DB_DRIVE for $USER_NAME\n");
		file("db/db2/configure/testConnection.sh", "[ \"$USER_NAME\" = bad ] && echo 'SQL30082N  Security processing failed"
				+ " with reason \"24\" (\"USERNAME AND/OR PASSWORD INVALID\").  SQLSTATE=08001'; echo done\n");
		file("db/db2/configure/createTablespace.sh", "echo pools $BPOOL_NAME_ONE $BPOOL_SIZE_ONE tables $TABLE_NAME_1 $TABLE_LOC_1 $VELOTEMP_LOC\n");
		file("db/db2/install/installBasic.sh", "echo installed $SCHEMA_NAME\n");
		file("db/db2/install/scripts/ddl/tables.sql", "CREATE TABLE X (ID INT) IN VELODATA INDEX IN VELODATAINDX;\n");
		HttpClient client = TestApp.loggedIn(TestApp.RELATIONAL, "db2setup", "ADMIN");
		String details = "<dbDetails><dbHome>" + db2 + "</dbHome><instance>DB2</instance><instUser>db2admin</instUser>"
				+ "<instPassword>p</instPassword><databaseName>MDMDB</databaseName><schemaName>MDM</schemaName>"
				+ "<userName>mdm</userName><password>p</password><location>/data</location></dbDetails>";

		assertEquals(db2, post(client, "/DB2SetupServlet", "getDB2Home", ""));
		assertEquals("The specified db2Home path is invalid.", post(client, "/DB2SetupServlet", "createNewDB",
				"<r>" + details.replace(db2, mq.getPath()) + "</r>"));
		assertEquals("Success", post(client, "/DB2SetupServlet", "createNewDB", "<r>" + details + "</r>"));
		// The script's output lands in CreateDatabase.log after a leading newline: DB2INSTANCE is
		// the instance, DB_DRIVE the location and USER_NAME the user name, not the instance user.
		assertEquals("\ncreate DB2 MDMDB on /data for mdm", ConfigUtil.getFileContent(mq + "/db/db2/install/logs/CreateDatabase.log"));
		assertEquals("Success", post(client, "/DB2SetupServlet", "testConnection", "<r>" + details + "</r>"));
		assertTrue(post(client, "/DB2SetupServlet", "testConnection", "<r>" + details.replace(">mdm<", ">bad<") + "</r>")
				.startsWith("SQL30082N") );

		// VELODATA is renamed MDMDATA at /c1, VELOTEMP has only a path, and one buffer pool is
		// named and sized.
		String install = "<r>" + details + "<tableSpaceDetails><ts name='VELODATA'><name>MDMDATA</name><path>/c1</path></ts>"
				+ "<ts name='VELOTEMP'><path>/tmp1</path></ts></tableSpaceDetails>"
				+ "<bufferpool><bp name='CIMBufferPool'><name>MDMPOOL</name><size>4096</size></bp></bufferpool></r>";
		assertEquals("<report><Tablespace>Success</Tablespace><seeddata>Success</seeddata><errors>0</errors><warnings>0</warnings>"
				+ "<outputLog>" + mq + "/db/db2/install/logs/DoAll.log</outputLog></report>",
				post(client, "/DB2SetupServlet", "install", install));
		// The DB2 log is downloaded through DBSetupServlet. It shows the buffer pool and
		// tablespace values passed as environment variables and then the schema given to
		// installBasic.
		assertEquals("pools MDMPOOL 4096 tables MDMDATA /c1 /tmp1\ninstalled MDM\n",
				post(client, "/DBSetupServlet", "download", "", "fileType", "db2logs"));
		Path ddl = new File(mq, "db/db2/install/scripts/ddl/tables.sql").toPath();
		// Only the whole word VELODATA is replaced; VELODATAINDX stays as it was.
		assertTrue(Files.readString(ddl).contains("IN MDMDATA INDEX IN VELODATAINDX"));
		post(client, "/DB2SetupServlet", "closeSetup", "");
		// closeSetup restores the original tablespace name in the DDL.
		assertTrue(Files.readString(ddl).contains("IN VELODATA INDEX"));
	}

	@Test
	void sqlserverSetupServletGivesTheDefaultsAndRunsTheProductScripts() throws Exception {
		file("db/sqlserver/configure/testConnection.sh", "echo \"connected to $INSTANCE as $SYSDBAUSER\"\n");
		file("db/sqlserver/configure/CreateUserFromConfigurator.sh", "echo \"Msg 15025, Level 16, State 2, Server "
				+ "$INSTANCE, Line 1\"; echo \"The server principal '$USER_NAME' already exists.\"\n");
		file("db/sqlserver/configure/CreateDatabaseFromConfigurator.sh", "echo \"create $INSTANCE on $SERVER in $FILE_NAME1\"\n");
		file("db/sqlserver/install/install.sh", "echo \"installed into $INSTANCE\"\n");
		new File(mq, "db/sqlserver/install/logs").mkdirs();
		HttpClient client = TestApp.loggedIn(TestApp.RELATIONAL, "sqlsetup", "ADMIN");
		String details = "<r><dbDetails><dbHome>/mssql</dbHome><instanceName>localhost</instanceName><dbName>MDM</dbName>"
				+ "<dbaName>sa</dbaName><dbaPass>p</dbaPass><LoginName>mdm</LoginName><LoginPassword>p</LoginPassword>"
				+ "<MDMInstanceName>Main</MDMInstanceName></dbDetails><storageDetails>"
				+ "<s name='Primary'><name>data</name><path>/d/data.mdf</path></s><s name='Logstorage'><name>log</name>"
				+ "<path>/d/log.ldf</path></s></storageDetails></r>";

		// The defaults are expected to include a storage element for the Primary file.
		assertTrue(post(client, "/SqlserverSetupServlet", "getDefaultValues", "").contains("<storage name=\"Primary\">"));
		assertEquals("Success", post(client, "/SqlserverSetupServlet", "testConnection", details));
		assertEquals("Msg 15025, Level 16, State 2, Server localhost, Line 1",
				post(client, "/SqlserverSetupServlet", "createUser", details));
		String doAll = mq + "/db/sqlserver/install/logs/doAll.log";
		assertEquals("<report><database>Success</database><seeddata>Success</seeddata><errors>0</errors><outputLog>" + doAll
				+ "</outputLog></report>", post(client, "/SqlserverSetupServlet", "doAll", details));
		assertTrue(Files.readString(new File(mq, "db/sqlserver/install/MDMInstance.sql").toPath()).contains("'Main', ''"));
		String log = post(client, "/SqlserverSetupServlet", "download", "", "fileType", doAll);
		// INSTANCE is the database name for the create and install scripts but the instance name
		// for createUser, so the log reads create MDM on localhost.
		assertTrue(log.contains("create MDM on localhost in /d/data.mdf") && log.contains("installed into MDM"), log);
		file(homes + "/outside.log", "not under MQ_HOME");
		// A log path outside the MQ home is answered with an empty body.
		assertEquals("", post(client, "/SqlserverSetupServlet", "download", "", "fileType", homes + "/outside.log"));
	}

	@Test
	void sqlserverSetupServletPassesAnEmptyPasswordOnAndReadsTheFieldsAfterIt() throws Exception {
		file("db/sqlserver/configure/CreateUserFromConfigurator.sh", "echo \"Msg 18456: sa [$SYSDBAPASSWORD] for $USER_NAME\"\n");
		HttpClient client = TestApp.loggedIn(TestApp.RELATIONAL, "sqlsetup", "ADMIN");
		// The empty dbaPass reaches the script as an empty SYSDBAPASSWORD, and LoginName, which
		// follows it, is still read into USER_NAME.
		assertEquals("Msg 18456: sa [] for mdm", post(client, "/SqlserverSetupServlet", "createUser", "<r><dbDetails><instanceName>"
				+ "localhost</instanceName><dbaName>sa</dbaName><dbaPass/><LoginName>mdm</LoginName><LoginPassword>p</LoginPassword>"
				+ "</dbDetails></r>"));
	}

	@Test
	void sqlserverSetupServletAnswersAnErrorWhereAScriptCouldNotBeRun() throws Exception {
		file("db/sqlserver/configure/testConnection.sh", "echo connected\n");
		file("db/sqlserver/configure/CreateUserFromConfigurator.sh", "echo created\n");
		file("db/sqlserver/configure/CreateDatabaseFromConfigurator.sh", "echo created\n");
		file("db/sqlserver/install/install.sh", "echo installed\n");
		new File(mq, "db/sqlserver/install/logs").mkdirs();
		HttpClient client = TestApp.loggedIn(TestApp.RELATIONAL, "sqlsetup", "ADMIN");
		// without an instance name (and storage) the scripts can't be given their environment
		String details = "<r><dbDetails><dbName>MDM</dbName><dbaName>sa</dbaName><dbaPass>p</dbaPass><LoginName>mdm</LoginName>"
				+ "<LoginPassword>p</LoginPassword></dbDetails></r>";
		for (String function : new String[] { "testConnection", "createUser" }) {
			// Each reply is the text of the exception, starting with its class name.
			assertTrue(post(client, "/SqlserverSetupServlet", function, details).startsWith("java.lang.NullPointerException"));
		}
		String report = post(client, "/SqlserverSetupServlet", "doAll", details);
		assertTrue(report.startsWith("<report><database>Error</database>"), report);
		// Once the database step has failed, the install script is expected not to have run.
		assertFalse(ConfigUtil.getFileContent(mq + "/db/sqlserver/install/logs/doAll.log").contains("installed"));
	}

	@Test
	void answersLogoutWithoutALogin() throws Exception {
		// A client with no session gets the plain answer logout from every servlet.
		HttpClient client = HttpClient.newBuilder().build();
		for (String servlet : new String[] { "/DBSetupServlet", "/DB2SetupServlet", "/SqlserverSetupServlet" }) {
			assertEquals("logout", post(client, servlet, "initialization", ""));
		}
	}
}
