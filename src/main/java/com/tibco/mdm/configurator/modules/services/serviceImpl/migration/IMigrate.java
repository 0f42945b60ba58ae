/*
 * Contract for a migration step: migrate performs it for a version pair and returns a Result, and
 * prepareLogFile writes its collected output.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl.migration;

import java.util.Map;

public interface IMigrate {
	public Result migrate(String fromVersion, String toVersion, Map<String, String> customValues);
	
	/**
	 * Computed once from the upper-cased os.name prefix: WIN, z/OS or OTHER.
	 */
	final static String osType = System.getProperty("os.name").toUpperCase().startsWith("WIN") ? "WIN" : (System.getProperty("os.name").toUpperCase().startsWith("Z/OS") ? "z/OS" : "OTHER");
	
	final static String SEP = "/";
	
	public void prepareLogFile(StringBuilder output);
	
}
