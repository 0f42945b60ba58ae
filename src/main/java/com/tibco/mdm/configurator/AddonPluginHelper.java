/*
 * Discovers add-on plugins under MQ_HOME/plugins and reads each plugin's CIMplugin.xml into a map
 * of property lists keyed by plugin name. That map feeds three things: a plugin list for the UI, a
 * defaults form filled into a template XML, and an installation run. getInstance builds the single
 * instance lazily. Its constructor reads MQ_HOME and the database and common-directory environment
 * values into static fields before scanning. Installation runs the database, config-values and
 * add-on-component steps in a per-plugin order through IPluginInstaller objects, then folds their
 * Results into one XML report.
 */
package com.tibco.mdm.configurator;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.addonPlugins.IPluginInstaller;
import com.tibco.mdm.configurator.addonPlugins.InstallConfigValues;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AddonPluginHelper {
	/**
	 * Shared by every instance and static method; each logger.debug call is guarded by
	 * isDebugEnabled so message arrays are only built when debug output is on.
	 */
	static AFFLogger logger= AFFLoggerFactory.getLogger(AddonPluginHelper.class);
	/**
	 * Holds the lazily created single instance returned by getInstance; it stays null until the
	 * first getInstance call.
	 */
	private static AddonPluginHelper addonPluginHelper=null;
	/**
	 * MQ_HOME and the other static paths below are assigned only inside the constructor, so they
	 * read as null until getInstance has run once.
	 */
	private static String MQ_HOME=null;
	private static String ORACLE_HOME=null;
	private static String DB2_HOME=null;
	private static String MQ_COMMON_DIR=null;
	private static String SQLSERVER_HOME=null;
	/**
	 * Path of the template XML that getPluginDefaults fills when it is given no file of its own;
	 * derived from MQ_HOME in the constructor.
	 */
	private static String addonPluginXml=null;
	/**
	 * Maps a plugin name (the Name element's text with its version attribute appended) to that
	 * plugin's properties. Each property key maps to a list, and most lists hold one string, so
	 * readers take get(0). Filled once by detectPluginsAndGetDefaults and only read afterwards.
	 */
	private Map<String,Map<String,List>> pluginDefaultValues;
	
	/*
	 * Default Constructor
	 */
	private AddonPluginHelper () {
		String methodSignature="AddonPluginHelper()";
		// The map must exist before detectPluginsAndGetDefaults runs at the end of this
		// constructor, because that method puts into it.
		pluginDefaultValues=new HashMap<String, Map<String,List>>();
		if (logger.isDebugEnabled()) {
			logger.debug(null,methodSignature,null," constructor AddonPluginHelper. ");
		}
		// MQ_HOME is read first because both the template path below and the plugin scan in
		// detectPluginsAndGetDefaults are built from it.
		MQ_HOME=ConfigUtil.getMqHome();
		addonPluginXml=MQ_HOME+"/configurator/tomcat/webapps/config/JSXAPPS/config/xml/AddonPluginValues.xml";
		// An environment variable that is not set is stored as whatever ConfigUtil returns.
		// setDBHomeAndCommonDirValues later treats null as absent and falls through to the next
		// database home.
		ORACLE_HOME = ConfigUtil.getEnvValue("ORACLE_HOME");
		DB2_HOME=ConfigUtil.getEnvValue("DB2_HOME");
		SQLSERVER_HOME=ConfigUtil.getEnvValue("SQLSERVER_HOME");
		MQ_COMMON_DIR=ConfigUtil.getEnvValue("MQ_COMMON_DIR");
		// Runs last, after every static path is set, since the scan reads MQ_HOME/plugins.
		detectPluginsAndGetDefaults();
	}

	/**
	 * Returns null if called before getInstance, because only the constructor assigns
	 * addonPluginXml.
	 */
	public static String getAddonPluginXml() {
		return addonPluginXml;
	}
	
	public static AddonPluginHelper getInstance() {
		String methodSignature="getInstance()";
		if (logger.isDebugEnabled()) {
			logger.debug(null,methodSignature,null," getInstance object of AddonPluginHelper. ");
		}
		// The first caller triggers construction, and with it the whole plugin scan. Later callers
		// get the same object and its already filled map, so plugins added on disk afterwards are
		// not seen.
		if (null==addonPluginHelper) {
			addonPluginHelper=new AddonPluginHelper();
		} 
		return addonPluginHelper;
	}

	 /*!
     * \post         The pluginDefaultValues map will be populated with default values from CIMplugin.xml
     */
	@SuppressWarnings("rawtypes")
	private void detectPluginsAndGetDefaults() {
		// Expects the layout MQ_HOME/plugins/<version>/<plugin>/config/CIMplugin.xml. It scans
		// exactly two directory levels below plugins and ignores plain files at either level.
		String methodSignature="detectPluginsAndGetDefaults()";
		if (logger.isDebugEnabled()) {
			logger.debug(null,methodSignature,null," in detectPluginsAndGetDefaults. method ");
		}
		try {
			File pluginLocation=new File(MQ_HOME+"/plugins");
			// When MQ_HOME/plugins is missing or not a directory, nothing is scanned and the map
			// stays empty, so getPluginsInstalled returns just an empty Plugins element.
			if(pluginLocation.isDirectory()){
				File[] pluginsVersionNumberDir=pluginLocation.listFiles();
				for (File file : pluginsVersionNumberDir) {
					// Plain files at the version level get an empty array, so the inner loop
					// simply does nothing for them.
					File[] pluginsStuff=file.isDirectory() ? file.listFiles() : new File[0]; /* /MQ_HOME/plugins/<version Number> directory*/
					for (File pluginInstalled : pluginsStuff) {
						if (pluginInstalled.isDirectory()) {
							if (logger.isDebugEnabled()) {
								logger.debug(null,methodSignature,null,"For plugin details Parsing folder :- {}", new Object[]{pluginInstalled.getAbsolutePath()});
							}
							// Plugin directories without this file are skipped silently; only
							// directories holding a CIMplugin.xml become plugins.
							File xmlPlugin=new File(pluginInstalled.getAbsolutePath()+"/config/CIMplugin.xml"); /* /MQ_HOME/plugins/<*>/config/ */
							if (xmlPlugin.exists()) {
								// Returns null when the XML cannot be parsed or lacks a required
								// element. That plugin is then left out, while the rest of the
								// scan goes on.
								Map<String , List> pluginProperties=getValuesFromXMLPlugin(pluginInstalled.getAbsolutePath(),xmlPlugin);
								if(null!=pluginProperties) {
									String name= (String)pluginProperties.get("cim.support.pulgin.name").get(0);
									if (null!=name) {
										// Two plugins that produce the same name plus version
										// overwrite each other, and the one listed later by the
										// file system is kept.
										pluginDefaultValues.put(name,pluginProperties);
									}
								}
							} 
						}
					}
				}	
			}
			if (logger.isDebugEnabled()) {
				logger.debug(null,methodSignature,null," size of detectPluginsAndGetDefaults ... {}",new Object[]{pluginDefaultValues.size()});
			}
		} catch (Exception exc) {
			if (logger.isDebugEnabled()) {
				logger.debug(null,methodSignature,null," Error detectPluginsAndGetDefaults ... ",new Object[]{exc.getMessage(),exc});		
			}
			exc.printStackTrace();
		}
	}

	/*!
     * \param pluginName
     * \post         Returns the plugin properties (set of default values, from CIMplugin.xml) for a given plugin name
     */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<String, List<String>> getPlugin(String pluginName) {
		String methodSignature="getPlugin(String)";
		Map defaultValues;
		if (logger.isDebugEnabled()) {
			logger.debug(null,methodSignature,null,"getPlugin ... pluginName :- {}",new Object[]{pluginName});
		}	
		// An exact match on the name key is tried first. The substring search below is only a
		// fallback.
		defaultValues=pluginDefaultValues.get(pluginName);
		if (null==defaultValues) {
			for (String key : pluginDefaultValues.keySet()) {
				if (logger.isDebugEnabled()) {
					logger.debug(null,methodSignature,null,"getPlugin ... key :- {}",new Object[]{key});
				}
				// Matches any key containing pluginName. For example, "LDAP" matches "LDAP1.0".
				// When several keys match, the one visited last in HashMap order wins, because the
				// loop does not stop.
				if (key.contains(pluginName)) {
					defaultValues=pluginDefaultValues.get(key);
				}
			}
		}
		// Null when neither an exact nor a substring match exists.
		return defaultValues;
	}

	/*!
     * \param pluginName
     * \param xmlFile , Default plugin properties file
     * \post         Adds the plugin property details to xmlFile from plugin name, which will be shown in UI.
     */
	public String getPluginDefaults(String pluginName,String xmlFile){
		String methodSignature="getPluginDefaults(String, String)";
		if (logger.isDebugEnabled()) {
			logger.debug(null,methodSignature,null,"getPluginDefaults ...xmlFile :- {}",new Object[]{xmlFile});
		}
		// A null result here surfaces as an exception once setCustomUIProperties reads the map.
		// The catch block below then turns it into an empty string return.
		Map<String, List<String>> pluginValues=getPlugin(pluginName);
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		try {
			factory=DocumentBuilderFactory.newInstance();
			// Disable external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder=factory.newDocumentBuilder();
			File fileName=null;
			// A null xmlFile selects the default AddonPluginValues.xml template under MQ_HOME.
			if (null==xmlFile) {
				fileName=new File(AddonPluginHelper.getAddonPluginXml());
			} else {
				fileName=new File(xmlFile);
			}
			Document doc = builder.parse(fileName);
			// The DOM is edited in place in this order: database and common directory first, then
			// the two custom fields, then the plugin name. The template must contain the DBHome,
			// commonDir, PluginName, FirstField and SecondField elements, or the edit throws.
			setDBHomeAndCommonDirValues(doc);
			setCustomUIProperties(doc,pluginValues);
			// Writes the full registered name, for example "LDAP1.0", not the possibly partial
			// pluginName passed in.
			setPluginName(doc, pluginValues.get("cim.support.pulgin.name").get(0));
			// Serialises the edited DOM with indentation into a StringWriter, so the caller
			// receives the XML as a string and the template file on disk is not changed.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        StreamResult result = new StreamResult(new StringWriter());
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			if (logger.isDebugEnabled()) {
				logger.debug(null,methodSignature,null," getDefaultValues :- {}",new Object[]{result.getWriter().toString()});
			}	
			return result.getWriter().toString();
		} catch (Exception exc) { 
			if (logger.isErrorEnabled()) {
				logger.error(null,methodSignature,null,exc.getMessage(),exc);
			}	
			exc.printStackTrace();
		} 
		// Reached only after an exception, so callers get an empty string rather than null on any
		// failure.
		return "";
	}

	/*!
     * \param[in] map<name,value> which has all the information from UI
     * \post         Installs the plugin exiting in plugins folder.
     */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public String startInstallation(Map<String, String> customValues){
		String methodSignature="startInstallation(Map<String,String>)";
		try {
			 // customValues comes from the UI and is also mutated below. The installers later
			 // receive this same map enriched with MQ_HOME, the plugin location and the script,
			 // class and jar entries.
			 String pluginToInstall=customValues.get("pluginToInstall");
			 if (logger.isDebugEnabled()) {
					logger.debug(null,methodSignature,null,"startInstallation ...for Plugin :- {}",new Object[]{pluginToInstall});
			 }	
			 // Exact lookup only, unlike getPlugin. An unknown name makes pluginProperties null,
			 // the next property read throws, and the method returns null through the catch block.
			 Map<String, List>pluginProperties=pluginDefaultValues.get(pluginToInstall);
			 customValues.put("MQ_HOME",MQ_HOME);
			 // Plugin_Location always exists because getValuesFromXMLPlugin stores the plugin
			 // directory under it before reading anything else.
			 String pluginHome=(String)pluginProperties.get("Plugin_Location").get(0);
			 customValues.put("Plugin_Location",pluginHome);
			 customValues.put("script_location_oracle",(String)pluginProperties.get("cim.support.plugin.database.oracle").get(0));
			 
			 customValues.put("script_location_db2",(String)pluginProperties.get("cim.support.plugin.database.db2").get(0));
			 // The SQL Server script entry is optional because CIMplugin.xml may list only two
			 // Database elements. Oracle and DB2 are read unconditionally above.
			 if(null!=pluginProperties.get("cim.support.plugin.database.sqlserver"))
				 customValues.put("script_location_sqlserver",(String)pluginProperties.get("cim.support.plugin.database.sqlserver").get(0));
			
			 customValues.put("cim.support.plugin.common",(String)pluginProperties.get("cim.support.plugin.common").get(0));
			 customValues.put("cim.support.plugin.custom.jarFile",(String)pluginProperties.get("cim.support.plugin.custom.jarFile").get(0));
			 customValues.put("cim.support.plugin.database.customClass",(String)pluginProperties.get("cim.support.plugin.database.customClass").get(0));
			 // DatabaseFile is only present for plugins with a migration section, so it is checked
			 // before use.
			 if(null!=(pluginProperties.get("DatabaseFile"))&&null!=(pluginProperties.get("DatabaseFile")).get(0))	
				 customValues.put("DatabaseFile",(String)pluginProperties.get("DatabaseFile").get(0));
			 
			 // The config values file is resolved relative to the plugin directory. For example,
			 // directory /opt/mq/plugins/1/LDAP and ConfigValues text conf.xml give
			 // /opt/mq/plugins/1/LDAP/conf.xml.
			 String pluginConfigValues =pluginHome+"/"+(String)pluginProperties.get("cim.support.plugin.configValues").get(0);
			 customValues.put("pluginConfigValues",pluginConfigValues);
			 if (logger.isDebugEnabled()) {
					logger.debug(null,methodSignature,null,"PluginHome directory is ;-  {}",new Object[]{pluginHome});
			 }
			 // The stored sequence always has three entries, but it is still guarded. Any list
			 // shorter than three falls back to database, configvalues, addonComponents, because
			 // the loop below indexes 0 to 2.
			 List<String> executionOrder=(List<String>)pluginProperties.get("cim.support.plugin.ComponentSequence");
			 if (null==executionOrder) {
				 executionOrder=getDefaultExecutionOrder();
			 } else  if (3 > executionOrder.size()) {
				 executionOrder=getDefaultExecutionOrder();
			 }
			 // Each Result starts with an empty log file. A component that is skipped or returns
			 // null keeps this value, and prepareErrorReport then leaves its results element
			 // empty.
			 IPluginInstaller.Result configResult=new IPluginInstaller.Result(false,"");
			 IPluginInstaller.Result databaseResult=new IPluginInstaller.Result(false,"");
			 IPluginInstaller.Result addonResult=new IPluginInstaller.Result(false,"");
			// Runs exactly three steps, so a sequence naming one component twice runs it twice and
			// never runs the one left out.
			for (int incr = 0; incr < 3; incr++) {
				 // Matching below ignores case and surrounding spaces. An unknown name makes
				 // executePluginComponents return null, so no result slot changes.
				 String componentName=executionOrder.get(incr).trim();
				 if (logger.isDebugEnabled()) {
						logger.debug(null,methodSignature,null,"Component to execute is :-  {} :{}",new Object[]{incr,componentName});
				 }
				 IPluginInstaller.Result componentResult=executePluginComponents(componentName,customValues);
				 if ("database".equalsIgnoreCase(componentName) && null != componentResult) {
					 databaseResult=componentResult;	
				 } else if ("configvalues".equalsIgnoreCase(componentName) && null != componentResult) {
					 configResult=componentResult;
				 } else if ("addonComponents".equalsIgnoreCase(componentName) && null != componentResult) {
					 addonResult=componentResult;
				 }
			}
			// The report arguments are ordered config, database, addon, whatever the execution
			// order was.
			return prepareErrorReport(configResult,databaseResult,addonResult);
		} catch(Exception exc) {
			if (logger.isErrorEnabled()) {
				logger.error(null,methodSignature,null,"Error occured while executing the components  "+exc.getMessage(),exc);
			}	
			exc.printStackTrace();
		}
		// Null signals an unexpected failure, unlike the report string returned on normal
		// completion.
		return null;
	}

	 /*!
     * \param componentName
     * \param customValues
     * \post         Parses the componentName and invokes the plugin installer for that component
     */
	@SuppressWarnings({   "rawtypes" })
	private IPluginInstaller.Result executePluginComponents(String componentName,Map<String, String> customValues) {
		String methodSignature="executePluginComponents(String, Map<String,String>)";
		if ("database".equalsIgnoreCase(componentName)) {
			// Each step runs only when its flag in customValues is the string "true" in any case.
			// A missing flag parses as false, and the method then falls through to return null.
			boolean installDatabase=Boolean.valueOf(customValues.get("databaseInstall"));
			if (installDatabase) {
				String className=customValues.get("cim.support.plugin.database.customClass");
				// Tried on this helper's own classpath first. The plugin jar is consulted only
				// when that yields null.
				IPluginInstaller databaseComponent=createObject(className);
				if (null==databaseComponent) {
					if (logger.isDebugEnabled()) {
						logger.debug(null,methodSignature,null," Invoking execute Database from custom class :- {}",new Object[]{className});
					}
					//  /MQ_HOME/plugins/<version>/<name>/<jarfile_Lookup>
					String jarLoc=customValues.get("Plugin_Location")+"/"+customValues.get("cim.support.plugin.custom.jarFile");
					// The jar path is the plugin directory joined with the jarFileLocation text
					// from CIMplugin.xml.
					databaseComponent=loadCustomJar(className,jarLoc);
				}
				if (null!=databaseComponent) {
					return  databaseComponent.execute(customValues);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(null,methodSignature,null,"Database custom class Not found:- {}",new Object[]{className});
					}	
					// The non-empty log file "null" makes prepareErrorReport write false for the
					// database step instead of leaving it blank.
					return new IPluginInstaller.Result(false,"null");
				}
			}
		} else if ("configvalues".equalsIgnoreCase(componentName)) {
			boolean installConfigValues=Boolean.valueOf(customValues.get("configValuesInstall"));
			if (installConfigValues) {
				// Config values need no custom class, and a fresh InstallConfigValues reads the
				// pluginConfigValues path placed into customValues by startInstallation.
				IPluginInstaller installPluginConfigValues=new InstallConfigValues(); 
				return installPluginConfigValues.execute(customValues); 
			}
		} else if ("addonComponents".equalsIgnoreCase(componentName)) {
			boolean installAddonComponents=Boolean.valueOf(customValues.get("addonComponentsInstall"));
			if (installAddonComponents) {
				String pluginToInstall=customValues.get("pluginToInstall");
				// The plugin is looked up again from the shared map because only scalar values
				// were copied into customValues.
				Map<String, List> pluginProperties=pluginDefaultValues.get(pluginToInstall);
				IPluginInstaller.Result result=null;
				// Walks every Class element text collected from CIMplugin.xml, in document order.
				Iterator addonComponentsIte=pluginProperties.get("cim.support.plugin.components").iterator();
				// Keyed by class name, so a class listed twice keeps only its last Result.
				Map<String,IPluginInstaller.Result> componentsResult=new HashMap<String, IPluginInstaller.Result>();
				while (addonComponentsIte.hasNext()) {
					String className=(String)addonComponentsIte.next();
					if (logger.isDebugEnabled()) {
						logger.debug(null,methodSignature,null," Invoking execute method for class:- {}",new Object[]{className});
					}	
					// Classes that load from neither classpath nor jar are skipped without a
					// Result, so they do not count against success.
					IPluginInstaller component=createObject(className);
					if (null==component) {
						if (logger.isDebugEnabled()) {
							logger.debug(null,methodSignature,null," Invoking execute from custom class :- {}",new Object[]{className});
						}
						//  /MQ_HOME/plugins/<version>/<name>/<jarfile_Lookup>
						String jarLoc=customValues.get("Plugin_Location")+"/"+customValues.get("cim.support.plugin.custom.jarFile");
						component=loadCustomJar(className,jarLoc);
					}
					if (null!=component) {
						result=component.execute(customValues);	
						if (logger.isDebugEnabled()) {
							logger.debug(null,methodSignature,null,"result....{}::{}",new Object[]{className,result.getLogFile()});
						}	
						componentsResult.put(className,result);
					}
				}
				// An empty Result map still yields a successful combined Result, since the success
				// flag starts true.
				return prepareComponentsResult(componentsResult);	
			}	
		} 
		// Null means the step was not run, either because its flag was false or because the name
		// matched no component.
		return null;
	}
	
	/*!
     * \param className
     * \param jarLocation
     * \post         Loads the jar file and creates a object of the passed className and returns.
     */
	private IPluginInstaller loadCustomJar(String className, String jarLocation) {
		String methodSignature="loadCustomJar(String, String)";
		try {
			File file=new File(jarLocation);
			// Builds a jar URL of the form jar:file:/absolute/path.jar!/ so the class loader reads
			// classes from inside that jar.
			URL jarfile = new URL("jar", "", "file:" + file.getAbsolutePath()+"!/");
			if (logger.isDebugEnabled()) {
				logger.debug(null,methodSignature,null," loading the jar file URL is  :- {}",new Object[]{jarLocation});
			}	
			URL[] url={jarfile};
			// A new loader is created per call with this class's loader as parent. Parent-first
			// delegation means a class also present on the main classpath comes from there.
			URLClassLoader classLoader=new URLClassLoader(url,this.getClass().getClassLoader());
			@SuppressWarnings("rawtypes")
			Class clazz=classLoader.loadClass(className);
			if (logger.isDebugEnabled()) {
				logger.debug(null,methodSignature,null," creating the object for  :- {}",new Object[]{clazz.getName()});
			}	
			// Needs an accessible no-argument constructor. A class that does not implement
			// IPluginInstaller fails the cast, and the catch block returns null.
			return (IPluginInstaller)clazz.newInstance();
		} catch (Exception exc) {
			exc.printStackTrace();
			if (logger.isErrorEnabled()) {
				logger.error("Exception occurs while loading the jar "+exc.getMessage(),exc);
			}	
			return null;
		}	
	}

	/*!
     * \post         Returns the default order to execute.
     */
	private List<String> getDefaultExecutionOrder() {
		// Returns a fresh mutable list on every call, because getValuesFromXMLPlugin overwrites
		// its slots in place.
		List<String> defaultExecutionOrder=new ArrayList<String>();
		defaultExecutionOrder.add(0,"database");
		defaultExecutionOrder.add(1,"configvalues");
		defaultExecutionOrder.add(2,"addonComponents");
		return defaultExecutionOrder;
	}

	/*!
     * \param componentsResult
     * \post         Writes the logs of all add on components into a single log file and returns the combined result
     */
	private IPluginInstaller.Result prepareComponentsResult(Map<String, IPluginInstaller.Result> componentsResult) {
		String methodSignature="prepareComponentsResult(Map<String,IPluginInstaller.Result>)";
		// Iteration follows HashMap order, so sections in the combined log are not in Class
		// element order.
		Iterator<Map.Entry<String, IPluginInstaller.Result>> entrySetIte= componentsResult.entrySet().iterator();
		StringBuilder logs=new StringBuilder();
		logs.append("\n.....Add on components logs .....");
		IPluginInstaller.Result result;
		String propertyKey;
		// Once one component reports not installed, the flag stays false, because it is only
		// updated while still true. For example, results true, false, true give false.
		boolean successFlag=true;
		while (entrySetIte.hasNext()) {
			Map.Entry<String, IPluginInstaller.Result> keyValue=entrySetIte.next();
			propertyKey=keyValue.getKey();
			result=keyValue.getValue();
			if (successFlag) {
				successFlag=result.isInstalled(); 		
			}	
			logs.append("\n**********************************************************************");
			logs.append("\n Property : - ").append(propertyKey);
			logs.append("\n\t Result:- ").append(result.isInstalled());
			logs.append("\n\t Log file name :- ").append(result.getLogFile());
			// The component's log file name is taken as a path relative to MQ_HOME. For example,
			// /log/x.log is read from MQ_HOME/log/x.log.
			logs.append("\n................\n").append(ConfigUtil.getFileContent(MQ_HOME+result.getLogFile()));
			logs.append("\n**********************************************************************");
		}
		FileWriter writer;
		try {
			String Mq_home=MQ_HOME;
			// The second argument false truncates the file, so each installation run replaces the
			// previous combined add-on log.
			writer = new FileWriter(new File(Mq_home+"/log/AddonComponets.log"),false);
			writer.write(logs.toString());
			writer.flush();
			writer.close();
			if (logger.isDebugEnabled()) {
				logger.debug(null,methodSignature,null,"[Info] the log file created is  {}{}",new Object[]{Mq_home,"/log/AddonComponets.log"});
			}	
			// The combined Result points at the merged log, again as a path relative to MQ_HOME.
			return new IPluginInstaller.Result(successFlag,"/log/AddonComponets.log");
		} catch (IOException exc) {
			if (logger.isErrorEnabled()) {
				logger.error(null,methodSignature,null,"Error: Could not write in to the logs(/log/AddonComponets.log)"+exc.getMessage(),exc);
			}
		} catch( Exception exc) {
			if (logger.isErrorEnabled()) {
				logger.error(null,methodSignature,null,"Error: Could not write in to the logs /log/AddonComponets.log)"+exc.getMessage(),exc);
			}
		} 
		// A write failure yields null, which startInstallation treats like a skipped add-on step.
		return null;
		
	}
	
	/*!
     * \param className
     * \post         Returns object of given class name
     */
	@SuppressWarnings("rawtypes")
	private IPluginInstaller createObject(String className) {
		String methodSignature="createObject(String)";
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(null,methodSignature,null,"creating object ..",new Object[]{className});
			}
			// Resolves through this class's own loader, so classes only in a plugin jar are not
			// found here and end up returning null.
			Class clazz = Class.forName(className);
			return (IPluginInstaller)clazz.newInstance();
		} catch (ClassNotFoundException exc) {
			exc.printStackTrace();
		} catch(Exception exc) {
			exc.printStackTrace();
		}
		// Every failure, whether not found, not instantiable or wrong type, collapses to null,
		// which callers read as "try the plugin jar".
		return null;
	}

	/*!
     * \param configResult
     * \param databaseResult
     * \param addonResult 
     * \post         Returns xml with all the required information for all three components
     */
	public String prepareErrorReport(IPluginInstaller.Result configResult, IPluginInstaller.Result databaseResult,IPluginInstaller.Result addonResult) {
		String methodSignature="prepareErrorReport";
		StringBuilder xml=new StringBuilder();
		xml.append("<InstallationResults>");
			xml.append("<results>");
				// A result element is filled with true or false only when its log file is
				// non-empty. A step that kept its initial Result therefore shows an empty element.
				xml.append("<configValues>").append((!"".equals(configResult.getLogFile()))?Boolean.toString(configResult.isInstalled()):"");
				xml.append("</configValues>");
				xml.append("<database>").append((!"".equals(databaseResult.getLogFile()))?Boolean.toString(databaseResult.isInstalled()):"");
				xml.append("</database>");
				xml.append("<addonComponents>").append((!"".equals(addonResult.getLogFile()))?Boolean.toString(addonResult.isInstalled()):"");
				xml.append("</addonComponents>");
			xml.append("</results>");
			// The log file paths are written without escaping, exactly as the installers returned
			// them.
			xml.append("<logfiles>");
				xml.append("<configValues>");
					xml.append(configResult.getLogFile());
				xml.append("</configValues>");
				xml.append("<database>");
					xml.append(databaseResult.getLogFile());
				xml.append("</database>");
				xml.append("<addonComponents>");
					xml.append(addonResult.getLogFile());
				xml.append("</addonComponents>");
			xml.append("</logfiles>");
		xml.append("</InstallationResults>");
		if (logger.isDebugEnabled()) {
			logger.debug(null,methodSignature,null,"The results for installation are :- \n{}",new Object[]{xml.toString()});
		}	
		return xml.toString();
	}

	/*!
     * \param doc
     * \param pluginName
     * Sets the plugin name in the document
     */
	private void setPluginName(Document doc,String pluginName) {
		// Only the first PluginName element is set. A template without one makes item(0) null and
		// the call throws.
		Element pluginNameNode=(Element)doc.getElementsByTagName("PluginName").item(0);
		pluginNameNode.setTextContent(pluginName);
	}

	/*!
     * \param doc
     * \param pluginValues 
     * Sets the custom values based on plugin name that will be shown in UI
     */
	@SuppressWarnings("rawtypes")
	private void setCustomUIProperties(Document doc, Map<String, List<String>> pluginValues) {
		// Only two custom inputs are supported. A null list means the plugin defined no such
		// input.
		List fieldName1Values=pluginValues.get("cim.support.plugin.custom.userInput1.name");
		Element firstField=(Element)doc.getElementsByTagName("FirstField").item(0);
		List fieldName2Values=pluginValues.get("cim.support.plugin.custom.userInput2.name");
		Element secondField=(Element)doc.getElementsByTagName("SecondField").item(0);
		if (null==fieldName1Values) {
			// The unused field element is removed from the template so the UI does not show an
			// empty input.
			firstField.getParentNode().removeChild(firstField);
		} else {
			Element name=(Element)firstField.getElementsByTagName("name").item(0);
			Element label=(Element)firstField.getElementsByTagName("label").item(0);
			Element value=(Element)firstField.getElementsByTagName("value").item(0);
			name.setTextContent((String)fieldName1Values.get(0));
			// Label and default value are read unconditionally once the name exists.
			// getValuesFromXMLPlugin always stores all three together.
			label.setTextContent(pluginValues.get("cim.support.plugin.custom.userInput1.label").get(0));
			value.setTextContent(pluginValues.get("cim.support.plugin.custom.userInput1.defaultValue").get(0));
		}
		if (null==fieldName2Values) {
			secondField.getParentNode().removeChild(secondField);
		} else {
			Element name=(Element)secondField.getElementsByTagName("name").item(0);
			Element label=(Element)secondField.getElementsByTagName("label").item(0);
			Element value=(Element)secondField.getElementsByTagName("value").item(0);
			name.setTextContent((String)fieldName2Values.get(0));
			label.setTextContent(pluginValues.get("cim.support.plugin.custom.userInput2.label").get(0));
			value.setTextContent(pluginValues.get("cim.support.plugin.custom.userInput2.defaultValue").get(0));
		}
	}

	/*!
     * \param doc 
     * Sets the database home and common directory values taken from the environment.
     */
	private void setDBHomeAndCommonDirValues(Document doc) {
		String methodSignature="setDBHomeAndCommonDirValues(Document)";
		String dbHome=null;
		// Only one home is written, with priority Oracle, then DB2, then SQL Server. For example,
		// with both DB2_HOME and SQLSERVER_HOME set, DB2_HOME is used.
		if (null!=ORACLE_HOME) {
			dbHome=ORACLE_HOME;
		} else if (null!=DB2_HOME) {
			dbHome=DB2_HOME;
		} else if (null!=SQLSERVER_HOME) {
			dbHome=SQLSERVER_HOME;
		}
		Element dbHomeNode=(Element)doc.getElementsByTagName("DBHome").item(0);
		if (null!=dbHome) {
			dbHomeNode.setTextContent(dbHome);
			if (logger.isDebugEnabled()) {
				logger.debug(null,methodSignature,null,"database home is: {}",new Object[]{dbHome});
			}	
		} else {
			// Cleared explicitly so any text already in the template node is not shown when no
			// database home is set.
			dbHomeNode.setTextContent("");
		}
		Element commonDirNode=(Element)doc.getElementsByTagName("commonDir").item(0);
		if (null!=MQ_COMMON_DIR) {
			commonDirNode.setTextContent(MQ_COMMON_DIR);
		} else {
			commonDirNode.setTextContent("");
		}
	}

	/*!
     * \post Returns all the plugins in below format
     	 <Plugins>
			<Plugin>
				<name>LDAP-1.0</name>
				<label>Create ContosoSchema  in ContosoDB Plugin(Check Migration Notes)</label>
			</Plugin>
	
		</Plugins>
     */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public String getPluginsInstalled() {
		String methodSignature="getPluginsInstalled()";
		if (logger.isDebugEnabled()) {
			logger.debug(null,methodSignature,null," in getPluginsInstalled ... ");
		}
		// One Plugin element is emitted per registered name, in HashMap order. The displayed name
		// is the map key, and the label is the Description text.
		Iterator pluginsIte=pluginDefaultValues.entrySet().iterator();
		StringBuilder pluginsWithNames=new StringBuilder();
		pluginsWithNames.append("<Plugins>");
		while (pluginsIte.hasNext()) {
			Map.Entry plugin=(Map.Entry)pluginsIte.next();
			String displayName=(String)((ArrayList)((Map)plugin.getValue()).get("cim.support.pulginType.Description")).get(0);
			
			pluginsWithNames.append("<Plugin>");
			pluginsWithNames.append("<name>").append(plugin.getKey()).append("</name>");
			pluginsWithNames.append("<label>").append(displayName).append("</label>");
			/* below is for migration check */
			ArrayList migration=(ArrayList)((Map)plugin.getValue()).get("cim.support.pulginType.currentVersion");
			if (null!=migration) {
				ArrayList<String> listValues=(ArrayList)((Map)plugin.getValue()).get("cim.support.pulginType.previousVersion");
				// The Migration block needs both a current version and at least one previous
				// version. A plugin with a migration section but an empty PreviousVersion list
				// gets no Migration element.
				if(null!=listValues && 0!=listValues.size()) {
					pluginsWithNames.append("<Migration>");
					pluginsWithNames.append("<currentVersion>").append((String)((ArrayList)((Map)plugin.getValue()).get("cim.support.pulginType.currentVersion")).get(0)).append("</currentVersion>");
					pluginsWithNames.append("<supportedVersion>");
					for (String value :listValues) {
						pluginsWithNames.append("<Values>").append(value).append("</Values>");
					}
					pluginsWithNames.append("</supportedVersion>");
					pluginsWithNames.append("</Migration>");
				}
				
			}
			pluginsWithNames.append("</Plugin>");
		}
		pluginsWithNames.append("</Plugins>");
		if (logger.isDebugEnabled()) {
			logger.debug(null,methodSignature,null," in getPluginsInstalled ... ");
		}
		return pluginsWithNames.toString();
	}

	/*!
     * \param pluginHome
     * \param xmlPlugin
     * \post         Returns a hashMap with all the default values from CIMplugin.xml
     */ 
	@SuppressWarnings({ "rawtypes", "unused" })
	private Map<String, List> getValuesFromXMLPlugin(String pluginHome,File xmlPlugin) {
		String methodSignature="getValuesFromXMLPlugin(String,File)";
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(null,methodSignature,null," Parsing the values form :- {}",new Object[]{xmlPlugin.getAbsolutePath()});
			}
			Map<String, List> pluginProperties=new HashMap<String, List>();
			// Parses with the Xerces DOMParser directly, while getPluginDefaults uses the JAXP
			// factory.
			DOMParser parser=new DOMParser();
			// Disable external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(new InputSource(new FileReader(xmlPlugin)));
			Document doc=parser.getDocument();
			List<String> pluginLocation=new ArrayList<String>();
			// The plugin directory is stored first. startInstallation resolves the jar and config
			// values paths against it.
			pluginLocation.add(pluginHome);
			pluginProperties.put("Plugin_Location",pluginLocation);
			Node pluginNameNode=doc.getElementsByTagName("Name").item(0);
			Node version=pluginNameNode.getAttributes().getNamedItem("version");
			// The version attribute is appended with no separator. For example, Name text LDAP
			// with version="1.0" gives the key LDAP1.0.
			StringBuilder pluginName=new StringBuilder(pluginNameNode.getTextContent());
			if (null!=version) {
				pluginName.append(version.getNodeValue());
			}
			List<String> pluginNameList=new ArrayList<String>();
			pluginNameList.add(pluginName.toString());
			pluginProperties.put("cim.support.pulgin.name",pluginNameList);
			// Description, CommonDirectory, ConfigValues, the first two Database elements,
			// DatabaseClass, jarFileLocation and AddonComponents are required. Any of them missing
			// makes a null node, the read throws, and the outer catch returns null for the whole
			// plugin.
			Node pluginDescNode=doc.getElementsByTagName("Description").item(0);
			pluginProperties.put("cim.support.pulginType.Description",getNodeValueInList(pluginDescNode));
			
			/* this node is for migration */
			Node migrationNode=doc.getElementsByTagName("migration").item(0);
			if (null!=migrationNode) {
				Node currentVersion=doc.getElementsByTagName("CurrentVersion").item(0);
				if (null!=currentVersion) {
					pluginProperties.put("cim.support.pulginType.currentVersion",getNodeValueInList(currentVersion));
				}
				Node baseVersion=doc.getElementsByTagName("baseVersion").item(0);
				if (null!=baseVersion) {
					pluginProperties.put("cim.support.pulginType.baseVersion",getNodeValueInList(baseVersion));
				}
				Node databaseFile=doc.getElementsByTagName("DatabaseFile").item(0);
				if (null!=databaseFile) {
					pluginProperties.put("DatabaseFile",getNodeValueInList(databaseFile));
				}
				
				Element previousVersion=(Element)doc.getElementsByTagName("PreviousVersion").item(0);
				if (null!=previousVersion) {
					NodeList preVersionList=previousVersion.getElementsByTagName("value");
					List<String> pluginPreviousVersionList=new ArrayList<String>();
					for (int incr = 0; incr < preVersionList.getLength(); incr++) {
						Node versionNode=preVersionList.item(incr);
						// The candidate is tested against the plugin's version directory, two
						// levels above the XML file. As checkVersion stands, each value element is
						// kept.
						if (checkVersion(xmlPlugin.getParentFile().getParentFile(),versionNode.getTextContent(),currentVersion.getTextContent())) {
							pluginPreviousVersionList.add(versionNode.getTextContent());
						}
					}
					pluginProperties.put("cim.support.pulginType.previousVersion",pluginPreviousVersionList);
				}	
			}
			Node pluginCommonNode=doc.getElementsByTagName("CommonDirectory").item(0);
			pluginProperties.put("cim.support.plugin.common",getNodeValueInList(pluginCommonNode));
			Node pluginConfigValuesNode=doc.getElementsByTagName("ConfigValues").item(0);
			Node configValuesOrder=pluginConfigValuesNode.getAttributes().getNamedItem("order");
			pluginProperties.put("cim.support.plugin.configValues",getNodeValueInList(pluginConfigValuesNode));
			// Database scripts are assigned by position: the first Database element is taken as
			// Oracle, the second as DB2, and an optional third as SQL Server.
			Node pluginOracleNode=doc.getElementsByTagName("Database").item(0);
			Node databaseOrder=pluginOracleNode.getAttributes().getNamedItem("order");
			pluginProperties.put("cim.support.plugin.database.oracle",getNodeValueInList(pluginOracleNode));
			Node pluginDB2Node=doc.getElementsByTagName("Database").item(1);
			pluginProperties.put("cim.support.plugin.database.db2",getNodeValueInList(pluginDB2Node));
			Node pluginSqlServerNode=doc.getElementsByTagName("Database").item(2);
			if(null!=pluginSqlServerNode)
				pluginProperties.put("cim.support.plugin.database.sqlserver",getNodeValueInList(pluginSqlServerNode));
			Node databaseClassNode=doc.getElementsByTagName("DatabaseClass").item(0);
			pluginProperties.put("cim.support.plugin.database.customClass",getNodeValueInList(databaseClassNode));
			// Every Class element anywhere in the file becomes an add-on component class name, in
			// document order.
			NodeList customClassNodeList=doc.getElementsByTagName("Class");
			List<String> pluginCustomClassList=new ArrayList<String>();
			for (int incr = 0; incr < customClassNodeList.getLength(); incr++) {
				Node customClassNode=customClassNodeList.item(incr);
				pluginCustomClassList.add(customClassNode.getTextContent());
			}
			pluginProperties.put("cim.support.plugin.components",pluginCustomClassList);
			Node jarLocNode=doc.getElementsByTagName("jarFileLocation").item(0);
			pluginProperties.put("cim.support.plugin.custom.jarFile",getNodeValueInList(jarLocNode));
			Node pluginAddonComponentsNode=doc.getElementsByTagName("AddonComponents").item(0);
			Node addonComponentsOrder=pluginAddonComponentsNode.getAttributes().getNamedItem("order");
			// The order attributes are 1-based positions written into the default list. For
			// example, ConfigValues order 1, Database order 2 and AddonComponents order 3 give
			// configvalues, database, addonComponents.
			List<String> pluginOrderList= getDefaultExecutionOrder();
			try {
				// Duplicate positions overwrite each other. Orders 1, 1, 3 write configvalues and
				// then database into slot 0, leaving database, configvalues, addonComponents. A
				// position outside 1 to 3 throws an index error, which is not caught here, so the
				// plugin is dropped.
				pluginOrderList.set(Integer.parseInt(configValuesOrder.getNodeValue())-1,"configvalues");
				pluginOrderList.set(Integer.parseInt(databaseOrder.getNodeValue())-1,"database");
				pluginOrderList.set(Integer.parseInt(addonComponentsOrder.getNodeValue())-1,"addonComponents");
			} catch (NumberFormatException nfe) {
				if (logger.isDebugEnabled()) {
					logger.debug(null,methodSignature,null," components execution order is not specified properly so executing default order. ");
				}
				// Only a non-numeric order value reaches this fallback. A missing order attribute
				// fails earlier with a null node and drops the plugin.
				pluginOrderList=getDefaultExecutionOrder();
			}
			pluginProperties.put("cim.support.plugin.ComponentSequence",pluginOrderList);
			NodeList customInputNodeList=doc.getElementsByTagName("CustomInput");
			for (int incr = 0; incr < customInputNodeList.getLength(); incr++) {
				Element customInputNode=(Element)customInputNodeList.item(incr);
				Node fieldName=customInputNode.getElementsByTagName("FieldName").item(0);
				Node fieldLabel=customInputNode.getElementsByTagName("FieldLabel").item(0);
				Node fieldDefaultLabel=customInputNode.getElementsByTagName("FieldDefaultLabel").item(0);
				// The first CustomInput fills userInput1 and every later one overwrites
				// userInput2. With three inputs, the third replaces the second.
				if (0==incr) {
					pluginProperties.put("cim.support.plugin.custom.userInput1.name",getNodeValueInList(fieldName));
					pluginProperties.put("cim.support.plugin.custom.userInput1.label",getNodeValueInList(fieldLabel));
					pluginProperties.put("cim.support.plugin.custom.userInput1.defaultValue",getNodeValueInList(fieldDefaultLabel));
				} else {
					pluginProperties.put("cim.support.plugin.custom.userInput2.name",getNodeValueInList(fieldName));
					pluginProperties.put("cim.support.plugin.custom.userInput2.label",getNodeValueInList(fieldLabel));
					pluginProperties.put("cim.support.plugin.custom.userInput2.defaultValue",getNodeValueInList(fieldDefaultLabel));
				}
			}
			return pluginProperties;
		} catch (Exception exc) { 
			if (logger.isErrorEnabled()) {
				logger.error(exc.getMessage()+" :- Exception has occured while parshing file:- "+xmlPlugin.getAbsolutePath(),exc);	
			}
			exc.printStackTrace();
		}
		// Null tells detectPluginsAndGetDefaults to leave this plugin out.
		return null;
	}
	
	/*!
     * \param path
     * \param checkVersion
     * \post        Always returns true.
     */
	private boolean checkVersion(File path,String checkVersion,String ignoreVersion){
		return true;
	}

	/*!
     * \param node
     * \post   Returns a list holding the text content of the node
     */
	private List<String> getNodeValueInList(Node node) {
		// Wraps a single text value so that every property has the same list shape. A null node
		// throws here, which callers use to reject a plugin missing a required element.
		List<String> list=new ArrayList<String>();
		list.add(node.getTextContent());
		return list;
	}
}
