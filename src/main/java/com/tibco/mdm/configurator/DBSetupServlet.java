/*
 * Runs the database setup steps behind a browser-based installer, one step per request, chosen by
 * the "function" request parameter. Database steps first turn the "xml" parameter into a
 * DBConfigValues object, with tablespace details only when asked, then pass it to SeedDataSetupDAO
 * and print the returned status as the response body. ORACLE_HOME and MQ_HOME are read once in
 * init and shared by later requests: ORACLE_HOME feeds the INIT reply and default tablespace
 * paths, and MQ_HOME locates the log files served for download. Every step except the "logout"
 * reply needs a session that is not new and is registered in
 * ConfiguratorManager.authenticatedSession.
 */
package com.tibco.mdm.configurator;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * GET and POST take the same path, so one request handler covers every step; the nested value
 * classes are inner classes, so their instances are built through this servlet.
 */
public class DBSetupServlet extends HttpServlet {

	/**
	 * Each log call below first checks the matching level, so its message arguments are not passed
	 * when that level is off.
	 */
	static AFFLogger logger = AFFLoggerFactory.getLogger(DBSetupServlet.class);
	/**
	 * Set only in init from the JVM system property of the same name; stays null when the property
	 * is absent.
	 */
	private String ORACLE_HOME = null;
	/**
	 * Root for the downloadable log paths in downloadFiles; null when the MQ_HOME system property
	 * is missing.
	 */
	private String MQ_HOME = null;

	/**
	 * Values of the "function" request parameter that doPost dispatches on; INIT is matched
	 * case-sensitively, every other one ignoring case.
	 */
	private String TEST_CONNECTION = "testConnection";
	private String SETUP_SEEDDATA = "setupSeedData";
	private String INIT = "initialization";
	private String CREATE_SCHEMA = "createSchema";
	private String CLOSE_SETUP = "closeSetup";
	private String VALIDATE_TABLESPACE = "validateTableSpace";
	private String DOWNLOAD = "download";
	/**
	 * Request parameter naming which log downloadFiles sends: "Error", "output" or "db2logs",
	 * compared ignoring case.
	 */
	private String FILE_TYPE_PARAMETER = "fileType";
	/**
	 * Appended to ORACLE_HOME to form the default tablespace path, so ORACLE_HOME "/u01/app" gives
	 * "/u01/app/CIM".
	 */
	private String DEFAULT_PATH = "/CIM";
	private String ERROR_STRING = "Error";
	private String OUTPUT_STRING = "output";

	public DBSetupServlet() {
		super();
	}

