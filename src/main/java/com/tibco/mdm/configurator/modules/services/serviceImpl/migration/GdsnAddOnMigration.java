/*
 * Migrates the GDSN add-on: migrate first copies every entry of the GDSN common folder under
 * MQ_HOME into the old common directory, adding only files that are not already there. It then
 * copies the plugin jars, props and gdsn.config from the GDSN home into MQ_HOME, backing up what
 * they replace. Progress and errors collect in the output builder, which prepareLogFile writes to
 * the log under MQ_HOME at the end. MQ_HOME is a static field set at the start of migrate and read
 * by the log helpers, so migrate must set it before they run.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl.migration;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * copying the GDSN component & copy the gdsn common folder.
 */
@Configuration
@Scope("prototype") // a new log per run
public class GdsnAddOnMigration implements IMigrate {
	/**
	 * Static, so shared by every instance of the class; each migrate call overwrites it before
	 * deleteLogFile and prepareLogFile read it.
	 */
	static String MQ_HOME = null;
	/**
	 * Relative to MQ_HOME; the same relative path is handed back to the caller as the Result's log
	 * file.
	 */
	static String fileName = "/log/GdsnAddonFiles.log";
	static AFFLogger logger = AFFLoggerFactory.getLogger(GdsnAddOnMigration.class);
	/**
	 * copyDirectory appends to this field directly, while the other steps receive it as a
	 * parameter.
	 */
	StringBuilder output = new StringBuilder();
	@Resource
	private ApplicationContext applicationContext;

	/**
	 * Migrate the gdsn add on. Copy the new GDSN common folder into the old
	 * common directory, then copy the GDSN plugin jar files, the gdsn.config file
	 * and the props to MQ_HOME.
	 */
	@Override
	public Result migrate(String fromVersion, String toVersion, Map<String, String> customValues) {
		long start = System.currentTimeMillis();
		boolean result = false;
		// Must be set before deleteLogFile, which builds the log path from it.
		MQ_HOME = customValues.get("MQ_HOME");
		deleteLogFile();
		logger.debug(" GdsnAddOnMigration : from Version -" + fromVersion + " to Version -" + toVersion);
		output.append("\n GdsnAddOnMigration : from Version -").append(fromVersion).append(" to Version -").append(toVersion);
		try {
			String gdsnCommonDir = ConfigUtil.getGDSNHome() + "/common";
			// get the GDSN common dir.
			File gdsnDatapool = new File(MQ_HOME + gdsnCommonDir);
			// Marks the common-folder step as failed without throwing, so the jar copy below still
			// runs.
			if (!gdsnDatapool.exists() && !gdsnDatapool.isDirectory()) {
				output.append("\nCIM_Migration_Exception :- ").append(gdsnDatapool.getAbsolutePath()).append(" dir does not exists");
				result = false;
			} else {
				// Old MDM's common dir.
				File commonDir = new File(customValues.get("oldMQ_Common"));
				if (commonDir.exists() && commonDir.isDirectory()) {
					result = copyAddOnFiles(gdsnDatapool, commonDir);
				} else {
					output.append("\nCIM_Migration_Exception:- The old common dir is not existing :- ").append(customValues.get("oldMQ_Common"));
					result = false;
				}
			}
			// Runs whether or not the common-folder copy succeeded; its catch only sets result to
			// false when the copy throws, otherwise the earlier result stands.
			logger.debug("Copying GDSN plyugin Jar...");
			try {
				// Each key is a path under the GDSN home and each value a path under MQ_HOME; for
				// example lib/plugins goes from MQ_HOME/<GDSN home>/lib/plugins to
				// MQ_HOME/lib/plugins.
				Map<String, String> gdsnCopyFiles = new HashMap<>();
				gdsnCopyFiles.put("lib/plugins", "lib/plugins");
				gdsnCopyFiles.put("config/gdsn.config", "config/gdsn.config"); // adding the gdsn.config file to config folder.
				gdsnCopyFiles.put("lib/props", "lib/props");
				copyGDSNjarFiletoCoreLib(customValues , gdsnCopyFiles , output);
			} catch (Exception exc) {
				result = false;
				exc.printStackTrace();
				output.append("\nCIM_Migration_Exception :- ").append(exc.getMessage());
			}
		} catch (Exception exc) {
			result = false;
			exc.printStackTrace();
			output.append("\nCIM_Migration_Exception :- ").append(exc.getMessage());
		}
		long end = System.currentTimeMillis();
		output.append("\n Time taken for migrating GDSN add on components :- ").append(ConfigUtil.getTimeStringForMilliSeconds((end - start))).append("ms");
		prepareLogFile(output);
		// The Result bean is fetched from the Spring context and given the outcome and the
		// relative log path.
		return applicationContext.getBean(Result.class).setInstalled(result).setLogFile(fileName);
	}

