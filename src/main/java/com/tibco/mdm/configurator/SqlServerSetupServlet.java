/*
 * Serves the SQL Server setup screens: each GET or POST is first checked against the authenticated
 * session ids, then dispatched on the "function" parameter. Most functions parse the "xml"
 * parameter into a DatabaseDetails, which optionally carries a map of StorageDetails. That object
 * goes to the SqlserverSetupHelper singleton, and the returned string is written straight to the
 * response. The download function streams a file only if it lies under the MQ home directory.
 * Failures are logged and swallowed, so the client sees only what was written before the
 * exception.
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

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Keeps no per-request state: its instance fields only name the functions matched in doPost and
 * are never reassigned, and the nested classes carry parsed request data to the helper.
 */
public class SqlServerSetupServlet extends HttpServlet {
	static AFFLogger logger = AFFLoggerFactory.getLogger(SqlServerSetupServlet.class);
	/**
	 * Function names are compared case-insensitively with the "function" parameter, so "DOALL" and
	 * "doAll" take the same branch; FILETYPE names the request parameter that carries the download
	 * path.
	 */
	private final String DOWNLOAD = "download";
	private final String FILETYPE = "fileType";
	private String TEST_CONNECTION = "testConnection";
	private String DO_ALL = "doAll";
	private String CREATE_USER = "createUser";
	private String VALIDATE_TABLESPACE = "validateTableSpace";

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.debug("sqlserver setup servlet Post called");

		response.setContentType("text/html; charset=UTF-8");

		ServletOutputStream out = response.getOutputStream();
		HttpSession session = request.getSession();
		String sessionId = session.getId();
		String function = request.getParameter("function");
		String detailsInXMLForm = request.getParameter("xml");
		logger.info("The function called is :- " + function);

