/*
 * Migrates the file watcher configuration from an older installation into the new one in two
 * steps. deleteOldNodes parses the old FileWatcher XML under OLD_MQ_HOME and forces the expected
 * namespace on its Integration root. It strips Incremental, MergeData and SplitImportBatch
 * elements from every DataSet and saves the result under MQ_HOME/config, with the from-version as
 * a file name prefix. invokeBatchFile then renames the new installation's file watcher config to
 * .orig and runs a merge script that reads both files and writes MQ_HOME/config/FileWatcher.xml.
 * Every step appends to one output buffer, which migrate writes to MQ_HOME/log/FileWatcher.log
 * together with the elapsed time.
 */
package com.tibco.mdm.configurator.migration;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MigrateFileWatcher implements IMigrate {

	/**
	 * Set by migrate before any other method runs; every path in the new installation is built
	 * from it.
	 */
	private String MQ_HOME = null;
	private String fileName = "/log/FileWatcher.log";

	static AFFLogger logger = AFFLoggerFactory.getLogger(MigrateFileWatcher.class);

	/**
	 * Report buffer filled by every step and written out once by prepareLogFile at the end of
	 * migrate.
	 */
	StringBuilder output = new StringBuilder();

	// --------------------- File Watcher Namespace ---------------------
	private static final String NAMESPACE = "http://www.tibco.com/mdm/config/filewatcher/1.1";
	// ---------------------------------------------------------------------

	@Override
	public Result migrate(String fromVersion, String toVersion, Map<String, String> customValues) {
		long start = System.currentTimeMillis();
		MQ_HOME = customValues.get("MQ_HOME");
		// Needs MQ_HOME assigned on the line before, since the log path is built from it.
		deleteLogFile();
		boolean successFlag = false;

		successFlag = migrateFileWatcher(fromVersion, toVersion, customValues);

		long end = System.currentTimeMillis();
		output.append("\n Time taken for migrating filewatcher component :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end - start)).append("ms");
		prepareLogFile(output);
		// The Result carries the log path relative to MQ_HOME.
		return new Result(successFlag, fileName);
	}

	/**
	 * method to call fileWatcherMergeUtil after deleting the old nodes in
	 * FileWatcher.xml
	 * 
	 * @param fromVersion
	 *            - version to be migrated
	 * @param toVersion
	 *            - new version of the product
	 * @param customValues
	 *            - configuration values such as MQ_HOME, OLD_MQ_HOME and softwareEdition
	 * @return boolean value
	 */
	private boolean migrateFileWatcher(String fromVersion, String toVersion, Map<String, String> customValues) {

		final String methodName = "migrateFileWatcher";
		String softwareEdition = customValues.get("softwareEdition");
		String filePath = null;

		if (logger.isDebugEnabled()) {
			logger.debug(null, methodName, null, "MigrateFileWatcher : - from version -{} to version - {}\n File watcher migration ......", new Object[]{ fromVersion, toVersion });
		}
		String newFilePath = null;
		// For GDSN the old gdsn-specific file is preferred, falling back to plain FileWatcher.xml
		// when the older installation has none. The stripped copy gets the from-version prefix,
		// e.g. fromVersion 9.0 gives MQ_HOME/config/9.0FileWatcher.gdsn.xml.
		if ("GDSN".equalsIgnoreCase(softwareEdition)) {
			filePath = customValues.get("OLD_MQ_HOME") + "/config/FileWatcher.gdsn.xml";
			File oldGDSNFile = new File(filePath);
			if (!oldGDSNFile.exists()) {
				filePath = customValues.get("OLD_MQ_HOME") + "/config/FileWatcher.xml";
			}
			newFilePath = MQ_HOME + "/config/" + fromVersion + "FileWatcher.gdsn.xml";
			output.append("\n The Selected SoftwareEdition is : GDSN :: file :-").append(filePath).append(" Modify file.").append(newFilePath);

		} else {
			filePath = customValues.get("OLD_MQ_HOME") + "/config/FileWatcher.xml";
			newFilePath = MQ_HOME + "/config/" + fromVersion + "FileWatcher.xml";
			output.append("\n The Selected SoftwareEdition is : MDM :: filepath :- ").append(filePath).append(" Modify file.").append(newFilePath);
		}

		// Both steps run even when stripping fails, so the merge script is still invoked; the
		// combined flag is true only if both return true.
		boolean successFlag = deleteOldNodes(filePath, newFilePath);
		boolean migrateFlag = invokeBatchFile(fromVersion, toVersion, customValues, newFilePath);
		output.append("\n");
		if (successFlag) {
			successFlag = migrateFlag;
		}
		return successFlag;
	}

	/**
	 * Invoking the fileWatcher merge script to merge the previous version file
	 * watcher configuration into the new one
	 * 
	 * @param fromVersion
	 *            version to be migrated
	 * @param toVersion
	 *            new Version of the product
	 * @param customValues
	 * @param inputFile
	 * @return
	 */
	private boolean invokeBatchFile(String fromVersion, String toVersion, Map<String, String> customValues, String inputFile) {
		boolean successFlag = false;

		try {
			ArrayList<String> arguments = new ArrayList<>();
			int index = 0;
			String newVersionFileWatcher = null;
			String mergedFile = null;

			// if GDSN, then the configuration files will be stored in sub folder kept in
			// ConfigValues.xml.
			if ("GDSN".equalsIgnoreCase(customValues.get("softwareEdition"))) {
				// The GDSN home is appended to MQ_HOME, so the .orig file sits under that subpath,
				// while the merged output still goes to MQ_HOME/config/FileWatcher.xml.
				String GDSN_HOME = ConfigUtil.getGDSNHome();
				// copy the GDSN_HOME/config/FileWatcher.gdsn.xml file with ".orig" extension.
				newVersionFileWatcher = MQ_HOME + GDSN_HOME + "/config/FileWatcher.gdsn.xml.orig";
				// rename the FileWatcher.gdsn.xml file to FileWatcher.gdsn.xml.orig
				File fileWatcherFile = new File(MQ_HOME + GDSN_HOME + "/config/FileWatcher.gdsn.xml");
				// The boolean from renameTo is not checked; if the new-version file is absent, the
				// script still runs with a .orig path that does not exist.
				fileWatcherFile.renameTo(new File(MQ_HOME + GDSN_HOME + "/config/FileWatcher.gdsn.xml.orig"));
				mergedFile = MQ_HOME + "/config/FileWatcher.xml";
			} else {
				newVersionFileWatcher = MQ_HOME + "/config/FileWatcher.xml.orig";
				// rename the FileWatcher.xml file to FileWatcher.xml.orig
				File fileWatcherFile = new File(MQ_HOME + "/config/FileWatcher.xml");
				fileWatcherFile.renameTo(new File(MQ_HOME + "/config/FileWatcher.xml.orig"));

				mergedFile = MQ_HOME + "/config/FileWatcher.xml";
			}

			// Same form as the database script's version argument, e.g. -9.0_10.0.
			StringBuilder version = new StringBuilder().append("-").append(fromVersion).append("_").append(toVersion);

			String[] commandArgs = null;
			String command;
			// Both platforms pass the same order: -prop the stripped old file, -xmlin the
			// new-version .orig file, -xmlout the merged target. Windows wraps the batch script in
			// cmd.exe /c, and other systems run the shell script through sh.
			if (osType.equalsIgnoreCase("WIN")) {

				command = MQ_HOME + "/bin/fileWatcherMergeUtil.bat";

				arguments.add(index++, "cmd.exe");
				arguments.add(index++, "/c");

				arguments.add(index++, command);
				arguments.add(index++, version.toString());
				arguments.add(index++, "-prop");
				arguments.add(index++, inputFile);
				arguments.add(index++, "-xmlin");
				arguments.add(index++, newVersionFileWatcher);
				arguments.add(index++, "-xmlout");
				arguments.add(index, mergedFile);

				commandArgs = arguments.toArray(new String[0]);

			} else {
				command = MQ_HOME + "/bin/fileWatcherMergeUtil.sh";
				commandArgs = new String[]{ "sh", command, version.toString(), "-prop", String.valueOf(inputFile),
						"-xmlin", newVersionFileWatcher, "-xmlout", mergedFile };

			}

			ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			Map<String, String> env = processbuilder.environment();
			env.put("MQ_HOME", MQ_HOME);
			// Gives the merge script its config file, common directory, node id, log directory and
			// edition; a null MQ_COMMON_DIR or edition makes the environment map throw, which is
			// caught as a failure.
			env.put("MQ_CONFIG_FILE", MQ_HOME + "/config/ConfigValues.xml");
			env.put("MQ_COMMON_DIR", customValues.get("MQ_COMMON_DIR"));
			env.put("NODE_ID", ConfigUtil.getNodeID());
			env.put("MQ_LOG", MQ_HOME + "/log");
			env.put("edition", customValues.get("softwareEdition"));

			// Set true just before launch, so only a marker line, a nonzero exit code or a thrown
			// exception can clear it.
			successFlag = true;
			processbuilder.directory(new File(MQ_HOME + "/bin"));

			// Redirects error & output stream.
			processbuilder.redirectErrorStream(true);
			// Creates process
			Process process = processbuilder.start();

			// Capturing the output
			BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String currentLine;
			while ((currentLine = inStream.readLine()) != null) {
				output.append("\n").append(currentLine);
				// Either marker in any line fails the step, but reading continues so the full
				// output reaches the report.
				if (currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")) {
					successFlag = false;
				}
			}

			inStream.close();

			// capturing the error
			BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while ((currentLine = errStream.readLine()) != null) {
				output.append("\n").append(currentLine);
				if (currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")) {
					successFlag = false;
				}
			}
			errStream.close();
			// Checked after both streams are closed; a nonzero exit code fails the step even when
			// no marker was seen.
			if (0 != process.waitFor()) {
				successFlag = false;
			}

		} catch (Exception exc) {
			exc.printStackTrace();
			logger.debug("The exception has occured while process.." + exc.getMessage());
			output.append("\nThe exception has occured while process..").append(exc.getMessage());
			successFlag = false;

		}
		if (!successFlag) {
			// If File Watcher migration fails, then copy the old FileWatcher.xml(prior
			// migration) (FileWatcher.xml.orig) back to XML file(FileWatcher.xml); for GDSN the
			// GDSN home's FileWatcher.gdsn.xml.orig back to FileWatcher.gdsn.xml.
			String renamedFile = "GDSN".equalsIgnoreCase(customValues.get("softwareEdition"))
					? MQ_HOME + ConfigUtil.getGDSNHome() + "/config/FileWatcher.gdsn.xml" : MQ_HOME + "/config/FileWatcher.xml";
			File fileWatcherFile = new File(renamedFile);
			File newVersionFileWatcher = new File(renamedFile + ".orig");

			// The .orig file is moved back only when the target is missing, so a merged file
			// written before the failure stays in place.
			if (!fileWatcherFile.exists() && newVersionFileWatcher.exists()) {
				newVersionFileWatcher.renameTo(fileWatcherFile);
			}
		}
		return successFlag;
	}

	private boolean deleteOldNodes(String fileName, String newFilePath) {
		try {

			File fileWatcher = new File(fileName);
			// A missing or non-regular file is reported and returns false without creating
			// newFilePath.
			if (!fileWatcher.exists() || !fileWatcher.isFile()) {
				output.append("\n FileWatcher file not available in this path :- ").append(fileWatcher.getAbsolutePath());
				return false;
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or external DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(fileWatcher);

			// optional, but recommended
			doc.getDocumentElement().normalize();

			// ---------- checking Namespace ----------
			Element rootNode = (Element) doc.getElementsByTagName("Integration").item(0);
			// The document must contain an Integration element; otherwise rootNode is null, this
			// call throws, and the catch returns false. The factory is not namespace-aware by
			// default, so xmlns is read as an ordinary attribute.
			Attr attribute = rootNode.getAttributeNode("xmlns");
			if (null != attribute) {
				// Compared ignoring case; a differing value is overwritten with both values
				// logged, and a missing one is added without a report line.
				if (!NAMESPACE.equalsIgnoreCase(attribute.getValue())) {
					output.append("\n The old version xmlns value :- ").append(attribute.getValue());
					attribute.setValue(NAMESPACE);
					output.append("\n The new version xmlns value :- ").append(attribute.getValue());
				}
			} else {
				rootNode.setAttribute("xmlns", NAMESPACE);
			}

			// loop through each dataset and delete incremental & merge nodes
			NodeList nodeList = rootNode.getElementsByTagName("DataSet");

			// getElementsByTagName matches descendants at any depth, while removeChild needs a
			// direct child of dataSet; a nested Incremental, MergeData or SplitImportBatch throws
			// and fails the whole step.
			for (int incr = 0; incr < nodeList.getLength(); incr++) {
				Element dataSet = (Element) nodeList.item(incr);

				// Each DataSet needs an Action element with a child node, or this line throws and
				// the step returns false.
				output.append("\n data set name ").append(dataSet.getElementsByTagName("Action").item(0).getFirstChild().getTextContent());

				// Only the first Incremental and the first MergeData of each DataSet are removed.
				Element incremental = (Element) dataSet.getElementsByTagName("Incremental").item(0);
				Element mergeData = (Element) dataSet.getElementsByTagName("MergeData").item(0);

				if (null != incremental) {
					dataSet.removeChild(incremental);
					output.append("\n Deleting Node :- ").append(incremental.getNodeName());
				}
				if (null != mergeData) {
					dataSet.removeChild(mergeData);
					output.append("\n Deleting Node :- ").append(mergeData.getNodeName());
				}

				// delete all SplitImportBatch nodes
				NodeList splitNodeList = dataSet.getElementsByTagName("SplitImportBatch");
				boolean deleteSplitFlag = false;
				while (!deleteSplitFlag) {
					if (0 < splitNodeList.getLength()) {
						Element splitElement = (Element) splitNodeList.item(0);
						// each iteration we delete the first node, so that the node length will be
						// reduced dynamically
						dataSet.removeChild(splitElement);
						// Each removed SplitImportBatch must have a child node, because its text
						// is logged here.
						output.append("\n Deleting Node :- ").append(splitElement.getNodeName()).append(" value:").append(splitElement.getFirstChild().getTextContent());
					} else {
						deleteSplitFlag = true;
					}
				}
			}

			// write the modified content to the new file
			TransformerFactory tranFactory = TransformerFactory.newInstance();
			// A default Transformer copies the DOM unchanged to newFilePath, which StreamResult
			// takes as a system identifier.
			Transformer aTransformer = tranFactory.newTransformer();
			Source src = new DOMSource(doc);
			javax.xml.transform.Result dest = new StreamResult(newFilePath);
			aTransformer.transform(src, dest);
		} catch (Exception exc) {
			exc.printStackTrace();
			logger.debug(" The following Exception occured while migrating File Watcher :- " + exc.getMessage());
			output.append("\n The following Exception occured while migrating File Watcher :- ").append(exc.getMessage()).append("\n");

			return false;
		}
		return true;
	}

	@Override
	public void prepareLogFile(StringBuilder output) {

		try {
			String Mq_home = MQ_HOME;
			// Overwrites the log with the full buffer; failures are only logged at debug level.
			FileWriter writer = new FileWriter(new File(Mq_home + fileName), false);
			writer.write(output.toString());
			writer.flush();
			writer.close();

			logger.debug("[Info] the log file created is  " + Mq_home + fileName);
		} catch (IOException exc) {

			logger.debug("Error: Could not write in to the logs(" + fileName + ") " + exc.getMessage());

		} catch (Exception exc) {

			logger.debug("Error: Could not write in to the logs (" + fileName + ")" + exc.getMessage());

		}
	}

	/**
	 * Method to delete the log file.
	 */
	private void deleteLogFile() {

		try {
			File logfile = new File(MQ_HOME + fileName);
			if (logfile.exists()) {
				logger.debug("[Info] log file deleted.");
				logfile.delete();
			}

			// Logged even when no file existed.
			logger.debug("[Info] the log file deleted is  " + MQ_HOME + fileName);
		} catch (Exception exc) {
			logger.debug("Error: Could not write in to the logs (" + fileName + ")" + exc.getMessage());
		}

	}

}
