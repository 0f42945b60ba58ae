/*
 * Handles requests from the add-on plugin screen. doGet delegates to doPost, which checks the
 * caller's session and then uses the function parameter to list installed plugins, return one
 * plugin's defaults, or start an installation. The AddonPluginHelper singleton does each of these
 * tasks; defaults come from an XML file under the web application's JSXAPPS folder. For
 * installation, parseValues turns the posted XML into a flat map of string keys for the helper.
 * Replies are printed as text, and any exception becomes a 500 status whose body is the exception
 * text.
 */
package com.tibco.mdm.configurator;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Servlet for processing addon plugin requests.
 */
public class AddonPluginServlet extends HttpServlet {

  /**
   * Function names are compared ignoring case, so "getplugins" also selects this branch.
   */
  private static final String GET_PLUGINS = "getPlugins";
  private static final String GET_PLUGINS_DEFAULTS = "getPluginDefaults";
  private static final String PLUGIN_NAME_PAR = "pluginName";
  private static final String VALUES_PAR = "Values";
  private static final String START_INSTALLATION = "startInstallation";

  static AFFLogger logger = AFFLoggerFactory.getLogger(AddonPluginServlet.class);
  /**
   * Processes requests for both get and post methods for the addon plugin
   * screen
   *
   * @param request
   *          HTTP request message.
   * @param response
   *          HTTP response message.
   * @throws ServletException
   *           if the servlet encounters an error.
   * @throws IOException
   *           if the servlet cannot open the writer.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
	  String methodSignature = "doPost(HttpServletRequest, HttpServletResponse)";
	  if (logger.isDebugEnabled()) {
		  logger.debug(null, methodSignature, null, "DBsetup servlet Post called");
	  }
	// Set before the output stream is obtained, so the type and charset apply to everything
	// printed below.
	response.setContentType("text/html; charset=UTF-8");
    ServletOutputStream out = response.getOutputStream();

    // getSession creates a session when none exists; such a session reports isNew and is refused
    // by the check below.
    HttpSession session = request.getSession();
    String sessionId = session.getId();
    String function = request.getParameter("function");

    if (logger.isInfoEnabled()) {
	  logger.info(null, methodSignature, null, "The function called is :- {}", function);
	}

	try {
		// Work is done only for an existing session whose id has an entry in
		// ConfiguratorManager.authenticatedSession; otherwise the body is just the word logout.
		if (!session.isNew() && null != ConfiguratorManager.authenticatedSession.get(sessionId)) {
		String defaultValues = "";
		// A missing or unknown function prints nothing, yet the completion message is still
		// logged.
		if (GET_PLUGINS.equalsIgnoreCase(function)) {
			defaultValues = getPluginsInstalled();
			out.print(defaultValues);
		} else if (GET_PLUGINS_DEFAULTS.equalsIgnoreCase(function)) {
			String pluginName = request.getParameter(PLUGIN_NAME_PAR);
			defaultValues = getPluginDefaults(pluginName);
			out.print(defaultValues);
		} else if (START_INSTALLATION.equalsIgnoreCase(function)) {
			String customValues = request.getParameter(VALUES_PAR);
			// parseValues throws IllegalArgumentException on malformed or incomplete XML, and the
			// catch below reports it as a 500.
			Map<String, String> installationValues = parseValues(customValues);
			out.print(installPlugin(installationValues));
		}
		if (logger.isInfoEnabled()) {
		  logger.info(null, methodSignature, null, "Completed the task");
		}
      } else {
		out.print("logout");
	  }
    } catch(Exception exc) {
      if (logger.isErrorEnabled()) {
		logger.error(null, methodSignature, null, exc.toString());
      }
      exc.printStackTrace();
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      out.print(exc.toString());
    }
  }

  /**
   * Processes requests for both get and post methods
   *
   * @param request
   *          HTTP request message.
   * @param response
   *          HTTP response message.
   * @throws ServletException
   *           if the servlet encounters an error.
   * @throws IOException
   *           if the servlet cannot open the writer.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    // GET and POST share one handler, so function and its companion parameters may come from the
    // query string or a form body.
    doPost(request, response);
  }

  /**
   * Returns a list of installed plugins.
   *
   * @return XML representing installed plugins
   */
  private String getPluginsInstalled() {
	String methodSignature = "getPluginsInstalled()";
	if (logger.isInfoEnabled()) {
		logger.info(null, methodSignature, null, " in getPluginsInstalled ");
	}
	String addon = AddonPluginHelper.getInstance().getPluginsInstalled();
	if (logger.isInfoEnabled()) {
	  logger.info(null, methodSignature, null,  " in getPluginsInstalled .... {}", addon);
	}
    return addon;
  }

