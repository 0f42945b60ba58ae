/*
 * Keeps an XML list of at most five configuration backup entries in a file under the given home's
 * config directory, ranking them so the newest entry has rank 1. updateBackupListFile first calls
 * readBackupListFile, which gets the file text from getXML and parses it into the shared doc
 * field, then edits doc in place and saves it with writeBackupListFile. Writing depends on doc
 * having been set by an earlier successful read. Failures are reported through boolean returns and
 * logging rather than exceptions, and getXML signals failure with the string "false".
 */
package com.tibco.mdm.configurator;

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

public class ConfigFileBackupManager {
	private String backupListFilePath;
	static AFFLogger logger = AFFLoggerFactory.getLogger(ConfigFileBackupManager.class);
	private Document doc;
	/**
	 * Caps both the number of child entries the update loop visits and the rank at which an entry
	 * is reused for the new backup.
	 */
	private final int maxEntries = 5;

	protected ConfigFileBackupManager(String mqHome, String backupFileName) {
		// The path is only built here; whether the file exists is checked later by getXML.
		backupListFilePath = mqHome + "/config/" + backupFileName;
	}

	/**
	 * Returns false if reading or writing fails. Example: entries ranked 1, 2, 3 become 2, 3, 4,
	 * then item 3 is null, so a new File element with rank 1 is appended. With five entries ranked
	 * 1 to 5, the rank 5 entry is overwritten with the new data and rank 1, the rest become 2 to
	 * 5, and nothing is appended.
	 */
	boolean updateBackupListFile(String backupFileName, Calendar calendar, String configurationName) {

		String methodSignature = "updateBackupListFile(String,Calendar,String)";
		if (readBackupListFile()) {
			if(logger.isDebugEnabled()) {
				logger.debug(null, methodSignature,
						null,"Read and parsed backup file : {}", new Object[] { backupListFilePath }
				);
			}

			Element node;

			Element rootNode = doc.getDocumentElement();
			NodeList nodes = rootNode.getChildNodes();

			for (int i = 0; i < maxEntries; i++) {
				// The cast requires each of the first children to be an Element; a text node here
				// would throw ClassCastException.
				node = (Element) nodes.item(i);
				if (node != null) {
					// A missing or non-numeric rank attribute throws NumberFormatException, which
					// this method does not catch.
					int rank = Integer.valueOf(node.getAttribute("rank"));
					// The entry at the top rank is the oldest, so its element is reused instead of
					// adding a sixth.
					if (rank >= maxEntries) {
						node.setAttribute("fileName", backupFileName);
						node.setAttribute("time", String.valueOf(calendar.getTimeInMillis()));
						node.setAttribute("rank", "1");
						node.setAttribute("configurationName", configurationName);
					} else {
						rank++;
						node.setAttribute("rank", String.valueOf(rank));
					}
				}
				/**
				 * If entry is null this means that we are adding a new file/version to the backup and hence
				 * create a new entry and break further iteration
				 */
				else {
					node = doc.createElement("File");
					node.setAttribute("fileName", backupFileName);
					node.setAttribute("time", String.valueOf(calendar.getTimeInMillis()));
					node.setAttribute("rank", "1");
					node.setAttribute("configurationName", configurationName);
					rootNode.appendChild(node);
					break;
				}
			}
			if (writeBackupListFile()) {
				if(logger.isDebugEnabled()) {
					logger.debug(null, methodSignature,
							null,"Writing to backup file : {}  completed.", new Object[] { backupListFilePath }
					);
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * On success replaces doc with the newly parsed document. Because the check below ignores
	 * case, a file whose whole content is the text false is also treated as unreadable.
	 */
	boolean readBackupListFile() {
		String methodSignature = "readBackupListFile()";
		String backupFileXML = getXML();
		if (backupFileXML.equalsIgnoreCase("false")) {
			if(logger.isErrorEnabled()) {
				logger.error(null,methodSignature,
						null,"ConfigFileBackupManager.readBackupFile() : Could not read file '{}'", new Object[]{backupListFilePath});
			}
			return false;
		}
		try {
			DOMParser parser = new DOMParser();
			parser.setFeature("http://apache.org/xml/features/validation/schema", false);
			// Do not resolve external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(new StringReader(backupFileXML)));
			doc = parser.getDocument();
		} catch (Throwable e) {
			if(logger.isErrorEnabled()) {
				logger.error(null,methodSignature,
						null,"ConfigFileBackupManager.readBackupFile() : Could not parse file '"
								+ backupListFilePath + "'" , e);
			}
			return false;
		}
		return true;
	}

	/**
	 * Serializing to a string first means the target file is opened, and so truncated, only after
	 * serialization has succeeded.
	 */
	boolean writeBackupListFile() {
		String methodSignature = "writeBackupListFile()";
		BufferedWriter out = null;
		StringWriter stringWriter = new StringWriter();
		// Needs doc to be non-null, which only a successful readBackupListFile guarantees.
		XMLSerializer serializer = new XMLSerializer(stringWriter, new OutputFormat(doc));
		try {
			serializer.serialize(doc);
			String backupFileXML = stringWriter.toString();
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupListFilePath),
					"UTF-8"));
			out.write(backupFileXML);
			// The finally block still runs after this return and closes the writer, which flushes
			// the buffered text to the file.
			return true;
		} catch (IOException ioe) {
			if(logger.isErrorEnabled()) {
				logger.error(null,methodSignature,
						null,"ConfigFileBackupManager.writeBackupFile() : Could not write file '"+ backupListFilePath + "'", ioe);
			}
			ioe.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				if(logger.isErrorEnabled()) {
					logger.error(null,methodSignature,
							null,"ConfigFileBackupManager.writeBackupFile() : Could not close file handler for file '"
									+ backupListFilePath + "'", e);
				}
			}

		}
		return false;
	}