	private void copyGDSNjarFiletoCoreLib(Map<String, String> customValues, Map<String, String> copyGdsnFiles, StringBuilder output) {
		Iterator<String> ite = copyGdsnFiles.keySet().iterator();
		while (ite.hasNext()) {
			String from = ite.next();
			String to = copyGdsnFiles.get(from);
			File sourceFile = new File(customValues.get("MQ_HOME") + "/" + ConfigUtil.getGDSNHome() + "/" + from);
			File destFile = new File(customValues.get("MQ_HOME") + "/" + to);
			output.append("\n Copying GDSN jar file from:- ").append(sourceFile.getAbsoluteFile()).append(" : to MQ_HOME lib :-").append(destFile.getAbsolutePath());
			// When the destination exists, what it would replace is backed up first: for a
			// directory pair only the same-named children that already exist, otherwise the
			// destination itself; the copy below then runs in either case.
			if (destFile.exists()) {
				if (sourceFile.isDirectory() && destFile.isDirectory()) {
					File[] subFolders = sourceFile.listFiles();
					for (File sub : subFolders) {
						File destSubFile = new File(destFile.getAbsolutePath() + "/" + sub.getName());
						if (destSubFile.exists()) {
							ConfigUtil.createBackUpFile(destSubFile, output);
						}
					}
				} else {
					ConfigUtil.createBackUpFile(destFile, output);
				}
			}
			ConfigUtil.copyDirectory(sourceFile, destFile, output);
		}
	}

	/**
	 * copy GDSN addon files and folders to the common directory.
	 * 
	 * @param datapoolDir File object of the GDSN common directory.
	 * @param commonDir   The old commonDir.
	 */
	private boolean copyAddOnFiles(File datapoolDir, File commonDir) {
		// Exceptions while listing end here and return false; errors inside copyDirectory are
		// caught there and only logged, so they leave the return at true.
		try {
			File datapoollist[] = datapoolDir.listFiles();
			for (int incr = 0; incr < datapoollist.length; incr++) {
				File currentFile = datapoollist[incr];
				// Each top-level entry maps to the same name directly under commonDir.
				copyDirectory(currentFile, new File(commonDir + "/" + currentFile.getName()));
			}
			return true;
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return false;
	}

	/**
	 * Copy files and folders to target directory.
	 * 
	 * @param sourceFolder      The GDSN folder to copy from.
	 * @param destinationfolder The target path.
	 */
	private void copyDirectory(File sourceFolder, File destinationfolder) {
		try {
			// Recurses depth-first: directories are created if missing and walked, and files are
			// copied only when the target does not yet exist, so existing files in the old common
			// directory are kept.
			if (sourceFolder.isDirectory()) {
				output.append("\n\nParsing ...").append(sourceFolder.getAbsolutePath()).append("\n");
				if (!destinationfolder.exists()) {
					destinationfolder.mkdir();
				}
				File[] subFolders = sourceFolder.listFiles();
				for (int i = 0; i < subFolders.length; i++) {
					File sub = subFolders[i];
					copyDirectory(sub, new File(destinationfolder + "/" + sub.getName()));
				}
			} else if (sourceFolder.isFile()) {
				if (!destinationfolder.exists()) {
					output.append("\n\t Adding :- ").append(destinationfolder.getName()).append(" ( path :- ").append(destinationfolder.getAbsolutePath()).append(")");
					ConfigUtil.copyFiles(sourceFolder.getAbsolutePath(), destinationfolder.getAbsolutePath() , false);
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			logger.debug("\n CIM_Migration_Exception : exception occured.." + exc.getMessage());
		}
	}

	@Override
	public void prepareLogFile(StringBuilder output) {
		try {
			String Mq_home = MQ_HOME;
			// The false flag truncates the file, so the log holds only this run's output.
			FileWriter writer = new FileWriter(new File(Mq_home + fileName), false);
			writer.write(output.toString());
			writer.flush();
			writer.close();
			logger.debug("[Info] the log file created is  " + Mq_home + fileName);
		} catch (IOException exc) {
			logger.debug("CIM_Migration_Exception: Could not write in to the logs(" + fileName + ") " + exc.getMessage());
		} catch (Exception exc) {
			logger.debug("CIM_Migration_Exception: Could not write in to the logs (" + fileName + ")" + exc.getMessage());
		}
	}

	/**
	 * delete a log file if exists before starting to write.
	 */
	private void deleteLogFile() {
		try {
			// The path is MQ_HOME plus fileName, so MQ_HOME must already be set.
			File logfile = new File(MQ_HOME + fileName);
			if (logfile.exists()) {
				logger.debug("[Info] log file deleted.");
				logfile.delete();
			}
			logger.debug("[Info] the log file deleted is  " + MQ_HOME + fileName);
		} catch (Exception exc) {
			logger.debug("CIM_Migration_Exception: Could not write in to the logs (" + fileName + ")" + exc.getMessage());
		}
	}
}
