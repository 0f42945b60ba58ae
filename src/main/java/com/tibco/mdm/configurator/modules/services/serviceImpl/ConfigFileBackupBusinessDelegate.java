/*
 * Keeps an XML list of configuration backups at mq_home/config/<name>, trimmed to five File
 * entries. Each entry carries fileName, time, rank, configurationName and description. Every
 * update reads the whole file into the shared doc field, changes the DOM, and serializes doc back
 * over the same file, so setConfigFileBackupBDelegateParams must be called first to set the path.
 * Reading goes through getXML, which returns the string "false" in place of content on any
 * failure. As a result, a list file that does not exist makes every update return false rather
 * than creating the file.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Class to maintain the configuration backup file
 */
public class ConfigFileBackupBusinessDelegate {

	/**
	 * Stays null until setConfigFileBackupBDelegateParams builds it.
	 */
	private String backupListFilePath;
	static AFFLogger logger = AFFLoggerFactory.getLogger(ConfigFileBackupBusinessDelegate.class);
	/**
	 * Holds the DOM from the last successful readBackupListFile. Each update mutates it and
	 * writeBackupListFile serializes it, so calls on one instance share this state.
	 */
	private Document doc;
	/**
	 * Caps the number of list entries, and is also the count of leading child nodes that
	 * updateBackupListFile examines.
	 */
	private final int maxEntries = 5;

	public void setConfigFileBackupBDelegateParams(String mq_home, String backupFileName) {
		// Always joins with '/'. For example, mq_home /opt/mq and name backups.xml give
		// /opt/mq/config/backups.xml.
		this.backupListFilePath = mq_home + "/config/" + backupFileName;
	}

