/*
 * Backs a migration wizard that fills a JSON form with defaults, turns the submitted form into a
 * flat key/value map, and runs the chosen migration steps. At startup, init reads migration
 * settings from an XML file under the MQ_HOME directory into the static migrationValues table.
 * getDefaultValues adds database home, install paths, common directories and version choices to a
 * JSON template. parseValues flattens the submitted form into a map, and startMigration uses that
 * map to run the database, config values, component, GDSN and rules steps. Each step's
 * implementation class is looked up by name in migrationValues and fetched from the Spring
 * context, and a JSON report or fatal message is returned.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.controllers.PluginsHandler;
import com.tibco.mdm.configurator.modules.pojo.MigrationValue;
import com.tibco.mdm.configurator.modules.services.MigrationWizardService;
import com.tibco.mdm.configurator.modules.services.serviceImpl.migration.IMigrate;
import com.tibco.mdm.configurator.modules.services.serviceImpl.migration.Result;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MigrationWizardServiceImpl implements MigrationWizardService {
	
	/**
	 * Static, like the fields below, so every instance shares the same values; startMigration
	 * overwrites MQ_HOME with the submitted path, and prepareComponentsResult then reads and
	 * writes logs under that path.
	 */
	static AFFLogger logger = AFFLoggerFactory.getLogger(MigrationWizardService.class);
	private static String MQ_HOME=null;
	private static String ORACLE_HOME = null;
	private static String DB2_HOME = null;
	private static String SQLSERVER_HOME = null;
	private static String MQ_COMMON = null;
	
	/**
	 * Keyed by each Category's name attribute, holding MigrationValue objects rather than strings,
	 * so lookups must use get; Properties.getProperty returns null for non-String values. Stays
	 * null when MQ_HOME is unset or the XML file is missing.
	 */
	private static Properties migrationValues = null;
	
	@Resource
	private ApplicationContext applicationContext;
	
	@Autowired
	private PluginsHandler pluginsHandler;
	
	/**
	 * Returns the migration values loaded from MigrationWizard_ng.xml.
	 * 
	 * @return 
	 */
	public Properties getMigrationValues(){
		// May return null, because migrationValues is only built when the XML file is found at
		// startup.
		return migrationValues; 
	}
	
	@PostConstruct
	public void init(){
		
		// Must run before getMQ_HOME is read, because MQ_HOME is taken from the plugin properties
		// this call sets up.
		pluginsHandler.initializePluginProperties();
		
		MQ_HOME = PluginsHandler.getMQ_HOME();
		if(null == MQ_HOME)
			logger.debug("MQ_HOME environmental variable not defined");
		else
			getMigrationValuesFromXML();
		
		// These environment values are read only once, at startup; setDBHomeInDocument and
		// setMQHomeValues later use the cached copies.
		ORACLE_HOME = ConfigUtil.getEnvValue("ORACLE_HOME");
		DB2_HOME	= ConfigUtil.getEnvValue("DB2_HOME");
		MQ_COMMON	= ConfigUtil.getEnvValue("MQ_COMMON_DIR");
		SQLSERVER_HOME = ConfigUtil.getEnvValue("SQLSERVER_HOME");
	}

	@Override
	public JSONObject getDefaultValues(String xmlFilename) {
		
		/* structure of migration wizard
		 * 
		 * String migrationValues = {
		 * 	"migrationWizard":{
		 * 		"newVersion":{
		 * 				"version":{
		 * 					"valueOpt":["ff","fg"],
		 * 					"value":"ff"
		 * 				},
		 * 				"installedPath":""
		 *		},
		 * "previousVersion":{
		 * 		"version":{
		 * 				"valueOpt":["ff","fg"],
		 * 				"value":"ff"
		 * 			},
		 * 		"installedPath":""
		 * 		    }
		 * "database":{
		 * 			"databaseType":{
		 * 						"valueOpt":["oracle","mssql","db2"],
		 * 						"value":"ff"
		 * 					},
		 * 			"host":"ff",
		 * 			"port":"ff",
		 * 			"databaseName":"ff",
		 * 			"userName":"ff",
		 * 			"password":"ff",
		 * 			"dbHome":"ff"
		 * 		}
		 * "migrationSetup":{
		 * 		"configMigration":false,
		 * 		"databaseMigration":false,
		 * 		"dependentMigration":false,
		 * 		"gdsnMigration":false
		 * 	}
		 * 	"ignoreFiles":{
		 * 		""
		 * 	}
		 * }
		 */
		
		try{
			if (logger.isDebugEnabled())
				logger.debug(" getDefaultValues MigrationWizardHelper. " + xmlFilename);
			
			// The file content is parsed as JSON, not XML, whatever the parameter name says; a
			// read or parse failure falls into the catch, so the caller gets null.
			JSONObject migrationWizard = new JSONObject(ConfigUtil.getFileContent(xmlFilename));
			JSONObject migrationDetails = migrationWizard.getJSONObject("migrationWizard");
			
			// Order matters: setMQHomeValues puts the MQ_HOME directory name into
			// newVersion.version.value, and setCurrentVersion then replaces it with the first
			// sorted "cim.latest.version" entry whenever that list has values.
			setDBHomeInDocument(migrationDetails);
			setMQHomeValues(migrationDetails);
			setSupportedVersion(migrationDetails);
			setCurrentVersion(migrationDetails);
			
			if (logger.isDebugEnabled())
				logger.debug(" DefaultValues MigrationWizard. " + migrationDetails);

			// Returns the whole object, root key "migrationWizard" included; the helpers above
			// edited the nested objects in place.
			return migrationWizard;
		}catch(Exception exc){
			exc.printStackTrace();
			logger.error("Error in getDefaultValues: " + exc.getMessage());
		}
		return null;
	}

	private void setDBHomeInDocument(JSONObject migrationDetails) throws JSONException {
		
		JSONObject database = migrationDetails.getJSONObject("database");
		
		// need to define the database home path.
		String dbHome = null;
		// The first variable that is set wins, in the order Oracle, DB2, SQL Server. With
		// ORACLE_HOME unset and DB2_HOME="/opt/db2", dbHome becomes "/opt/db2" even if
		// SQLSERVER_HOME is also set.
		if(null != ORACLE_HOME)
			dbHome = ORACLE_HOME;
		
		else if(null != DB2_HOME)
			dbHome = DB2_HOME;
		else if(null != SQLSERVER_HOME)
			dbHome = SQLSERVER_HOME;
		if(null != dbHome){
			database.put("dbHome", dbHome);
			logger.debug("database home is: " + dbHome);
		}else{
			// Writing an empty string, rather than leaving the key out, keeps "dbHome" present in
			// the form for the user to fill in.
			database.put("dbHome", ""); // no existing home. enter manually.	
		}
	}

	private void setSupportedVersion(JSONObject migrationDetails) throws JSONException {
		
		JSONObject previousVersion = migrationDetails.getJSONObject("previousVersion");
		JSONObject version = previousVersion.getJSONObject("version");
		JSONArray valueArray = new JSONArray();
		// The template's own version choices are left as they are when no migration settings were
		// loaded.
		if (null == migrationValues) {
			return; // no MigrationWizard_ng.xml was read: no versions to offer
		}
		MigrationValue versionValues = (MigrationValue)migrationValues.get("cim.support.version");
		List<String> values = versionValues.getValues();
		// The sort is a string sort, so "10.0" comes before "9.0". The default becomes the first
		// entry in that order, not the highest version.
		Collections.sort(values);
		for (String supportedVersion : values ) {
			if(logger.isDebugEnabled())
				logger.debug("MDM supported versions.:::" + supportedVersion);
			valueArray.put(supportedVersion);
		}
		version.put("valueOpt", valueArray);
		// An empty list still replaces valueOpt with an empty array but leaves the template's
		// existing "value" alone.
		if(values.size() > 0)
			version.put("value", values.get(0));
	}

	private void setCurrentVersion(JSONObject migrationDetails) throws JSONException {
		
		JSONObject currentVersion = migrationDetails.getJSONObject("newVersion");
		JSONObject version = currentVersion.getJSONObject("version");
		JSONArray valueArray = new JSONArray();
		if (null == migrationValues) {
			return; // no MigrationWizard_ng.xml was read: no versions to offer
		}
		// Same steps as setSupportedVersion, but fills the new-version choices from the
		// "cim.latest.version" category.
		MigrationValue versionValues = (MigrationValue)migrationValues.get("cim.latest.version");
		List<String> values = versionValues.getValues();
		Collections.sort(values);
		for (String supportedVersion : values ) {
			if(logger.isDebugEnabled())
				logger.debug("MDM supported versions.:::" + supportedVersion);
			valueArray.put(supportedVersion);
		}
		version.put("valueOpt", valueArray);
		if(values.size() > 0)
			version.put("value", values.get(0));
	}
	
	/**
	 * Adds one entry for each subdirectory of directory that holds a venus_version.properties
	 * file. The key is the subdirectory name and the value its absolute path. A later directory
	 * with the same name replaces the earlier entry.
	 */
	private static void populatePreviousVersionsMap(File directory, Map<String, String> previousVersion) {
		if (directory.exists() && directory.isDirectory()) {
			File[] oldVersionDirs = directory.listFiles();
			for (int i = 0; i < oldVersionDirs.length; i++) {
				File tempFile = oldVersionDirs[i];
				// Skips the directory that is the current MQ_HOME, so the new install is never
				// offered as its own previous version.
				if (tempFile.isDirectory() && !tempFile.getAbsolutePath().equals(MQ_HOME)) {
					File[] fileList = tempFile.listFiles();
					for (int j = 0; j < fileList.length; j++) {
						if (fileList[j].getName().equals("venus_version.properties")) {
							String version = tempFile.getName();
							String path = tempFile.getAbsolutePath();
							previousVersion.put(version, path);
						}
					}
				}
			}
		}
	}
	
	private void setMQHomeValues(JSONObject migrationDetails) throws JSONException {
		
		String currentVersion = "";
		String currentPath = "";
		// Re-reads MQ_HOME from the plugin handler instead of the cached value, so a path set
		// after startup is picked up here.
		MQ_HOME = PluginsHandler.getMQ_HOME();
		// A null home becomes File(""), whose exists() is false, so detectPreviousVersion below
		// returns without scanning and installedPath ends up "".
		File mqHomeDir = new File(null == MQ_HOME ? "" : MQ_HOME);
		if(null == MQ_HOME)
			logger.debug("MQ_HOME is not available.");
		else {
			currentPath = MQ_HOME;
			// The version shown is just the last path segment; MQ_HOME="/opt/app/9.1" gives "9.1".
			currentVersion = mqHomeDir.getName();
		}
		
		// get and set latest version path
		JSONObject newVersion = migrationDetails.getJSONObject("newVersion");
		if(!"".equals(currentPath)){
			newVersion.put("installedPath", currentPath);
			// Puts configValue only when a path is known; parseValues later requires this key
			// through getString.
			newVersion.put("configValue", currentPath + "/config/ConfigValues.xml");
		}
		
		// check if GDSN is installed
		if(isGdsnInstalled(currentPath))
			newVersion.put("GDSN", "true");
		
		if(!"".equals(currentVersion)){
			newVersion.getJSONObject("version").put("value", currentVersion);
		}
		// need to check for the common_dir for this version
		if(!"".equals(currentPath)){
			File mqcommonDirExists = new File(currentPath + "/common");
			if(mqcommonDirExists.exists())
				newVersion.put("commonDir", currentPath + "/common");
			else
				newVersion.put("commonDir", "");
		}else
			newVersion.put("commonDir","");
		
		// get MQ_COMMON
		JSONObject oldVersion = migrationDetails.getJSONObject("previousVersion");
		// Sets the previous version's common directory only when MQ_COMMON_DIR is set and differs,
		// ignoring case, from the new install's "<home>/common". With home "/opt/app/9.1" and
		// MQ_COMMON_DIR "/opt/app/9.1/common" nothing is set.
		if(null != MQ_COMMON && !(currentPath + "/common").equalsIgnoreCase(MQ_COMMON)){
			oldVersion.put("commonDir", MQ_COMMON);
		}
		
		// get the valid previous version home.
		Map<String, String> previousVersion = new HashMap<String, String>();
		detectPreviousVersion(previousVersion, mqHomeDir);
		
		if (!previousVersion.isEmpty()) {
			// Takes only the first entry the HashMap iterator returns. HashMap defines no
			// iteration order, so when several previous installs are found, which one is chosen is
			// not tied to version or name.
			Iterator iterator = previousVersion.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<String, String> keyValue = (Map.Entry<String, String>) iterator.next();
				oldVersion.put("installedPath", keyValue.getValue());
			}
		}else{
			// set as epmty, user has to enter it manually.
			oldVersion.put("installedPath", "");
		}
		logger.debug("done without errors");
	}

	/*
	 * The GDSN edition is detected by the presence of the venus_gdsn_version.properties file.
	 */
	public static boolean isGdsnInstalled(String mqHome) {
		
		// The path is built by plain string joining: mqHome + ConfigUtil.getGDSNHome() +
		// "/venus_gdsn_version.properties". Any separator between the parts has to come from those
		// values.
		File venusProp = new File(mqHome + ConfigUtil.getGDSNHome() + "/venus_gdsn_version.properties");
		if(!venusProp.exists()){
			logger.info("MDM GDSN version is not installed. venus_gdsn_version.properties file not found");
			return false;
		}
		return true;
	}

	/**
	 * Detects the old version's MQ_HOME from the parent directory and populates the previousVersion map with supported versions
	 * with version name as KEY and MQ_HOME location of the version as Value.
	 */
	private static void detectPreviousVersion(Map<String, String> previousVersion, File mqHomeDir) {
		// Scans two places: the siblings of MQ_HOME, then a "cim" directory next to MQ_HOME's
		// parent. For MQ_HOME "/opt/a/b/9.1" these are "/opt/a/b" and "/opt/a/cim".
		File parentDir = null;
		if (mqHomeDir.exists() && mqHomeDir.isDirectory()) {
			parentDir = mqHomeDir.getParentFile();
			populatePreviousVersionsMap(parentDir, previousVersion);
		}
		// parentDir is only set when MQ_HOME exists as a directory, so a missing home stops here
		// with the map left empty.
		if (null == parentDir) {
			return;
		}
		parentDir = new File(parentDir.getParentFile().getAbsolutePath() + "/cim");
		if (parentDir.exists() && parentDir.isDirectory()) {
			populatePreviousVersionsMap(parentDir, previousVersion);
		}
	}	

	@Override
	public Map<String, String> parseValues(String customValuesJSON) throws JSONException {
		
		/*
		{
			"migrationWizard":
			{
				"newVersion":
				{
					"version": {"valueOpt":["ff","fg","hb"],"value":"hb"},
					"installedPath": "",
					"commonDir":"",
					"GDSN": "true"
				},
				"previousVersion":
				{
					"version":{"valueOpt":["ff","fg","hb"],"value":"fg"},
					"installedPath":"/ff/ff",
					"commonDir":"/ga/ff"
				},
				"migrationSetup":
				{
					"configMigration": "true",
					"databaseMigration": "false",
					"dependentMigration": "true",
					"gdsnMigration": "false"
				},
				"database":
				{
					"databaseType":
					{"valueOpt":["oracle","db2","mssql"],"value":"db2"},
					"databaseName": "",
					"dbHome": "",
					"userName": "",
					"host":"",
					"port":"",
					"password": "",
					"tablespace": ""
				}
			}
		}
*/
		Map<String, String> migrationValues = new HashMap<String, String>();
		
		JSONObject obj = new JSONObject(customValuesJSON);
		JSONObject migrationWizard = obj.getJSONObject("migrationWizard");
		
		// newVersion values
		JSONObject newVersion = migrationWizard.getJSONObject("newVersion");
		// getString and getJSONObject throw JSONException when a key is absent, so the form must
		// contain GDSN, commonDir, configValue on both versions, and every migrationSetup flag
		// including rulesMigration; the exception passes out of this method.
		String currentVersion = newVersion.getJSONObject("version").getString("value");
		String mqhome = newVersion.getString("installedPath");
		String newGdsn = newVersion.getString("GDSN");
		String newcommondir = newVersion.getString("commonDir");
		String newConfigVallues = newVersion.getString("configValue");
		
		//  previous version values
		JSONObject previousVersion = migrationWizard.getJSONObject("previousVersion");
		String preCurrentVersion = previousVersion.getJSONObject("version").getString("value");
		String premqhome = previousVersion.getString("installedPath");
		String precommondir = previousVersion.getString("commonDir");
		String preConfigVallues = previousVersion.getString("configValue");
		
		// migration complete list.
		JSONObject migrationSetup = migrationWizard.getJSONObject("migrationSetup");
		String configMigration = migrationSetup.getString("configMigration");
		String dependentMigration = migrationSetup.getString("dependentMigration");
		String databaseMigration = migrationSetup.getString("databaseMigration");
		String gdsnMigration = migrationSetup.getString("gdsnMigration");
		String rulesMigration = migrationSetup.getString("rulesMigration");
		
		// ignore files for components.
		if(migrationWizard.has("ignoreFiles")){
			JSONObject ignoreFiles = migrationWizard.getJSONObject("ignoreFiles");
			if(null != ignoreFiles){
				JSONArray componentList = ignoreFiles.getJSONArray("component");
				int size = componentList.length();
				// retrieve each JSON object
				for (int index = 0; index < size; index++) {
					JSONObject component = componentList.getJSONObject(index);
					String componentName = component.getString("componentName"); 
					String logFileName = component.getString("logFileName");
					migrationValues.put(componentName.trim(), logFileName);
				}
			}
		}
		
		// database values
		if("true".equalsIgnoreCase(databaseMigration) && migrationWizard.has("database")){
			JSONObject database = migrationWizard.getJSONObject("database");
			String databaseTypeValue = database.getJSONObject("databaseType").getString("value");
			String databaseName = database.getString("databaseName");
			String userName = database.getString("userName");
			String password = database.getString("password");
			String dbHome = database.getString("dbHome");
			String tablespaceName = database.getString("tablespace");
			String host = database.getString("host");
			String port = database.getString("port");
			
			migrationValues.put("dbType", databaseTypeValue);
			migrationValues.put("dbHome", dbHome);
			migrationValues.put("databaseName", databaseName);
			migrationValues.put("userName", userName);
			migrationValues.put("pass", password);
			migrationValues.put("tablespace", tablespaceName);
			migrationValues.put("HOST", host);
			migrationValues.put("PORT", port);
		}
		
		// add new home values
		migrationValues.put("MQ_HOME", mqhome);
		migrationValues.put("MQ_CONFIG_FILE", newConfigVallues);
		
		// add previous home values
		migrationValues.put("OLD_MQ_HOME", premqhome);
		migrationValues.put("oldConfigValues", preConfigVallues);
		// The merged file name is the new version string glued onto the new config file's name.
		// With mqhome "/opt/new", version "9.1" and configValue ".../ConfigValues.xml" it gives
		// "/opt/new/config/9.1ConfigValues.xml".
		migrationValues.put("mergeConfigValues", mqhome + "/config/" + currentVersion + new File(newConfigVallues).getName());
		migrationValues.put("oldMQ_Common", precommondir);
		migrationValues.put("MQ_COMMON_DIR", newcommondir);

		// get the previous version in 2 digits format for component factory.
		preCurrentVersion = getVersion(preCurrentVersion);
		// add versions
		migrationValues.put("previousVersion", preCurrentVersion);
		migrationValues.put("currentVersion", getVersion(currentVersion));
		
		// Only a previous version that reduces to "70" gets explicit paths for its bus, queue and
		// log property files.
		if("70".equals(preCurrentVersion)){
			migrationValues.put("busProp", premqhome + "/config/bus.prop");
			migrationValues.put("queueProp", premqhome + "/config/queue.prop");
			migrationValues.put("logProp", premqhome + "/config/MqLog.cnf");
		}
		
		// add edition values
		if("true".equalsIgnoreCase(newGdsn)){
			migrationValues.put("softwareEdition", "GDSN");
			migrationValues.put("gdsnMigration", gdsnMigration);
		}else{
			migrationValues.put("softwareEdition", "MDM");
			migrationValues.put("gdsnMigration", "false");
		}
		
		// add migration values
		migrationValues.put("databaseMigration", databaseMigration);
		migrationValues.put("configMigration", configMigration);
		migrationValues.put("dependentMigration", dependentMigration);
		migrationValues.put("rulesMigration", rulesMigration);
		
		return migrationValues;
	}
	
	/**
	 * Joins the first two dot-separated parts: "9.1.0" gives "91". The input needs at least two
	 * parts, because subVersion[1] is read without a check.
	 */
	private String getVersion(String version){
		
		String[] subVersion = version.split("\\.");
		return subVersion[0] + subVersion[1];
	}

	@Override
	public JSONObject startMigration(Map<String, String> customValues) {

		try{
			String previousVersion = customValues.get("previousVersion");
			String newVersion = customValues.get("currentVersion");
			logger.info(" previous :--" + previousVersion + "::::new Version :::"+newVersion);
			// Boolean.valueOf returns true only for "true" in any letter case; a missing or null
			// value becomes false.
			boolean configMigration = Boolean.valueOf(customValues
					.get("configMigration"));
			boolean databaseMigration = Boolean.valueOf(customValues
					.get("databaseMigration"));
			boolean dependentmigration = Boolean.valueOf(customValues.get("dependentMigration"));
			boolean gdsnMigration = Boolean.valueOf(customValues.get("gdsnMigration"));
			boolean rulesMigration = Boolean.valueOf(customValues.get("rulesMigration"));
			
			boolean sendReportIfError = false;
			
			// Early fatal returns are switched on only when at least two of config, database and
			// component migration were requested. It is decided before the skip checks below, so
			// steps skipped from an earlier run still count.
			if((configMigration && databaseMigration) || (databaseMigration && dependentmigration) || (configMigration && dependentmigration))
				sendReportIfError = true;
			
			MQ_HOME = customValues.get("MQ_HOME");
			
			// Each result starts as not installed with an empty log file; prepareErrorReport
			// reports "" for any step whose log file stays empty, meaning it did not run.
			Result configResult = applicationContext.getBean(Result.class).setInstalled(false).setLogFile("");
			Result databaseResult = applicationContext.getBean(Result.class).setInstalled(false).setLogFile("");
			Result dependentResult = applicationContext.getBean(Result.class).setInstalled(false).setLogFile("");
			Result gdsnAddonResult = applicationContext.getBean(Result.class).setInstalled(false).setLogFile("");
			Result rulesMigrateResult = applicationContext.getBean(Result.class).setInstalled(false).setLogFile("");
			
			// if database value is available. DB migration is disabled. 
			String databaseLog = customValues.get("Database");
			if(null != databaseLog){
				databaseMigration = false;
				databaseResult.setLogFile(databaseLog);
			}
			String configValuesLog = customValues.get("ConfigValues");
			if(null != configValuesLog){
				configMigration = false;
				configResult.setLogFile(configValuesLog);
			}
			
			// components migration.
			String dependentLog = customValues.get("Dependent");
			if(null != dependentLog){
				dependentmigration = false;
				dependentResult.setLogFile(dependentLog);
			}
			
			// migrate db.
			if(databaseMigration){
				// Steps run in a fixed order: database, config values, components, GDSN, rules. A
				// fatal return stops every later step.
				databaseResult = migrate("cim.migration.database", previousVersion, newVersion, customValues);
				
				// if failed, then which file is failed?
				if(sendReportIfError && !databaseResult.isInstalled())
					return sendFatalMessage(customValues, "Database", databaseResult);
			}
			
			// merge config values
			if(configMigration){
				configResult = migrate("cim.migration.configValues", previousVersion, newVersion, customValues);
				
				if(sendReportIfError && !configResult.isInstalled())
					return sendFatalMessage(customValues, "ConfigValues", configResult);
			}
			
			// migrate components.
			if(dependentmigration){
				// The "cim.migration.components" category lists further category keys; each of
				// those keys' first value is the class name of one component migration.
				MigrationValue components = (MigrationValue)migrationValues.get("cim.migration.components");
				
				Map<String, Result> componentsResult = new HashMap<String, Result>();
				
				for (String propertyKey : components.getValues()) {
					if(logger.isDebugEnabled())
						logger.debug(" property key " + propertyKey);
					
					MigrationValue componentMigration = (MigrationValue)migrationValues.get(propertyKey);
					String className = componentMigration.getValues().get(0);
					
					IMigrate component = getObject(className);
					// A class that cannot be loaded or found as a bean comes back null and is
					// skipped, so it adds nothing to componentsResult or to the combined log.
					if(null != component){
						
						Result result = component.migrate(previousVersion, newVersion, customValues);
						if(logger.isDebugEnabled()){
							logger.debug("result...." + propertyKey + "::" + result.getLogFile());
						}
						componentsResult.put(propertyKey, result);
					}
				}
				
				dependentResult = prepareComponentsResult(componentsResult);
				
				// return if not installed. No need to continue
				if(sendReportIfError && !dependentResult.isInstalled() && gdsnMigration){
					return sendFatalMessage(customValues, "Dependent", dependentResult);
				}
			}
			
			if(gdsnMigration)
				gdsnAddonResult = migrate("cim.migration.GDSN", previousVersion, newVersion, customValues);
			
			if(rulesMigration)
				rulesMigrateResult = migrate("cim.migration.migrateRules", previousVersion, newVersion, customValues);
			
			// prepare the report dialog
			return prepareErrorReport(configResult, databaseResult, dependentResult, gdsnAddonResult, rulesMigrateResult);
			
		}catch(Exception exc){
			// Any exception in the run, including a missing category or bean, returns null instead
			// of a report.
			exc.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * This method will migrate the single item.
	 * @param migrationKey
	 * @param previsionVersion
	 * @param newVersion
	 * @param customValues
	 */
	private Result migrate(String migrationKey, String previsionVersion, String newVersion, Map<String, String> customValues){
		
		// The migrationKey names a category in migrationValues whose first value is the class name
		// of the IMigrate implementation to run.
		MigrationValue configMigrationValue = (MigrationValue)migrationValues.get(migrationKey);
		
		String className = configMigrationValue.getValues().get(0);
		
		IMigrate configMigrate = getObject(className);
		
		return configMigrate.migrate(previsionVersion, newVersion, customValues);
	}
	
	/**
	 * The failed step goes under fatalMessage.component, and the steps that passed in earlier runs
	 * go under previousComponent.component. Both use componentName/logFileName objects, the same
	 * shape parseValues reads from ignoreFiles.
	 */
	private JSONObject sendFatalMessage(Map<String, String> customValues, String componentName, Result result) throws JSONException{
		
		JSONObject fatalMessage = new JSONObject();
		JSONObject fatalError = new JSONObject();
		
		// component
		JSONObject component = new JSONObject();
		component.put("logFileName", result.getLogFile());
		component.put("componentName", componentName);
		
		JSONArray componentArray = new JSONArray();
		componentArray.put(component);
		fatalError.put("component", componentArray);
		
		// previous pass items.
		JSONObject prevComponent = new JSONObject();
		JSONArray prevComponentArray = new JSONArray();
		
		// Only log files that came in through customValues are listed. A step that finished during
		// this call, before the failing one, is not added here.
		String databaseLog = customValues.get("Database");
		if(null != databaseLog){
			component = new JSONObject();
			component.put("logFileName", databaseLog);
			component.put("componentName", "Database");
			prevComponentArray.put(component);
		}
		String configValuesLog = customValues.get("ConfigValues");
		if(null != configValuesLog){
			component = new JSONObject();
			component.put("logFileName", configValuesLog);
			component.put("componentName", "ConfigValues");
			prevComponentArray.put(component);
		}
		String dependentLog = customValues.get("Dependent");
		if(null != dependentLog){
			component = new JSONObject();
			component.put("logFileName", dependentLog);
			component.put("componentName", "Dependent");
			prevComponentArray.put(component);
		}
		
		prevComponent.put("component", prevComponentArray);
		fatalError.put("previousComponent", prevComponent);
		fatalMessage.put("fatalMessage", fatalError);
		
		return fatalMessage;
	}

	/**
	 * The class is loaded by name and the bean is taken from the Spring context by type.
	 * NoClassDefFoundError is caught on its own because it is an Error, not an Exception.
	 */
	private IMigrate getObject(String className) {

		try{
			logger.debug("Fetching object from ApplicationContext object .." + className);
			
			return (IMigrate)applicationContext.getBean(Class.forName(className));
		}catch(NoClassDefFoundError exc){
			
			logger.error("error due to ", exc);
		}catch(Exception exc){
			logger.error("error due to ", exc);
		}
		return null;
	}
	
	private void getMigrationValuesFromXML(){
		
		// The file path is fixed relative to MQ_HOME. A missing file or a directory at that path
		// leaves migrationValues untouched.
		File migrationValuesFile = new File(MQ_HOME + "/bin/MigrationWizard_ng.xml");
		if(!migrationValuesFile.exists() || migrationValuesFile.isDirectory()){
			logger.debug(migrationValuesFile.getAbsolutePath() + " is an invalid file.");
			return;
		}
		
		try{

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(migrationValuesFile);

			// The table is replaced only after parsing succeeds. A parse failure keeps the earlier
			// table, or null.
			migrationValues = new Properties();
			NodeList nodes = doc.getElementsByTagName("Category");

			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				List<String> values = new ArrayList<String>();
				Properties attributes = new Properties();
				NamedNodeMap attributeNodes = element.getAttributes();
				
				// get all the attributes
				for (int incr = 0; incr < attributeNodes.getLength(); incr++) {
					Node node = attributeNodes.item(incr);
					attributes.put(node.getNodeName(), node.getNodeValue());
				}
				
				// get all the values
				NodeList valueNodes = element.getElementsByTagName("value");
				for (int incr = 0; incr < valueNodes.getLength(); incr++) {
					Node node = valueNodes.item(incr);
					values.add(getCharacterDataFromElement(node));
				}
				String name = attributes.getProperty("name");
				
				// A Category without a name attribute is dropped, because the name is the lookup
				// key.
				if(null != name){
					MigrationValue migrationConfig = applicationContext.getBean(MigrationValue.class);
					migrationConfig.setName(name);
					migrationConfig.setAttributes(attributes);
					migrationConfig.setValues(values);
					migrationValues.put(name, migrationConfig);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param configResult
	 * @param databaseResult
	 * @param componentResult
	 * @param gdsnResult
	 * @param rulesMigrationResult
	 * @return
	 * @throws JSONException
	 */
	private JSONObject prepareErrorReport(	Result configResult, Result databaseResult, Result componentResult, Result gdsnResult, Result rulesMigrationResult) throws JSONException {
		
		/*
{
    "results": {
        "configValues": "false",
        "database": "true",
        "component": "true",
        "gdsnAddon": "true",
        "rulesMigration": 'false'
    },
    "logFiles": {
        "configValues": "/log/migration/ffd",
        "database": "/log/migration/db.log",
        "component": "/log/migration/component.log",
        "gdsnAddon" : "/log/migration/gdsnAddon.log",
        "rulesMigration" : "/log/migration/rulesMigration.log"
    }
}*/

		
		JSONObject results = new JSONObject();
		// A step whose log file is empty is reported as "" instead of "true" or "false", so the
		// client can tell a step that did not run from one that failed.
		results.put("configValues", !"".equals(configResult.getLogFile()) ? Boolean.toString(configResult.isInstalled()) : "");
		results.put("database", !"".equals(databaseResult.getLogFile()) ? Boolean.toString(databaseResult.isInstalled()) : "");
		results.put("component", !"".equals(componentResult.getLogFile()) ? Boolean.toString(componentResult.isInstalled()) : "");
		results.put("gdsnAddon", !"".equals(gdsnResult.getLogFile()) ? Boolean.toString(gdsnResult.isInstalled()) : "");
		results.put("rulesMigration", !"".equals(rulesMigrationResult.getLogFile()) ? Boolean.toString(rulesMigrationResult.isInstalled()) : "");

		JSONObject logFiles = new JSONObject();

		logFiles.put("configValues", configResult.getLogFile());
		logFiles.put("database", databaseResult.getLogFile());
		logFiles.put("component", componentResult.getLogFile());
		logFiles.put("gdsnAddon", gdsnResult.getLogFile());
		logFiles.put("rulesMigration", rulesMigrationResult.getLogFile());
		
		JSONObject migrationResults = new JSONObject();
		migrationResults.put("results", results);
		migrationResults.put("logFiles", logFiles);

		return migrationResults;
	}
	
	/**
	 * Combines all component results into one: it is installed only if every component is, because
	 * successFlag stays false after the first failure.
	 */
	private Result prepareComponentsResult( Map<String, Result> componentsResult){
	
		Iterator<Map.Entry<String, Result>> entrySetIte = componentsResult.entrySet().iterator();
		
		StringBuilder logs = new StringBuilder();
		logs.append("\n.....Dependent / Component migration logs .....");
		
		boolean successFlag = true;
		while(entrySetIte.hasNext()){
			Map.Entry<String, Result> keyValue = entrySetIte.next();
			String propertyKey = keyValue.getKey();
			Result result = keyValue.getValue();
			if(successFlag){
				successFlag = result.isInstalled();
			}
			logs.append("\n**********************************************************************");
			logs.append("\n Property : - ").append(propertyKey);
			logs.append("\n\t Result:- ").append(result.isInstalled());
			logs.append("\n\t Log file name :- ").append(result.getLogFile());
			// Each component's log path is taken as relative to MQ_HOME and appended straight to
			// it, so the log path is expected to start with "/", as "/log/ComponentLogs.log" does
			// below.
			logs.append("\n................\n").append(ConfigUtil.getFileContent(MQ_HOME + result.getLogFile()));
			logs.append("\n**********************************************************************");
		}
		
		FileWriter writer = null;
		try{
			String Mq_home = MQ_HOME;
			File file = new File(Mq_home + "/log/ComponentLogs.log");
			// The append flag is false, so each run replaces the previous ComponentLogs.log.
			writer = new FileWriter(file, false);
			writer.write(logs.toString());
			logger.debug("[Info] the log file created is  "+ Mq_home +"/log/ComponentLogs.log");
			
		}catch(IOException exc){
			logger.debug("Error: Could not write in to the logs(/log/ComponentLogs.log) " +exc.getMessage());
		}catch(Exception exc){
			logger.debug("Error: Could not write in to the logs (/log/ComponentLogs.log)" +exc.getMessage());
		}finally{
			try{
				if(writer != null){
					writer.flush();
					writer.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		// set the component log.
		return applicationContext.getBean(Result.class).setInstalled(successFlag).setLogFile("/log/ComponentLogs.log");
	}

	@Override
	public String checkGDSNEdition(String fileLoc, String mqHome) throws Exception {
		String message = null;
		
		File configValues = new File(fileLoc);
		if(!configValues.exists()){
			return "configValues.xml file does not exist in the specified location";
		}
		File mqHomeFile = new File(mqHome);
		if(!mqHomeFile.exists()){
			return "The new version installed location is invalid";
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(fileLoc);
        
        // Uses the first element anywhere in the document whose typeName attribute is
        // "SoftwareEditionType", and takes the edition from its typeValue attribute.
        Node node = XPathAPI.selectSingleNode(document, "//*[@typeName='SoftwareEditionType']");
        if(null == node)
        	return "Invalid config values file";
        
        NamedNodeMap att = node.getAttributes();
        Node editionValue = att.getNamedItem("typeValue");
        if(null == editionValue)
        	return "Invalid config values file";
        
        String edition = editionValue.getNodeValue();

        boolean successFlag = true;
		// "MDM", in any letter case, always passes. Any other edition passes only if the GDSN
		// properties file is found under mqHome.
		if("MDM".equalsIgnoreCase(edition))
			successFlag = true;
		else
			successFlag = isGdsnInstalled(mqHome);
		
		if(!successFlag)
			message = "Install GDSN Addon plugin or change the edition to MDM edition";
		
		return message;
	}
	
	/**
	 * @param e element
     * @return String character data from the element.
	 */
	private String getCharacterDataFromElement(Node e) {
        // Reads only the first child, which must be a text or CDATA node. An empty element such as
        // <value/>, or one that opens with a comment or child element, yields "?".
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
           CharacterData cd = (CharacterData) child;
           return cd.getData();
        }
        return "?";
     }

}
