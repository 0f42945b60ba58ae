/*
 * Creates a PostgreSQL database for seed data and loads it by running SQL scripts from under the
 * directory given by JDBCConnectionUtil.getMqHome(). Template scripts hold placeholder strings,
 * read from constantForJDBC.prop into namingConstants when the object is built. Each template is
 * overwritten in place with values from the caller's Properties, executed, then restored from its
 * .bak copy. Callers run initialization first, which sets driverClass and jdbcThinURL, then
 * createSchema, then installSeedData; rollbackTransaction undoes the objects. The one Properties
 * object is shared and mutated across these calls, mainly jdbcThinURL and, with SkipUser, the SYS
 * credentials, and failures come back as a long error count.
 */
package com.tibco.mdm.util.seeddata.install;

import com.tibco.mdm.util.seeddata.util.JDBCConnectionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

public class PostgresSeedInstallation implements ISeedInstallation {

	/**
	 * Prefix that getDatabaseURL completes with host, port and database name.
	 */
	public static final String JDBC_STRING = "jdbc:postgresql://";
	// file path for SQL script at temporary generated location VELO_HOME
	// folder path
	public static final String CREATE_TABLESPACE_FILE = "/db/postgreSQL/configure/create_tablespaces.sql";
	public static final String CREATE_USER_FILE = "/db/postgreSQL/configure/create_users.sql";
	public static final String CREATE_SCHEMA_FILE = "/db/postgreSQL/configure/create_schema.sql";
	public static final String CREATE_DATABASE_FILE = "/db/postgreSQL/configure/create_database.sql";
	public static final String DROP_TABLESPACE_FILE = "/db/postgreSQL/configure/drop_tablespaces.sql";
	public static final String DROP_USER_FILE = "/db/postgreSQL/configure/drop_users.sql";
	public static final String DROP_SCHEMA_FILE = "/db/postgreSQL/configure/drop_schema.sql";
	public static final String ALTER_SEARCH_FILE = "/db/postgreSQL/configure/alter_searchpath.sql";
	/**
	 * Unlike the other paths, this one is passed without the home prefix to
	 * createMDMInstanceScript.
	 */
	public static final String MDM_INSTANCE_FILE = "/db/postgreSQL/install/MDMInstance.sql";

	/**
	 * Base directory for the seed scripts listed in insert_seeddata_JDBC.sql and for
	 * delimiterFiles.prop, and the sub-path handed to executeScript.
	 */
	public static final String SUBPATH = "/db/postgreSQL/install";
	
	/**
	 * saveLogs writes here and getLogFilePath returns it; the schema log below is used by
	 * saveSchemaLogs and getSchemaLogs.
	 */
	public static final String logsToSave = "/db/postgreSQL/install/logs/db_install_jdbc.log";
	public static final String tableSpaceLogsToSave = "/db/postgreSQL/install/logs/db_install_Schema_jdbc.log";
	/**
	 * Serves both as the property key for the data tablespace and as the tablespace name used when
	 * that property is empty.
	 */
	public static final String VELODBDATA_STRING="VELODBDATA";
	public static final String CONSTANT_FILE = "/db/postgreSQL/configure/constantForJDBC.prop";
	/**
	 * Placeholder text per key (TABLESPACELOCATION entries, USERNAME, PASSWORD, DATABASE,
	 * VELOSCHEMA), searched for in the templates and replaced by the same key's value in the
	 * caller's Properties.
	 */
	public Properties namingConstants = new Properties();
	public PostgresSeedInstallation() {
		InputStream inStr  = null;
		try{
			// A load failure is only printed, leaving namingConstants empty for all later
			// replacements.
			inStr = new FileInputStream(JDBCConnectionUtil.getMqHome()+CONSTANT_FILE);
			namingConstants.load(inStr);
			
		}catch(IOException ioe){
			JDBCConnectionUtil.printException(ioe);
		}finally{
			if(null!=inStr){
				try{
					inStr.close();
				}catch(Exception exc){
					JDBCConnectionUtil.printException(exc);
				}
			}
		}
	}
	/*
	 * Initializes the required parameters to perform the installation
	 * operations.
	 */
	@Override
	public boolean initialization(Properties properties,
			boolean shouldConnectAsDBA) {
		// Prefers INITIALDATABASE so a DBA can connect before the target database exists.
		String url = getDatabaseURL(properties, true);
		properties.put("driverClass", "org.postgresql.Driver");
		properties.put("jdbcThinURL", url.toString());

		// Without a DBA connection only the URL and driver are stored; nothing is tested.
		if (!shouldConnectAsDBA) {
			return true;
		} else {
			Connection conn = null;
			try {
				// test connection
				JDBCConnectionUtil.print("get connection");
				// The connection only proves the credentials work and is closed in finally.
				conn = JDBCConnectionUtil.getConnectionForDBA(properties);
				if (null == conn) {
					// ABORT
					return false;
				}
				return true;
			}catch(Exception exc){
				JDBCConnectionUtil.printException(exc);
				return false;
			} finally {
				JDBCConnectionUtil.closeConnection(conn);
			}
		}
	}

