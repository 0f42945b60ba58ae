/*
 * Holds one plugin installer's outcome, a success flag and the log path it reports. The setters
 * return this so callers can chain them after getBean, and prototype scope gives each lookup its
 * own instance.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl.addonPlugins;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration("addonResult")
@Scope("prototype")
public class Result {
	public Result(){
		
	}
	private boolean installed;
	private String logFile;
	
	public Result(boolean installed, String log) {
		setInstalled(installed);
		setLogFile(log);
	}
	
	public boolean isInstalled() {
		return installed;
	}
	public Result setInstalled(boolean installed) {
		this.installed = installed;
		return this;
	}
	public String getLogFile() {
		return logFile;
	}
	public Result setLogFile(String logFile) {
		this.logFile = logFile;
		return this;
	}

}
