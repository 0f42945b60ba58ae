/*
 * Finds installed add-on plugins, shows their settings to a UI as JSON, and runs their install
 * steps. init runs first: it reads environment values, then fills pluginDefaultValues by scanning
 * MQ_HOME/plugins for config/CIMplugin.xml descriptors. Each descriptor becomes a map from
 * property key to list of strings, stored under the plugin's name plus version; every other method
 * reads that map. parseValues flattens the UI's submitted JSON into a string map whose keys
 * startInstallation and executePluginComponents read. startInstallation adds descriptor paths to
 * that map, runs the database, configvalues and addonComponents steps in the descriptor's order,
 * and merges their results into one report.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.ConfigUtil;
import com.tibco.mdm.configurator.addonPlugins.IPluginInstaller;
import com.tibco.mdm.configurator.addonPlugins.InstallConfigValues;
import com.tibco.mdm.configurator.modules.controllers.PluginsHandler;
import com.tibco.mdm.configurator.modules.services.AddonPluginService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.xerces.parsers.DOMParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This is the implementation class of the AddonPluginService
 */
public class AddonPluginServiceImpl implements AddonPluginService {

	/**
	 * The logger is obtained with the interface class, not this implementation class.
	 */
	static AFFLogger logger = AFFLoggerFactory.getLogger(AddonPluginService.class);

	/**
	 * These statics are shared by all instances and are rewritten each time init runs;
	 * setDBHomeAndCommonDirValues treats null as not set.
	 */
	private static String ORACLE_HOME = null;
	private static String MQ_COMMON_DIR = null;

	private static String SQLSERVER_HOME = null;

	private static String DB2_HOME = null;

	/**
	 * Index 0 is the database type the plugin page preselects, so the order of this array is
	 * visible to the user.
	 */
	private static final String[] pluginSupportedDatabases = { "Oracle",
		"DB2", "SQLSERVER" };

	/**
	 * Injected by Spring and used in init, so it must be wired before the PostConstruct call.
	 */
	@Autowired
	private PluginsHandler pluginsHandler;

	/**
	 * This a map which have the default values of plugin. 
	 * key of first map is the plugin name and the value is another HashMap which contains properties defined in plugins XML file. 
	 */
	private Map<String, Map<String, List<String>>> pluginDefaultValues = new HashMap<String, Map<String, List<String>>>();


	/**
	 * Initializing the whole class i.e. all the value will be initialized in this method.
	 */
	@PostConstruct
	public void init() {
		logger.debug(" constructor AddonPluginHelper. ");
		// The four homes are read on each init, so a changed environment shows up only after the
		// bean is created again.
		ORACLE_HOME = ConfigUtil.getEnvValue("ORACLE_HOME");
		DB2_HOME = ConfigUtil.getEnvValue("DB2_HOME");
		SQLSERVER_HOME = ConfigUtil.getEnvValue("SQLSERVER_HOME");
		MQ_COMMON_DIR = ConfigUtil.getEnvValue("MQ_COMMON_DIR");

		// Runs before detection, which builds its scan path from PluginsHandler.getMQ_HOME().
		pluginsHandler.initializePluginProperties();
		detectPluginsAndGetDefaults();
	}

