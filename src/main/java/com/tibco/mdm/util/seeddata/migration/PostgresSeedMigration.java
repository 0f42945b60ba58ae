package com.tibco.mdm.util.seeddata.migration;

import com.tibco.mdm.util.seeddata.util.JDBCConnectionUtil;

import java.util.Properties;

/**
 * This class is should be used for migrating the CIM database for Postgres
 * 
 *
 */
public class PostgresSeedMigration  implements ISeedDataMigration {


    /**
     * Initiate the necessary inputs for migration.
     * 
     * @param dbProperties
     *            -- This contains the required DB properties
     * 
     * @return boolean
     */
	@Override
    public boolean initialization(Properties dbProperties){
    	// Returning false lets callers stop before migrateSeedData is reached.
    	JDBCConnectionUtil.print("PostgresSeedMigration:- Migration is not supported");
    	return false;
    }
    
    /**
     * migrateSeedData
     * Perform the database migration.
     * This returns the errorcount after the migration.
     * @param dbProperties -- This contains the required DB properties
     * 
     * @return errorCount
     */
    @Override
    public long migrateSeedData(Properties dbProperties){
    	JDBCConnectionUtil.print("PostgresSeedMigration:- Migration is not supported");
    	// -1 is returned here instead of an error count, so callers can tell "unsupported" apart
    	// from a count of zero or more.
    	return -1;
    }
       
    /**
     * save the migration logs in a path specified in the individual migration class
     */
    @Override
    public void saveLogs() {
    }

	@Override
	public String getLogFilePath() {
		// No log file exists, so callers must allow for null.
		return null;
	}

}