		try {
			// A session created by this very request, or one whose id has no entry in
			// ConfiguratorManager.authenticatedSession, gets the literal text "logout" and nothing
			// else, so every function below needs a prior login in the same session.
			if (session.isNew() || (null == ConfiguratorManager.authenticatedSession.get(sessionId))) {
				out.print("logout");
				return;
			}

			// Tested on its own rather than in the else-if chain below; no function name can match
			// both, so at most one branch writes output. A missing function never matches, because
			// equalsIgnoreCase(null) is false, and an unknown one leaves the body empty.
			if ("getDefaultValues".equalsIgnoreCase(function)) {
				String defaultValues = getDefaultValues();
				out.print(defaultValues);
			}

			if (TEST_CONNECTION.equalsIgnoreCase(function)) {
				// Testing the connection and creating the user need only the dbDetails block, so
				// storageDetails is skipped; validation and doAll pass true so the storage map is
				// built as well.
				DatabaseDetails databaseValues = parseInputXML(detailsInXMLForm, false);
				out.print(testConnection(databaseValues));
			} else if (CREATE_USER.equalsIgnoreCase(function)) {
				DatabaseDetails databaseValues = parseInputXML(detailsInXMLForm, false);
				out.print(createUser(databaseValues));
			} else if (VALIDATE_TABLESPACE.equalsIgnoreCase(function)) {
				DatabaseDetails databaseValues = parseInputXML(detailsInXMLForm, true);
				// Only success is reported; when validation returns false nothing is written and
				// the client gets an empty body.
				if (validateStorageDetails(databaseValues)) {
					out.print("Success");
				}
			} else if (DO_ALL.equalsIgnoreCase(function)) {
				DatabaseDetails configValues = parseInputXML(detailsInXMLForm, true);
				out.print(doAll(configValues));
			} else if (DOWNLOAD.equalsIgnoreCase(function)) {
				String fileType = request.getParameter(FILETYPE);
				// Concatenating with "" turns a missing User-Agent header into the text "null", so
				// toUpperCase never meets a null reference.
				String browserVersion = "" + request.getHeader("User-Agent");
				boolean bIE55 = browserVersion.toUpperCase().contains("MSIE 5.5");
				downloadFiles(response, out, bIE55, fileType);
			}

			logger.info("Completed the task");
		} catch (Exception exc) {
			logger.error(exc.toString());
			exc.printStackTrace();
		}
	}

	/**
	 * GET is handled exactly like POST, including the session check.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	private String getDefaultValues() {
		// Resolves the defaults file bundled with the web application to a filesystem path and
		// lets the helper turn it into the response text.
		String xmlfile = getServletContext().getRealPath("JSXAPPS/config/xml/SQLSERVER.xml");
		return SqlserverSetupHelper.getInstance().getDefaultValues(xmlfile);
	}

	/**
	 * This wrapper and the three after it only log and forward to the SqlserverSetupHelper
	 * singleton; doPost writes their result unchanged.
	 */
	private String doAll(DatabaseDetails databaseDetails) {
		logger.debug("doall ");
		return SqlserverSetupHelper.getInstance().doAll(databaseDetails);
	}

	private String testConnection(DatabaseDetails databaseDetails) {
		logger.debug("testconnection ... ");
		return SqlserverSetupHelper.getInstance().testConnection(databaseDetails);
	}

	private String createUser(DatabaseDetails databaseDetails) {
		logger.debug("testconnection ... ");
		return SqlserverSetupHelper.getInstance().createUser(databaseDetails);
	}

	private boolean validateStorageDetails(DatabaseDetails databaseDetails) {
		logger.debug("validate storage details");
		return SqlserverSetupHelper.getInstance().validateStorageDetails(databaseDetails);
	}

	private void downloadFiles(HttpServletResponse res, ServletOutputStream out, boolean bIE55, String fileName) throws IOException {
		logger.debug("downloading the file " + fileName);
		// The name comes straight from the fileType request parameter, and a relative name is
		// resolved against the server's working directory. Path.startsWith compares whole name
		// components after canonicalisation. With MQ home /opt/mq, the name /opt/mq/../etc/x
		// resolves outside and is refused, and /opt/mq2/x does not match either. A refused or
		// missing file writes nothing.
		File file = new File(fileName);
		// only files under MQ_HOME, where the setup writes its logs
		if (file.exists() && file.getCanonicalFile().toPath().startsWith(new File(ConfigUtil.getMqHome()).getCanonicalFile().toPath())) {
			ConfigUtil.downloadFiles(res, out, bIE55, fileName);
		}
		logger.debug(" in the download files Exit");
	}

	// method to parse the input xml.
	public DatabaseDetails parseInputXML(String xml, boolean parseTableSpaceValues) {
		// Always returns an object. A null or malformed xml leaves its fields null, and an
		// exception part way through keeps whatever was set before it. Only direct children of the
		// root named dbDetails or storageDetails, in any case, are read. A repeated dbDetails
		// block overwrites fields set by an earlier one.
		logger.debug(" The input xml is :- " + xml);

		DatabaseDetails dbConfigValues = new DatabaseDetails();

		try {
			DOMParser parser = new DOMParser();
			// reject DOCTYPE declarations so no external entities get resolved
			parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// The document is read from the request string in memory; a null xml makes
			// StringReader throw, and the catch below absorbs that.
			parser.parse(new InputSource(new StringReader(xml)));
			Document doc = parser.getDocument();

			// get configuration values element
			Element root = doc.getDocumentElement();
			logger.info(" the root element is " + root.getNodeName() + "------" + root.getChildNodes().getLength());

			for (Node child = root.getFirstChild(); null != child; child = child.getNextSibling()) {
				if ((Node.ELEMENT_NODE == child.getNodeType()) && "dbDetails".equalsIgnoreCase(child.getNodeName())) {
					dbConfigValues = getDBDetailsInXML(child, dbConfigValues);
				}

				if (parseTableSpaceValues && (Node.ELEMENT_NODE == child.getNodeType()) && "storageDetails".equalsIgnoreCase(child.getNodeName())) {
					dbConfigValues = getStorageDetails(child, dbConfigValues);
				}
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		}

		return dbConfigValues;
	}

	/**
	 * Copies the text of known child elements into the given object and returns that same object;
	 * names match in any case and unknown elements are skipped. Most fields use getTextContent,
	 * which joins all nested text. The two MDM fields take only the first child's value and stay
	 * unset for an empty element, so <MDMInstanceName/> leaves the name null.
	 */
	private DatabaseDetails getDBDetailsInXML(Node dbDetailsNode, DatabaseDetails dbConfigValues) {

		for (Node subChild = dbDetailsNode.getFirstChild(); null != subChild; subChild = subChild.getNextSibling()) {
			if (Node.ELEMENT_NODE == subChild.getNodeType()) {
				if ("dbHome".equalsIgnoreCase(subChild.getNodeName())) {
					dbConfigValues.setDbHome(subChild.getTextContent());
				} else if ("instanceName".equalsIgnoreCase(subChild.getNodeName())) {
					dbConfigValues.setInstanceName(subChild.getTextContent());
				} else if ("dbName".equalsIgnoreCase(subChild.getNodeName())) {
					dbConfigValues.setDbName(subChild.getTextContent());
				} else if ("dbaName".equalsIgnoreCase(subChild.getNodeName())) {
					dbConfigValues.setDbaName(subChild.getTextContent());
				} else if ("dbaPass".equalsIgnoreCase(subChild.getNodeName())) {
					dbConfigValues.setDbaPass(subChild.getTextContent());
				} else if ("LoginName".equalsIgnoreCase(subChild.getNodeName())) {
					dbConfigValues.setLoginName(subChild.getTextContent());
				} else if ("LoginPassword".equalsIgnoreCase(subChild.getNodeName())) {
					dbConfigValues.setLoginPassword(subChild.getTextContent());
				} else if ("MDMInstanceName".equalsIgnoreCase(subChild.getNodeName())) {
					if (subChild.hasChildNodes()) {
						dbConfigValues.setMdmInstaceName(subChild.getFirstChild().getNodeValue());
					}
				} else if ("MDMInstanceDescription".equalsIgnoreCase(subChild.getNodeName())) {
					if (subChild.hasChildNodes()) {
						dbConfigValues.setMdmInstanceDescription(subChild.getFirstChild().getNodeValue());
					}
				}
			}
		}

		return dbConfigValues;
	}

	/**
	 * Builds a fresh map keyed by each child element's name attribute and stores it on
	 * configValues only after every child is read, so a failure leaves the storage map unset.
	 * Every element child must carry a name attribute; otherwise getNamedItem returns null and the
	 * call on it throws. A repeated name replaces the earlier entry.
	 */
	private DatabaseDetails getStorageDetails(Node storageNode, DatabaseDetails configValues) {
		Map<String, StorageDetails> storageValues = new HashMap<String, StorageDetails>();
		for (Node subChild = storageNode.getFirstChild(); null != subChild; subChild = subChild.getNextSibling()) {
			if (Node.ELEMENT_NODE == subChild.getNodeType()) {
				String nodeName = null;
				// Defaults apply when a child omits a value: 100 for both sizes and the SQL Server
				// home for the path. For example, <x name="data"><minsize>50</minsize></x> yields
				// id data, a null storage name, min 50, max 100 and the default path.
				long minSize = 100;
				long maxSize = 100;
				String path = ConfigUtil.getSqlserverHome();

				NamedNodeMap attributes = subChild.getAttributes();
				Node id = attributes.getNamedItem("name");
				String storageID = id.getNodeValue();

				for (Node storageValuesNode = subChild.getFirstChild(); null != storageValuesNode; storageValuesNode = storageValuesNode.getNextSibling()) {
					if (Node.ELEMENT_NODE == storageValuesNode.getNodeType()) {
						if ("name".equalsIgnoreCase(storageValuesNode.getNodeName())) {
							nodeName = storageValuesNode.getFirstChild().getNodeValue();
						}
						if ("minsize".equalsIgnoreCase(storageValuesNode.getNodeName())) {
							// A non-numeric size throws NumberFormatException, which reaches the
							// catch in parseInputXML; an empty <minsize/> has no first child and
							// throws as well.
							minSize = Long.parseLong(storageValuesNode.getFirstChild().getNodeValue());
						}
						if ("maxsize".equalsIgnoreCase(storageValuesNode.getNodeName())) {
							maxSize = Long.parseLong(storageValuesNode.getFirstChild().getNodeValue());
						}
						if ("path".equalsIgnoreCase(storageValuesNode.getNodeName())) {
							path = storageValuesNode.getFirstChild().getNodeValue();
						}
					}
				}
				StorageDetails storageDetails = new StorageDetails(storageID, nodeName, path, minSize, maxSize);
				storageValues.put(storageID, storageDetails);
			}
		}

		configValues.setStorageValues(storageValues);
		return configValues;
	}

	/**
	 * An inner class, so every instance is tied to a servlet instance. It is a plain holder filled
	 * by the parse methods, and storageValues stays null unless a storageDetails block was parsed.
	 */
	public class DatabaseDetails {
		private String dbHome;
		private String instanceName;
		private String dbName;
		private String dbaName;
		private String dbaPass;
		private String loginName;
		private String loginPassword;
		private String mdmInstaceName;
		private String mdmInstanceDescription;
		private Map<String, StorageDetails> storageValues;

		public String getMdmInstaceName() {
			return mdmInstaceName;
		}

		public void setMdmInstaceName(String mdmInstaceName) {
			this.mdmInstaceName = mdmInstaceName;
		}

		public String getMdmInstanceDescription() {
			return mdmInstanceDescription;
		}

		public void setMdmInstanceDescription(String mdmInstanceDescription) {
			this.mdmInstanceDescription = mdmInstanceDescription;
		}

		public String getInstanceName() {
			return instanceName;
		}

		public void setInstanceName(String instanceName) {
			this.instanceName = instanceName;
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

		public String getLoginName() {
			return loginName;
		}

		public void setLoginName(String loginName) {
			this.loginName = loginName;
		}

		public String getLoginPassword() {
			return loginPassword;
		}

		public void setLoginPassword(String loginPassword) {
			this.loginPassword = loginPassword;
		}

		public Map<String, StorageDetails> getStorageValues() {
			return storageValues;
		}

		public void setStorageValues(Map<String, StorageDetails> storageValues) {
			this.storageValues = storageValues;
		}
	}

	/**
	 * One storage entry parsed from a storageDetails child; the values are kept as given, with no
	 * check that minSize is at most maxSize.
	 */
	public class StorageDetails {
		private String storageID;
		private String storageName;
		private String storageLocation;
		private long minSize;
		private long maxSize;

		public String getStorageID() {
			return storageID;
		}

		public void setStorageID(String storageID) {
			this.storageID = storageID;
		}

		public StorageDetails(String storageID, String storageName, String storageLocation, long minSize, long maxSize) {
			setStorageID(storageID);
			setStorageName(storageName);
			setStorageLocation(storageLocation);
			setMinSize(minSize);
			setMaxSize(maxSize);
		}

		public String getStorageName() {
			return storageName;
		}

		public void setStorageName(String storageName) {
			this.storageName = storageName;
		}

		public String getStorageLocation() {
			return storageLocation;
		}

		public void setStorageLocation(String storageLocation) {
			this.storageLocation = storageLocation;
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
}
