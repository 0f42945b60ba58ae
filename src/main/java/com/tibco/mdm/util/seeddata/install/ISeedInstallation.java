package com.tibco.mdm.util.seeddata.install;

import java.util.Properties;

/**
 * This interface provides method for implementation by Seed Installation classes
 */
public interface ISeedInstallation {

	/**
	 * In the Oracle implementation the long results count errors, and a caught exception adds one.
	 */
	boolean initialization(Properties inputProperties,boolean testingDatabaseConnection);
	long createSchema(Properties inputProperties);
	long installSeedData(Properties inputProperties);
	void saveLogs();
	void saveSchemaLogs();
	String getLogFilePath();
	String getSchemaLogs();
	void rollbackTransaction(Properties inputProperties);
}