	/**
	 * This method detect the plugins which are installed in MQ_HOME/plugins directory and read the default values defined in plugins XML file.   
	 */
	private void detectPluginsAndGetDefaults() {
		logger.debug(" in detectPluginsAndGetDefaults. method ");

		try {
			// Expected layout is MQ_HOME/plugins/<versionDir>/<pluginDir>/config/CIMplugin.xml,
			// two directory levels below plugins.
			File pluginLocation = new File(PluginsHandler.getMQ_HOME() + "/plugins");

			// When plugins is missing or not a directory, nothing is added and getPluginsInstalled
			// returns an empty plugins array.
			if(pluginLocation.isDirectory()) {

				File[] pluginsVersionNumberDir = pluginLocation.listFiles();
				for (File versionDir : pluginsVersionNumberDir) {
					// Files directly under plugins are skipped by looping over an empty array
					// rather than by a separate check.
					File[] pluginsStuff = versionDir.isDirectory() ? versionDir.listFiles() : new File[0];
					for (File pluginInstalled : pluginsStuff) {

						if(pluginInstalled.isDirectory()) {
							if(logger.isDebugEnabled()) {
								logger.debug("For plugin details Parsing folder :- " + pluginInstalled.getAbsolutePath());
							}
							File xmlPlugin = new File(pluginInstalled.getAbsolutePath() + "/config/CIMplugin.xml");

							if(xmlPlugin.exists()) {

								// A null result means that descriptor failed to parse; only that
								// plugin is skipped and the scan goes on.
								Map<String, List<String>> pluginProperties = getValuesFromXMLPlugin(pluginInstalled.getAbsolutePath(),xmlPlugin);
								
								if(null != pluginProperties) {
									
									// This key is in every non-null map, because
									// getValuesFromXMLPlugin puts it before any later step that
									// can fail.
									String name = pluginProperties.get("cim.support.pulgin.name").get(0);
									if(null != name) {
										
										// A plugin with the same name and version found later
										// replaces the earlier entry. For example, Name "Foo" with
										// version "2.1" is stored under "Foo2.1".
										pluginDefaultValues.put(name,pluginProperties);
									}
								}
							}
						}
					}
				}
			}
			
			logger.debug(" size of detectPluginsAndGetDefaults ... " + pluginDefaultValues.size());
		}
		catch (Exception exc) {
			logger.debug(" Error detectPluginsAndGetDefaults ... " + exc.getMessage(), exc);
		}
	}
	
	
	/**
	 * This method parsing the values from CIMplugin.XML file pass as argument. 
	 * All the default values are mentioned in this file. 
	 *  
	 * @param pluginHome folder location where this plugin is installed. 
	 * @param xmlPlugin CIMplugin.XML file
	 * @return A Map that contains all the default values. 
	 */
	private Map<String,List<String>> getValuesFromXMLPlugin(String pluginHome,File xmlPlugin) {
		
		if(logger.isDebugEnabled()) {
			logger.debug(" Parsing the values form :- " + xmlPlugin.getAbsolutePath());
		}
		
		// Most entries are single-element lists; only previousVersion, components and
		// ComponentSequence may hold more.
		Map<String,List<String>> pluginProperties = new HashMap<String,List<String>>();
		
		DOMParser parser = new DOMParser();
		
		try {
			FileReader fileReader = new FileReader(xmlPlugin);
			parser.parse(new InputSource(fileReader));
			Document doc = parser.getDocument();
			
			// Plugin_Location holds the absolute plugin directory. startInstallation later joins
			// the jar and config values paths onto it.
			List<String> pluginLocation = new ArrayList<String>();
			
			pluginLocation.add(pluginHome);
			
			pluginProperties.put("Plugin_Location", pluginLocation);
		
			// Name is required: if it is missing, item(0) is null, the NullPointerException is
			// caught below, and the whole descriptor is dropped.
			Node pluginNameNode = doc.getElementsByTagName("Name").item(0);
			Node version =  pluginNameNode.getAttributes().getNamedItem("version");
			
			// The version attribute is appended with no separator, so "Foo" with version "2.1"
			// becomes "Foo2.1".
			StringBuilder pluginName = new StringBuilder(pluginNameNode.getTextContent());
			
			if(null != version) {
				pluginName.append(version.getNodeValue());
			}
			
			List<String> pluginNameList = new ArrayList<String>();
			
			pluginNameList.add(pluginName.toString());
			
			pluginProperties.put("cim.support.pulgin.name", pluginNameList);
			
			
			// Description, CommonDirectory, ConfigValues, the first two Database elements,
			// DatabaseClass and jarFileLocation are all required in the same way:
			// getNodeValueInList fails on a null node and the descriptor is dropped.
			Node pluginDescNode = doc.getElementsByTagName("Description").item(0);
			
			pluginProperties.put("cim.support.pulginType.Description",getNodeValueInList(pluginDescNode));
			
			
			// The migration block is optional. CurrentVersion, baseVersion, DatabaseFile and
			// PreviousVersion are then searched across the whole document, not only inside
			// migration.
			Node migrationNode =doc.getElementsByTagName("migration").item(0);
			
			if(null != migrationNode) {
				Node currentVersion = doc.getElementsByTagName("CurrentVersion").item(0);
				
				if(null != currentVersion) {
					pluginProperties.put("cim.support.pulginType.currentVersion",getNodeValueInList(currentVersion));
				}
				
				Node baseVersion = doc.getElementsByTagName("baseVersion").item(0);
				
				if(null != baseVersion) {
					pluginProperties.put("cim.support.pulginType.baseVersion",getNodeValueInList(baseVersion));
				}
				
				Node databaseFile = doc.getElementsByTagName("DatabaseFile").item(0);
				
				if(null != databaseFile) {
					pluginProperties.put("DatabaseFile",getNodeValueInList(databaseFile));
				}
				
				// When PreviousVersion is present, CurrentVersion must be too, because its text is
				// read for each value below; otherwise the descriptor is dropped.
				Element previousVersion = (Element)doc.getElementsByTagName("PreviousVersion").item(0);
				
				if(null != previousVersion) {
					
					NodeList preVersionList = previousVersion.getElementsByTagName("value");
					
					List<String> pluginPreviousVersionList = new ArrayList<String>();
					for(int incr=0;incr<preVersionList.getLength();incr++) {
						Node customClassNode = preVersionList.item(incr);
						
						// Passes the plugin directory: the file's parent is config and the
						// grandparent is the plugin folder.
						if(checkVersion(xmlPlugin.getParentFile().getParentFile(),customClassNode.getTextContent(),currentVersion.getTextContent()))
						{
							pluginPreviousVersionList.add(customClassNode.getTextContent());
						}
					}
				
					// getPluginsInstalled shows migration options only when this list is
					// non-empty.
					pluginProperties.put("cim.support.pulginType.previousVersion",pluginPreviousVersionList);
				}
			}
			
			Node pluginCommonNode = doc.getElementsByTagName("CommonDirectory").item(0);
			
			pluginProperties.put("cim.support.plugin.common",getNodeValueInList(pluginCommonNode));
			
			
			Node pluginConfigValuesNode = doc.getElementsByTagName("ConfigValues").item(0);
			
			// A missing order attribute leaves this null, and the later getNodeValue call fails
			// outside the NumberFormatException handler, which drops the descriptor. The same
			// holds for the Database and AddonComponents order attributes.
			Node configValuesOrder = pluginConfigValuesNode.getAttributes().getNamedItem("order");
			
			pluginProperties.put("cim.support.plugin.configValues",getNodeValueInList(pluginConfigValuesNode));

			
			// Database elements are matched by position: first is Oracle, second DB2, optional
			// third SQL Server. The order attribute is read only from the first one.
			Node pluginOracleNode = doc.getElementsByTagName("Database").item(0);
			
			Node databaseOrder = pluginOracleNode.getAttributes().getNamedItem("order");

			pluginProperties.put("cim.support.plugin.database.oracle",getNodeValueInList(pluginOracleNode));

			
			Node pluginDB2Node = doc.getElementsByTagName("Database").item(1);
			pluginProperties.put("cim.support.plugin.database.db2",getNodeValueInList(pluginDB2Node));

			
			Node pluginSqlServerNode = doc.getElementsByTagName("Database").item(2);
			
			if(null != pluginSqlServerNode) {
				
				pluginProperties.put("cim.support.plugin.database.sqlserver",getNodeValueInList(pluginSqlServerNode));
			}
			
			// Get database custom jar file class name (DatabaseClass)..
			Node databaseClassNode = doc.getElementsByTagName("DatabaseClass").item(0);
			pluginProperties.put("cim.support.plugin.database.customClass",getNodeValueInList(databaseClassNode));
			
			// Every Class element in the document is collected in document order; these are the
			// add-on component classes run by executePluginComponents.
			NodeList customClassNodeList = doc.getElementsByTagName("Class");
			
			List<String> pluginCustomClassList = new ArrayList<String>();
			for(int incr=0;incr<customClassNodeList.getLength();incr++) {
				Node customClassNode = customClassNodeList.item(incr);
				
				pluginCustomClassList.add(customClassNode.getTextContent());
				
			}
		
			pluginProperties.put("cim.support.plugin.components",pluginCustomClassList);

			
			Node jarLocNode  = doc.getElementsByTagName("jarFileLocation").item(0);
			
			pluginProperties.put("cim.support.plugin.custom.jarFile",getNodeValueInList(jarLocNode));

			
			Node pluginAddonComponentsNode = doc.getElementsByTagName("AddonComponents").item(0);
		 
			Node addonComponentsOrder = pluginAddonComponentsNode.getAttributes().getNamedItem("order");
		
			/*
			 * Setting the execution order of the components from their "order" attributes, 
			 * falling back to the default order if an order is not a number.
			 */

			List<String> pluginOrderList = getDefaultExecutionOrder();
			
			try {
			pluginOrderList.set(Integer.parseInt(configValuesOrder.getNodeValue())-1, "configvalues");
			
			pluginOrderList.set(Integer.parseInt(databaseOrder.getNodeValue())-1, "database");

			pluginOrderList.set(Integer.parseInt(addonComponentsOrder.getNodeValue())-1, "addonComponents");
			}catch (NumberFormatException nfe) {
				
				logger.debug(" components execution order is not specified properly so executing default order. ");
				
				// A fresh default list discards any slots already overwritten before the bad
				// number.
				pluginOrderList = getDefaultExecutionOrder();
			}
			
			pluginProperties.put("cim.support.plugin.ComponentSequence",pluginOrderList);
			
			NodeList customInputNodeList = doc.getElementsByTagName("CustomInput");
			for(int incr=0;incr<customInputNodeList.getLength();incr++) {
				
				Element customInputNode= (Element)customInputNodeList.item(incr);

				Node fieldName = customInputNode.getElementsByTagName("FieldName").item(0);
				 
				Node fieldLabel = customInputNode.getElementsByTagName("FieldLabel").item(0);
				
				Node fieldDefaultLabel = customInputNode.getElementsByTagName("FieldDefaultLabel").item(0);
				// The first CustomInput fills userInput1 and every later one writes userInput2, so
				// with three or more inputs the last one wins. A missing FieldName, FieldLabel or
				// FieldDefaultLabel drops the descriptor.
				if(0 == incr) {
					pluginProperties.put("cim.support.plugin.custom.userInput1.name",getNodeValueInList(fieldName));
					pluginProperties.put("cim.support.plugin.custom.userInput1.label",getNodeValueInList(fieldLabel));	
					pluginProperties.put("cim.support.plugin.custom.userInput1.defaultValue",getNodeValueInList(fieldDefaultLabel));
				}
				else {
					pluginProperties.put("cim.support.plugin.custom.userInput2.name",getNodeValueInList(fieldName));
					pluginProperties.put("cim.support.plugin.custom.userInput2.label",getNodeValueInList(fieldLabel));
					pluginProperties.put("cim.support.plugin.custom.userInput2.defaultValue",getNodeValueInList(fieldDefaultLabel));
				}
			}
			
			fileReader.close();
		
		}
		catch(Exception exc) {
			// Any parse or lookup failure returns null, which detectPluginsAndGetDefaults treats
			// as skip this plugin.
			logger.debug( exc.getMessage()+ " :- Exception has occured while parshing file:- " + xmlPlugin.getAbsolutePath(), exc);
			return null;
		}
	
		return pluginProperties;
	}
		
