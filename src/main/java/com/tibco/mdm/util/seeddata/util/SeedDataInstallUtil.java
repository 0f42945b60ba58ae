/*
 * Picks a database-specific seed installation from the DATABASETYPE property and drives it:
 * Oracle, Postgres or SQL Server, with Oracle used when the property is absent. main loads
 * connection properties from a file under the MQ home, then runs a DBA install. installSeedData
 * validates the properties, then initializes, creates the schema, saves the schema logs, installs
 * seed data and saves logs, in that order. The two static counters keep the latest run's results
 * so that getErrorSummary can report them later in the same JVM.
 */
package com.tibco.mdm.util.seeddata.util;

import com.tibco.mdm.util.seeddata.install.ISeedInstallation;
import com.tibco.mdm.util.seeddata.install.OracleSeedInstallation;
import com.tibco.mdm.util.seeddata.install.PostgresSeedInstallation;
import com.tibco.mdm.util.seeddata.install.SqlServerSeedInstallation;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SeedDataInstallUtil {
	
	public static final String propertyFile = "/bin/ConnectionProperties.prop";
	/**
	 * Tablespace error count from the latest createSchema call, or 1 when input validation failed;
	 * getErrorSummary reads it.
	 */
	public static long tableSpaceErrors = 0;
	/**
	 * Install error count of the latest run, the same value installSeedData returns.
	 */
	public static long errorCount = 0;
	
	/**
	 * A file that cannot be read is only logged, so the install still runs with whatever
	 * properties were loaded. It runs as a DBA user, so SYSUSERNAME and SYSPASSWORD are required.
	 */
	public static void main(String[] args) {
		
		JDBCConnectionUtil.print("[SeedDataInstallUtil]:--Staring the util");	
		String propFileName = JDBCConnectionUtil.getMqHome() + "/" + propertyFile;
		Properties prop = new Properties();
		
		InputStream input = null;
 
		try {
			input = new FileInputStream(propFileName);
			prop.load(input);			
 
		} catch (IOException ioe) {
			JDBCConnectionUtil.printException(ioe);
		}
		finally {
			if (null !=input) {
				try {
					input.close();
				} catch (Exception exc) {
					JDBCConnectionUtil.printException(exc);
				}
			}
		}
		
		installSeedData(prop, true);
	}
	
	/**
	 * Returns only the install error count; schema tablespace errors go to tableSpaceErrors alone.
	 * A missing DATABASETYPE selects Oracle here, but it still fails parseInputs, so that run
	 * takes the failure branch.
	 */
	public static long installSeedData(Properties prop, boolean isDBAUser) {	
		String databaseType = prop.getProperty("DATABASETYPE");
		ISeedInstallation seedInstallation = null;
		
		if(null == databaseType) {
			databaseType = "ORACLE";
		}
		JDBCConnectionUtil.print("[SeedDataInstallUtil]..Database type .." + databaseType + "..");
		
		if("ORACLE".equalsIgnoreCase(databaseType.trim())) {
			seedInstallation = new OracleSeedInstallation();		
		}
		else if("POSTGRES".equalsIgnoreCase(databaseType.trim())) {
			seedInstallation = new PostgresSeedInstallation();		
		}
		else if("SQLSERVER".equalsIgnoreCase(databaseType.trim())) {
			seedInstallation = new SqlServerSeedInstallation();		
		}
		
		if(parseInputs(prop, isDBAUser)) {
			// ERRORMODE=true switches on rollback in the shared connection utility, and nothing
			// here switches it off again.
			if(JDBCConnectionUtil.nullCheck("ERRORMODE", prop) && "true".equalsIgnoreCase(prop.getProperty("ERRORMODE"))){
				JDBCConnectionUtil.rollback = true;
			}
			// Reset before each run so that the summary never mixes counts from an earlier call.
			tableSpaceErrors = 0;
			errorCount = 0;
			// The schema must be created and its logs saved before seed data is loaded.
			if(seedInstallation.initialization(prop, isDBAUser)) {
				tableSpaceErrors = seedInstallation.createSchema(prop);
				seedInstallation.saveSchemaLogs();
				errorCount = seedInstallation.installSeedData(prop);		
			}
			else {
				JDBCConnectionUtil.print("[SeedDataInstallUtil]::Invalid DBA Crdentails");
				errorCount = errorCount + 1;
			}			
				
			JDBCConnectionUtil.print("[SeedDataInstallUtil]::No of errors :- " + errorCount);
			seedInstallation.saveLogs();
		}
		else {
			JDBCConnectionUtil.print("[SeedDataInstallUtil]::No of errors :- " + errorCount);
			errorCount = 1;
			tableSpaceErrors = 1;
			seedInstallation.saveLogs();
		}		
		return errorCount;
	}
	
	/**
	 * Runs the installation's initialization and ignores its result, then returns whatever the
	 * shared connection test reports for the same properties.
	 */
	public static String testConnection(Properties prop, boolean dbaUser) {	
		String databaseType = prop.getProperty("DATABASETYPE");
		ISeedInstallation seedInstallation = null;
		
		if(null == databaseType) {
			databaseType = "ORACLE";
		}
		JDBCConnectionUtil.print("[SeedDataInstallUtil]..Database type .." + databaseType + "..");
		
		if("ORACLE".equalsIgnoreCase(databaseType.trim())) {
			seedInstallation = new OracleSeedInstallation();		
		}
		else if("POSTGRES".equalsIgnoreCase(databaseType.trim())) {
			seedInstallation = new PostgresSeedInstallation();		
		}
		else if("SQLSERVER".equalsIgnoreCase(databaseType.trim())) {
			seedInstallation = new SqlServerSeedInstallation();		
		}
		seedInstallation.initialization(prop, dbaUser);
		
		return JDBCConnectionUtil.testConnection(prop, dbaUser);
	}
	
	public static String getLogFilePath(String databaseType) {
		ISeedInstallation seedInstallation = null;
		if(null == databaseType) {
			databaseType = "ORACLE";
		}
		JDBCConnectionUtil.print("[SeedDataInstallUtil]..Database type .." + databaseType + "..");
		
		if("ORACLE".equalsIgnoreCase(databaseType.trim())) {
			seedInstallation = new OracleSeedInstallation();		
		}
		else if("POSTGRES".equalsIgnoreCase(databaseType.trim())) {
			seedInstallation = new PostgresSeedInstallation();		
		}
		else if("SQLSERVER".equalsIgnoreCase(databaseType.trim())) {
			seedInstallation = new SqlServerSeedInstallation();		
		}
		return seedInstallation.getLogFilePath();
	}
	
	/**
	 * Combines the static counters from the latest installSeedData run in this JVM with log
	 * details from a fresh installation of the given type. For example, after 2 tablespace errors
	 * and 5 install errors, TABLESPACE_ERROR is "2" and INSTALL_ERROR is "5".
	 */
	public static Map getErrorSummary(String databaseType) {
		ISeedInstallation seedInstallation = null;
		
		if(null == databaseType) {
			databaseType = "ORACLE";
		}
		JDBCConnectionUtil.print("[SeedDataInstallUtil]..Database type .." + databaseType + "..");
		
		if("ORACLE".equalsIgnoreCase(databaseType.trim())) {
			seedInstallation = new OracleSeedInstallation();		
		}
		else if("POSTGRES".equalsIgnoreCase(databaseType.trim())) {
			seedInstallation = new PostgresSeedInstallation();		
		}
		else if("SQLSERVER".equalsIgnoreCase(databaseType.trim())) {
			seedInstallation = new SqlServerSeedInstallation();		
		}
		Map<String, String> errorSummary = new HashMap();
		errorSummary.put("TABLESPACE_ERROR", new Long(tableSpaceErrors).toString());
		errorSummary.put("INSTALL_ERROR", new Long(errorCount).toString());
		errorSummary.put("TABLESPACE_LOG", seedInstallation.getSchemaLogs());
		errorSummary.put("INSTALL_LOG", seedInstallation.getLogFilePath());
		
		return errorSummary;
	}
	
	public static void clearLogBuilder() {
		JDBCConnectionUtil.clearLogBuilder();
	}
	
	/**
	 * Returns false at the first required key that nullCheck rejects. DBA installs also need the
	 * SYS credentials, and Postgres needs a schema and two tablespace locations, plus
	 * INITIALDATABASE for DBA users.
	 */
	public static boolean parseInputs(Properties prop, boolean isDBAUser) {
		if(!JDBCConnectionUtil.nullCheck("USERNAME", prop)) { return false; }
		if(!JDBCConnectionUtil.nullCheck("PASSWORD", prop)) { return false; }
		if(isDBAUser && !JDBCConnectionUtil.nullCheck("SYSUSERNAME", prop)) { return false; }
		if(isDBAUser && !JDBCConnectionUtil.nullCheck("SYSPASSWORD", prop)) { return false; }
		if(!JDBCConnectionUtil.nullCheck("DATABASE", prop)) { return false; }
		if(!JDBCConnectionUtil.nullCheck("HOST", prop)) { return false; }
		if(!JDBCConnectionUtil.nullCheck("PORT", prop)) { return false; }
		if(!JDBCConnectionUtil.nullCheck("DATABASETYPE", prop)) { return false; }
		if(!JDBCConnectionUtil.nullCheck("MDMINSTANCENAME", prop)) { return false; }
		if(!JDBCConnectionUtil.nullCheck("MDMINSTANCEDESC", prop)) { return false; }
		// The value is compared untrimmed here, unlike in the type selection, so " postgres "
		// selects the Postgres installation but skips these checks.
		if("POSTGRES".equalsIgnoreCase(prop.getProperty("DATABASETYPE"))) {
			if(isDBAUser && !JDBCConnectionUtil.nullCheck("INITIALDATABASE", prop)) { return false; }
			if(!JDBCConnectionUtil.nullCheck("VELOSCHEMA", prop)) { return false; }
			if(!JDBCConnectionUtil.nullCheck("TABLESPACELOCATIONvelodbData", prop)) { return false; }
			if(!JDBCConnectionUtil.nullCheck("TABLESPACELOCATIONvelodbindx", prop)) { return false; }
		}
		return true;
	}
}
