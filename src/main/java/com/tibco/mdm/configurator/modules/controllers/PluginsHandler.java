/*
 * Acts as a Spring MVC controller that, on startup, locates the selected configurator plugin and
 * loads its implementation classes into the other controllers. It then serves the plugin's details
 * to the UI. init resolves MQ_HOME, MQ_COMMON_DIR, MQ_CONFIG_FILE and CONFIG_MODE from system
 * properties first and environment variables second. While resolving MQ_HOME it reads
 * ConfigPlugins.json to pick the selected plugin, then parses CIMplugin.xml to load service
 * classes from the plugin jar, copies the plugin's js folder into the web app and builds the UI
 * JSON. All resolved values live in static fields shared by every instance, and the request
 * handlers only read what startup stored there.
 */
package com.tibco.mdm.configurator.modules.controllers;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.services.AddonPluginService;
import com.tibco.mdm.configurator.modules.services.BrowseServerFileService;
import com.tibco.mdm.configurator.modules.services.ConfiguratorMngrService;
import com.tibco.mdm.configurator.modules.services.DatabaseSetupService;
import com.tibco.mdm.configurator.modules.services.MigrationWizardService;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;
import com.tibco.om.configtransform.ConfigWriter;
import com.tibco.om.configtransform.dataobject.GetAvailableAppResponse;

import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.parsers.DOMParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import springfox.documentation.annotations.ApiIgnore;

@Controller
@RequestMapping(value = "/PluginsHandler.do")
@ApiIgnore
public class PluginsHandler {

	/**
	 * Copied from pluginObj by loadConfigPlugin; stays null when no entry matched or the key is
	 * missing.
	 */
	public static String pluginID = null;
	public static String pluginName = null;
	// entry of ConfigPlugins.json whose pluginID matches selectedPluginID
	public static JSONObject pluginObj = null;
	/**
	 * getSelectedPluginDetails only ever sets this to true, when more than one app config is
	 * listed.
	 */
	public static boolean multiConfig = false;
	/**
	 * Derived from CONFIG_MODE by setConfiguratorMode: true only for a value equal to "cloud"
	 * ignoring case.
	 */
	public static boolean cloudMode = false;
	static AFFLogger logger = AFFLoggerFactory.getLogger(PluginsHandler.class);

	/**
	 * Supplies the parent class loader for the plugin jar and the bean factory that instantiates
	 * plugin classes.
	 */
	@Resource
	ApplicationContext applicationContext;
	@Resource
	ServletContext servletContext;

	@Autowired
	private DatabaseSetupController databaseSetupServiceController;

	@Autowired
	private ConfigWriter configWriter;

	@Autowired
	private MigrationWizardController migrationWizardController;
	@Autowired
	private AddonPluginController addonPluginController;
	@Autowired
	private BrowseServerFileController browseServerFileController;
	@Autowired
	private ConfiguratorMngrController configuratorMngrController;
	
	@Autowired
	@Qualifier("configuratorMngrServiceImp")
	private ConfiguratorMngrService configuratorMngrService;
	
	/**
	 * Resolved lazily and kept for the life of the class; the null guards in the setters make each
	 * value resolve once and then stick.
	 */
	private static String MQ_HOME = null;
	private static String PLUGIN_HOME = null;
	private static String MQ_COMMON_DIR = null;
	private static String CONFIG_MODE = null;
	private static String MQ_CONFIG_FILE = null;
	private static String configFilePath = null;
	/**
	 * Names the property or environment variable that holds MQ_HOME for the selected plugin, taken
	 * from its ConfigPlugins.json entry.
	 */
	private static String JVMParam_home = null;
	private static JSONArray configPluginJSON = null;
	/**
	 * Wizard UI description built by detectPluginsAndGetDefaults and returned to the browser by
	 * getSelectedPluginDetails.
	 */
	private static JSONObject uiPluginJSON = null;
	/**
	 * Set by getConfigFileList to the app chosen as selected; stays null when no app qualifies.
	 */
	private static String defaultApp = null;

	public static String getMQ_HOME() {
		return MQ_HOME;
	}

	public static String getMQ_COMMON_DIR() {
		return MQ_COMMON_DIR;
	}

	public static String getMQ_CONFIG_FILE() {
		return MQ_CONFIG_FILE;
	}

	public static boolean isMultiConfig() {
		return multiConfig;
	}
	