	/**
	 * readLine drops line terminators, so lines are concatenated with no separator; this is
	 * harmless for XML markup but joins text across lines. Returns "false" when the path is
	 * missing, is not a regular file, is empty, or cannot be read.
	 */
	String getXML() {
		String methodSignature = "getXML()";
		BufferedReader in = null;
		StringBuilder strBuffer = null;
		File file = new File(backupListFilePath);
		if (file.exists() && file.isFile()) {
			try {
				in = new BufferedReader(new InputStreamReader(new FileInputStream(backupListFilePath), "UTF-8"));
				strBuffer = new StringBuilder();
				String line = new String();
				while ((line = in.readLine()) != null) {
					strBuffer.append(line);
				}
				if (strBuffer.toString().isEmpty()) {
					if(logger.isErrorEnabled()) {
						logger.error(null,methodSignature,
								null,"ConfigFileBackupManager.getXML() : File '{}' is empty", new Object[]{backupListFilePath});
					}
					return "false";
				}
				return strBuffer.toString();
			} catch (FileNotFoundException fnfe) {
				if(logger.isErrorEnabled()) {
					logger.error(null,methodSignature,
							null,"ConfigFileBackupManager.getXML() : Could not find file '"	+ backupListFilePath + "'", fnfe);
				}
				fnfe.printStackTrace();
			} catch (UnsupportedEncodingException uee) {
				logger.error(null,methodSignature,
						null,"ConfigFileBackupManager.getXML() : Unsupported encoding found in '"	+ backupListFilePath + "'", uee);
				uee.printStackTrace();
			} catch (IOException ioe) {
				logger.error(null,methodSignature,
						null,"ConfigFileBackupManager.getXML() : Could not read file '"	+ backupListFilePath + "'",ioe);
				ioe.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}

				} catch (IOException e) {
					if(logger.isErrorEnabled()) {
						logger.error("ConfigFileBackupManager.getXML() : Could not close file handler for file '"
								+ backupListFilePath + "'", e);
					}
				}
			}
		}
		return "false";
	}
}
