package com.tibco.mdm.util.seeddata.migration;

import com.tibco.mdm.util.seeddata.util.JDBCConnectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * OracleSeedMigration This class should be used for migrating the CIM database
 * for Oracle.
 */
public class OracleSeedMigration implements ISeedDataMigration {

	/**
	 * This list is filled by initialization in the order of the version's entry. It is never
	 * cleared, so a second call appends the same scripts again.
	 */
	public List<String> scriptNames = new ArrayList<String>();

	public static final String SCRIPT_DETAILS = "/db/oracle/migration/migrationPath.prop";
	public static final String logsToSave = "/db/oracle/migration/databaseMigration.log";
	public static final String SUBPATH = "/db/oracle/migration/";

	/**
	 * Initiate the necessary inputs for migration. This method reads the script
	 * list for migration
	 * 
	 * @param dbProperties -- This contains the required DB properties
	 * 
	 * @return boolean
	 */
	@Override
	public boolean initialization(Properties dbProperties) {

		// A null property file returns false before any driver property is set.
		Properties scriptMigrationProp = JDBCConnectionUtil.getPropsFromFile(JDBCConnectionUtil.getMqHome() + SCRIPT_DETAILS);
		if (null != scriptMigrationProp) {

			JDBCConnectionUtil.setOracleDriverInProp(dbProperties);

			String version = dbProperties.getProperty("VERSION");

			// The VERSION value is the key in migrationPath.prop. A version with no entry, or an
			// empty one, stops the migration here.
			String scriptList = scriptMigrationProp.getProperty(version);
			if (JDBCConnectionUtil.isEmptyOrNull(scriptList)) {
				JDBCConnectionUtil.print(version + " can not find scripts for the version.");
				return false;
			}
			// StringTokenizer skips empty entries but keeps surrounding spaces. For example,
			// "9.0/a.sql,,9.1/b.sql" yields two names.
			StringTokenizer str = new StringTokenizer(scriptList, ",");
			while (str.hasMoreTokens()) {
				scriptNames.add(str.nextToken());
			}
			return true;
		}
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
	public long migrateSeedData(Properties dbProperties) {
		long errorCount = 0;
		try {

			Properties slashDelimiterProp = getSlashFiles();
			String scriptDirectory = SUBPATH;
			for (String scriptName : this.scriptNames) {
				// create file path for migration script and directory path for where the migration script present.
				StringBuilder mainScriptFileName = new StringBuilder().append(scriptDirectory).append(scriptName);
				StringBuilder runDirectory = new StringBuilder();
				// The run directory is the script's own folder. For example, "9.0/upgrade.sql"
				// gives "/db/oracle/migration/9.0/". A name without "/" makes substring throw, and
				// that is counted below.
				runDirectory.append(scriptDirectory).append(scriptName.substring(0, scriptName.lastIndexOf("/"))) .append("/");
				errorCount += JDBCConnectionUtil.runParentScriptForOracle(dbProperties, slashDelimiterProp,
						mainScriptFileName.toString(), runDirectory.toString(), SUBPATH);
			}

		} catch (Exception exc) {
			// One exception ends the loop, so later scripts never run. It counts as a single
			// error.
			JDBCConnectionUtil.printException(exc);
			++errorCount;
		}
		return errorCount;
	}

	/**
	 * get the list of files which need to execute with slash delimiter.
	 * 
	 * @return
	 */
	private Properties getSlashFiles() {

		String propFileName = JDBCConnectionUtil.getMqHome() + "/db/oracle/migration/slashDelimiterFiles.prop";
		return JDBCConnectionUtil.getPropsFromFile(propFileName);
	}

	/**
	 * save the migration logs in a path specified in the individual migration class
	 */
	@Override
	public void saveLogs() {

		JDBCConnectionUtil.saveLogs(logsToSave);
	}

	
	/* (non-Javadoc)
	 * @see com.tibco.mdm.util.seeddata.migration.ISeedDataMigration#getLogFilePath()
	 */
	@Override
	public String getLogFilePath() {
		return logsToSave;
	}

}