	private boolean checkVersion(File path, String checkVersion, String ignoreVersion)
	{
		return true;
	}
	
	private List<String> getDefaultExecutionOrder() {
		
		// A new list is built on each call, so callers may set its slots without affecting other
		// plugins.
		List<String> defaultExecutionOrder = new ArrayList<String>(4);
		defaultExecutionOrder.add(0, "database");
		defaultExecutionOrder.add(1, "configvalues");
		defaultExecutionOrder.add(2, "addonComponents");
		return defaultExecutionOrder;
	}
	
	/**
	 * This method creates a List holding the text content of the given node.
	 * 
	 * @param node
	 * @return
	 */
	private List<String> getNodeValueInList(Node node) {
		
		List<String> list = new ArrayList<String>();
		// A null node throws NullPointerException here; getValuesFromXMLPlugin relies on this to
		// reject descriptors missing required elements.
		list.add(node.getTextContent());
		
		return list;
	}
	
	
    //------------------------------------------------------------------------------------------
	// Plugin Page related services.
	
	@Override
	public JSONObject getPluginsInstalled() throws JSONException {
		logger.debug(" in getPluginsInstalled ... ");

		// The result has the shape {"plugins":[{"plugin":{name,label,migration?}}]}. HashMap
		// iteration means plugin order is not fixed.
		Iterator<Map.Entry<String, Map<String, List<String>>>> pluginsIte = pluginDefaultValues.entrySet().iterator();
		JSONArray pluginArray = new JSONArray();

		while (pluginsIte.hasNext()) {
			Map.Entry<String, Map<String, List<String>>> plugin = pluginsIte.next();

			// Description is in every stored plugin, because a descriptor without it is never
			// stored.
			String displayName = plugin.getValue().get("cim.support.pulginType.Description").get(0);

			JSONObject pluginObject = new JSONObject();
			JSONObject migrationJson   = new JSONObject();
			JSONObject supportedVersion = new JSONObject();
			pluginObject.put("name", plugin.getKey());
			pluginObject.put("label", displayName);

			List<String> migration = plugin.getValue().get("cim.support.pulginType.currentVersion");

			// Migration JSON is added only when a CurrentVersion exists and at least one
			// PreviousVersion value was kept.
			if(null != migration) {
				List<String> listValues = plugin.getValue().get("cim.support.pulginType.previousVersion");

				if (null != listValues && !listValues.isEmpty()) {

					JSONObject currentVersion = new JSONObject();

					String currentVersionValue = plugin.getValue().get("cim.support.pulginType.currentVersion").get(0);

					currentVersion.put("valueOpt", new JSONArray().put(currentVersionValue));

					currentVersion.put("value", currentVersionValue);

					migrationJson.put("currentVersion", currentVersion);

					JSONArray supportedVersionOptArray = new JSONArray();
					for (String value : listValues) {
						supportedVersionOptArray.put(value);
					}


					supportedVersion.put("valueOpt",supportedVersionOptArray);

					// The first previous version in descriptor order becomes the preselected
					// value.
					supportedVersion.put("value", listValues.get(0));

					migrationJson.put("supportedVersion", supportedVersion);
					pluginObject.put("migration", migrationJson);

				}
			}
			
			pluginObject = (new JSONObject()).put("plugin", pluginObject);
			pluginArray.put(pluginObject);
		}

		JSONObject plugins = (new JSONObject()).put("plugins",
				pluginArray);

		logger.debug(" in getPluginsInstalled ... ");
		return plugins;
	}
	
