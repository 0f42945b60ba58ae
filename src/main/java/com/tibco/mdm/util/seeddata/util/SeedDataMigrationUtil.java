/*
 * Turns seven positional arguments into properties, lets DATABASETYPE select an Oracle, Postgres
 * or SQL Server migration, then initializes and runs it and saves its logs. Unlike the install
 * helper, migrateSeedData rejects an unknown type with one error and does not go on.
 */
package com.tibco.mdm.util.seeddata.util;

import com.tibco.mdm.util.seeddata.migration.ISeedDataMigration;
import com.tibco.mdm.util.seeddata.migration.OracleSeedMigration;
import com.tibco.mdm.util.seeddata.migration.PostgresSeedMigration;
import com.tibco.mdm.util.seeddata.migration.SqlServerSeedMigration;

import java.util.Properties;

public class SeedDataMigrationUtil {

	/**
	 * Runs nothing when the arguments fail validation, since parseInputs has already printed the
	 * usage.
	 */
	public static void main(String[] args) {
		
		JDBCConnectionUtil.print("[SeedDataMigrationUtil]:--Staring the util");
	    Properties prop = parseInputs(args);
	    if(null != prop) {
	    	migrateSeedData(prop);
	    }
	}
	
	/**
	 * Returns 1 for an unknown type, before any migration exists or any logs are saved. A failed
	 * initialization also gives 1, but the logs are still saved.
	 */
	public static long migrateSeedData(Properties prop) {
		
		long errorCount = 0;
		String databaseType = prop.getProperty("DATABASETYPE");
		ISeedDataMigration seedDataMigration = null;
		
		if(null == databaseType) {
			databaseType = "ORACLE";
		}
		JDBCConnectionUtil.print("[SeedDataMigrationUtil]..Database type .." + databaseType + "..");
		
		if("ORACLE".equalsIgnoreCase(databaseType.trim())) {
			seedDataMigration = new OracleSeedMigration();		
		}
		else if("POSTGRES".equalsIgnoreCase(databaseType.trim())) {
			seedDataMigration = new PostgresSeedMigration();		
		}
		else if("SQLSERVER".equalsIgnoreCase(databaseType.trim())) {
			seedDataMigration = new SqlServerSeedMigration();		
		}
		else {
			JDBCConnectionUtil.print("[SeedDataMigrationUtil]::Unsupported database type :- " + databaseType);
			return errorCount + 1;
		}
		
		if(seedDataMigration.initialization(prop)) {
			errorCount = seedDataMigration.migrateSeedData(prop);
		}
		else {
			errorCount = errorCount + 1;
		}
		
		JDBCConnectionUtil.print("[SeedDataMigrationUtil]::No of errors :- " + errorCount);
		seedDataMigration.saveLogs();
		return errorCount;
	}
	
	/**
	 * Builds a fresh migration object for each call, only to ask for its log path; null means
	 * Oracle.
	 */
	public static String getLogFilePath(String databaseType) {
		ISeedDataMigration seedDataMigration = null;
		if(null == databaseType) {
			databaseType = "ORACLE";
		}
		JDBCConnectionUtil.print("[SeedDataInstallUtil]..Database type .." + databaseType + "..");
		
		if("ORACLE".equalsIgnoreCase(databaseType.trim())) {
			seedDataMigration = new OracleSeedMigration();		
		}
		else if("POSTGRES".equalsIgnoreCase(databaseType.trim())) {
			seedDataMigration = new PostgresSeedMigration();		
		}
		else if("SQLSERVER".equalsIgnoreCase(databaseType.trim())) {
			seedDataMigration = new SqlServerSeedMigration();		
		}
		return seedDataMigration.getLogFilePath();
	}
	
	public static void clearLogBuilder() {
		JDBCConnectionUtil.clearLogBuilder();
	}

	/**
	 * The argument order shown here matches the indexes parseInputs reads.
	 */
	public static void printUsage() {
		JDBCConnectionUtil.print("SeedDataInstallUtil :- Usage util");
		JDBCConnectionUtil.print("SeedDataInstallUtil :- $VERSION $DATABASETYPE $DATABASE $USERNAME $PASSWORD $HOST $PORT");
	}
	
	public static Properties parseInputs(String[] args) {
		// seven positional arguments are read below
		if(args.length < 7) {
			printUsage();
			return null;
		}
		// Counts the non-blank values among the first seven arguments and ignores any extra ones.
		// If args[4] is empty, inputs ends at 6, so the usage is printed and null is returned, and
		// no partial properties escape.
		int inputs = 0;
		Properties prop = new Properties();
		if(!JDBCConnectionUtil.isEmptyOrNull(args[0])) {
			prop.setProperty("VERSION", args[0]);
			inputs++;
		}		
		if(!JDBCConnectionUtil.isEmptyOrNull(args[1])) {
			prop.setProperty("DATABASETYPE", args[1]);
			inputs++;
		}		
		if(!JDBCConnectionUtil.isEmptyOrNull(args[2])) {
			prop.setProperty("DATABASE", args[2]);
			inputs++;
		}		
		if(!JDBCConnectionUtil.isEmptyOrNull(args[3])) {
			prop.setProperty("USERNAME", args[3]);
			inputs++;
		}		
		if(!JDBCConnectionUtil.isEmptyOrNull(args[4])) {
			prop.setProperty("PASSWORD", args[4]);
			inputs++;
		}		
		if(!JDBCConnectionUtil.isEmptyOrNull(args[5])) {
			prop.setProperty("HOST", args[5]);
			inputs++;
		}		
		if(!JDBCConnectionUtil.isEmptyOrNull(args[6])) {
			prop.setProperty("PORT", args[6]);
			inputs++;
		}
		if(7 != inputs) {
			printUsage();
			return null;
		}
		return prop;
	}
}