	private String getDatabaseURL(Properties properties,
			boolean useINITIALDATABASE) {
		String database = null;

		if (useINITIALDATABASE
				&& null != properties
						.getProperty("INITIALDATABASE")) {
			database = properties.getProperty("INITIALDATABASE");
		} else {
			database = properties.getProperty("DATABASE");
		}
		String host = properties.getProperty("HOST");
		String port = properties.getProperty("PORT");

		StringBuilder url = new StringBuilder();
		url.append(JDBC_STRING).append(host).append(":").append(port).append(
				"/");
		if (null != database) {
			url.append(database);
		}
		return url.toString();
	}

	/*
	 * Creates the tablespaces, the schema user, the database and the schema.
	 */
	@Override
	public long createSchema(Properties properties) {
		long errorCount = 0;
		try{
			boolean skipUser = false;
			// With SkipUser the user and database already exist, so the URL points at DATABASE and
			// the DBA credentials are replaced by the schema user's own, which the DBA script
			// runner then uses.
			if("true".equalsIgnoreCase(properties.getProperty("SkipUser"))){
				skipUser = true;
				properties.remove("jdbcThinURL");
				String url = getDatabaseURL(properties, false);
				properties.put("jdbcThinURL", url.toString());
				
				// resetting SYSUSERNAME and SYSPASSWORD
				String userName = properties.getProperty("USERNAME");
				String password = properties.getProperty("PASSWORD");
				properties.put("SYSUSERNAME", userName);
				properties.put("SYSPASSWORD", password);
			}
			// Tablespace locations must be filled in before the tablespace script runs; the
			// restore right after puts the placeholders back.
			replaceTablespaceLoc(properties);
			//Create Tablespace
			String tablespaceFileName = JDBCConnectionUtil.getMqHome() + CREATE_TABLESPACE_FILE;
			errorCount += JDBCConnectionUtil.executeScriptForDBA(properties,
					tablespaceFileName, ";");
			revertBackCreateUserFile(CREATE_TABLESPACE_FILE);
			
			// User and database creation happen only when SkipUser is not true.
			if(!skipUser){
				//Create user
				replaceCreateUserFile(properties);
				String userFileName = JDBCConnectionUtil.getMqHome() + CREATE_USER_FILE;	
					//to create user
					errorCount += JDBCConnectionUtil.executeScriptForDBA(properties,
							userFileName, ";");
				//Revertback the file
				revertBackCreateUserFile(CREATE_USER_FILE);
				
				//Create database 
				String databaseFile = JDBCConnectionUtil.getMqHome() + CREATE_DATABASE_FILE;
				errorCount += JDBCConnectionUtil.executeScriptForDBA(properties,
						databaseFile, ";");
				
			}
			
			// get connection with DATABASE as in the properties.		
			properties.remove("jdbcThinURL");
			String url = getDatabaseURL(properties, false);
			properties.put("jdbcThinURL", url.toString());
			
			//Create schema
			replaceSchemaFile(properties);
			String schemaFileName = JDBCConnectionUtil.getMqHome() + CREATE_SCHEMA_FILE;
			errorCount += JDBCConnectionUtil.executeScriptForDBA(properties,
					schemaFileName, ";");	
			//Revertback the file
			revertBackCreateUserFile(CREATE_SCHEMA_FILE);
			
			//Alter the schema and the search path
			alterSearchPathTempFile(properties);
			String alterSearchFileName = JDBCConnectionUtil.getMqHome() + ALTER_SEARCH_FILE;
			// Unlike the steps above, this runs through the private executeScript, over a
			// connection from getConnection(properties, false) rather than the DBA runner.
			errorCount += executeScript(properties, alterSearchFileName, ";");
			revertBackCreateUserFile(ALTER_SEARCH_FILE);
			
			JDBCConnectionUtil.createMDMInstanceScript(properties, MDM_INSTANCE_FILE);
			
		}catch(Exception exc){
			JDBCConnectionUtil.printException(exc);
			errorCount++;
		}
		return errorCount;
	}