	@Override
	public JSONObject getPluginDefaults(String pluginName) throws JSONException {

		// If no stored name matches, pluginValues is null and setCustomUIProperties throws
		// NullPointerException to the caller.
		Map<String,List<String>> pluginValues = getPlugin(pluginName);
		
		JSONObject addOnPluginInstaller = new JSONObject();
		
		setDBHomeAndCommonDirValues(addOnPluginInstaller);

		setCustomUIProperties(addOnPluginInstaller,pluginValues);
		
		// Uses the stored full name, so a request matched by substring returns the complete key,
		// for example "Foo2.1" for "Foo".
		setPluginName(addOnPluginInstaller,pluginValues.get("cim.support.pulgin.name").get(0));

		addOnPluginInstaller = (new JSONObject()).put("addOnPluginInstaller",addOnPluginInstaller);

		return addOnPluginInstaller;
	}
	
	/**
	 * Tries an exact key first, then any key containing pluginName. With several matches, such as
	 * "Foo1.0" and "Foo2.0" for "Foo", the last one in HashMap order wins.
	 */
	private Map<String,List<String>> getPlugin(String pluginName) {
		
		if(logger.isDebugEnabled()) {
			logger.debug("getPlugin ... pluginName :- " + pluginName);
		}
		Map<String,List<String>> defaultValues = pluginDefaultValues.get(pluginName);
		if(null == defaultValues) {

			for(String key : pluginDefaultValues.keySet()) {
				if(logger.isDebugEnabled()) {
					logger.debug("getPlugin ... key :- " + key);
				}
				if(key.contains(pluginName)) {
					defaultValues = pluginDefaultValues.get(key);
				}		
			}
		}
		return defaultValues;
	}
	
	/**
	 * This method first check for the ORACLE_HOME, SQLSERVER_HOME and DB2_HOME and if any of these environment variable is set then that value will be used as database home in the Plugin UI.
	 * Also it set the supported databases in plugin.  
	 * 
	 * @param addOnPluginInstaller The JSON which will be transferred to UI. 
	 * @throws JSONException
	 */
	private void setDBHomeAndCommonDirValues(JSONObject addOnPluginInstaller) throws JSONException{
		
		
		String dbHome = null;
		JSONObject database = new JSONObject();

		// Precedence is Oracle, then SQL Server, then DB2; when none is set, dbHome is the empty
		// string rather than absent.
		if (null != ORACLE_HOME) {
			dbHome = ORACLE_HOME;
		}
		else if (null != SQLSERVER_HOME) {
			dbHome = SQLSERVER_HOME;
		}
		else if (null != DB2_HOME) {
			dbHome = DB2_HOME;
		}
		if (null != dbHome) {
			database.put("dbHome", dbHome);
			if(logger.isDebugEnabled()) {
				logger.debug("database home is: "+dbHome);
			}
		}
		else {
			database.put("dbHome","");
		}
		
		JSONArray valueArray = new JSONArray();
		for (String supportedDatabase : pluginSupportedDatabases) {
			valueArray.put(supportedDatabase);
		}
		JSONObject databaseType = new JSONObject();
		databaseType.put("valueOpt", valueArray);
		// The preselected type is always the first supported database, regardless of which home
		// was found.
		databaseType.put("value",
				pluginSupportedDatabases[0]);

		database.put("databaseType",databaseType);

		// commonDir is always present in the JSON, empty when MQ_COMMON_DIR is unset.
		if (null != MQ_COMMON_DIR) {
			addOnPluginInstaller.put("commonDir",MQ_COMMON_DIR);
		}
		else
		{
			addOnPluginInstaller.put("commonDir","");
		}

		addOnPluginInstaller.put("database",database);

	}
	
