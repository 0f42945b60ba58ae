package com.tibco.mdm.configurator.addonPlugins;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.ConfigUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

/**
 *
 * This is the abstract class which must implemented by all add on Plugin Installers. The abstract method execute
 * receives the values which are required for the plugin installation.
 */

public abstract class IPluginInstaller{

	static AFFLogger logger = AFFLoggerFactory.getLogger(IPluginInstaller.class);

	
	/**
	 * 
	 * This is the abstract method must be overridden by add on plugin installers
	 * @param valueProvider key value pairs of the installation options
	 * @return Result
	 * @see IPluginInstaller.Result
	 */
	public abstract Result execute(Map<String,String> valueProvider);
	
	/**
	 * Overwrites MQ home + fileName with the collected output. Failures are only logged, never
	 * thrown, so the caller's Result is unaffected.
	 */
	protected void prepareLogFile(String fileName,StringBuilder output){
		try {
			String mq_home = ConfigUtil.getMqHome();
			FileWriter writer = new FileWriter(new File(mq_home+fileName),false);
			writer.write(output.toString());
			writer.flush();
			writer.close();
			logger.debug("[Info] the log file created is  "+mq_home+fileName);
		} catch (IOException exc) {
			logger.debug("Error: Could not write in to the logs("+fileName+") "+exc.getMessage());		
		} catch (Exception exc) {
			logger.debug("Error: Could not write in to the logs ("+fileName+")"+exc.getMessage());
		}
	}
	
	/**
	 * Any failure is logged and swallowed. A stale log can therefore survive until prepareLogFile
	 * overwrites it.
	 */
	protected void deleteLogFile(String fileName){
	try {
			String mq_home = ConfigUtil.getMqHome();
			File logfile= new File(mq_home+fileName);
			if(logfile.exists()){
				logfile.delete();
				logger.debug("[Info] the log file deleted is  "+mq_home+fileName);
			}
		} catch (Exception exc) {
			logger.debug("Error: Could not write in to the logs ("+fileName+")"+exc.getMessage());
		}
	}
	
	/**
	 * It is a simple class which returns result of plugin installation and log file name of what it has done
	 */
	public static class Result {
		private boolean installed;
		private String logFile;

		public Result(boolean installed, String log) {
			setInstalled(installed);
			setLogFile(log);
		}

		public boolean isInstalled() {
			return installed;
		}

		public void setInstalled(boolean installed) {
			this.installed = installed;
		}

		public String getLogFile() {
			return logFile;
		}

		public void setLogFile(String logFile) {
			this.logFile = logFile;
		}
	}
}