	/*
	 * Installation of seeding objects
	 */
	@Override
	public long installSeedData(Properties properties) {
		long errorCount = 0;
		Connection connection = null;
		try {
			// get connection with DATABASE as in the properties.
			connection = JDBCConnectionUtil.getConnection(properties, false);
			if (null != connection) {
				
				FileReader fr = null;
				BufferedReader br = null;
				String s = new String();
				// Each non-blank line of this list is a path under SUBPATH; for example
				// "/data/a.sql" runs home + /db/postgreSQL/install/data/a.sql, and its key for the
				// delimiter lookup is "a.sql".
				String fileName = JDBCConnectionUtil.getMqHome() + SUBPATH
						+ "/insert_seeddata_JDBC.sql";
				StringBuilder slashDelimiterFiles = new StringBuilder();
				Properties slashDelimiterProp = getDelimiterFiles();
				try{
					fr = new FileReader(new File(fileName));
					br = new BufferedReader(fr);

					while ((s = br.readLine()) != null) {
						s = s.trim();
						if (s.equals("")) {
							continue;
						}
						String scriptName = JDBCConnectionUtil.getMqHome()
								+ SUBPATH + s;
						String delimiterKey = s.substring(s.lastIndexOf("/") + 1,
								s.length());
						// Scripts named as keys in delimiterFiles.prop go through
						// executeScriptForPostgresSql; all others go through executeScript with
						// SUBPATH.
						if(slashDelimiterProp.containsKey(delimiterKey)){
							String delimiter = slashDelimiterProp.getProperty(delimiterKey);
							errorCount += JDBCConnectionUtil.executeScriptForPostgresSql(connection,
									scriptName, ";", true);
						}else{
							errorCount += JDBCConnectionUtil.executeScript(connection,
									scriptName, ";", SUBPATH);
						}
					}
					br.close();
				}catch(Exception exc){
					// A failure while reading the list stops the remaining scripts and counts
					// once; the schema is rolled back only if the JDBCConnectionUtil.rollback flag
					// is set.
					exc.printStackTrace(System.out);
					errorCount++;
					if(JDBCConnectionUtil.rollback){
						rollbackTransaction(properties);
					}
				}
			} else {
				// No connection counts as one error and no script runs.
				errorCount += 1;
			}
		}catch(Exception exc){
			// Exceptions at this level are printed but not added to the count.
			JDBCConnectionUtil.printException(exc);
		}finally {
			JDBCConnectionUtil.closeConnection(connection);
		}
		return errorCount;
	}