	/**
	 * This method used for processing fields defined in plugins XML. 
	 * 
	 * @param addOnPluginInstaller 
	 * @param pluginValues
	 * @throws JSONException
	 */
	private void setCustomUIProperties(JSONObject addOnPluginInstaller,Map<String,List<String>> pluginValues) throws JSONException {
		
		List<String> fieldName1Values = pluginValues.get("cim.support.plugin.custom.userInput1.name");
		
		List<String> fieldName2Values = pluginValues.get("cim.support.plugin.custom.userInput2.name");
		
		JSONObject custom = new JSONObject();
		
		// The label and default value are put together with the name in getValuesFromXMLPlugin, so
		// their get(0) calls succeed whenever the name list exists.
		if(null != fieldName1Values) {
			JSONObject firstField = new JSONObject();
			firstField.put("name", fieldName1Values.get(0));
			firstField.put("label", pluginValues.get("cim.support.plugin.custom.userInput1.label").get(0));
			firstField.put("value", pluginValues.get("cim.support.plugin.custom.userInput1.defaultValue").get(0));
			
			custom.put("firstField",firstField);
		}
		
		if(null != fieldName2Values) {
			JSONObject secondField = new JSONObject();
			secondField.put("name", fieldName2Values.get(0));
			secondField.put("label", pluginValues.get("cim.support.plugin.custom.userInput2.label").get(0));
			secondField.put("value", pluginValues.get("cim.support.plugin.custom.userInput2.defaultValue").get(0));
			
			custom.put("secondField",secondField);
		}
		
		// With no CustomInput in the descriptor, the custom key is left out instead of being sent
		// empty.
		if(custom.length() > 0) {
			addOnPluginInstaller.put("custom",custom);
		}
	}
	
	/**
	 * Setting plugins name in the JSON.
	 * 
	 * @param addOnPluginInstaller
	 * @param pluginName
	 * @throws JSONException
	 */
	private void setPluginName(JSONObject addOnPluginInstaller,String pluginName) throws JSONException {
		
		addOnPluginInstaller.put("pluginName", pluginName);
	}
	
	@Override
	public JSONObject startInstallation(Map<String, String> customValues) {
		try {
			String pluginToInstall = customValues.get("pluginToInstall");

			if(logger.isDebugEnabled()) {
				logger.debug("startInstallation ...for Plugin :- " + pluginToInstall);

			}
			// Exact lookup only, with no substring fallback as in getPlugin. An unknown name makes
			// pluginProperties null, and the exception is caught below, so the method returns
			// null.
			Map<String,List<String>> pluginProperties = pluginDefaultValues.get(pluginToInstall);


			// The caller's map is changed in place: these entries are added to it, and it is
			// handed to every component's execute.
			customValues.put("MQ_HOME", PluginsHandler.getMQ_HOME());

			String pluginHome = pluginProperties.get("Plugin_Location").get(0);

			customValues.put("Plugin_Location",pluginHome);

			customValues.put("script_location_oracle", pluginProperties.get("cim.support.plugin.database.oracle").get(0));

			customValues.put("script_location_db2", pluginProperties
					.get("cim.support.plugin.database.db2").get(0));

			// Only if sql server script path is specified then put the value.
			if(null != pluginProperties.get("cim.support.plugin.database.sqlserver")){
				customValues.put("script_location_sqlserver", pluginProperties.get("cim.support.plugin.database.sqlserver").get(0));
			}

			customValues.put("cim.support.plugin.common",
					pluginProperties.get("cim.support.plugin.common").get(0));

			customValues.put("cim.support.plugin.custom.jarFile",
					pluginProperties.get("cim.support.plugin.custom.jarFile").get(0));

			customValues.put("cim.support.plugin.database.customClass",
					pluginProperties.get("cim.support.plugin.database.customClass").get(0));

			// DatabaseFile exists only when the descriptor has a migration block.
			if(null != pluginProperties.get("DatabaseFile")){
				if(null != pluginProperties.get("DatabaseFile").get(0))
					customValues.put("DatabaseFile",
							pluginProperties.get("DatabaseFile").get(0));
			}

			// The config values path in the descriptor is relative to the plugin directory.
			String pluginConfigValues = pluginHome+"/"+pluginProperties.get("cim.support.plugin.configValues").get(0);

			customValues.put("pluginConfigValues",pluginConfigValues);

			if(logger.isDebugEnabled()) {
				logger.debug("PluginHome directory is ;-  " + pluginHome);
			}

			List<String> executionOrder = pluginProperties.get("cim.support.plugin.ComponentSequence");

			// Descriptors always store three entries; this fallback covers a missing or shorter
			// sequence.
			if(null == executionOrder) {
				executionOrder = getDefaultExecutionOrder();
			}
			else if(3 > executionOrder.size()){
				executionOrder = getDefaultExecutionOrder(); 
			}

			// An empty log file marks a step that did not run; prepareErrorReport turns that into
			// an empty status.
			IPluginInstaller.Result configResult = new IPluginInstaller.Result(false,"");
			IPluginInstaller.Result databaseResult = new IPluginInstaller.Result(false,"");
			IPluginInstaller.Result addonResult = new IPluginInstaller.Result(false,"");
			
			// Exactly the first three entries run. A name listed twice runs twice, and its later
			// result replaces the earlier one.
			for(int incr=0;incr< 3;incr++) {
				String componentName = executionOrder.get(incr).trim();

				logger.debug("Component to execute is :-  " + incr + " :" + componentName) ;   

				IPluginInstaller.Result componentResult =  executePluginComponents(componentName, customValues);
				
				// A null result (step disabled, or add-on log not written) keeps the placeholder
				// result.
				if("database".equalsIgnoreCase(componentName) && null != componentResult) {
					
					databaseResult = componentResult;
				}
				else if ("configvalues".equalsIgnoreCase(componentName) && null != componentResult) {
					
					configResult = componentResult;
				}
				else if ("addonComponents".equalsIgnoreCase(componentName) && null != componentResult) {
					
					addonResult = componentResult;
				}				
			}
			// Any exception from a component or from the lookups above ends here, and the method
			// returns null.
			return prepareErrorReport(configResult,databaseResult,addonResult);
		}
		catch( Exception exc) {
			logger.debug("Error occured while executing the components  " + exc.getMessage(), exc);
		}
		return null;
	}
	
