/*
 * Prepares and runs seed-data installation for Oracle, PostgreSQL or SQL Server, working from
 * connection properties and a JSON list of tablespace entries. parseValues turns the UI JSON into
 * the Properties that every other method reads. installSeedData then rewrites the tablespace SQL
 * scripts under the MQ_HOME db folders, runs the installer, and restores the edited files. For
 * Oracle and PostgreSQL, renaming a tablespace first backs up the ddl folder into a temp
 * subfolder, edits the placeholders in place, and copies the backup back during the revert. SQL
 * Server gets a single generated create-database script and no revert.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl;

import com.tibco.mdm.configurator.modules.controllers.PluginsHandler;
import com.tibco.mdm.configurator.modules.services.DatabaseSetupService;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;
import com.tibco.mdm.util.seeddata.util.JDBCConnectionUtil;
import com.tibco.mdm.util.seeddata.util.SeedDataInstallUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseSetupServiceImpl implements DatabaseSetupService {

	@Override
	public String testConnection(Properties prop, boolean dbaUser) {
		// The log buffer is reached through static calls, so it is cleared here so that one run's
		// text does not carry into the next.
		SeedDataInstallUtil.clearLogBuilder();
		return SeedDataInstallUtil.testConnection(prop, dbaUser);
	}

	@Override
	public long installSeedData(Properties prop, String tableSpaceJson, boolean isDBAUser) throws JSONException {
		// Order matters: the scripts are rewritten before the installer reads them and reverted
		// only after installSeedData returns, so the shipped scripts keep their placeholder names
		// for the next run.
		SeedDataInstallUtil.clearLogBuilder();
		updateTableSpaceFile(prop, tableSpaceJson);
		long errorCount = SeedDataInstallUtil.installSeedData(prop, isDBAUser);
		revertBackTablespace(prop, tableSpaceJson);
		return errorCount;
	}

	@Override
	public String downloadFiles(String databaseType) {
		return SeedDataInstallUtil.getLogFilePath(databaseType);
	}

	@Override
	public Map<String, String> getErrorCount(String databaseType) {
		return SeedDataInstallUtil.getErrorSummary(databaseType);
	}

	/**
	 * Dispatch on DATABASETYPE ignores case. Any other value writes no scripts, and the install
	 * then runs on the files as they are.
	 */
	public void updateTableSpaceFile(Properties prop, String tableSpaceJson) throws JSONException {
		if(logger.isDebugEnabled()) {
			logger.debug("In update tablespace file.");
		}
		String databaseType = prop.getProperty("DATABASETYPE");
		if ("ORACLE".equalsIgnoreCase(databaseType)) {
			updateOracleTableSpaceFile(prop, tableSpaceJson);
		} else if ("POSTGRES".equalsIgnoreCase(databaseType)) {
			updatePostGresTableSpaceFile(prop, tableSpaceJson);
		} else if ("SQLSERVER".equalsIgnoreCase(databaseType)) {
			updateSqlserverTablespaceFile(prop, tableSpaceJson);
		}
	}

	/**
	 * Only Oracle and PostgreSQL are handled, because only their update paths edit shared ddl
	 * files and create users scripts.
	 */
	public void revertBackTablespace(Properties prop, String tableSpaceJson) {
		String databaseType = prop.getProperty("DATABASETYPE");
		if ("ORACLE".equalsIgnoreCase(databaseType)) {
			revertBackForOracle(tableSpaceJson);
		} else if ("POSTGRES".equalsIgnoreCase(databaseType)) {
			revertBackForPostgres(tableSpaceJson);
		}
	}

	public void revertBackForPostgres(String tableSpaceJson) {
		final String methodName = "revertBackForPostgres";
		String ddlDir = PluginsHandler.getMQ_HOME() + "/db/postgreSQL/install/scripts/ddl";
		File sourceDir = new File(ddlDir);
		File targetDir = new File(ddlDir + "/temp");
		StringBuilder logs = new StringBuilder();
		// The temp folder exists only if replaceTablespaceNamePostgres ran, so the ddl files are
		// restored only when they were edited.
		if (targetDir.exists()) {
			ConfigUtil.copyOnlyFiles(targetDir, sourceDir, logs, true);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(null, methodName, null, logs.toString());
		}
		// Custom names are turned back into placeholders in create_users.sql. The data name is
		// swapped back every time, but the index name only when it differs from VELODBINDX.
		try {
			JSONObject jsonObject = new JSONObject(tableSpaceJson);
			JSONArray tableSpaceArray = jsonObject.getJSONArray("tableSpaceValues");
			String veloddbdata1 = "";
			String veloddbindx1 = "";
			for (int i = 0; i < tableSpaceArray.length(); i++) {
				JSONObject keyObj = tableSpaceArray.getJSONObject(i);
				if ("velodbdata".equalsIgnoreCase(keyObj.getString("tableSpaceID"))) {
					veloddbdata1 = keyObj.getString("tableSpaceName");
				}
				if ("velodbindx".equalsIgnoreCase(keyObj.getString("tableSpaceID"))) {
					veloddbindx1 = keyObj.getString("tableSpaceName");
				}
			}
			JDBCConnectionUtil.replaceStringInFile(veloddbdata1, "VELODBDATA",
					PluginsHandler.getMQ_HOME() + "/db/postgreSQL/configure/create_users.sql");
			if (!"VELODBINDX".equalsIgnoreCase(veloddbindx1)) {
				JDBCConnectionUtil.replaceStringInFile(veloddbindx1, "VELODBINDX",
						PluginsHandler.getMQ_HOME() + "/db/postgreSQL/configure/create_users.sql");
			}
		} catch (Exception exc) {
			// failures while reverting are ignored
		}
	}

	public void revertBackForOracle(String tableSpaceJson) {
		final String methodName = "revertBackForOracle";
		String ddlDir = PluginsHandler.getMQ_HOME() + "/db/oracle/install/scripts/ddl";
		File sourceDir = new File(ddlDir);
		File targetDir = new File(ddlDir + "/temp");
		StringBuilder logs = new StringBuilder();
		// Restores the Oracle ddl files from the backup made by replaceTablespaceNameOracle, when
		// that backup exists.
		if (targetDir.exists()) {
			ConfigUtil.copyOnlyFiles(targetDir, sourceDir, logs, true);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(null, methodName, null, logs.toString());
		}
		// Only the CimFixedTable name is reverted in createuser.sql. This matches
		// replaceTablespaceNameOracle, which edits only VELODBDATA1 in that file.
		try {
			JSONObject jsonObject = new JSONObject(tableSpaceJson);
			JSONArray tableSpaceArray = jsonObject.getJSONArray("tableSpaceValues");
			String veloddbdata1 = "";
			for (int i = 0; i < tableSpaceArray.length(); i++) {
				JSONObject keyObj = tableSpaceArray.getJSONObject(i);
				if ("CimFixedTable".equalsIgnoreCase(keyObj.getString("tableSpaceID"))) {
					veloddbdata1 = keyObj.getString("tableSpaceName");
				}
			}
			JDBCConnectionUtil.replaceStringInFile(veloddbdata1, "VELODBDATA1",
					PluginsHandler.getMQ_HOME() + "/db/oracle/configure/createuser.sql");
		} catch (Exception exc) {
			// failures while reverting are ignored
		}
	}

	/**
	 * Writes drop_tablespaces.sql and create_tablespaces.sql from the JSON entries. Any exception,
	 * including a missing JSON key, is caught and logged at debug level and never thrown.
	 */
	public void updatePostGresTableSpaceFile(final Properties prop, final String tableSpaceJson) throws JSONException {
		String tableSpaceLocData = null;
		String tableSpaceLocindx = null;
		try {
			tableSpaceLocData = prop.getProperty("TABLESPACELOCATIONvelodbData");
			tableSpaceLocindx = prop.getProperty("TABLESPACELOCATIONvelodbindx");
			JSONObject jsonObject = new JSONObject(tableSpaceJson);
			JSONArray tableSpaceArray = jsonObject.getJSONArray("tableSpaceValues");

			StringBuilder createContent = new StringBuilder(2048);
			StringBuilder dropContent = new StringBuilder(1024);
			String tablespaceName = null;

			String velodbdata = null;
			String velodbindx = null;
			for (int i = 0; i < tableSpaceArray.length(); i++) {
				JSONObject keyObj = tableSpaceArray.getJSONObject(i);
				tablespaceName = keyObj.getString("tableSpaceName");
				// Any entry whose tableSpaceID is not velodbdata, including velodbindx, takes the
				// index location in the CREATE statement below.
				if ("velodbdata".equalsIgnoreCase(keyObj.getString("tableSpaceID"))) {
					velodbdata = tablespaceName;
				} else if ("velodbindx".equalsIgnoreCase(keyObj.getString("tableSpaceID"))) {
					velodbindx = tablespaceName;
				}
				// Each entry adds one DROP and one CREATE, with no check for repeated names. An
				// example entry named mdmdata with data location /pg/data gives: CREATE TABLESPACE
				// mdmdata LOCATION '/pg/data' ;
				dropContent.append("DROP TABLESPACE IF EXISTS ").append(tablespaceName).append(";\n");
				createContent.append("CREATE TABLESPACE ").append(tablespaceName);
				if ("velodbdata".equalsIgnoreCase(keyObj.getString("tableSpaceID"))) {
					if (!ConfigUtil.isEmptyOrNull(tableSpaceLocData)) {
						createContent.append(" LOCATION '").append(tableSpaceLocData).append("' ");
					}
				} else {
					if (!ConfigUtil.isEmptyOrNull(tableSpaceLocindx)) {
						createContent.append(" LOCATION '").append(tableSpaceLocindx).append("' ");
					}
				}
				createContent.append(";\n");
			}
			JDBCConnectionUtil.saveToFile(dropContent,
					PluginsHandler.getMQ_HOME() + "/db/postgreSQL/configure/drop_tablespaces.sql");
			// The drop file is saved first, and then the creates are appended after the drops. So
			// create_tablespaces.sql drops each tablespace before creating it, while
			// drop_tablespaces.sql holds only drops.
			createContent = dropContent.append(createContent);
			JDBCConnectionUtil.saveToFile(createContent,
					PluginsHandler.getMQ_HOME() + "/db/postgreSQL/configure/create_tablespaces.sql");
			// The renaming and backup run when either name differs from its placeholder. The data
			// name is also stored under VELODBDATA for later steps that read prop.
			if(!"VELODBDATA".equalsIgnoreCase(velodbdata) || !"VELODBINDX".equalsIgnoreCase(velodbindx)) {
				replaceTablespaceNamePostgres(velodbdata,  velodbindx);
				prop.put("VELODBDATA",velodbdata);
			}
		} catch (Exception exc) {
			logger.debug("Exception while adding tablespace in the file..." + exc.getMessage());
		}
	}

	/**
	 * Builds a single create database statement from the JSON entries. Clauses are added in array
	 * order, so the Primary entry must come before Logstorage for ON PRIMARY to precede LOG ON.
	 */
	public void updateSqlserverTablespaceFile(Properties prop, String tablespaceJson) throws JSONException {
		JSONObject jsonObject = new JSONObject(tablespaceJson);
		JSONArray tableSpaceArray = jsonObject.getJSONArray("tableSpaceValues");
		StringBuilder createContent = new StringBuilder(2048);
		// DATABASE is read with get, so if it is absent the script says "create database null".
		createContent.append("create database " + prop.get("DATABASE"));
		for (int i = 0; i < tableSpaceArray.length(); i++) {
			JSONObject keyObj = tableSpaceArray.getJSONObject(i);
			String fileLoc = keyObj.getString("tableSpaceLocation");
			String tablespaceName = keyObj.getString("tableSpaceName");
			String minSize = keyObj.getString("minSize");
			String maxSize = keyObj.getString("maxSize");

			// Each file is named fileLoc/tablespaceName plus .mdf or .ldf. Null sizes fall back to
			// 200MB/500MB for the data file and 100MB/200MB for the log. Entries with any other
			// tableSpaceID add nothing.
			if ("Primary".equalsIgnoreCase(keyObj.getString("tableSpaceID"))) {
				createContent.append(" ON PRIMARY ( NAME = 'cimdevFile', ")
						.append("     FILENAME = '" + fileLoc + "/" + tablespaceName + ".mdf', ").append("     SIZE = ")
						.append(null != minSize ? minSize : "200MB").append(", ").append("     MAXSIZE = ")
						.append(null != maxSize ? maxSize : "500MB").append(", ").append("     FILEGROWTH = 20) ");
			} else if ("Logstorage".equalsIgnoreCase(keyObj.getString("tableSpaceID"))) {
				createContent.append("     LOG ON  ").append("     (NAME = 'cimdevLog', ")
						.append("     FILENAME = '" + fileLoc + "/" + tablespaceName + ".ldf', ").append("     SIZE = ")
						.append(null != minSize ? minSize : "100MB").append(", ").append("     MAXSIZE = ")
						.append(null != maxSize ? maxSize : "200MB").append(", ").append("     FILEGROWTH = 20);");
			}
		}

		JDBCConnectionUtil.saveToFile(createContent,
				PluginsHandler.getMQ_HOME() + "/db/sqlserver/configure/create_tablespaces_JDBC.sql");
		// Records in the shared properties that the database file script was generated.
		prop.put("SQLSERVER_DATABASEFILE_CREATED", "true");
	}

	public void updateOracleTableSpaceFile(Properties prop, String tableSpaceJson) throws JSONException {
		// A location without a trailing separator gets one, so "/u01/oradata" becomes
		// "/u01/oradata/". An empty location leaves each DATAFILE path as just the entry's
		// tableSpaceLocation.
		String tableSpaceLoc = prop.getProperty("TABLESPACELOCATION");
		if(ConfigUtil.isEmptyOrNull(tableSpaceLoc)) {
			tableSpaceLoc = "";
		} else {
			if (!tableSpaceLoc.endsWith("/") && !tableSpaceLoc.endsWith("\\")) {
				tableSpaceLoc += "/";
			}
		}
		JSONObject jsonObject = new JSONObject(tableSpaceJson);
		JSONArray tableSpaceArray = jsonObject.getJSONArray("tableSpaceValues");
		Set<String> duplicateTablespaceNames = new HashSet<>();
		StringBuilder createContent = new StringBuilder(2048);
		StringBuilder dropContent = new StringBuilder(1024);
		String veloddbdata1 = "";
		String veloddbindx1 = "";
		for (int i = 0; i < tableSpaceArray.length(); i++) {
			JSONObject keyObj = tableSpaceArray.getJSONObject(i);
			if ("CimFixedTable".equalsIgnoreCase(keyObj.getString("tableSpaceID"))) {
				veloddbdata1 = keyObj.getString("tableSpaceName");
			}
			if ("CimFixedIndex".equalsIgnoreCase(keyObj.getString("tableSpaceID"))) {
				veloddbindx1 = keyObj.getString("tableSpaceName");
			}
			// Only the first entry with a given name is emitted, so two entries both named DATA1
			// give one DROP and one CREATE. Later entries' sizes and locations for that name are
			// ignored.
			if (!duplicateTablespaceNames.contains(keyObj.getString("tableSpaceName"))) {
				dropContent.append("DROP TABLESPACE ").append(keyObj.getString("tableSpaceName"))
						.append(" INCLUDING CONTENTS AND DATAFILES CASCADE CONSTRAINTS").append(";\n");
				// Sizes are taken as megabytes. An example entry with minSize 100, maxSize 500 and
				// location data1.dbf gives: DATAFILE '/u01/oradata/data1.dbf' SIZE 100M AUTOEXTEND
				// ON MAXSIZE 500M.
				createContent.append("CREATE TABLESPACE ").append(keyObj.getString("tableSpaceName"))
						.append(" DATAFILE '").append(tableSpaceLoc).append(keyObj.get("tableSpaceLocation"))
						.append("' SIZE ").append(keyObj.get("minSize")).append("M AUTOEXTEND ON MAXSIZE ")
						.append(keyObj.get("maxSize")).append("M").append(";\n");

				duplicateTablespaceNames.add(keyObj.getString("tableSpaceName"));

			}
		}
		JDBCConnectionUtil.saveToFile(dropContent,
				PluginsHandler.getMQ_HOME() + "/db/oracle/configure/droptablespace.sql");
		JDBCConnectionUtil.saveToFile(createContent,
				PluginsHandler.getMQ_HOME() + "/db/oracle/configure/createtablespace.sql");
		// Renaming runs if either the CimFixedTable or CimFixedIndex name differs from its
		// placeholder. A missing entry leaves its name empty, which also counts as different.
		if (!"VELODBDATA1".equalsIgnoreCase(veloddbdata1) || !"VELODBINDX1".equalsIgnoreCase(veloddbindx1)) {
			replaceTablespaceNameOracle(veloddbdata1, veloddbindx1);
		}
	}

	public void replaceTablespaceNamePostgres(String velodbdata1, String velodbindx1) {
		final String methodName = "replaceTablespaceNamePostgres";
		String ddlDir = PluginsHandler.getMQ_HOME() + "/db/postgreSQL/install/scripts/ddl";
		File sourceDir = new File(ddlDir);
		File targetDir = new File(ddlDir + "/temp");
		StringBuilder logs = new StringBuilder();
		// Backs up the ddl folder into temp before editing files in place. revertBackForPostgres
		// copies temp back afterwards.
		ConfigUtil.copyOnlyFiles(sourceDir, targetDir, logs, false);
		if (logger.isDebugEnabled()) {
			logger.debug(null, methodName, null, logs.toString());
		}
		// Each placeholder is replaced only when the chosen name differs from it, in both the ddl
		// files and create_users.sql.
		if (!"VELODBDATA".equalsIgnoreCase(velodbdata1)) {
			changeInFiles(ddlDir, "VELODBDATA", velodbdata1);
		}
		if (!"VELODBINDX".equalsIgnoreCase(velodbindx1)) {
			changeInFiles(ddlDir, "VELODBINDX", velodbindx1);
		}
		if (!"VELODBDATA".equalsIgnoreCase(velodbdata1)) {
			JDBCConnectionUtil.replaceStringInFile("VELODBDATA", velodbdata1,
					PluginsHandler.getMQ_HOME() + "/db/postgreSQL/configure/create_users.sql");
		}
		if (!"VELODBINDX".equalsIgnoreCase(velodbindx1)) {
			JDBCConnectionUtil.replaceStringInFile("VELODBINDX", velodbindx1,
					PluginsHandler.getMQ_HOME() + "/db/postgreSQL/configure/create_users.sql");
		}
	}

	public void replaceTablespaceNameOracle(String velodbdata1, String velodbindx1) {
		final String methodName = "replaceTablespaceNameOracle";
		String ddlDir = PluginsHandler.getMQ_HOME() + "/db/oracle/install/scripts/ddl";
		File sourceDir = new File(ddlDir);
		File targetDir = new File(ddlDir + "/temp");
		StringBuilder logs = new StringBuilder();

		// The backup must be taken before changeInFiles, because the edits overwrite the original
		// ddl files.
		ConfigUtil.copyOnlyFiles(sourceDir, targetDir, logs, false);
		if (logger.isDebugEnabled()) {
			logger.debug(null, methodName, null, logs.toString());
		}
		if (!"VELODBDATA1".equalsIgnoreCase(velodbdata1)) {
			changeInFiles(ddlDir, "VELODBDATA1", velodbdata1);
		}
		if (!"VELODBINDX1".equalsIgnoreCase(velodbindx1)) {
			changeInFiles(ddlDir, "VELODBINDX1", velodbindx1);
		}
		// Only the data tablespace placeholder is changed in createuser.sql; the index name is
		// applied only to the ddl files.
		if (!"VELODBDATA1".equalsIgnoreCase(velodbdata1)) {
			JDBCConnectionUtil.replaceStringInFile("VELODBDATA1", velodbdata1,
					PluginsHandler.getMQ_HOME() + "/db/oracle/configure/createuser.sql");
		}
	}

	/**
	 * Replaces text in each regular file directly inside the folder. Subfolders, including the
	 * temp backup, are skipped, so the backup keeps the placeholder text.
	 */
	public void changeInFiles(String ddlSourceDirectory, String velodbdata1, String newvelodbData1) {
		File ddlDirectory = new File(ddlSourceDirectory);
		if (ddlDirectory.isDirectory()) {
			String filename = null;
			File fileNames[] = ddlDirectory.listFiles();
			for (int index = 0; index < fileNames.length; index++) {
				if (fileNames[index].isFile()) {
					filename = ddlSourceDirectory + "/" + fileNames[index].getName();
					JDBCConnectionUtil.replaceStringInFile(velodbdata1, newvelodbData1, filename);
				}
			}
		}
	}

	/**
	 * Returns null without reading fcObj. The other Object-based overrides below, and
	 * getLogFilePath, do the same.
	 */
	@Override
	public Object changeLogLevel(Object fcObj) {
		return null;
	}

	@Override
	public Object createUser(Object fcObj) {
		return null;
	}

	@Override
	public Object getEnvVariable(Object fcObj) throws JSONException {
		return null;
	}

	@Override
	public String getLogFilePath(boolean isDbConfig) {
		return null;
	}

	@Override
	public Object installSeedDataFOM(Object fcObj) throws JSONException {
		return null;
	}

	@Override
	public Object msgConfig(Object fcObj) {
		return null;
	}

	@Override
	public Object testConnectionFOM(Object fcObj) {
		return null;
	}

	@Override
	public Object validateValues(Object fcObj) {
		return null;
	}

	@Override
	public Properties parseValues(String customJsonValues) throws JSONException {
		Properties prop = new Properties();
		JSONObject jsonObject = new JSONObject(customJsonValues);
		String databaseType = jsonObject.getString("DATABASETYPE");
		prop.put("DATABASETYPE", databaseType);
		addIfValueExists(jsonObject, prop, "USERNAME");
		// PostgreSQL usernames are lowercased, for example MdmUser becomes mdmuser.
		if ("POSTGRES".equals(databaseType)) {
			String username = (String) prop.get("USERNAME");
			if (null != username) {
				prop.put("USERNAME", username.toLowerCase());
			}
		}

		addIfValueExists(jsonObject, prop, "PASSWORD");
		addIfValueExists(jsonObject, prop, "SYSUSERNAME");
		addIfValueExists(jsonObject, prop, "SYSPASSWORD");
		addIfValueExists(jsonObject, prop, "DATABASE");
		prop.put("HOST", jsonObject.getString("HOST"));
		prop.put("PORT", jsonObject.getString("PORT"));
		// ERRORMODE is always FALSE, whatever the input contains.
		prop.put("ERRORMODE", "FALSE");
		addIfValueExists(jsonObject, prop, "MDMINSTANCENAME");
		addIfValueExists(jsonObject, prop, "MDMINSTANCEDESC");
		addIfValueExists(jsonObject, prop, "SkipUser");
		// Oracle and PostgreSQL take a tablespace location. Every other type, including SQL
		// Server, takes DATABASEFILELOC instead.
		if ("ORACLE".equals(databaseType) || "POSTGRES".equals(databaseType)) {
			addIfValueExists(jsonObject, prop, "TABLESPACELOCATION");
			if ("POSTGRES".equals(databaseType)) {
				addIfValueExists(jsonObject, prop, "INITIALDATABASE");
			}
		} else {
			addIfValueExists(jsonObject, prop, "DATABASEFILELOC");
		}
		if ("POSTGRES".equals(databaseType)) {
			addIfValueExists(jsonObject, prop, "VELOSCHEMA");
		}
		if ("POSTGRES".equals(databaseType)) {
			// These per-tablespace locations are read by updatePostGresTableSpaceFile for the data
			// and index CREATE statements.
			addIfValueExists(jsonObject, prop, "TABLESPACELOCATIONvelodbData");
			addIfValueExists(jsonObject, prop, "TABLESPACELOCATIONvelodbindx");
		}
		return prop;
	}

	/**
	 * Values are read with getString, so a key that is present but not a string raises
	 * JSONException.
	 */
	private void addIfValueExists(JSONObject jsonObject, Properties prop, String key) throws JSONException {
		if (jsonObject.has(key)) {
			prop.put(key, jsonObject.getString(key));
		}
	}
}