	public static void setMultiConfig(boolean multiConfig) {
		PluginsHandler.multiConfig = multiConfig;
	}
	
	public static String getCONFIG_MODE() {
		return CONFIG_MODE;
	}
	
	public static boolean isCloudMode() {
		return cloudMode;
	}
	
	public static void setCloudMode(boolean cloudMode) {
		PluginsHandler.cloudMode = cloudMode;
	}
	
	public static String getDefaultApp() {
		return defaultApp;
	}
	
	/**
	 * Resolves MQ_HOME. When PLUGIN_HOME is set, the selected plugin's
	 * JVMParam_home names the property or environment variable to use;
	 * otherwise the "MQ_HOME" property or environment variable is used.
	 */
	public static void setMqHome() {
		// Skips the plugin lookup once MQ_HOME is known, so ConfigPlugins.json is read at most
		// until a value is found.
		if (null == MQ_HOME) {
			PLUGIN_HOME = System.getProperty("PLUGIN_HOME");
			if (null == PLUGIN_HOME) {
				PLUGIN_HOME = System.getenv("PLUGIN_HOME");
			}
			
			if (ConfigUtil.isNotEmptyOrNull(PLUGIN_HOME)) {
				// Fills JVMParam_home; for example a value "X_HOME" makes the next lines read
				// property X_HOME, then environment variable X_HOME.
				loadConfigPlugin(PLUGIN_HOME);
				
				if (ConfigUtil.isNotEmptyOrNull(JVMParam_home)) {
					MQ_HOME = System.getProperty(JVMParam_home);
					if (null == MQ_HOME) {
						MQ_HOME = System.getenv(JVMParam_home);
					}
				}
				if (null == MQ_HOME) {
					logger.error("JVMParam_home not defined in ConfigPlugins.json");
				}
			}
		}

		// Fallback runs both when PLUGIN_HOME is unset and when the plugin route yielded nothing.
		if (null == MQ_HOME) {
			MQ_HOME = System.getProperty("MQ_HOME");
			if (null == MQ_HOME) {
				MQ_HOME = System.getenv("MQ_HOME");
			}
		}
		if (null == MQ_HOME) {
			logger.error("MQ_HOME environmental variable not defined.");
		}
	}

	/**
	 * Reads MQ_COMMON_DIR from the system property, falling back to the
	 * environment variable.
	 */
	public static void setMqCommonDir() {
		if (null == MQ_COMMON_DIR) {
			MQ_COMMON_DIR = System.getProperty("MQ_COMMON_DIR");
			if (null == MQ_COMMON_DIR) {
				MQ_COMMON_DIR = System.getenv("MQ_COMMON_DIR");
			}
		}
	}

	/**
	 * Uses the given path as MQ_CONFIG_FILE if set, otherwise the
	 * MQ_CONFIG_FILE system property or environment variable.
	 */
	public static void setMqConfigFile(String configFilePath) {
		// An empty or null path is treated as absent, so the property and environment variable
		// decide instead.
		if (ConfigUtil.isNotEmptyOrNull(configFilePath)) {
			MQ_CONFIG_FILE = configFilePath;
			if (null == MQ_CONFIG_FILE) {
				logger.error("configFilePath not defined in ConfigPlugins.json");
			}
		}
		if (null == MQ_CONFIG_FILE) {
			MQ_CONFIG_FILE = System.getProperty("MQ_CONFIG_FILE");
			if (null == MQ_CONFIG_FILE) {
				MQ_CONFIG_FILE = System.getenv("MQ_CONFIG_FILE");
			}
		} else if (null == MQ_CONFIG_FILE) {
			logger.error("MQ_CONFIG_FILE environmental variable not defined.");
		}
	}

	public static void setConfiguratorMode() {
		if (null == CONFIG_MODE) {
			CONFIG_MODE = System.getProperty("CONFIG_MODE");
			if (null == CONFIG_MODE) {
				CONFIG_MODE = System.getenv("CONFIG_MODE");
			}
		}
		
		// For example "Cloud" keeps its value and enables cloud mode; any other value, or none, is
		// replaced by "normal".
		if (ConfigUtil.isNotEmptyOrNull(CONFIG_MODE) && CONFIG_MODE.equalsIgnoreCase("cloud")) {
			setCloudMode(true);
		} else {
			CONFIG_MODE = "normal";
			setCloudMode(false);
		}
	}