	/**
	 * This method will determine which component to execute
	 * 
	 * @param componentName 
	 * @param customValues
	 * @return
	 */
	private IPluginInstaller.Result executePluginComponents(String componentName,Map<String, String> customValues){
		// For Database component
		if ("database".equalsIgnoreCase(componentName)) {
			// Boolean.valueOf is true only for "true" ignoring case; null or any other text skips
			// the step and returns null.
			boolean installDatabase = Boolean.valueOf(customValues.get("databaseInstall"));

			if(installDatabase) {
				String className = customValues.get("cim.support.plugin.database.customClass");

				// Tries the application class path first, then the plugin's own jar.
				IPluginInstaller databaseComponent = createObject(className);

				if(null ==  databaseComponent) {
					if(logger.isDebugEnabled()) {
						logger.debug(" Invoking execute Database from custom class :- " + className);
					}
					// Jar path is Plugin_Location joined with the descriptor's jarFileLocation.
					String jarLoc = customValues.get("Plugin_Location") + "/" + customValues.get("cim.support.plugin.custom.jarFile");
					
					databaseComponent = loadCustomJar(className,jarLoc);
				}
				
				if(null != databaseComponent) {

					return databaseComponent.execute(customValues); 
				}
				else {
					if(logger.isDebugEnabled()) {
						logger.debug("Database custom class Not found:- " + className);
					}
				}
				// The log file is the text "null", not empty, so prepareErrorReport reports
				// database status "false" rather than not run.
				return new IPluginInstaller.Result(false,"null");
			}
		}
		else if ("configvalues".equalsIgnoreCase(componentName)) {
			boolean installConfigValuesFlag = Boolean.valueOf(customValues.get("configValuesInstall"));

			if(installConfigValuesFlag) {
				// Config values always use the built-in InstallConfigValues, with no custom class.
				IPluginInstaller installPluginConfigValues = new InstallConfigValues();

				return installPluginConfigValues.execute(customValues);
			}
		}
		else if ("addonComponents".equalsIgnoreCase(componentName)) {
			boolean installAddonComponents = Boolean.valueOf(customValues.get("addonComponentsInstall"));

			if(installAddonComponents) {
				String pluginToInstall = customValues.get("pluginToInstall");
				
				// Looked up by exact name again, using the key startInstallation already resolved.
				Map<String,List<String>> pluginProperties = pluginDefaultValues.get(pluginToInstall);
				
				Iterator<String> addonComponentsIte = pluginProperties.get("cim.support.plugin.components").iterator();

				Map<String,IPluginInstaller.Result> componentsResult = new HashMap<String,IPluginInstaller.Result>();

				while(addonComponentsIte.hasNext()) {
					String className = addonComponentsIte.next();
					if(logger.isDebugEnabled()) {
						logger.debug(" Invoking execute method for class:- " + className);
					}
					IPluginInstaller component = createObject(className);

					if(null == component) {
						if(logger.isDebugEnabled()) {
							logger.debug(" Invoking execute from custom class :- " + className);
						}
						String jarLoc = customValues.get("Plugin_Location") + "/" + customValues.get("cim.support.plugin.custom.jarFile");

						component = loadCustomJar(className,jarLoc);
					}

					// A class that cannot be created is skipped; it appears neither in the
					// combined log nor in the success flag.
					if(null != component) {
						
						IPluginInstaller.Result result = component.execute(customValues);

						if(logger.isDebugEnabled()) {
							logger.debug("result...."+className+"::"+result.getLogFile());
						}
						componentsResult.put(className,result); 
					}

				}				
				// All add-on components produce one combined result; null if the combined log
				// could not be written.
				return prepareComponentsResult(componentsResult);
			}
		}
		return null;
	}
	