  /**
   * Returns default values for the given plugin name.
   *
   * @param pluginName
   *          Name of the plugin.
   * @return XML representing values.
   */
  private String getPluginDefaults(String pluginName) {
    String methodSignature = "getPluginDefaults(String)";
    if (logger.isInfoEnabled()) {
		logger.info(null, methodSignature, null,  " in getPluginDefaults .... pluiginName :-{}", pluginName);
	}
    // getRealPath maps this path inside the deployed web application to a file-system path, which
    // the helper reads for the plugin's defaults.
    String xmlFile = getServletContext().getRealPath("JSXAPPS/config/xml/AddonPluginValues.xml");
    return AddonPluginHelper.getInstance().getPluginDefaults(pluginName, xmlFile);
  }

  /**
   * Installs given plugin with given values.
   *
   * @param pluginInstallValues
   *          Map of values to be used during installation.
   * @return Status message
   */
  private String installPlugin(Map<String, String> pluginInstallValues) {
	String methodSignature = "installPlugin(Map<String, String>)";
	if (logger.isInfoEnabled()) {
		// pluginToInstall is the key under which parseValues stores the PluginName element's text.
		logger.info(null, methodSignature, null,  " installing plugin:-{}", pluginInstallValues.get("pluginToInstall"));
	}

    return AddonPluginHelper.getInstance().startInstallation(pluginInstallValues);
  }