	/*
	 * Removes all the schema related sql objects that are created during the
	 * installation, if installSeedData fails
	 */
	@Override
	public void rollbackTransaction(Properties properties) {

		// Objects are dropped in the reverse of creation order: schema, then user, then
		// tablespaces.
		try {
			dropSchemaTempFile(properties);
			String schemaFileName = JDBCConnectionUtil.getMqHome() + DROP_SCHEMA_FILE;
			// Runs against whatever jdbcThinURL was last set in properties.
			JDBCConnectionUtil.executeScriptForDBA(properties,
					schemaFileName, ";");
			revertBackCreateUserFile(DROP_SCHEMA_FILE);
			
			
			// Switches back to INITIALDATABASE, when set, so the user script, whose DATABASE
			// placeholder is filled in, runs outside the target database.
			properties.remove("jdbcThinURL");
			String url = getDatabaseURL(properties, true);
			properties.put("jdbcThinURL", url.toString());
			//Drop user
			dropUserTempFile(properties);
			String userFileName = JDBCConnectionUtil.getMqHome() + DROP_USER_FILE;	
				//to drop user
				JDBCConnectionUtil.executeScriptForDBA(properties,
						userFileName, ";");
			revertBackCreateUserFile(DROP_USER_FILE);
			
			
			//Drop tablespace
			String tablespaceFileName = JDBCConnectionUtil.getMqHome() + DROP_TABLESPACE_FILE;
				JDBCConnectionUtil.executeScriptForDBA(properties,
						tablespaceFileName, ";");
		}catch(Exception exc){
			// Errors are only printed; later drops are skipped and nothing tells the caller.
			JDBCConnectionUtil.printException(exc);
		}
	}

	@Override
	public void saveLogs() {
		JDBCConnectionUtil.saveLogs(logsToSave);		
	}

	@Override
	public void saveSchemaLogs() {
		JDBCConnectionUtil.saveLogs(tableSpaceLogsToSave);

	}
	
	@Override
	public String getSchemaLogs(){
		return tableSpaceLogsToSave;
	}