	/**
	 * Status is "" when a step's log file is empty (not run), otherwise "true" or "false". For
	 * example, a config result (true, "/log/x.log") gives "true", and the database placeholder
	 * (false, "") gives "".
	 */
	public JSONObject prepareErrorReport(IPluginInstaller.Result configResult,IPluginInstaller.Result databaseResult, IPluginInstaller.Result addonResult) throws JSONException {
		
		JSONObject results = new JSONObject();
		results.put("configValues",(!("".equals(configResult.getLogFile()))) ? Boolean.toString(configResult.isInstalled()) : "");
		results.put("database", (!("".equals(databaseResult.getLogFile()))) ? Boolean.toString(databaseResult.isInstalled()) : "" );
		results.put("addonComponents" ,(!("".equals(addonResult.getLogFile()))) ? Boolean.toString(addonResult.isInstalled()) : "" );

		JSONObject logfiles = new JSONObject(); 
		logfiles.put("configValues" ,configResult.getLogFile());
		logfiles.put("database",  databaseResult.getLogFile());
		logfiles.put("addonComponents" ,addonResult.getLogFile());

		JSONObject installationResults = new JSONObject();
		installationResults.put("results",results);
		installationResults.put("logfiles",logfiles);
		
		JSONObject jsonObject = (new JSONObject()).put("installationResults", installationResults);
		
		if(logger.isDebugEnabled()) {
			logger.debug("The results for installation are :- \n" + jsonObject);
		}
		return jsonObject;
	}

