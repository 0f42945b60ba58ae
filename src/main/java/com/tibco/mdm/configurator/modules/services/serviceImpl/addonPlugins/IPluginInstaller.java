/*
 * Base for plugin installers: each subclass runs its step in execute from a map of settings and
 * returns a Result, sharing one logger and two helpers for its log file. The log path is the given
 * name appended to ConfigUtil.getMqHome(). Both helpers catch every exception and only log it at
 * debug, so a log-file failure never fails an install.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl.addonPlugins;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.ConfigUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public abstract class IPluginInstaller {
	
	static AFFLogger logger   =  AFFLoggerFactory.getLogger(IPluginInstaller.class);
			
	public abstract Result execute(Map<String,String>  customValues);
	
	/**
	 * Replaces the file's content with the whole buffer, since the writer opens with append false.
	 */
	protected void prepareLogFile(String fileName, StringBuilder output) {
		
		try {
			
			FileWriter		writer;
			String	mq_home	= ConfigUtil.getMqHome();
			
			writer	= new FileWriter(new File(mq_home+fileName)  , false);
			
			writer.write(output.toString());
			writer.flush();
			writer.close();
			
			logger.debug("[Info] the log file created is  "+mq_home+fileName);
			
		} catch(IOException exc) {
			logger.debug("Error: Could not write in to the logs("+fileName+") "+exc.getMessage());
		} catch(Exception exc) {
			logger.debug("Error: Could not write in to the logs ("+fileName+")"+exc.getMessage());
		}
	
	}
	
	/**
	 * Removes the log if present; the return value of delete is not checked.
	 */
	protected void deleteLogFile(String fileName) {
		
		try {
			
			String	mq_home	= ConfigUtil.getMqHome();
			File	logfile	= new File(mq_home+fileName);
			if(logfile.exists()) {
				logfile.delete();
				
				logger.debug("[Info] the log file deleted is  "+mq_home+fileName);
			}
			
		} catch(Exception exc) {
			logger.debug("Error: Could not write in to the logs ("+fileName+")"+exc.getMessage());
		}
	
	}

}
