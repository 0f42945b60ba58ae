package com.tibco.mdm.util.seeddata.migration;

import java.util.Properties;

/**
 * This interface has methods to migrate the SeedData in MDM database.
 *
 */
public interface ISeedDataMigration {

    /**
     * Initiate the necessary inputs for migration.
     * 
     * @param dbProperties
     *            -- This contains the required DB properties
     * 
     * @return boolean
     */

    public boolean initialization(Properties dbProperties);

    /**
     * migrateSeedData Perform the database migration. This returns the errorcount
     * after the migration.
     * 
     * @param dbProperties
     *            -- This contains the required DB properties
     * 
     * @return errorCount
     */

    public long migrateSeedData(Properties dbProperties);

    /**
     * save the migration logs in a path specified in the individual migration class
     */
    public void saveLogs();

	/**
	 * Returns the path that saveLogs writes to. It can be null, as with the Postgres
	 * implementation, so callers must allow for that.
	 */
	public String getLogFilePath();

}