	/**
	 * Create a Custom object from the given class Name.
	 * return null if the object is not found.
	 * 
	 * @param className The custom class name.
	 * @return IPluginInstaller
	 */
	private IPluginInstaller createObject(String className) {

		try {
			logger.debug("creating object .." + className);
			// Uses the loader of this class; ClassNotFoundException, a failed instantiation or a
			// failed cast all return null, which sends the caller to loadCustomJar.
			Class clazz = Class.forName(className);
			return (IPluginInstaller)clazz.newInstance();
		} catch (ClassNotFoundException exc) {
			exc.printStackTrace();
		} 
		catch(Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}

	/**
	 * This method will load jar from given location and create object of the class name passed and return the object. 
	 * Return null if failed to create object. 
	 * 
	 * 
	 * @param className Class name to initiate 
	 * @param jarLocation location of jar class to load
	 * 
	 * @return IPluginInstaller
	 */
	private IPluginInstaller loadCustomJar(String className,String jarLocation) {
		
		try {
			File file = new File(jarLocation);
			
		    // Builds a jar: URL of the form jar:file:<absolute path>!/ pointing at the root of the
		    // archive.
		    URL jarfile = new URL("jar", "","file:" + file.getAbsolutePath() + "!/");
		    
		    if(logger.isDebugEnabled()) {
				logger.debug(" loading the jar file URL is  :- " + jarLocation);
			}
		    
		    URL[] url = {jarfile};
		    
		    // Creates a new loader on each call. Its parent is this class's loader, so
		    // IPluginInstaller resolves to the same type and the cast below works.
		    URLClassLoader classLoader = new URLClassLoader(url, getClass().getClassLoader());
		    
		    Class<?> clazz = classLoader.loadClass(className);

		    if(logger.isDebugEnabled()) {
				logger.debug(" creating the object for  :- " + clazz.getName());
			}
			return (IPluginInstaller)clazz.newInstance();
		} 
		catch(Exception exc) {

			// Any failure is logged at error level, and null is returned to the caller.
			logger.error("Exception occurs while loading the jar "+exc.getMessage(), exc);
		}
		return null; 
	}

	/**
	 * This method creates the single log file for all the add-on components. 
	 *  
	 * @param componentsResult A map which have result of all the executed components. 
	 * @return A Result object 
	 */
	private IPluginInstaller.Result prepareComponentsResult(Map<String,IPluginInstaller.Result> componentsResult) {
		
		Iterator<Map.Entry<String, IPluginInstaller.Result>> entrySetIte = componentsResult.entrySet().iterator();
		
		StringBuilder logs = new StringBuilder();
		logs.append("\n.....Add on components logs .....");
		
		// Stays true only while every result is installed and never turns back once false. An
		// empty map yields true with a log holding only the header.
		boolean successFlag = true;
		while(entrySetIte.hasNext()) {
		Map.Entry<String,IPluginInstaller.Result> keyValue = entrySetIte.next();
		
		String propertyKey = keyValue.getKey();
		
		IPluginInstaller.Result result = keyValue.getValue();
		
		if(successFlag) {
			successFlag = result.isInstalled();
		}
		logs.append("\n**********************************************************************");
		
		logs.append("\n Property : - ").append(propertyKey);
		logs.append("\n\t Result:- ").append(result.isInstalled());
		logs.append("\n\t Log file name :- ").append(result.getLogFile());  
		// MQ_HOME is joined directly to each component's log file, which therefore must begin with
		// "/", like "/log/AddonComponets.log".
		logs.append( "\n................\n").append(ConfigUtil.getFileContent(PluginsHandler.getMQ_HOME()+ result.getLogFile()));
		logs.append("\n**********************************************************************");
		}
		
		try {
			// append is false, so each run overwrites the previous combined log.
			FileWriter writer = new FileWriter(new File(PluginsHandler.getMQ_HOME() +"/log/AddonComponets.log"),false);
			writer.write(logs.toString());
			writer.flush();
			writer.close();
			if(logger.isDebugEnabled()) {
				
				logger.debug("[Info] the log file created is  " + PluginsHandler.getMQ_HOME() +"/log/AddonComponets.log");
			}
			// The returned path is relative to MQ_HOME, matching the form used by component
			// results.
			return new IPluginInstaller.Result(successFlag, "/log/AddonComponets.log");	
		} catch (IOException exc) {
			
			logger.debug("Error: Could not write in to the logs(/log/AddonComponets.log)" + exc.getMessage(), exc);
		} 
		catch(Exception exc) {
			
			logger.debug("Error: Could not write in to the logs /log/AddonComponets.log)" + exc.getMessage(), exc);
			
		}
		return null;
	}

	/* 
	 * Parsing the JSON
	 */
	@Override
	public Map<String, String> parseValues(String customValuesJSON) {
		logger.info(" in parseValues ....");

		Map<String, String> customValues = new HashMap<String, String>();

		try {
		
			// Expects {"addonPluginInstaller":{...}}. A missing pluginName, commonDir,
			// configValues, databaseInstallation, addonComponents, database or databaseType
			// throws, and the method returns null.
			JSONObject jsonObject = new JSONObject(customValuesJSON);
			
			JSONObject addonPluginInstaller = jsonObject.getJSONObject("addonPluginInstaller");

			String pluginToInstall = addonPluginInstaller.getString("pluginName");

			String commonDir = addonPluginInstaller.getString("commonDir");

			String configValuesInstall = addonPluginInstaller.getString("configValues");

			String databaseInstall = addonPluginInstaller.getString("databaseInstallation");

			String addonComponentsInstall = addonPluginInstaller.getString("addonComponents");

			// Migration is on only for "yes", in any case. fromVersion and toVersion are then
			// required; otherwise they are stored as null.
			boolean migration = ("yes".equalsIgnoreCase(addonPluginInstaller.getString("migration"))) ? true : false;

			String fromVersion = null;
			String toVersion = null;

			if(migration) {
				fromVersion	= addonPluginInstaller.getString("fromVersion");
				toVersion	= addonPluginInstaller.getString("toVersion");

			}

			// Custom fields are stored under their own names and put first, so a field named like
			// a fixed key below (for example "dbType") is replaced by the fixed value.
			if(addonPluginInstaller.has("custom")) {
				JSONObject custom = addonPluginInstaller.getJSONObject("custom");

				if(custom.has("firstField")) {
					JSONObject firstField = custom.getJSONObject("firstField");
					if(firstField.has("name")) {
						customValues.put(firstField.getString("name"),firstField.getString("value"));
						
						if(logger.isDebugEnabled()) {
							logger.info("Custom Values :- "+ firstField.getString("name") + " :: "+firstField.getString("value"));
						}
					}
				}
				if(custom.has("secondField")) {
					JSONObject secondField = custom.getJSONObject("secondField");
					if(secondField.has("name")) {
						customValues.put(secondField.getString("name"),secondField.getString("value"));
						
						if(logger.isDebugEnabled()) {
							logger.info("Custom Values :- "+ secondField.getString("name") + " :: "+secondField.getString("value"));
						}
					}
				}
			}

			JSONObject database = addonPluginInstaller.getJSONObject("database");

			JSONObject databaseType = database.getJSONObject("databaseType");

			String databaseTypeValue	= null;
			String databaseName 		= null;
			String userName 			= null;
			String password 			= null;
			String dbHome 				= null;
			String tablespace 			= null;
			String instanceName 		= null;

			// The first missing value stops the reads and forces databaseInstall to "false".
			// Values read before it are kept and the rest stay null: a missing tablespace leaves
			// tablespace and instanceName null.
			try{
				databaseTypeValue = databaseType.getString("value");
				databaseName = database.getString("databaseName");
				userName = database.getString("userName");
				password = database.getString("password");
				dbHome = database.getString("dbHome");
				tablespace	= database.getString("tablespace");
				instanceName	= database.getString("instanceName");
			}catch (Exception exc) {
				
				logger.debug("Database values are not placed.");
				databaseInstall = "false";
			}

			// Machine info values
			if(addonPluginInstaller.has("DATABASEINSTALLREQ"))
				databaseInstall = addonPluginInstaller.getString("DATABASEINSTALLREQ");

			if(addonPluginInstaller.has("MACHINE"))
				customValues.put("MACHINE", addonPluginInstaller.getString("MACHINE"));


			if(addonPluginInstaller.has("SUPERADMIN"))
				customValues.put("SUPERADMIN", addonPluginInstaller.getString("SUPERADMIN"));

			if(addonPluginInstaller.has("SAUSERNAME"))
				customValues.put("SAUSERNAME", addonPluginInstaller.getString("SAUSERNAME"));

			if(addonPluginInstaller.has("SAPASSWORD"))
				customValues.put("SAPASSWORD", addonPluginInstaller.getString("SAPASSWORD"));


			customValues.put("pluginToInstall", pluginToInstall);

			customValues.put("commonDir", commonDir);

			customValues.put("configValuesInstall", configValuesInstall);

			customValues.put("databaseInstall", databaseInstall);

			customValues.put("addonComponentsInstall", addonComponentsInstall);

			customValues.put("dbType",databaseTypeValue);

			customValues.put("dbHome",dbHome);
			
			customValues.put("databaseName",databaseName);
			
			customValues.put("userName", userName);
			
			// The password is stored under the key "pass"; components read it from there.
			customValues.put("pass",password);
			
			customValues.put("Tablespace", tablespace);
			
			customValues.put("InstanceName",instanceName);
			
			// Stored as the text "true" or "false", because the map holds only strings.
			if(migration) {
				customValues.put("migration","true");
			}
			else {
				customValues.put("migration","false");
			}
			
			customValues.put("fromVersion", fromVersion);
			
			customValues.put("toVersion", toVersion);
			
		} catch (Exception exc) {
			// Any failure returns null instead of a partly filled map.
			exc.printStackTrace();
			return null;
		}
		// Only the keys are logged, the values contain passwords.
		logger.info(" after parshing ...."
				+ ":-" + customValues.keySet());
		return customValues;
	}

}