	// Reads <pluginHome>/config/ConfigPlugins.json and picks the plugin whose
	// pluginID matches selectedPluginID.
	private static void loadConfigPlugin(String pluginHome) {
		logger.enteringMethod("loadConfigPlugin");
		try {
			if (ConfigUtil.isNotEmptyOrNull(pluginHome)) {
				String configPluginStr = ConfigUtil.readFile(pluginHome + "/config/ConfigPlugins.json");
				// A read result equal to "error" in any case counts as a failed read, and parsing
				// is skipped.
				if (!configPluginStr.equalsIgnoreCase("error")) {
					JSONObject jobj = new JSONObject(configPluginStr);
					configPluginJSON = jobj.getJSONArray("plugins"); // reading all plugins
					// for selected pluginID
					if (configPluginJSON != null) {
						JSONArray jarr = configPluginJSON;
						// The loop does not stop at a match, so when several entries share the
						// selected ID, ignoring case, the last one wins; without selectedPluginID
						// nothing matches.
						for (int i = 0; i < jarr.length(); i++) {
							JSONObject pluginobj = jarr.getJSONObject(i);
							if (jobj.has("selectedPluginID") && pluginobj.has("pluginID")
									&& pluginobj.getString("pluginID").equalsIgnoreCase(jobj.getString("selectedPluginID"))) {
								pluginObj = pluginobj;
							}
						}
					}
				}
			}
			
			// Each key missing from the chosen entry is only logged, and the related static keeps
			// its earlier value.
			if (pluginObj != null) {
				if (pluginObj.has("pluginID")) {
					pluginID = pluginObj.getString("pluginID");
				} else {
					logger.error("pluginID not set in configPlugins.json");
				}
				
				if (pluginObj.has("pluginName")) {
					pluginName = pluginObj.getString("pluginName");
				} else {
					logger.error("pluginName not set in configPlugins.json");
				}
				
				if (pluginObj.has("JVMParam_home")) {
					JVMParam_home = pluginObj.getString("JVMParam_home");
				} else {
					logger.error("JVMParam_home not set in configPlugins.json");
				}
			} else {
				logger.error("No plugin has been selected in configPlugins.json");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Because MQ_HOME is static, plugin detection and service wiring run only while it is still
	 * unresolved; a later instance skips them.
	 */
	@PostConstruct
	void init() {
		if (null == MQ_HOME) {
			initializePluginProperties();
		}
		setMqCommonDir();
		setMqConfigFile(configFilePath);
		setConfiguratorMode();
	}

	public void setDatabaseSetupService(DatabaseSetupService databaseSetupService) {
		databaseSetupServiceController.setDatabaseSetupService(databaseSetupService);
	}

	public void setMigrationWizardService(MigrationWizardService migrationWizardService) {
		migrationWizardController.setMigrationWizardService(migrationWizardService);
	}

	public void setAddonPluginService(AddonPluginService addonPluginService) {
		addonPluginController.setAddonPluginService(addonPluginService);
	}

	public void setBrowseServerFileService(BrowseServerFileService browseServerFileService) {
		browseServerFileController.setBrowseServerFileService(browseServerFileService);
	}
	
	public void setConfiguratorMngrService(ConfiguratorMngrService configuratorMngrService) {
		if (configuratorMngrController != null) {
			configuratorMngrController.setConfiguratorMngrService(configuratorMngrService);
		}
	}

	/**
	 * setMqHome must come first because it sets PLUGIN_HOME, which the plugin detection reads.
	 */
	public void initializePluginProperties() {
		logger.debug("PluginsHandler starts up");
		setMqHome();
		uiPluginJSON = detectPluginsAndGetDefaults(PLUGIN_HOME); // read plugin ui json and copy js
	}
	
	@RequestMapping(method = RequestMethod.POST, params = "action=getSelectedPluginDetails")
	public ModelAndView getSelectedPluginDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException, Exception {
		logger.enteringMethod("getSelectedPluginDetails");
		JSONObject obj = new JSONObject();
		JSONObject jobj = new JSONObject();
		if (pluginObj != null) {
			List<GetAvailableAppResponse> availableAppList = configWriter.getAvailableApps();
			JSONArray configFileList = this.getConfigFileList(availableAppList);
			// For example, two available apps give an array of length 2 and switch multi-config
			// on.
			if (configFileList.length() > 1) {
				this.setMultiConfig(true);
			}
			JSONArray toolsItem = pluginObj.has("toolsItem") ? pluginObj.getJSONArray("toolsItem") : new JSONArray();
			JSONArray topPanelItem = pluginObj.has("topPanelItem") ? pluginObj.getJSONArray("topPanelItem") : new JSONArray();
			JSONObject uiJSON = uiPluginJSON != null ? uiPluginJSON : new JSONObject();
			jobj.put("pluginID", pluginID);
			jobj.put("pluginName", pluginName);
			jobj.put("configFileList", configFileList);
			jobj.put("toolsItem", toolsItem);
			jobj.put("topPanelItem", topPanelItem);
			jobj.put("uiPluginJSON", uiJSON);
		} else {
			jobj.put("pluginID", "default");
			jobj.put("pluginName", "default");
			jobj.put("configFileList", new JSONArray());
			jobj.put("toolsItem", "");
			jobj.put("topPanelItem", "");
			jobj.put("uiPluginJSON", "");
		}
		obj.put("message", jobj);
		obj.put("success", true);
		obj.put("level", "info");
		obj.put("type", "getSelectedPluginDetails");
		HashMap<String, String> model = new HashMap<>();
		// The JSON is passed as a string under "data" to the view named "json".
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}
	
	/**
	 * Maps each app to name, path and isSelected. A single app is always selected, for example
	 * ["A"] selects A. Otherwise only apps named "Common", ignoring case, are selected, so
	 * ["Common","B"] selects Common and ["A","B"] selects none, leaving defaultApp unchanged.
	 */
	private JSONArray getConfigFileList(List<GetAvailableAppResponse> availableAppList) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		int size = availableAppList.size();
		for (GetAvailableAppResponse response : availableAppList) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", response.getAppDescription());
			jsonObject.put("path", response.getAppName());
			if (size == 1 || response.getAppName().equalsIgnoreCase("Common")) {
				this.defaultApp = response.getAppName();
				jsonObject.put("isSelected", true);
			} else {
				jsonObject.put("isSelected", false);
			}
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject obj = new JSONObject();
		JSONObject jobj = new JSONObject();
		obj.put("success", true);
		obj.put("message", jobj);
		obj.put("level", "info");
		obj.put("type", "GET");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * Reads ConfigPluginUI.json and gives each wizard entry an AbsoluteContPath. For example,
	 * context path "/app" with controller "/w.js" gives "/app/module/externaljs/w.js", where
	 * copyPluginJSDir places the files.
	 */
	private JSONObject getAbsoluteJSPath(String path) {
		JSONObject uiPluginJSON = new JSONObject();
		try {
			String uiPluginJSONStr = ConfigUtil.readFile(path + "/config/ConfigPluginUI.json");
			if (ConfigUtil.isNotEmptyOrNull(uiPluginJSONStr)) {
				uiPluginJSON = new JSONObject(uiPluginJSONStr);

				if (uiPluginJSON != null && uiPluginJSON.has("wizard")) {
					JSONArray wizardArr = uiPluginJSON.getJSONArray("wizard");
					for (int i = 0; i < wizardArr.length(); i++) {
						JSONObject wizardObj = wizardArr.getJSONObject(i);
						wizardObj.put("AbsoluteContPath",
								servletContext.getContextPath() + "/module/externaljs" + wizardObj.getString("controller"));
					}
				}
			}
		} catch (Exception exc) {
			logger.debug(" Error in getAbsolutePath:" + exc.getMessage(), exc);
		}
		return uiPluginJSON;
	}

	/**
	 * Copies <srcpath>/js into the web app's module/externaljs folder and returns that folder's
	 * real path, or "" when the plugin has no js folder.
	 */
	public String copyPluginJSDir(String srcpath) {

		String destPath = servletContext.getRealPath("module/externaljs");

		File dest = new File(destPath);
		File src = new File(srcpath + "/js");
		if (src != null && src.exists()) {

			ConfigUtil.copyFolder(src,dest);
		} else {
			logger.error("No js folder found inside selected plugin folder.");
			destPath = "";
		}
		return destPath;
	}

	/**
	 * Does nothing unless <pluginHome>/config/CIMplugin.xml exists. Services are wired first, then
	 * the js files are copied, then the UI JSON that points at those copies is built.
	 */
	private JSONObject detectPluginsAndGetDefaults(String pluginHome) {
		JSONObject uiPluginJSON = new JSONObject();
		try {
			if (ConfigUtil.isNotEmptyOrNull(pluginHome)) {
				File xmlPlugin = new File(pluginHome + "/config/CIMplugin.xml");
				if (xmlPlugin.exists()) {
					// parse xml file
					DOMParser parser = new DOMParser();
					// These three features stop the parser from loading external entities or
					// external DTDs, so only the file itself is read.
					parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
					parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					try (FileReader fileReader = new FileReader(xmlPlugin)) {
						parser.parse(new InputSource(fileReader));
					}
					Document doc = parser.getDocument();

					getValuesFromXMLPlugin(doc, pluginHome, xmlPlugin);
					String destPath = copyPluginJSDir(PLUGIN_HOME);
					logger.debug("Plugin Handler: All js files copied under" + destPath);
					uiPluginJSON = getAbsoluteJSPath(PLUGIN_HOME);
				}
			} else {
				logger.debug("detectPluginsAndGetDefaults: PLUGIN_HOME not found");
			}
		} catch (Exception exc) {
			logger.error(" Error in detectPluginsAndGetDefaults: " + exc.getMessage(), exc);
		}
		return uiPluginJSON;
	}

	/**
	 * Only the first configJarFileLocation element is used, resolved relative to pluginHome. For
	 * example "/p" and "lib/a.jar" give the URL "jar:file:/p/lib/a.jar!/".
	 */
	private void getValuesFromXMLPlugin(Document doc, String pluginHome, File xmlPlugin) {
		logger.debug(" Parsing the values form :- " + xmlPlugin.getAbsolutePath());

		try {
			NodeList jarLocNodeList = doc.getElementsByTagName("configJarFileLocation");
			if (jarLocNodeList.getLength() > 0) {
				// load the plugin jar through a new URLClassLoader
				String jarLoc = pluginHome + "/" + jarLocNodeList.item(0).getTextContent();
				File file = new File(jarLoc);
				URL jarfile = new URL("jar", "", "file:" + file.getAbsolutePath() + "!/");// URL format
				// "jar:file:<absolute path>!/"
				URL[] url = { jarfile };
				// The application's class loader is the parent, so plugin classes can see the
				// service interfaces they are cast to.
				URLClassLoader classLoader = new URLClassLoader(url, applicationContext.getClassLoader());

				/** Read Plugin classes from config **/
				Object databaseObj = createPluginClassObject(classLoader, doc, "ConfigDatabaseImplClass");

				// A missing or empty tag leaves that controller's current service in place. A
				// class that does not implement the interface throws ClassCastException, which
				// stops the remaining wiring and is caught by detectPluginsAndGetDefaults.
				if (databaseObj != null) {
					setDatabaseSetupService((DatabaseSetupService) databaseObj);
				}
				Object migrationObj = createPluginClassObject(classLoader, doc, "ConfigMigrationImplClass");
				if (migrationObj != null) {
					setMigrationWizardService((MigrationWizardService) migrationObj);
				}
				Object addOnPluginsObj = createPluginClassObject(classLoader, doc, "ConfigAddOnPluginsImplClass");
				if (addOnPluginsObj != null) {
					setAddonPluginService((AddonPluginService) addOnPluginsObj);
				}
				Object browseServerFileObj = createPluginClassObject(classLoader, doc, "ConfigBrowseServerFileImplClass");
				if (browseServerFileObj != null) {
					setBrowseServerFileService((BrowseServerFileService) browseServerFileObj);
				}
				
				// This is the injected bean, not a plugin class; it is handed to its controller
				// only when a jar location is configured.
				if (configuratorMngrService != null) {
					setConfiguratorMngrService(configuratorMngrService);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text of the first matching node, or null when the list is null or empty.
	 */
	private String getNodeValue(NodeList nodelist) {
		if (nodelist != null && nodelist.getLength() > 0) {
			return nodelist.item(0).getTextContent();
		}
		return null;
	}

	/**
	 * Loads the class named by the first element with the given tag and lets Spring create and
	 * autowire it. A missing class is printed and yields null; other bean creation failures
	 * propagate to the caller.
	 */
	private Object createPluginClassObject(URLClassLoader classLoader, Document doc, String classTagName) {
		Object obj = null;
		NodeList classNodeList = doc.getElementsByTagName(classTagName);
		String classname = getNodeValue(classNodeList);
		if (ConfigUtil.isNotEmptyOrNull(classname)) {
			try {
				Class<?> implClass = classLoader.loadClass(classname);
				obj = applicationContext.getAutowireCapableBeanFactory().createBean(implClass);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		return obj;
	}
}
