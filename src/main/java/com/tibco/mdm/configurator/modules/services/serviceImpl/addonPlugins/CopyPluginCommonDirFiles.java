/*
 * Copies the entries of a plugin's common directory into a target common directory, then copies
 * three fixed entries from the plugin location into MQ_HOME, backing up anything they would
 * overwrite. Both steps write their progress into one StringBuilder, which is written to a log
 * under the MQ home at the end after the old log is removed at the start. When the migration
 * setting is "true" the first copy is skipped and counted as a success, but the GDSN copy still
 * runs. The outcome and log path go back in a Result bean taken from the Spring context.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl.addonPlugins;

import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CopyPluginCommonDirFiles extends IPluginInstaller { 

	/**
	 * Path relative to ConfigUtil.getMqHome(), so it starts with a separator.
	 */
	String	fileName		= "/log/copyPluginFiles.log";
	
	@Resource private ApplicationContext applicationContext;
	
	@Override
	@SuppressWarnings("resource")
	public Result execute(Map<String,String>  customValues) {
		
		logger.debug(" In CopyPluginCommonDirFiles ");
		
		long start = System.currentTimeMillis();
		
		StringBuilder output = new StringBuilder();
	
		boolean result	= false;
		String pluginHome		= customValues.get("Plugin_Location");
		String commonDirLoc		= customValues.get("commonDir");
		
		// Removes the previous run's log; prepareLogFile writes a fresh one at the end.
		deleteLogFile(fileName);

		logger.debug(" Copying files from  "+pluginHome+"/"+customValues.get("cim.support.plugin.common")+" to "+commonDirLoc);
		
		// Any other value, including a missing key, takes the copy branch.
		if("true".equalsIgnoreCase(customValues.get("migration"))) {
			
			result = true;
			output.append("Migartion not supported yet ");
		} else {
			try {
				
				File pluginCommonDir	= new File(pluginHome+"/"+customValues.get("cim.support.plugin.common"));
				output.append(" Copying files from  ").append(pluginHome).append("/").append(customValues.get("cim.support.plugin.common")).
					append(" to ").append(commonDirLoc);
				// Both source and target must already be directories; a missing one sets result
				// false with a message instead of throwing.
				if(pluginCommonDir.exists() && pluginCommonDir.isDirectory()) {
					
					File commonDir		= new File(commonDirLoc);
					if(commonDir.exists()  && commonDir.isDirectory()) {
						
						// The success text is appended whatever copyAddOnFiles returns, so result
						// is the only reliable outcome.
						result = copyAddOnFiles(pluginCommonDir, commonDir, output);
						output.append("sucessfully copied the files.");
						
					} else {
						output.append("\nError:- The common dir is not existing :- ").append(commonDir);
						result = false;
					}
					
				} else {
					output.append("\nError :- ").append(pluginCommonDir.getAbsolutePath()).append(" dir does not exists");
					result = false;
				}
			} catch(Exception exc) {
				
				result	= false;
				exc.printStackTrace();
				output.append("\nERROR :- ").append(exc.getMessage());
				
			}
		}
		
		logger.debug("Copying GDSN plyugin Jar...");
		
		// Runs after either branch above; an exception here forces result false even when the
		// common-dir copy succeeded.
		try {
			
			// Keys are source paths under Plugin_Location and values are target paths under
			// MQ_HOME; they are identical, so each entry keeps its relative location, and HashMap
			// gives no fixed copy order.
			Map<String,String>	copyGDSNFiles	 = new HashMap<String, String>();
			copyGDSNFiles.put("lib/plugins", "lib/plugins");
			copyGDSNFiles.put("config/gdsn.config", "config/gdsn.config");
			copyGDSNFiles.put("lib/props", "lib/props");
			
			copyGDSNjarFiletoCoreLib(customValues, copyGDSNFiles, output);
		} catch(Exception exc) {
			
			result	= false;
			exc.printStackTrace();
			output.append("\nERROR :- ").append(exc.getMessage());
			
		}
		
		long	end			= System.currentTimeMillis();
		// Elapsed time of both copy steps, with "ms" appended after the formatted string.
		output.append("\n Time taken for copying plugin files :- ").append(
				ConfigUtil.getTimeStringForMilliSeconds(end-start)).append("ms" );
		
		prepareLogFile(fileName, output);
		
		return applicationContext.getBean(Result.class).setInstalled(result).setLogFile(fileName);
	}
	
	/**
	 * For each from/to pair, backs up whatever already exists at the destination and then copies,
	 * so a second run keeps the previous files as backups instead of losing them.
	 */
	private void copyGDSNjarFiletoCoreLib(Map<String, String>  customValues,Map<String,String>  copyGdsnFiles ,StringBuilder output) {
		
		Iterator<String> ite	= copyGdsnFiles.keySet().iterator();
		while(ite.hasNext()) {
			
			String from		= ite.next();
			String to		= copyGdsnFiles.get(from);
			
			File	sourceFile	= new File(customValues.get("Plugin_Location")+"/"+from);
			File	destFile	= new File(customValues.get("MQ_HOME")+"/"+to);
			
			output.append("\n Copying GDSN jar file from:- ").append(sourceFile.getAbsoluteFile()).
				append(" : to MQ_HOME lib :-").append(destFile.getAbsolutePath());
			if(destFile.exists()){
				// When both sides are directories, only destination children whose names also
				// appear in the source are backed up, not the whole directory; otherwise the
				// destination itself is backed up.
				if(sourceFile.isDirectory() && destFile.isDirectory()){
					File[] subFolders = sourceFile.listFiles();
					for(File sub:subFolders){
						File destSubFile = new File(destFile.getAbsolutePath() + "/" + sub.getName());
						if(destSubFile.exists()){
							ConfigUtil.createBackUpFile(destSubFile, output);
						}
					}
				}else{
					ConfigUtil.createBackUpFile(destFile, output);

				}
			}
			// Runs whether or not the destination existed beforehand.
			ConfigUtil.copyDirectory(sourceFile, destFile, output);
		}
	
	}
	
	/**
	 * Copies each top-level entry of datapoolDir into commonDir under the same name. An exception
	 * on any entry stops the loop and returns false, and entries copied before it stay in place.
	 */
	@SuppressWarnings("null")
	private boolean copyAddOnFiles(File datapoolDir , File commonDir, StringBuilder logs){
		
		try{
			
			File[] datapoollist = datapoolDir.listFiles();
			int incr=0;
			for(; incr<datapoollist.length;incr++){
				File currentFile	= datapoollist[incr];
				ConfigUtil.copyDirectory(currentFile,new File(commonDir+"/"+currentFile.getName()), logs);
			}
	
			return true;
		}catch(Exception exc){
			logs.append("An error has occured while copying the files. Exception is :-").append(exc.getMessage());
			exc.printStackTrace();
			return false;
		}
	}
}