	/**
	 * Update the content of the backup file. Files with maximum rank are deleted
	 * 
	 * @param backupFileName
	 *            - file to be added
	 * @param calendar
	 *            - Calendar object representing file date
	 * @param configurationName
	 *            - configuration name including the version
	 * @param description
	 *            - Additional description if any
	 * @return update result. True indicates successful update
	 */
	public boolean updateBackupListFile(String backupFileName, Calendar calendar, String configurationName,
			String description) {
		if (readBackupListFile()) {
			logger.debug("Read and parsed backup file : " + backupListFilePath);

			Element rootNode = doc.getDocumentElement();
			NodeList nodes = rootNode.getChildNodes();
			int rank;
			Element node;

			boolean considerRank = false;
			Element removeNode = null;
			int i = 0;
			// Each rank is recomputed from the entry's position, not read from its attribute: with
			// n children, the entry at index i gets n - i and is then raised by one. With n = 3,
			// the ranks become 4, 3 and 2, index 3 is empty, and the new entry is appended with
			// rank 1. With n = 5, index 0 computes to 5 and is marked for removal, the rest become
			// 5, 4, 3 and 2, and the new entry is added after the loop.
			for (i = 0; i < maxEntries; i++) {
				node = (Element) nodes.item(i);
				if (node != null) {
					rank = nodes.getLength() - i; // the entries stand oldest first: after a deletion their ranks have gaps
					// A computed rank of maxEntries means the list is already full, so this oldest
					// entry gives up its place to the new one.
					if (rank >= maxEntries) {
						removeNode = node;
						considerRank = true;
					} else {
						rank++;
						node.setAttribute("rank", String.valueOf(rank));
					}
				} else if (!considerRank) {
					node = doc.createElement("File");
					node.setAttribute("fileName", backupFileName);
					node.setAttribute("time", String.valueOf(calendar.getTimeInMillis()));
					node.setAttribute("rank", "1");
					node.setAttribute("configurationName", configurationName);
					node.setAttribute("description", description);
					rootNode.appendChild(node);
					break;
				}
			}

			// Both flags are always set together. The new entry goes last, which keeps the list
			// ordered oldest first.
			if (considerRank && null != removeNode) {
				rootNode.removeChild(removeNode);

				Element childNode = doc.createElement("File");
				childNode.setAttribute("fileName", backupFileName);
				childNode.setAttribute("time", String.valueOf(calendar.getTimeInMillis()));
				childNode.setAttribute("rank", "1");
				childNode.setAttribute("configurationName", configurationName);
				childNode.setAttribute("description", description);

				rootNode.appendChild(childNode);
			}
			if (writeBackupListFile()) {
				logger.debug("Writing to backup file : " + backupListFilePath + "  completed.");
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Sets the description on every entry whose fileName matches, then rewrites the file. It
	 * returns true after a successful write even if no entry matched.
	 */
	public boolean updateFileDescription(String backupFileName, String description) {
		if (readBackupListFile()) {
			logger.debug("Read and parsed backup file : " + backupListFilePath);
			NodeList nodeList = doc.getElementsByTagName("File");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element node = (Element) nodeList.item(i);
				if (node.getAttribute("fileName").equals(backupFileName)) {
					node.setAttribute("description", description);
				}
			}
			if (writeBackupListFile()) {
				logger.debug("Writing to backup file : " + backupListFilePath + "  completed.");
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}

	}

	/**
	 * Update the backup file contents and delete entry for one file
	 * 
	 * @param backupFileName
	 *            - file to be deleted
	 * @return success or failure of deletion
	 */
	public boolean deleteFileEntry(String backupFileName) {
		if (readBackupListFile()) {
			logger.debug("Read and parsed backup file : " + backupListFilePath);
			// Searches every File element in the document, not only the root's direct children. As
			// with descriptions, the result is true after a successful write even if no entry
			// matched.
			NodeList nodeList = doc.getElementsByTagName("File");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element node = (Element) nodeList.item(i);
				if (node.getAttribute("fileName").equals(backupFileName)) {
					Element parentNode = (Element) node.getParentNode();
					parentNode.removeChild(node);
				}
			}
			if (writeBackupListFile()) {
				logger.debug("Writing to backup file : " + backupListFilePath + "  completed.");
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Parses getXML's content into doc. On failure it returns false and doc keeps whatever it held
	 * before.
	 */
	public boolean readBackupListFile() {
		String backupFileXML = getXML();
		// getXML signals every kind of read failure with the literal string "false" rather than
		// null.
		if (backupFileXML.equalsIgnoreCase("false")) {
			logger.error("ConfigFileBackupManager.readBackupFile() : Could not read file '" + backupListFilePath + "'");
			return false;
		} else {
			try {
				DOMParser parser = new DOMParser();
				parser.setFeature("http://apache.org/xml/features/validation/schema", false);
				// Do not resolve external entities or DTDs
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				parser.parse(new InputSource(new StringReader(backupFileXML)));
				doc = parser.getDocument();
				return true;
			} catch (Throwable e) {
				logger.error("ConfigFileBackupManager.readBackupFile() : Could not parse file '" + backupListFilePath
						+ "'", e);
				return false;
			}
		}
	}

	public boolean writeBackupListFile() {
		BufferedWriter out = null;
		StringWriter sw = new StringWriter();
		// The document is serialized to a string first, so the file is opened and truncated only
		// after serialization has succeeded.
		XMLSerializer serializer = new XMLSerializer(sw, new OutputFormat(doc));
		try {
			serializer.serialize(doc);
			String backupFileXML = sw.toString();
			out = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(backupListFilePath), "UTF-8"));
			out.write(backupFileXML);
			return true;
		} catch (IOException ie) {
			logger.error(
					"ConfigFileBackupManager.writeBackupFile() : Could not write file '" + backupListFilePath + "'");
			ie.printStackTrace();
			return false;
		} finally {
			// Closing flushes the buffered writer. A failure to close is only logged, so the true
			// already chosen in the try block still stands.
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				logger.error("ConfigFileBackupManager.writeBackupFile() : Could not close file handler for file '"
						+ backupListFilePath + "'");
			}
		}
	}

	public String getXML() {
		BufferedReader in = null;
		StringBuilder strBuffer = null;
		String xmlString = null;
		File file = new File(backupListFilePath);

		// A missing path or one that is not a regular file yields "false" without logging
		// anything.
		if (file.exists() && file.isFile()) {
			try {
				in = new BufferedReader(
						new InputStreamReader(new FileInputStream(backupListFilePath), "UTF-8"));
				strBuffer = new StringBuilder();
				String str = new String();
				// Lines are appended without separators, so the returned XML is the file's whole
				// content on a single line.
				while ((str = in.readLine()) != null) {
					strBuffer.append(str);
				}
				// An empty file is treated the same as a read failure.
				if (strBuffer.toString().isEmpty()) {
					logger.error("ConfigFileBackupManager.getXML() : File '" + backupListFilePath + "' is empty");
					return "false";
				} else {
					xmlString = strBuffer.toString();
					return xmlString;
				}
			} catch (FileNotFoundException fe) {
				logger.error("ConfigFileBackupManager.getXML() : Could not find file '" + backupListFilePath + "'");
				fe.printStackTrace();
				return "false";
			} catch (UnsupportedEncodingException ue) {
				logger.error(
						"ConfigFileBackupManager.getXML() : Unsupported encoding found in '" + backupListFilePath + "'");
				ue.printStackTrace();
				return "false";
			} catch (IOException ie) {
				logger.error("ConfigFileBackupManager.getXML() : Could not read file '" + backupListFilePath + "'");
				ie.printStackTrace();
				return "false";
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					logger.error("ConfigFileBackupManager.getXML() : Could not close file handler for file '"
							+ backupListFilePath + "'");
				}
			}
		} else {
			return "false";
		}
	}
}
