/*
 * Carries one migration step's outcome: a success flag and the log file path relative to MQ_HOME.
 * Prototype scope makes each getBean return a fresh object, and the setters return this for
 * chaining.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl.migration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
@Scope("prototype")
public class Result
{
	private boolean installed;
	private String logFile;

	public Result()
	{

	}

	public Result(boolean installed, String log)
	{
		setInstalled(installed);
		setLogFile(log);
	}

	public boolean isInstalled()
	{
		return installed;
	}

	public Result setInstalled(final boolean installed)
	{
		this.installed = installed;
		return this;
	}

	public String getLogFile()
	{
		return logFile;
	}

	public Result setLogFile(final String logFile)
	{
		this.logFile = logFile;
		return this;
	}
}
