/*
 * Serves the migration wizard's browser requests. doPost reads the function parameter and, for a
 * session whose id has an entry in ConfiguratorManager.authenticatedSession, runs one task; any
 * other session gets the reply "logout". The tasks return default values read from a sample XML
 * file, turn a submitted XML form into a key/value map that MigrationWizardHelper uses to run the
 * migration, stream a file from under the helper's install directory, or check that the edition
 * named in a config file matches what is installed. Replies are written as text on the response
 * stream, and exceptions inside the dispatch are logged rather than rethrown.
 */
package com.tibco.mdm.configurator;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.File;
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
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Servlet implementation class MigrationWizardServlet
 */
public class MigrationWizardServlet extends HttpServlet {

	/**
	 * Static so that the static isGdsnInstalled can log through the same logger as the instance
	 * methods.
	 */
	static AFFLogger logger = AFFLoggerFactory
			.getLogger(MigrationWizardServlet.class);
	/**
	 * Values of the function parameter, which doPost compares ignoring case; VALUES, FILETYPE,
	 * CONFIG_FILE and MQ_HOME_PARAM are names of other request parameters.
	 */
	private final String GET_DEFAULT_VALUES = "getDefaultValues";
	private final String START_MIGRATION = "startMigration";
	private final String CONTINUE_MIGRATION = "continueMigration";
	private final String VALUES = "Values";
	private final String DOWNLOAD = "download";
	private final String FILETYPE = "fileType";
	private final String TEST = "test";
	private final String CHECK_FOR_GDSN = "checkforGdsn";
	private final String CONFIG_FILE = "configFile";
	private final String MQ_HOME_PARAM = "mqHome";

	public MigrationWizardServlet() {
		super();
	}

	/**
	 * A missing or unknown function value matches no branch, so the reply body is empty. An
	 * exception thrown by a task is caught at the end and logged, so the client sees only what was
	 * written before the failure.
	 */
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		String methodSignature = "doPost";
		if (logger.isDebugEnabled()) {
			logger.debug(null, methodSignature, null, "DBsetup servlet Post called",
					new Object[0]);
		}

		response.setContentType("text/html; charset=UTF-8");
		ServletOutputStream out = response.getOutputStream();
		// getSession creates a session when the request has none, and such a new session is always
		// treated as not authenticated.
		HttpSession session = request.getSession();
		String sessionId = session.getId();
		String function = request.getParameter("function");
		if (logger.isInfoEnabled()) {
			logger.info(null, methodSignature, null,
					"The function called is :- {}",
					new Object[] { function });
		}

