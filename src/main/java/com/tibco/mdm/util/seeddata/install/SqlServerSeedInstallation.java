/*
 * Builds and fills a SQL Server database for the seed data install, working through one Properties
 * object that each method reads and writes. initialization puts the driver class and a host:port
 * JDBC URL into that object, and can also test a DBA connection. createSchema writes SQL script
 * files under getMqHome(), then runs them. The database script is split at ';'. The isolation and
 * login scripts are split at GO over one shared connection. installSeedData runs the parent
 * install script. On an exception, and only when JDBCConnectionUtil.rollback is set, it calls
 * rollbackTransaction, which writes and runs scripts that drop the database and then the login.
 */
package com.tibco.mdm.util.seeddata.install;

import com.tibco.mdm.util.seeddata.util.JDBCConnectionUtil;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

/**
 * This is the SqlServer's SeedData Installation class,
 * which implements all the required methods for SqlServer's SeedInstallation.
 *
 */
public class SqlServerSeedInstallation implements ISeedInstallation
    {

	public static final String JDBC_STRING="jdbc:sqlserver://";
    /**
     * These script paths are relative to getMqHome(). The private *TempFile methods below
     * overwrite the files before they are run.
     */
    public static final String CREATE_DATABASE_FILE = "/db/sqlserver/configure/create_tablespaces_JDBC.sql";
    public static final String CREATE_USER_FILE = "/db/sqlserver/configure/create_users_JDBC.sql";
    public static final String CREATE_TXNISOLATION_FILE = "/db/sqlserver/configure/create_txnisolation_JDBC.sql";
    public static final String DROP_DATABASE_FILE = "/db/sqlserver/configure/drop_tablespaces_JDBC.sql";
    public static final String DROP_USER_FILE = "/db/sqlserver/configure/drop_users_JDBC.sql";
    /**
     * Passed as is to JDBCConnectionUtil.createMDMInstanceScript at the end of createSchema.
     */
    public static final String MDM_INSTANCE_FILE = "/db/sqlserver/install/MDMInstance.sql"; 
    /**
     * The directory handed to runParentScriptForSqlserver for the install run.
     */
    public static final String SUBPATH = "/db/sqlserver/install";
    /**
     * saveLogs hands this path to JDBCConnectionUtil.saveLogs, and getLogFilePath returns it, so
     * both refer to the same file.
     */
    public static final String logsToSave = "/db/sqlserver/install/logs/db_install_jdbc.log";
    public static final String tableSpaceLogsToSave = "/db/sqlserver/install/logs/db_install_schema_jdbc.log";
	
    /* (non-Javadoc)
     * @see com.tibco.mdm.util.seeddata.install.ISeedInstallation#initialization(java.util.Properties, boolean)
     */
    @Override
    public boolean initialization(Properties tblProperties, boolean testConnection){
        
        String databaseName = tblProperties.getProperty("DATABASE");
        String serverName   = tblProperties.getProperty("HOST");
        String portName   	= tblProperties.getProperty("PORT");
        StringBuilder url = new StringBuilder();
        url.append(JDBC_STRING).append(serverName).append(":").append(portName);
        // Both values are written back into the caller's Properties, so later steps read them from
        // there.
        tblProperties.put("driverClass", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        tblProperties.put("jdbcThinURL", url.toString());
        
        // if false then just set the JDBC connection properties	
        if (!testConnection) {
            return true;
        }	
        Connection connection = null;
		try {
			JDBCConnectionUtil.print("get connection");
			// A null connection counts as a failure, the same as an exception.
			connection = JDBCConnectionUtil.getConnectionForDBA(tblProperties);
			if (null==connection) {
				return false;
			}
		} catch (Exception exc) {
	        JDBCConnectionUtil.printException(exc);
	        return false;
		}
		finally {	
			// Runs on every path out of the try, including when connection is still null.
			JDBCConnectionUtil.closeConnection(connection);
		}
        return true;
    }
    
    
    /* (non-Javadoc)
     * @see com.tibco.mdm.util.seeddata.install.ISeedInstallation#createSchema(java.util.Properties)
     */
    @Override
    public long createSchema(Properties tblProperties){
        
    	// Adds up the error counts returned by each script run.
    	long errorCount = 0;
    	Connection connection = null;
    	try {
        	boolean skipUser = false;
        	// Only the text "true", in any case, turns this on. An absent or other value keeps
        	// skipUser false, so the login is created.
        	if(("true").equalsIgnoreCase( tblProperties.getProperty("SkipUser"))) {
        		skipUser = true;
          		// reuse the user's credentials as the system credentials
          		String dbUser = tblProperties.getProperty("USERNAME");
          		String dbPwd = tblProperties.getProperty("PASSWORD");
          		tblProperties.put("SYSUSERNAME", dbUser);
          		tblProperties.put("SYSPASSWORD", dbPwd);
        	}
        	// The database script is regenerated unless SQLSERVER_DATABASEFILE_CREATED is "true".
        	// In that case the file already at CREATE_DATABASE_FILE runs as it stands.
        	if (!("true").equalsIgnoreCase( (String) tblProperties.get("SQLSERVER_DATABASEFILE_CREATED"))) {
                createDatabaseTempFile(tblProperties);
        	}	   
        	String tablespaceFileName = JDBCConnectionUtil.getMqHome() + CREATE_DATABASE_FILE;
        	// Runs with DBA rights and splits at ';', which matches the single ';'-terminated
        	// statement written by createDatabaseTempFile.
        	errorCount  += JDBCConnectionUtil.executeScriptForDBA(tblProperties, tablespaceFileName, ";");
        	boolean stopOnError = false;	
        	connection = JDBCConnectionUtil.getConnection(tblProperties, true);	
        	createTxnIsolationTempFile(tblProperties);
            String schemaFileName = JDBCConnectionUtil.getMqHome() + CREATE_TXNISOLATION_FILE;
            // The generated files separate batches with GO lines, hence the GO pattern. With
            // stopOnError false, later batches still run after one fails.
            errorCount += JDBCConnectionUtil.executeScriptForSqlServer(connection, tblProperties, schemaFileName, "[g|G][O|o] ", true, stopOnError);
  		
        	// With SkipUser set, no login is created and database ownership is not changed.
        	if (!skipUser) {
                createUserTempFile(tblProperties);
    	        String userFileName = JDBCConnectionUtil.getMqHome() + CREATE_USER_FILE;
    	        errorCount += JDBCConnectionUtil.executeScriptForSqlServer(connection, tblProperties, userFileName, "[g|G][O|o] ", true, stopOnError);
        	}
        	// create the file for MDM instance
        	JDBCConnectionUtil.createMDMInstanceScript(tblProperties, MDM_INSTANCE_FILE);
    	} catch (Exception exc) {
            JDBCConnectionUtil.printException(exc);
            // The exception adds one to the errors counted before it. For example, 2 earlier
            // errors plus the exception return 3.
            return errorCount + 1;
        }
		finally {	
			JDBCConnectionUtil.closeConnection(connection);
		}
        
        return errorCount;
    }


    /* (non-Javadoc)
     * @see com.tibco.mdm.util.seeddata.install.ISeedInstallation#installSeedData(java.util.Properties)
     */
    @Override
    public long installSeedData(Properties tblProperties){
    	long errorCount = 0;
    	try {
    		JDBCConnectionUtil.setURLStringForSqlserver(tblProperties);
	        String fileName = "/db/sqlserver/install/install_JDBC.sql";
	        Properties slashDelimiterProp = getSlashFiles();
	        // Assigns rather than adds, so the result is the parent script's own count.
	        errorCount  = JDBCConnectionUtil.runParentScriptForSqlserver(tblProperties, slashDelimiterProp, fileName, SUBPATH);
        } catch (Exception exc){
        	// Prints the stack trace to standard output, not through printException.
        	exc.printStackTrace(System.out);
        	++errorCount;
        	if (JDBCConnectionUtil.rollback) {
        		// Drops the database and the login using the current DATABASE and USERNAME
        		// properties.
        		rollbackTransaction(tblProperties);
        	}
        	
        }
        return errorCount;
    }    

    /**
     * Loads the list of scripts that runParentScriptForSqlserver must split at slash delimiters.
     */
    private Properties getSlashFiles() {
        String propFileName = JDBCConnectionUtil.getMqHome() 
        + "/db/sqlserver/install/slashDelimiterFiles.prop";
        Properties prop = new Properties();
        
        InputStream input = null;
         
    	try {
    		input = new FileInputStream(propFileName);
    		// load a properties file
    		prop.load(input);
    		
    	} catch (IOException ex) {
    		// a missing or unreadable file yields empty properties
    	} finally{
    		if(null != input){
    			try{
    				input.close();
    			} catch (Exception e){
        		}
    		}
    	}    	        
        // Returns an empty Properties when the file is missing or cannot be read.
        return prop;
    }
    

    
    /* (non-Javadoc)
     * @see com.tibco.mdm.util.seeddata.install.ISeedInstallation#rollbackTransaction(java.util.Properties)
     */
    @Override
    public void rollbackTransaction(Properties tblProperties) {
        
        // The counts returned by the drop scripts are ignored. An exception in the database step
        // skips the login drop.
        try {
            // the database goes first: a login that owns a database can't be dropped
            dropDatabaseTempFile(tblProperties);
        	String tablespaceFileName = JDBCConnectionUtil.getMqHome() + DROP_DATABASE_FILE;
        	JDBCConnectionUtil.executeScriptForDBA(tblProperties, tablespaceFileName, ";");  
            dropUserTempFile(tblProperties);
    		String userFileName = JDBCConnectionUtil.getMqHome() + DROP_USER_FILE;
    		JDBCConnectionUtil.executeScriptForDBA(tblProperties, userFileName, ";"); 
		} catch (Exception exc) {
	        JDBCConnectionUtil.printException(exc);
		}
    }
    
    /* (non-Javadoc)
     * @see com.tibco.mdm.util.seeddata.install.ISeedInstallation#saveLogs()
     */
    @Override
    public void saveLogs() {
    	
    	JDBCConnectionUtil.saveLogs(logsToSave);
    }

    /* (non-Javadoc)
     * @see com.tibco.mdm.util.seeddata.install.ISeedInstallation#saveSchemaLogs()
     */
    @Override
    public void saveSchemaLogs() {
    	
    	// Saves to the schema log path, which getSchemaLogs also returns.
    	JDBCConnectionUtil.saveLogs(tableSpaceLogsToSave);
    }

    /* (non-Javadoc)
     * @see com.tibco.mdm.util.seeddata.install.ISeedInstallation#getSchemaLogs()
     */
    @Override
    public String getSchemaLogs() {
    	return tableSpaceLogsToSave;
    }

	/* (non-Javadoc)
	 * @see com.tibco.mdm.util.seeddata.install.ISeedInstallation#getLogFilePath()
	 */
	@Override
	public String getLogFilePath() {
		return logsToSave;
	}



    
	/**
	 * This method creates configure/create_tablespaces_JDBC.sql file.
	 * 
	 * @param tblProperties
	 * @throws Exception
	 */
    private void createDatabaseTempFile(Properties tblProperties) throws Exception {
        
        // Builds one CREATE DATABASE statement with a fixed-size data file and log file.
        // FILEGROWTH with no unit is read as megabytes.
        StringBuilder createDatabase = new StringBuilder();
        // Falls back to C:\ when DATABASEFILELOC is empty or null. Otherwise the value is trimmed
        // and '/' is appended, so " D:/data " gives D:/data/VELODB1.mdf.
        String fileLoc = new String("C:\\");
        if(!JDBCConnectionUtil.isEmptyOrNull((String)tblProperties.get("DATABASEFILELOC"))) {
        	 fileLoc = ((String)tblProperties.get("DATABASEFILELOC")).trim();
        	 fileLoc = fileLoc + "/";
        }
        createDatabase.append("create database " + tblProperties.get("DATABASE") );
		createDatabase.append(" ON PRIMARY ( NAME = 'cimdevFile', ")
		.append("     FILENAME = '" + fileLoc + "VELODB1.mdf', ")
		.append("     SIZE = 200MB, ")
		.append("     MAXSIZE = 500MB, ")
		.append("     FILEGROWTH = 20) ")
		.append("     LOG ON  ")
		.append("     (NAME = 'cimdevLog', ")
		.append("     FILENAME = '" + fileLoc + "CIMDBLOG.ldf', ")
		.append("     SIZE = 10MB, ")
		.append("     MAXSIZE = 200MB, ")
		.append("     FILEGROWTH = 20);");

        // FileWriter replaces any earlier content of the script file.
        FileWriter writer = new FileWriter(JDBCConnectionUtil.getMqHome() + CREATE_DATABASE_FILE);
        writer.write(createDatabase.toString());
        writer.flush();
        writer.close();
    }   
    
    /**
	 * This method creates configure/drop_tablespaces_JDBC.sql file.
	 * 
	 * @param tblProperties
	 * @throws Exception
	 */
    private void dropDatabaseTempFile(Properties tblProperties) throws Exception {
        
        StringBuilder dropDatabase = new StringBuilder(); 
        // the connection is to this database: leave it first
        dropDatabase.append("USE master;\n");
        // Ends with ';' because rollbackTransaction runs this file split at ';'.
        dropDatabase.append("DROP DATABASE  " + tblProperties.get("DATABASE") ).append(";");
        
        FileWriter writer = new FileWriter(JDBCConnectionUtil.getMqHome() + DROP_DATABASE_FILE);
        writer.write(dropDatabase.toString());
        writer.flush();
        writer.close();
    }   
  
    
	/**
	 * This method creates configure/create_users_JDBC.sql file.
	 * 
	 * @param tblProperties
	 * @throws Exception
	 */
    private void createUserTempFile(Properties tblProperties) throws Exception {
        StringBuilder createUser = new StringBuilder();
        // Creates a login with password expiry and policy checks turned off and the new database
        // as its default.
        createUser.append("CREATE LOGIN [" + tblProperties.get("USERNAME") + "] WITH PASSWORD='" + tblProperties.get("PASSWORD") + "', ")
        		.append(" DEFAULT_DATABASE=[" + tblProperties.get("DATABASE") + "], DEFAULT_LANGUAGE=[us_english], CHECK_EXPIRATION=OFF, CHECK_POLICY=OFF\n");
        createUser.append("GO\n");
        // Switches into the new database so that sp_changedbowner makes this login its owner. The
        // GO lines match the batch pattern createSchema uses.
        createUser.append("USE [" + tblProperties.get("DATABASE") + "]\n");
        createUser.append("GO\n");
        createUser.append("sp_changedbowner @loginame = '" + tblProperties.get("USERNAME") + "'\n");
        createUser.append("GO\n");
        FileWriter writer = new FileWriter(JDBCConnectionUtil.getMqHome() + CREATE_USER_FILE);
        writer.write(createUser.toString());
        writer.flush();
        writer.close();
    } 
 
   
    /**
    * Create the configure/drop_users_JDBC.sql file for sqlserver.
    * 
    * @param tblProperties
    * @throws Exception
    */
   private void dropUserTempFile(Properties tblProperties) throws Exception {
       StringBuilder dropUser = new StringBuilder();
       // ended by ';' (no GO): rollbackTransaction runs it split at ';'
       dropUser.append("DROP LOGIN " + tblProperties.get("USERNAME") + ";\n");
       FileWriter writer = new FileWriter(JDBCConnectionUtil.getMqHome() + DROP_USER_FILE);
       writer.write(dropUser.toString());
       writer.flush();
       writer.close();
   } 

  
  /**
   * This method creates configure/create_txnisolation_JDBC.sql file.
   * 
   * @param tblProperties
   * @throws Exception
   */
   private void createTxnIsolationTempFile(Properties tblProperties) throws Exception {
       StringBuilder createSchema = new StringBuilder();
       // Turns on snapshot isolation and then row-versioned read committed, each as its own GO
       // batch.
       createSchema.append("ALTER DATABASE " + tblProperties.get("DATABASE" ) + " SET ALLOW_SNAPSHOT_ISOLATION ON \n");
       createSchema.append("GO\n");
       createSchema.append("ALTER DATABASE " + tblProperties.get("DATABASE" ) + " SET READ_COMMITTED_SNAPSHOT ON \n");
       createSchema.append("GO\n");
       FileWriter writer = new FileWriter(JDBCConnectionUtil.getMqHome() + CREATE_TXNISOLATION_FILE);
       writer.write(createSchema.toString());
       writer.flush();
       writer.close();
   } 
   
}