	/*
	 * 
	 * Reads the delimiterFiles.prop properties file. returns the properties
	 * object
	 */
	private Properties getDelimiterFiles() {
		// Keys are bare script file names; values are read but the executors above are always
		// given ";".
		String propFileName = JDBCConnectionUtil.getMqHome() + SUBPATH
				+ "/delimiterFiles.prop";
		Properties prop = new Properties();
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(propFileName);
			prop.load(inputStream);
			return prop;
		} catch (IOException ex) {
			// a missing file yields empty properties
		} finally {
			try {
				if (null != inputStream)
					inputStream.close();
			} catch (Exception ex) {
				// ignore
			}
		}
		// When the file is missing or unreadable the empty Properties comes back here, so every
		// seed script uses executeScript.
		return prop;
	}

	/*
	 * executes the script file and returns the error count
	 */
	private long executeScript(Properties properties, String fileName,String delimiter) throws Exception {
		// Returns 1 when no connection is obtained; exceptions are rethrown after the connection
		// is closed.
		long errorCount = 0;
		Connection connection = null;
		try {
			connection = JDBCConnectionUtil.getConnection(properties, false);
			if (null != connection) {
				errorCount += JDBCConnectionUtil.executeScript(connection,
						fileName, delimiter, SUBPATH);
			} else {
				errorCount += 1;
			}
		}catch (Exception exc) {			
			throw exc;
		}finally {
			JDBCConnectionUtil.closeConnection(connection);
		}
		return errorCount;
	}
	
	/**
	 * Replaces the data and index tablespace location placeholders in the create_tablespaces
	 * template after backing it up.
	 */
	private void replaceTablespaceLoc(Properties properties)throws Exception{
		JDBCConnectionUtil.createBackUpFile(JDBCConnectionUtil.getMqHome() +CREATE_TABLESPACE_FILE,null);
		
		String oldString = (String) namingConstants.get("TABLESPACELOCATIONvelodbData");
		String newString = (String)properties.get("TABLESPACELOCATIONvelodbData");
		JDBCConnectionUtil.replaceStringInFile(oldString, newString, JDBCConnectionUtil.getMqHome() +CREATE_TABLESPACE_FILE);
		
		oldString = (String) namingConstants.get("TABLESPACELOCATIONvelodbindx");
		newString = (String)properties.get("TABLESPACELOCATIONvelodbindx");
		JDBCConnectionUtil.replaceStringInFile(oldString, newString, JDBCConnectionUtil.getMqHome()+ CREATE_TABLESPACE_FILE);
	}
	
	/**
	 * Fills USERNAME and PASSWORD into the create_users template and also writes the
	 * create_database script from scratch.
	 */
	private void replaceCreateUserFile(Properties properties)throws Exception{
		
		JDBCConnectionUtil.createBackUpFile(JDBCConnectionUtil.getMqHome() +CREATE_USER_FILE,null);
		
		//Replacing Username
		String oldString = (String) namingConstants.get("USERNAME");
		String newString = (String)properties.get("USERNAME");
		JDBCConnectionUtil.replaceStringInFile(oldString, newString, JDBCConnectionUtil.getMqHome()+ CREATE_USER_FILE);
		
		//Replacing Password
		String oldStringPass = (String) namingConstants.get("PASSWORD");
		String newStringPass = (String)properties.get("PASSWORD");
		JDBCConnectionUtil.replaceStringInFile(oldStringPass, newStringPass, JDBCConnectionUtil.getMqHome()+ CREATE_USER_FILE);
		
		// Write the create database script
		String velodbdData = (String)properties.get(VELODBDATA_STRING);
		// An empty or missing VELODBDATA property falls back to a tablespace literally named
		// VELODBDATA.
		if(JDBCConnectionUtil.isEmptyOrNull(velodbdData))
			velodbdData = VELODBDATA_STRING;
		String newDatabaseString = (String) properties.get("DATABASE");
		
		StringBuilder stBuilder = new StringBuilder();
		// Example: DATABASE=mdmdb with no VELODBDATA gives "DROP DATABASE IF EXISTS mdmdb;CREATE
		// DATABASE mdmdb WITH ENCODING 'UTF8' TABLESPACE VELODBDATA  CONNECTION LIMIT = -1;  ",
		// where -1 means no connection limit in PostgreSQL.
		stBuilder.append("DROP DATABASE IF EXISTS "+newDatabaseString+";");
		stBuilder.append("CREATE DATABASE "+newDatabaseString+" WITH ENCODING 'UTF8' TABLESPACE " +velodbdData+"  CONNECTION LIMIT = -1;  ");
		
		// This file is generated whole, so it gets no backup and is never restored.
		JDBCConnectionUtil.saveToFile(stBuilder, JDBCConnectionUtil.getMqHome()+CREATE_DATABASE_FILE);
		
	}
	
	
	/**
	 * Restores any edited template, not only create_users: the edited file is deleted, then the
	 * .bak is renamed back if present; without a .bak the file stays deleted, and the rename
	 * result is not checked.
	 */
	private void revertBackCreateUserFile(String fileName){
		File createUser = new File(JDBCConnectionUtil.getMqHome()+fileName);
		if(createUser.exists()){
			//delete old file
			if(createUser.delete()){
				//rename
				File backUpFile = new File(JDBCConnectionUtil.getMqHome()+fileName+".bak");
				if(backUpFile.exists()){
					backUpFile.renameTo(createUser);
				}
			}
		}
	}
		
	/**
	 * Fills the DATABASE and USERNAME placeholders in the drop_users template after backing it up.
	 */
	private void dropUserTempFile(Properties properties)throws Exception{
		JDBCConnectionUtil.createBackUpFile(JDBCConnectionUtil.getMqHome() +DROP_USER_FILE,null);
		
		//Replacing Database
		String oldStringPass = (String) namingConstants.get("DATABASE");
		String newStringPass = (String)properties.get("DATABASE");
		JDBCConnectionUtil.replaceStringInFile(oldStringPass, newStringPass, JDBCConnectionUtil.getMqHome()+ DROP_USER_FILE);
		
		//Replacing Username
		String oldUserStringPass = (String) namingConstants.get("USERNAME");
		String newUserStringPass = (String)properties.get("USERNAME");
		JDBCConnectionUtil.replaceStringInFile(oldUserStringPass, newUserStringPass, JDBCConnectionUtil.getMqHome()+ DROP_USER_FILE);
	}
	
	/**
	 * Fills the VELOSCHEMA and USERNAME placeholders in the create_schema template after backing
	 * it up.
	 */
	private void replaceSchemaFile(Properties properties)throws Exception{
		
		//Replacing Schema
		JDBCConnectionUtil.createBackUpFile(JDBCConnectionUtil.getMqHome() +CREATE_SCHEMA_FILE,null);
		String oldStringPass = (String) namingConstants.get("VELOSCHEMA"); 
		String newStringPass = (String)properties.get("VELOSCHEMA");
		JDBCConnectionUtil.replaceStringInFile(oldStringPass, newStringPass, JDBCConnectionUtil.getMqHome()+ CREATE_SCHEMA_FILE);
		
		//Replacing Username
		String oldUserStringPass = (String) namingConstants.get("USERNAME");
		String newUserStringPass = (String)properties.get("USERNAME");
		JDBCConnectionUtil.replaceStringInFile(oldUserStringPass, newUserStringPass, JDBCConnectionUtil.getMqHome()+ CREATE_SCHEMA_FILE);
	}
	/**
	 * Only the schema placeholder is replaced in the drop_schema template.
	 */
	private void dropSchemaTempFile(Properties properties)throws Exception{
		JDBCConnectionUtil.createBackUpFile(JDBCConnectionUtil.getMqHome() +DROP_SCHEMA_FILE,null);
		
		//Replacing Schema
		String oldStringPass = (String) namingConstants.get("VELOSCHEMA");
		String newStringPass = (String)properties.get("VELOSCHEMA");
		JDBCConnectionUtil.replaceStringInFile(oldStringPass, newStringPass, JDBCConnectionUtil.getMqHome()+ DROP_SCHEMA_FILE);
		
	}
	/*
	 * Temp file copied to Velo_HOME to replace the passed parameters.
	 * The file path is given as alter_searchpath.sql for postgresql.
	 */
	private void alterSearchPathTempFile(Properties properties)throws Exception{
		// Same schema and user substitution as replaceSchemaFile, applied to the search path
		// template.
		JDBCConnectionUtil.createBackUpFile(JDBCConnectionUtil.getMqHome() +ALTER_SEARCH_FILE,null);
		
		//Replacing Schema
		String oldStringPass = (String) namingConstants.get("VELOSCHEMA");
		String newStringPass = (String)properties.get("VELOSCHEMA");
		JDBCConnectionUtil.replaceStringInFile(oldStringPass, newStringPass, JDBCConnectionUtil.getMqHome()+ ALTER_SEARCH_FILE);
		
		//Replacing Username
		String oldUserStringPass = (String) namingConstants.get("USERNAME");
		String newUserStringPass = (String)properties.get("USERNAME");
		JDBCConnectionUtil.replaceStringInFile(oldUserStringPass, newUserStringPass, JDBCConnectionUtil.getMqHome()+ ALTER_SEARCH_FILE);
		
	}
	/**
	 * Same path that saveLogs writes to.
	 */
	@Override
	public String getLogFilePath() {
		return logsToSave;
	}
}
