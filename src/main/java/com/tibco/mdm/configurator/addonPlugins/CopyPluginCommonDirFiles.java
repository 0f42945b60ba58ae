/*
 * Copies a plugin's files into an installed product in two phases and records what happened in a
 * log file under the MQ home directory. The first phase copies each entry of the plugin's common
 * subdirectory into the common dir, unless the migration option is set. The second phase always
 * runs and copies three fixed plugin paths into MQ_HOME, backing up any destination entries they
 * would replace. The log is deleted at the start and rewritten at the end, and the returned Result
 * carries the success flag and the log name.
 */
package com.tibco.mdm.configurator.addonPlugins;

import com.tibco.mdm.configurator.ConfigUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Copies the plugin file in to common dir. Copies the GDSN jar file in to MQ_HOME lib dir.
 */
public class CopyPluginCommonDirFiles extends IPluginInstaller {
	
	/**
	 * The path is relative: the base class prepends ConfigUtil.getMqHome() when deleting and
	 * writing the log, and the same string is returned in the Result.
	 */
	String fileName="/log/copyPluginFiles.log";

	/* (non-Javadoc)
	 * @see com.tibco.mdm.configurator.addonPlugins.IPluginInstaller#execute(java.util.Map)
	 */
	
	public Result execute(Map<String, String> customValues) {
		logger.debug(" In CopyPluginCommonDirFiles ");
		long start = System.currentTimeMillis();
		StringBuilder output = new StringBuilder();	
		boolean result = false;
		String pluginHome = customValues.get("Plugin_Location");
		String commonDirLoc = customValues.get("commonDir");		
		// Deleting first means a failed write at the end leaves no log from an earlier run behind.
		deleteLogFile(fileName);
		logger.debug(" Copying files from  "+pluginHome+"/"+customValues.get("cim.support.plugin.common")+" to "+commonDirLoc);
		// If migration is "true" in any case, the common-dir copy is skipped and counted as
		// success, but the MQ_HOME copy below still runs.
		if("true".equalsIgnoreCase(customValues.get("migration"))){			
			result = true;
			output.append("Migartion not supported yet ");
		}else{

			try{

				File pluginCommonDir = new File(pluginHome+"/"+customValues.get("cim.support.plugin.common"));
				output.append(" Copying files from  ").append(pluginHome).append("/").append(customValues.get("cim.support.plugin.common")).append( " to ").append(commonDirLoc);
				// A missing path and a path that is a plain file are both reported as the same
				// error.
				if(!(pluginCommonDir.exists()) || !pluginCommonDir.isDirectory()){
					output.append("\nError :- ").append(pluginCommonDir.getAbsolutePath()).append(" dir does not exists");
					result = false;
				}else{
					File commonDir = new File(commonDirLoc);
					if(commonDir.exists() && commonDir.isDirectory()){
						// The success of this phase depends only on copyAddOnFiles.
						result = copyAddOnFiles(pluginCommonDir,commonDir,output);
						output.append("sucessfully copied the files.");
					}else{
						output.append("\nError:- The common dir is not existing :- ").append(commonDir	);
						result = false;
					}
				}

			}catch (Exception exc) {
				result = false;
				exc.printStackTrace();
				output.append("\nERROR :- ").append(exc.getMessage());			
			}
		}
		// This phase runs in every case, and an exception here can only turn the result false,
		// never true.
		logger.debug("Copying GDSN plyugin Jar...");
		try {
			// The keys are relative to Plugin_Location and the values are relative to MQ_HOME. A
			// HashMap gives no fixed order for the three copies.
			Map<String,String> gdsnCopyFiles = new HashMap<String, String>();
			// From -> to
			gdsnCopyFiles.put("lib/plugins", "lib/plugins");
			gdsnCopyFiles.put("config/gdsn.config", "config/gdsn.config");
			gdsnCopyFiles.put("lib/props", "lib/props");
			copyGDSNjarFiletoCoreLib(customValues,gdsnCopyFiles,output);
			
		} catch (Exception exc) {
			result = false;
			exc.printStackTrace();
			output.append("\nERROR :- ").append(exc.getMessage());			
		}

		long end = System.currentTimeMillis();
		output.append("\n Time taken for copying plugin files :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end-start)).append("ms");
		prepareLogFile(fileName,output);
		return new Result(result,fileName);
	}

	/**
	 * When both sides are directories, only the destination children whose names match a source
	 * child are backed up. For example, if lib/plugins holds a.jar and MQ_HOME/lib/plugins/a.jar
	 * exists, only a.jar is backed up before the copy. Any other existing destination is backed up
	 * whole.
	 */
	private void copyGDSNjarFiletoCoreLib(Map<String, String> customValues, Map<String, String> copyGdsnFiles,StringBuilder output) {
		Iterator<String> ite = copyGdsnFiles.keySet().iterator();
		while(ite.hasNext()){
			String from = ite.next();
			String to = copyGdsnFiles.get(from);
			File sourceFile = new File(customValues.get("Plugin_Location")+"/"+from);
			File destFile = new File(customValues.get("MQ_HOME")+"/"+to);
			output.append("\n Copying GDSN jar file from:- ").append(sourceFile.getAbsoluteFile()).append(" : to MQ_HOME lib :-").append(destFile.getAbsolutePath());
			if(destFile.exists()){
				if (sourceFile.isDirectory() && destFile.isDirectory()){
					File[] subFolders = sourceFile.listFiles();
					for (File sub : subFolders) {
						File destSubFile = new File(destFile.getAbsolutePath()+"/"+sub.getName());
						if(destSubFile.exists()){
							ConfigUtil.createBackUpFile(destSubFile,output);
						}
					}
				}else{
					ConfigUtil.createBackUpFile(destFile,output);
				}

			}
			ConfigUtil.copyDirectory(sourceFile,destFile,output);	
		}

	}

	/**
	 * 
	 * Copies the files form DataPool dir to COMMON dir
	 * @param datapoolDir - DATA POOL dir
	 * @param commonDir - COMMON dir
	 * @return true if file copying successfull else return false 
	 */
	private boolean copyAddOnFiles(File datapoolDir, File commonDir,StringBuilder logs) {
		try{
			// Each top-level entry is copied to the same name under commonDir, so an empty plugin
			// dir still returns true. The first exception stops the remaining entries and returns
			// false.
			File[] datapoollist = datapoolDir.listFiles();
			for(int incr = 0 ; incr < datapoollist.length ; incr++){
				File currentFile = datapoollist[incr];
				ConfigUtil.copyDirectory(currentFile, new File(commonDir+ConfigUtil.SEP+currentFile.getName()), logs);
			}
			return true;
		}catch(Exception exc){
			logs.append("An error has occured while copying the files. Exception is :-").append(exc.getMessage());
			exc.printStackTrace();
			return false;
		}
	}

}