	@Override
	public void init() {
		String methodSignature = "init()";
		if (logger.isDebugEnabled()) {
			logger.debug(null, methodSignature, null,
					" Database setup servlet starts up");
		}

		// Both homes are JVM system properties, not process environment values, and are read once
		// here rather than per request.
		ORACLE_HOME = System.getProperty("ORACLE_HOME");

		MQ_HOME = System.getProperty("MQ_HOME");

		// A missing value is only logged; the servlet still starts.
		if (null == MQ_HOME) {
			if (logger.isErrorEnabled()) {
				logger.error(null, methodSignature, null,
						"Environment variable 'MQ_HOME' not set");
			}
		}
		if (null == ORACLE_HOME) {
			if (logger.isErrorEnabled()) {
				logger.error(null, methodSignature, null,
						"Environment variable 'ORACLE_HOME' not set ");
			}
		}
		if (logger.isInfoEnabled()) {
			logger.info(null, methodSignature, null,
					"Oracle_home object is :- {} \n mq_home object is :- {}",
					ORACLE_HOME, MQ_HOME);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String methodSignature = "doPost";
		if (logger.isDebugEnabled()) {
			logger.debug(null, methodSignature, null,
					"DBsetup servlet Post called");
		}

		// The content type is set before any output; downloadFiles later replaces it with a
		// download type before writing file bytes.
		response.setContentType("text/html; charset=UTF-8");
		ServletOutputStream out = response.getOutputStream();
		HttpSession session = request.getSession();
		String sessionId = session.getId();
		String function = request.getParameter("function");
		String detailsInXMLForm = request.getParameter("xml");

		if (logger.isInfoEnabled()) {
			logger.info(null, methodSignature, null,
					"The function called is :- {}", function);
		}
		try {
			// A new session cannot have been registered yet, so it is refused with "logout" before
			// any lookup by its id.
			if (!session.isNew()
					&& null != ConfiguratorManager.authenticatedSession
							.get(sessionId)) {

				// Plain equals, so "Initialization" with another case falls through and nothing is
				// printed.
				if (INIT.equals(function)) {
					String DbLocation = getDBLocation();
					out.print(DbLocation);
				} else if (TEST_CONNECTION.equalsIgnoreCase(function)) {
					DBConfigValues DbConfigValues = parseInputXML(
							detailsInXMLForm, false);
					// Connection details alone are needed here, so tablespace elements in the xml
					// are ignored.
					String connectionStatus = testConnection(DbConfigValues);
					out.print(connectionStatus);
				} else if (CREATE_SCHEMA.equalsIgnoreCase(function)) {
					DBConfigValues DbConfigValues = parseInputXML(
							detailsInXMLForm, false);
					String createSchemaStatus = createSchema(DbConfigValues);
					out.print(createSchemaStatus);
				} else if (VALIDATE_TABLESPACE.equalsIgnoreCase(function)) {
					DBConfigValues DbConfigValues = parseInputXML(
							detailsInXMLForm, true);
					boolean isDBFLocationCorrect = validateTableSpace(DbConfigValues);
					// On failure nothing is written, so the client gets an empty body rather than
					// an error text.
					if (isDBFLocationCorrect)
						out.print("Success");
				} else if (SETUP_SEEDDATA.equalsIgnoreCase(function)) {
					// Tablespace details are parsed for this step, so DBConfigValues carries the
					// map built by getTableSpaceDetails.
					DBConfigValues DbConfigValues = parseInputXML(
							detailsInXMLForm, true);
					String installationStatus = installSeedData(DbConfigValues);
					out.print(installationStatus);

				} else if (CLOSE_SETUP.equalsIgnoreCase(function)) {
					SeedDataSetupDAO.getInstance().deleteTempFile();
				} else if (DOWNLOAD.equalsIgnoreCase(function)) {

					String fileType = request
							.getParameter(FILE_TYPE_PARAMETER);
					// Concatenating with "" turns a missing User-Agent header into the text
					// "null", so toUpperCase cannot fail on it.
					String browserVersion = "" + request.getHeader("User-Agent");
					boolean bIE55 = browserVersion.toUpperCase().contains(
							"MSIE 5.5");
					downloadFiles(response, out, bIE55, fileType);

				}
			} else {
				out.print("logout");
			}
			if (logger.isInfoEnabled()) {
				logger.info(null, methodSignature, null, "Completed the task");
			}
		} catch (Exception exc) {
			if (logger.isErrorEnabled()) {
				logger.error(null, methodSignature, null, "Exception", exc);

			}
			exc.printStackTrace();
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Lets a plain link, such as a log download, reach the same dispatch as a form post.
		doPost(request, response);

	}

	/*
	 * To validate whether the locations of the tablespaces are correct. Every
	 * tablespace location must contain ".DBF".
	 */
	public boolean validateTableSpace(DBConfigValues DBValues) {
		// An empty map returns true; a null map throws inside the try and ends in the catch,
		// returning false.
		String methodSignature = "validateTableSpace";
		
		try {
			Map<String, TableSpace> tableSpaceValues = DBValues.getTableSpaceValues();
			String tableSpaceID;
			TableSpace tableSpace;
			for (Iterator<String> tableSpaceValuesIte = tableSpaceValues.keySet().iterator(); tableSpaceValuesIte.hasNext();) {
				tableSpaceID = tableSpaceValuesIte.next();
				tableSpace = tableSpaceValues.get(tableSpaceID);
				// The check is case-sensitive and by substring, so "users01.DBF" passes,
				// "users01.dbf" fails, and the first failing entry ends the loop.
				if (!(tableSpace.getTableSpaceLocation().contains(".DBF")))
					return false;
			}
			return true;
		}
		catch(Exception secExc){
			if(logger.isErrorEnabled()){
				logger.error(null, methodSignature, null, "Exception", secExc);
			}
			secExc.printStackTrace();
		}
		return false;
	}
	
	

	/*
	 * Function to create the schema object
	 */
	private String createSchema(DBConfigValues DbConfigValues) {
		// Returns the DAO's status text unchanged; doPost prints it as the response.
		return SeedDataSetupDAO.getInstance().createUser(DbConfigValues);
	}

	/*
	 * Function to install MDM seed data
	 */

	private String installSeedData(DBConfigValues DBValues) {
		String methodSignature = "installSeedData";
		if (logger.isDebugEnabled()) {
			logger.debug(null, methodSignature, null,
					" install seed data function is called ");
		}
		// The DAO method is Oracle-specific; the DBConfigValues passed here includes the
		// tablespace map.
		return SeedDataSetupDAO.getInstance().installSeedDataForOracle(DBValues);

		
	}

	
	/*
	 * Function to test whether the connection details entered are correct
	 */
	private String testConnection(DBConfigValues DBValues) {
		String methodSignature = "testConnection";
		if (logger.isDebugEnabled()) {
			logger.debug(null, methodSignature, null,
					"test Connection function is called ");
		}
		return SeedDataSetupDAO.getInstance().testConnection(DBValues);
	}

	/*
	 * Function to get the location of oracle database install
	 */
	private String getDBLocation() {
		String methodSignature = "getDBLocation()";
		if (logger.isInfoEnabled()) {
			logger.info(null, methodSignature, null,
					"DbLocation function is called");
		}
		// An unset ORACLE_HOME yields an empty body for INIT instead of the text "null".
		if (null == ORACLE_HOME) {
			return "";
		} else {
			return ORACLE_HOME;
		}

	}

	/*
	 * This function is used to parse the xml sent with the request and
	 * create a DBConfigValues object from it.
	 */
	public DBConfigValues parseInputXML(String xml, boolean parseTableSpaceValues) {
		String methodSignature = "parseInputXML";
		if (logger.isDebugEnabled()) {
			logger.debug(null, methodSignature, null,
					" Parsing the input xml");
		}

		// Created before parsing, so any parse failure still returns an object, with unset fields
		// left null.
		DBConfigValues dbConfigValues = new DBConfigValues();

		try {

			DOMParser parser = new DOMParser();

			// Any DOCTYPE in the input makes parse throw; the catch then returns the empty object.
			parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			// A null xml parameter makes StringReader throw, which is caught the same way.
			parser.parse(new InputSource(new StringReader(xml)));

			Document doc = parser.getDocument();

			Element root = doc.getDocumentElement();

			if (logger.isInfoEnabled()) {

				logger.info(null, methodSignature, null,
						" the root element is {}------{}",
						root.getNodeName(), root.getChildNodes().getLength());

			}

			// Only direct children of the root are examined; several dbDetails elements are
			// applied in order, later values overwriting earlier ones.
			for (Node child = root.getFirstChild(); null != child; child = child
					.getNextSibling()) {

				/*
				 * If the current node is an element named dbDetails
				 */
				if (Node.ELEMENT_NODE == child.getNodeType()
						&& "dbDetails".equalsIgnoreCase(child.getNodeName())) {
					dbConfigValues = getDBDetailsInXML(child, dbConfigValues);
				}

				// The flag decides whether tableSpaceDetails is read; doPost passes true only for
				// table space validation and seed data setup.
				if (parseTableSpaceValues && (Node.ELEMENT_NODE == child.getNodeType())
						&& ("tableSpaceDetails".equalsIgnoreCase(child.getNodeName()))) {
					dbConfigValues = getTableSpaceDetails(child, dbConfigValues);
				}

			}

		} catch (Exception exc) {
			exc.printStackTrace();
		}

		return dbConfigValues;
	}

	/*
	 * function to download the install log file
	 */
	private void downloadFiles(HttpServletResponse res, ServletOutputStream out,
			boolean bIE55, String logType) throws IOException {

		String methodSignature = "downloadFiles";

		String lfile = null;
		// Any other logType leaves lfile null, and new File(null) then throws
		// NullPointerException, which reaches doPost's catch.
		if (ERROR_STRING.equalsIgnoreCase(logType)) {
			lfile = MQ_HOME + "/db/oracle/install/logs/DBSetup_Errors.log";
		} else if (OUTPUT_STRING.equalsIgnoreCase(logType)) {
			lfile = MQ_HOME + "/db/oracle/install/logs/DbSetup_Outputs.log";
		} else if ("db2logs".equalsIgnoreCase(logType)) {
			lfile = MQ_HOME + "/db/db2/install/logs/DoAll.log";
		}

		if (logger.isDebugEnabled()) {
			logger.debug(null, methodSignature, null,
					"downloading the file {}", lfile);
		}
		File file = new File(lfile);
		String fileDownloadName = file.getName();
		// The two branches differ only in content type; both send the same attachment file name
		// taken from the log path.
		if (bIE55) {
			res.setContentType("application/download; name=\""
					+ file.getName() + "\"");
			res.setHeader("Content-Disposition", "anything; filename=\""
					+ file.getName() + "\";");
		} else {
			res.setContentType("application/octet-stream; name=\""
					+ file.getName() + "\"");
			res.setHeader("Content-Disposition", "anything; filename=\""
					+ file.getName() + "\";");
		}
		BufferedInputStream bis = null;

		if (logger.isDebugEnabled()) {
			logger.debug(null, methodSignature, null,
					"stored the response");
		}

		try {

			bis = new BufferedInputStream(new FileInputStream(file));
			int bytesRead = 0;
			byte[] byteBuff = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1, so a 2500-byte log is written as
			// 1024, 1024 and 452 bytes.
			while ((bytesRead = bis.read(byteBuff)) > 0) {

				out.write(byteBuff, 0, bytesRead);

			}
			// Flushed inside the try, so a read failure midway leaves a partial file without the
			// final flush.
			out.flush();

		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			// Closes the file stream even when copying fails; the servlet output stream stays open
			// for the container.
			if (bis != null) {
				bis.close();
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(null, methodSignature, null,
					" in the download files Exit");
		}
	}

	private DBConfigValues getDBDetailsInXML(Node dbDetailsNode,
			DBConfigValues dbConfigValues) {

		for (Node subChild = dbDetailsNode.getFirstChild(); null != subChild; subChild = subChild
				.getNextSibling()) {

			// Element names are matched ignoring case, and unknown elements are skipped.
			if (Node.ELEMENT_NODE == subChild.getNodeType()) {
				/*
				 * Assigning the values for the DBConfig values
				 */
				if ("dbHome".equalsIgnoreCase(subChild.getNodeName())) {
					// getTextContent joins all descendant text, so an empty element sets an empty
					// string instead of null.
					dbConfigValues.setDbHome(subChild.getTextContent());
				}
				if ("dbName".equalsIgnoreCase(subChild.getNodeName())) {
					dbConfigValues.setDbName(subChild.getTextContent());
				}
				if ("dbaName".equalsIgnoreCase(subChild.getNodeName())) {
					dbConfigValues.setDbaName(subChild.getTextContent());
				}
				if ("dbaPass".equalsIgnoreCase(subChild.getNodeName())) {
					dbConfigValues.setDbaPass(subChild.getTextContent());
				}
				if ("schemaName".equalsIgnoreCase(subChild.getNodeName())) {
					dbConfigValues.setSchemaName(subChild.getTextContent());
				}
				if ("schemaPassword".equalsIgnoreCase(subChild.getNodeName())) {
					dbConfigValues.setSchemaPassword(subChild.getTextContent());
				}
				// Unlike the fields above, these two read only the first child node and require
				// one, so an empty element leaves the value unset.
				if ("MDMInstanceName".equalsIgnoreCase(subChild.getNodeName())
						&& subChild.hasChildNodes()) {
					dbConfigValues.setMdmInstanceName(subChild.getFirstChild()
							.getNodeValue());
				}
				if ("MDMInstanceDescription".equalsIgnoreCase(subChild
						.getNodeName()) && subChild.hasChildNodes()) {
					dbConfigValues.setMdmInstancedescription(subChild
							.getFirstChild().getNodeValue());
				}
			}
		}

		return dbConfigValues;
	}

	private DBConfigValues getTableSpaceDetails(Node tablseSpaceNode,
			DBConfigValues configValues) {
		// A fresh map per call replaces any earlier map on configValues rather than merging with
		// it.
		Map<String, TableSpace> tableSpaceValues = new HashMap<String, TableSpace>();

		for (Node subChild = tablseSpaceNode.getFirstChild(); null != subChild; subChild = subChild
				.getNextSibling()) {
			if (Node.ELEMENT_NODE == subChild.getNodeType()) {
				// Defaults used when a child element is absent: name "Users", both sizes 100 and
				// path ORACLE_HOME plus "/CIM"; that default path contains no ".DBF", so
				// validateTableSpace rejects it.
				String nodeName = "Users", tablespaceID;
				long minSize = 100L;
				long maxSize = 100L;
				String path = ORACLE_HOME + DEFAULT_PATH;
				NamedNodeMap attributes = subChild.getAttributes();
				Node id;
				id = attributes.getNamedItem("name");
				// The "name" attribute is required; without it getNamedItem returns null and this
				// line throws, leaving configValues without a tablespace map.
				tablespaceID = id.getNodeValue();

				for (Node tsValuesNode = subChild.getFirstChild(); null != tsValuesNode; tsValuesNode = tsValuesNode
						.getNextSibling()) {
					if (Node.ELEMENT_NODE == tsValuesNode.getNodeType()) {

						if ("name".equalsIgnoreCase(tsValuesNode.getNodeName())) {
							nodeName = tsValuesNode.getFirstChild()
									.getNodeValue();
						}
						if ("minsize".equalsIgnoreCase(tsValuesNode
								.getNodeName())) {
							// A non-numeric value throws NumberFormatException, which ends parsing
							// of all remaining tablespaces.
							minSize = Long.parseLong(tsValuesNode
									.getFirstChild().getNodeValue());
						}
						if ("maxsize".equalsIgnoreCase(tsValuesNode
								.getNodeName())) {
							maxSize = Long.parseLong(tsValuesNode
									.getFirstChild().getNodeValue());
						}
						if ("path".equalsIgnoreCase(tsValuesNode.getNodeName())) {
							path = tsValuesNode.getFirstChild().getNodeValue();
						}
					}
				}

				TableSpace tableSpace = new TableSpace(tablespaceID, nodeName,
						path, minSize, maxSize);
				// Keyed by the name attribute, so a repeated name keeps only the last tablespace
				// with it.
				tableSpaceValues.put(tablespaceID, tableSpace);
			}
		}
		configValues.setTableSpaceValues(tableSpaceValues);
		return configValues;
	}

	/*
	 * Inner class to store the values of the different tableSpaces
	 */
	public class TableSpace {
		/**
		 * ID is the map key from the name attribute, while tableSpaceName comes from a nested name
		 * element.
		 */
		private String tableSpaceID, tableSpaceName, tableSpaceLocation;
		private long minSize, maxSize;

		public String getTableSpaceID() {
			return tableSpaceID;
		}

		public void setTableSpaceID(String tableSpaceID) {
			this.tableSpaceID = tableSpaceID;
		}

		public TableSpace(String tableSpaceID, String tsName, String tsLocation,
				long minSize, long maxSize) {

			setTableSpaceID(tableSpaceID);
			setTableSpaceName(tsName);
			setTableSpaceLocation(tsLocation);
			setMinSize(minSize);
			setMaxSize(maxSize);

		}

		public String getTableSpaceName() {
			return tableSpaceName;
		}

		public void setTableSpaceName(String tableSpaceName) {
			this.tableSpaceName = tableSpaceName;
		}

		public String getTableSpaceLocation() {
			return tableSpaceLocation;
		}

		public void setTableSpaceLocation(String tableSpaceLocation) {
			this.tableSpaceLocation = tableSpaceLocation;
		}

		public long getMinSize() {
			return minSize;
		}

		public void setMinSize(long minSize) {
			this.minSize = minSize;
		}

		public long getMaxSize() {
			return maxSize;
		}

		public void setMaxSize(long maxSize) {
			this.maxSize = maxSize;
		}
	}

	/*
	 * DB config values used to create the schema and the seed data tables.
	 */
	public class DBConfigValues {
		/**
		 * Filled by getDBDetailsInXML and, when requested, getTableSpaceDetails; fields absent
		 * from the xml stay null.
		 */
		private String dbHome, dbName, dbaName, dbaPass, schemaName,
				schemaPassword;
		private String mdmInstanceName;

		private String mdmInstancedescription;
		/**
		 * Stays null unless tablespace details were parsed; validateTableSpace returns false in
		 * that case.
		 */
		private Map<String, TableSpace> tableSpaceValues;

		public String getMdmInstanceName() {
			return mdmInstanceName;
		}

		public void setMdmInstanceName(String mdmInstanceName) {
			this.mdmInstanceName = mdmInstanceName;
		}

		public String getMdmInstancedescription() {
			return mdmInstancedescription;
		}

		public void setMdmInstancedescription(String mdmInstancedescription) {
			this.mdmInstancedescription = mdmInstancedescription;
		}

		public String getDbHome() {
			return dbHome;
		}

		public void setDbHome(String dbHome) {
			this.dbHome = dbHome;
		}

		public String getDbName() {
			return dbName;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		public String getDbaName() {
			return dbaName;
		}

		public void setDbaName(String dbaName) {
			this.dbaName = dbaName;
		}

		public String getDbaPass() {
			return dbaPass;
		}

		public void setDbaPass(String dbaPass) {
			this.dbaPass = dbaPass;
		}

		public String getSchemaName() {
			return schemaName;
		}

		public void setSchemaName(String schemaName) {
			this.schemaName = schemaName;
		}

		public String getSchemaPassword() {
			return schemaPassword;
		}

		public void setSchemaPassword(String schemaPassword) {
			this.schemaPassword = schemaPassword;
		}

		public Map getTableSpaceValues() {
			return tableSpaceValues;
		}

		public void setTableSpaceValues(Map tableSpaceValues) {
			this.tableSpaceValues = tableSpaceValues;
		}

	}
}