		try {
			if (session.isNew() || null == ConfiguratorManager.authenticatedSession.get(sessionId)) {
				out.print("logout");
			} else {

				if (GET_DEFAULT_VALUES.equalsIgnoreCase(function)) {
					String defaultValues = getDefaultValues();
					out.print(defaultValues);
				} else if (START_MIGRATION.equalsIgnoreCase(function) || CONTINUE_MIGRATION.equalsIgnoreCase(function)) {

					String customValues = request.getParameter(VALUES);
					// parseValues returns null on any parse or structure error; in that case
					// nothing is written and the reply stays empty.
					Map<String, String> migrationValues = parseValues(customValues);
					// the submitted values contain the database password, so they are not logged
					if ( logger.isDebugEnabled() ){
						logger.debug(null,methodSignature,null,":::: cutom values received",new Object[0]);
					}
					if (null != migrationValues) {
						out.print(startMigration(migrationValues));
					}

				} else if (DOWNLOAD.equalsIgnoreCase(function)) {
					String fileType = request.getParameter(FILETYPE);
					// Concatenating with "" turns a missing User-Agent header into the text
					// "null", so toUpperCase cannot fail.
					String browserVersion = "" + request.getHeader("User-Agent");
					boolean bIE55 = browserVersion.toUpperCase().contains("MSIE 5.5");
					downloadFiles(response, out, bIE55, fileType);
				} else if (TEST.equalsIgnoreCase(function)) {
					// Replies with the literal "test", which confirms that the session passed the
					// authentication check.
					out.print(TEST);
				} else if (CHECK_FOR_GDSN.equalsIgnoreCase(function)) {
					String fileLoc = request.getParameter(CONFIG_FILE);
					String mqHome = request.getParameter(MQ_HOME_PARAM);
					// An empty reply means the edition check passed; any other text is a message
					// for the user.
					out.print(testGDSNEdition(fileLoc, mqHome));
				}
				if (logger.isInfoEnabled()) {
					logger.info(null, methodSignature, null,
							  "Completed the task", new Object[] {});
				}

			}

		} catch (Exception exc) {
			if (logger.isErrorEnabled()) {
				logger.error(null, methodSignature, null, "Exception: ", exc);
			}
			exc.printStackTrace();
		}
	}

	/**
	 * GET requests are handled exactly like POST, with the same function dispatch.
	 */
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	private String getDefaultValues() {
		String xmlfile = getServletContext().getRealPath("JSXAPPS/config/xml/SampleMigration.xml");
		return MigrationWizardHelper.getInstance().getDefaultValues(xmlfile);
	}

	
	/**
	 * The check passes when the first element carrying typeName="SoftwareEditionType" has a
	 * typeValue of MDM in any case, or has any other value and isGdsnInstalled finds its
	 * properties file under mqhome. For example, typeValue "GDSN" with no properties file returns
	 * the install-addon message. A null fileLoc makes new File throw NullPointerException, which
	 * is caught and returned as "Can not access file null".
	 */
	private static String testGDSNEdition(String fileLoc, String mqhome) {
		try {
			File configValues = new File(fileLoc);
			if (!configValues.exists()) {
				return "configValues.xml file does not exist in the specified location";
			}

			File mqHomeFile = new File(mqhome);
			if (!mqHomeFile.exists()) {
				return "The new version installed location is invalid";

			}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(fileLoc);
			// The XPath matches an element with this attribute anywhere in the document; when
			// there are several, only the first in document order is used.
			Node node = XPathAPI.selectSingleNode(document, "//*[@typeName='SoftwareEditionType']");
			if (null == node) {
				return "Invalid config values file";
			}

			NamedNodeMap att = node.getAttributes();
			Node editionValue = att.getNamedItem("typeValue");
			if (null == editionValue) {
				return "Invalid config values file";
			}

			String edition = editionValue.getNodeValue();

			boolean successFlag = false;
			if ("MDM".equalsIgnoreCase(edition)) {
				successFlag = true;
			} else {
				successFlag = isGdsnInstalled(mqhome);
			}

			if (!successFlag) {
				return "Install GDSN Addon plugin or change the edition to MDM edition";
			}
		
			return "";
		} catch (Exception exc) {
			exc.printStackTrace();
			return "Can not access file " + exc.getMessage();
		}

	}
	
	/**
	 * The path is built by plain concatenation of mqHome, ConfigUtil.getGDSNHome() and the file
	 * name, with no separator added between the first two, so one of them must supply it. Any
	 * exception, such as a null mqHome, is reported as not installed.
	 */
	public static boolean isGdsnInstalled(String mqHome){
		String methodSignature = "isGdsnInstalled";
		try {
			File venusProp = new File(mqHome+ConfigUtil.getGDSNHome() + "/venus_gdsn_version.properties");
			if (venusProp.exists()) {
				return true;
			}
			if (logger.isInfoEnabled()) {
				logger.info(null, methodSignature, null,
					"CIM GDSN version is not installed. venus_gdsn_version.properties file not found",
					new Object[] {});
			}
			return false;
		} catch (Exception exc) {
			return false;
		}

		
	}
	
	/**
	 * Passes the parsed map to the helper and returns its XML reply unchanged; the whole reply is
	 * also logged at info level.
	 */
	private String startMigration(Map<String, String> migrationValues) {
		String methodSignature = "startMigration";
		String xml = MigrationWizardHelper.getInstance()
				.startMigration(migrationValues);
		if (logger.isInfoEnabled()) {
			logger.info(null, methodSignature, null, xml, new Object[] {});
		}
		return xml;
	}



	/**
	 * Expects newVersion, PreviousVersion, migrationSetup and database elements, and each value
	 * read through getFirstChild must be the element's first child. A missing required element
	 * causes a NullPointerException, which the outer catch turns into a null result. Only the
	 * IgnoreFiles section and the database fields are optional.
	 */
	private Map<String, String> parseValues(String customValuesXML) {
		String methodName = "parseValues";
		Map<String, String> customValues = new HashMap<String, String>();
		try {

			DOMParser parser = new DOMParser();
			// external entities and DTDs are not resolved
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// A null customValuesXML makes the StringReader constructor throw, so the method
			// returns null.
			parser.parse(new InputSource(new StringReader(customValuesXML)));
			Document doc = parser.getDocument();
			Element newVersion = (Element) doc.getElementsByTagName(
					"newVersion").item(0);
			Element version = (Element) newVersion
					.getElementsByTagName("Version").item(0);
			String currentVersion = version.getElementsByTagName("value")
					.item(0).getFirstChild().getTextContent();
			String mqhome = newVersion.getElementsByTagName("InstalledPath")
					.item(0).getFirstChild().getTextContent();
			String newGdsn = newVersion.getElementsByTagName("GDSN").item(0)
					.getFirstChild().getTextContent();
			String newcommondir = newVersion.getElementsByTagName("commonDir")
					.item(0).getFirstChild().getTextContent();
			String newConfigVallues = newVersion.getElementsByTagName(
					"configValue").item(0).getFirstChild().getTextContent();

			Element previousVersion = (Element) doc
					.getElementsByTagName("PreviousVersion").item(0);
			Element preversion = (Element) previousVersion
					.getElementsByTagName("Version").item(0);
			String precurrentVersion = preversion
					.getElementsByTagName("value").item(0).getFirstChild()
					.getTextContent();
			// Unlike the new version's InstalledPath, whose own first child text is used, the
			// previous path is read from a value element nested inside InstalledPath.
			String premqhome = ((Element) previousVersion
					.getElementsByTagName("InstalledPath").item(0)).getElementsByTagName("value").item(0)
					.getFirstChild().getTextContent();
			String preGdsn = previousVersion.getElementsByTagName("GDSN")
					.item(0).getFirstChild().getTextContent();
			String precommondir = previousVersion
					.getElementsByTagName("commonDir").item(0).getFirstChild()
					.getTextContent();
			String preConfigVallues = previousVersion
					.getElementsByTagName("configValue").item(0)
					.getFirstChild().getTextContent();

			Element migrationSetup = (Element) doc.getElementsByTagName(
					"migrationSetup").item(0);
			String configMigration = migrationSetup
					.getElementsByTagName("configMigration").item(0)
					.getFirstChild().getTextContent();
			String dependentMigration = migrationSetup
					.getElementsByTagName("dependentMigration").item(0)
					.getFirstChild().getTextContent();
			String databaseMigration = migrationSetup
					.getElementsByTagName("databaseMigration").item(0)
					.getFirstChild().getTextContent();
			String gdsnMigration = migrationSetup
					.getElementsByTagName("gdsnMigration").item(0)
					.getFirstChild().getTextContent();
			String rulesMigration = migrationSetup
					.getElementsByTagName("rulesMigration").item(0)
					.getFirstChild().getTextContent();

			// Each component maps its trimmed ComponentName to its LogFileName in the same map as
			// the fixed keys. Because the fixed keys are put later, a component named like one of
			// them, for example MQ_HOME, is overwritten.
			Element ignoreFiles = (Element) doc.getElementsByTagName(
					"IgnoreFiles").item(0);
			if (null != ignoreFiles) {
				NodeList componentList = ignoreFiles
						.getElementsByTagName("component");

				for (int incr = 0; incr < componentList.getLength(); incr++) {

					Element component = (Element) componentList.item(incr);
					String componentName = component
							.getElementsByTagName("ComponentName").item(0)
							.getFirstChild().getTextContent();
					String logFileName = component
							.getElementsByTagName("LogFileName").item(0)
							.getFirstChild().getTextContent();
					customValues.put(componentName.trim(), logFileName);
				}

			}

			// A missing database element throws outside the inner try, so the whole parse returns
			// null. Only the reads of its child fields are guarded.
			Element database = (Element) doc
					.getElementsByTagName("database").item(0);
			Element databaseType = (Element) database.getElementsByTagName(
					"databaseType").item(0);
			String databaseTypeValue = null;
			String databaseName = null;
			String userName = null;
			String password = null;
			String dbHome = null;
			String tablespaceName = null;
			String sqlInstanceName = null;

			// If a field before SQLInstance is missing, the values already read are kept, the rest
			// stay null, and databaseMigration is forced to "false" whatever the form requested.
			try {
				databaseTypeValue = databaseType
						.getElementsByTagName("value").item(0).getFirstChild()
						.getTextContent();
				databaseName = database.getElementsByTagName("databaseName")
						.item(0).getFirstChild().getTextContent();
				userName = database.getElementsByTagName("UserName").item(0)
						.getFirstChild().getTextContent();
				password = database.getElementsByTagName("password").item(0)
						.getFirstChild().getTextContent();
				dbHome = database.getElementsByTagName("DBHome").item(0)
						.getFirstChild().getTextContent();
				tablespaceName = database.getElementsByTagName("Tablespace")
						.item(0).getFirstChild().getTextContent();
				// getDefaultValues leaves SQLInstance out on non-Windows
				Node sqlInstance = database.getElementsByTagName("SQLInstance").item(0);
				sqlInstanceName = null == sqlInstance ? null : sqlInstance.getFirstChild().getTextContent();
			} catch (NullPointerException exc) {
				if ( logger.isErrorEnabled() ){
					logger.error(null,methodName,null," database values are not placed",exc);
				}
				databaseMigration = "false";

			}

			customValues.put("MQ_HOME", mqhome);
			customValues.put("MQ_CONFIG_FILE", newConfigVallues);
			customValues.put("OLD_MQ_HOME", premqhome);
			customValues.put("oldConfigValues", preConfigVallues);
			// mergeConfigValues uses the raw version text. For example, mqhome "/opt/mq", version
			// "8.2" and config "/x/configValues.xml" give "/opt/mq/config/8.2configValues.xml".
			File configFile = new File(newConfigVallues);
			customValues.put("mergeConfigValues", mqhome + "/config/"
					+ currentVersion + configFile.getName());
			customValues.put("oldMQ_Common", precommondir);
			customValues.put("MQ_COMMON_DIR", newcommondir);
			customValues.put("PreviousVersion", getVersion(precurrentVersion));
			customValues.put("currentVersion", getVersion(currentVersion));
			// Only a previous version whose first two parts are 7 and 0 adds the paths of the old
			// bus, queue and log property files.
			if ("70".equals(getVersion(precurrentVersion))) {
				customValues.put("busProp", premqhome + "/config/bus.prop");
				customValues
						.put("queueProp", premqhome + "/config/queue.prop");
				customValues.put("logProp", premqhome + "/config/MqLog.cnf");
			}
			customValues.put("dbType", databaseTypeValue);
			customValues.put("dbHome", dbHome);
			customValues.put("databaseName", databaseName);
			customValues.put("userName", userName);
			customValues.put("pass", password);
			customValues.put("Tablespace", tablespaceName);
			customValues.put("SQlInstance", sqlInstanceName);

			// When the new GDSN flag is not "true" (in any case), the edition is MDM and
			// gdsnMigration is forced to "false" even if the form asked for it.
			if ("true".equalsIgnoreCase(newGdsn)) {
				customValues.put("softwareEdition", "GDSN");
				customValues.put("gdsnMigration", gdsnMigration);
			} else {
				customValues.put("softwareEdition", "MDM");
				customValues.put("gdsnMigration", "false");
			}
			customValues.put("databaseMigration", databaseMigration);
			customValues.put("configMigration", configMigration);
			customValues.put("dependentMigration", dependentMigration);
			customValues.put("rulesMigration", rulesMigration);
		} catch (Exception exc) {

			exc.printStackTrace();
			return null;
		}

		return customValues;
	}

	/**
	 * Joins the first two dot-separated parts, so "7.0.1" becomes "70" and "8.2" becomes "82". A
	 * version with no dot throws ArrayIndexOutOfBoundsException, which parseValues turns into a
	 * null result.
	 */
	private String getVersion(String version) {
		String[] subVersion = version.split("\\.");
		return subVersion[0] + subVersion[1];
	}

	private void downloadFiles(HttpServletResponse res, ServletOutputStream out,
			boolean bIE55, String logType) throws IOException {
		String methodSignature = "downloadFiles";
		if (logger.isDebugEnabled()) {
			logger.debug(null, methodSignature, null,
					"downloading the file ", new Object[] { logType });
		}
				// logType is appended to the helper's mqHome with no separator added, so the
				// client must send a value that begins with one.
				String mqHome = MigrationWizardHelper.getInstance().getMqHome();
				String filePath = mqHome + logType;
				// Canonical paths resolve ".." and symbolic links before the comparison.
				// Path.startsWith compares whole name elements, so "/opt/mq2/x" is not counted as
				// inside "/opt/mq". A path outside the directory throws IOException, which doPost
				// logs.
				File baseDir = new File(mqHome).getCanonicalFile();
				File requestedFile = new File(filePath).getCanonicalFile();
				if (!requestedFile.toPath().startsWith(baseDir.toPath())) {
					throw new IOException("Requested file is outside the installation directory: " + logType);
				}
				// ConfigUtil is given the uncanonicalized filePath, after the check has shown that
				// it resolves inside mqHome.
				ConfigUtil.downloadFiles(res, out, bIE55, filePath);
				if (logger.isDebugEnabled()) {
				logger.debug(null, methodSignature, null, " in the download files Exit", new Object[] {});
			}
	}
}