  /**
   * Parse given string to get custom values for given plug
   * @param customValuesXML
   * @return custom values hashmap
   */
  private Map<String, String> parseValues(String customValuesXML) {
    String methodSignature = "parseValues";
    if (logger.isInfoEnabled()) {
		logger.info(null, methodSignature, null,  " in parseValues ....customValuesXML :-", customValuesXML);

	}
    // The posted XML needs text in PluginName, commonDir, configValues, DatabaseInstallation,
    // AddonComponents and Migration. It also needs FirstField and SecondField, each with a name
    // child, and a database element. If any is absent, the try below throws and the method ends
    // with IllegalArgumentException.
    Map<String, String> customValues = new HashMap<String, String>();
    try {
      DOMParser parser = new DOMParser();
      // reject DOCTYPE declarations so no external entities get resolved
      parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // A null Values parameter makes StringReader throw, which also ends as
      // IllegalArgumentException.
      parser.parse(new InputSource(new StringReader(customValuesXML)));
      Document doc = parser.getDocument();

      // Each lookup takes the first element with that tag anywhere in the document and the text of
      // its first child, so an empty element such as <commonDir/> has no child and throws.
      String pluginToInstall =
        doc.getElementsByTagName("PluginName").item(0).getFirstChild().getTextContent();
      String commonDir =
        doc.getElementsByTagName("commonDir").item(0).getFirstChild().getTextContent();
      String configValuesInstall =
        doc.getElementsByTagName("configValues").item(0).getFirstChild().getTextContent();
      String databaseInstall =
        doc.getElementsByTagName("DatabaseInstallation").item(0).getFirstChild().getTextContent();
      String addonComponentsInstall =
        doc.getElementsByTagName("AddonComponents").item(0).getFirstChild().getTextContent();
      String migration =
        doc.getElementsByTagName("Migration").item(0).getFirstChild().getTextContent();
      String fromVersion = null;
      String toVersion = null;
      // Versions are read only when Migration is yes in any case; otherwise both stay null and are
      // stored as null.
      if ("yes".equalsIgnoreCase(migration)) {
        fromVersion =
            doc.getElementsByTagName("FromVersion").item(0).getFirstChild().getTextContent();
        toVersion = doc.getElementsByTagName("ToVersion").item(0).getFirstChild().getTextContent();
      }

      Element firstCustomValues = (Element) (doc.getElementsByTagName("FirstField").item(0));
      Node firstCustomNameNode =
        firstCustomValues.getElementsByTagName("name").item(0).getFirstChild();
      Node firstCustomValue =
        firstCustomValues.getElementsByTagName("value").item(0);

      // An empty name element skips the entry; a name without a value element throws. For
      // <FirstField><name>port</name><value>8080</value></FirstField> the map gains port=8080. A
      // custom name equal to a fixed key such as commonDir is overwritten by the puts further
      // down.
      if (null != firstCustomNameNode) {
        customValues.put(firstCustomNameNode.getTextContent(), firstCustomValue.getTextContent());
        if (logger.isInfoEnabled()) {
		  logger.info(null, methodSignature, null,  "Custom Values :- " + firstCustomNameNode.getTextContent() + " :: "
            + firstCustomValue.getTextContent());
		}
      }
      Element secondCustomValues = (Element) (doc.getElementsByTagName("SecondField").item(0));
      Node secondCustomName =
        secondCustomValues.getElementsByTagName("name").item(0).getFirstChild();
      Node secondCustomValue =
        secondCustomValues.getElementsByTagName("value").item(0);

      if (null != secondCustomName) {
        customValues.put(secondCustomName.getTextContent(), secondCustomValue.getTextContent());
        if (logger.isInfoEnabled()) {
		  logger.info(null, methodSignature, null,  "Custom Values :- " + secondCustomName.getTextContent() + " :: "
            + secondCustomValue.getTextContent());
		}
      }
      // A missing database element fails the whole parse here, while a missing databaseType only
      // fails inside the inner try below.
      Element database = (Element) doc.getElementsByTagName("database").item(0);
      Element databaseType = (Element) database.getElementsByTagName("databaseType").item(0);
      
      String databaseName = null;
      String userName = null;
      String password = null;
      String dbHome = null;
      String tablespace = null;
      String instanceName = null;
      String databaseTypeValue = null;
      // Reading stops at the first absent element or empty text: fields read before it keep their
      // values, later ones stay null, and databaseInstall is forced to false. For example, a
      // missing DBHome leaves dbType, databaseName, userName and password set but dbHome,
      // Tablespace and InstanceName null.
      try {
		  
    	  databaseTypeValue =
          	databaseType.getElementsByTagName("value").item(0).getFirstChild().getTextContent();
      	
	      databaseName =
	        database.getElementsByTagName("databaseName").item(0).getFirstChild().getTextContent();
	      userName =
	        database.getElementsByTagName("UserName").item(0).getFirstChild().getTextContent();
	      password =
	        database.getElementsByTagName("password").item(0).getFirstChild().getTextContent();
	      dbHome = database.getElementsByTagName("DBHome").item(0).getFirstChild().getTextContent();
	      tablespace =
	        database.getElementsByTagName("Tablespace").item(0).getFirstChild().getTextContent();
	      instanceName =
	        database.getElementsByTagName("InstanceName").item(0).getFirstChild().getTextContent();
	    } catch (NullPointerException exc) {
	      if (logger.isDebugEnabled()) {
		    logger.debug(null, methodSignature, null,  " database values are not placed");
		  }
	      databaseInstall = "false";
	    }

      // The helper receives these keys, not the XML element names; the database password is stored
      // under pass.
      customValues.put("pluginToInstall", pluginToInstall);
      customValues.put("commonDir", commonDir);
      customValues.put("configValuesInstall", configValuesInstall);
      customValues.put("databaseInstall", databaseInstall);
      customValues.put("addonComponentsInstall", addonComponentsInstall);
      customValues.put("dbType", databaseTypeValue);
      customValues.put("dbHome",dbHome);
      customValues.put("databaseName", databaseName);
      customValues.put("userName", userName);
      customValues.put("pass", password);
      customValues.put("Tablespace", tablespace);
      customValues.put("InstanceName", instanceName);
      // Stored as the string true or false, whatever case the Migration text used.
      if ("Yes".equalsIgnoreCase(migration)) {
        customValues.put("migration", "true");
      } else {
        customValues.put("migration", "false");
      }
      customValues.put("fromVersion", fromVersion);
      customValues.put("toVersion", toVersion);

    } catch(Exception exc) {
      exc.printStackTrace();
      throw new IllegalArgumentException("The values can not be read: " + exc, exc);
    }
    // The map is copied so that masking pass for the log leaves the returned password unchanged.
    if (logger.isInfoEnabled()) {
      // keep the database password out of the log
      Map<String, String> loggedValues = new HashMap<String, String>(customValues);
      loggedValues.put("pass", "****");
	  logger.info(null, methodSignature, null,  " after parshing ....:-" + loggedValues);
	}
    return customValues;
  }
}
