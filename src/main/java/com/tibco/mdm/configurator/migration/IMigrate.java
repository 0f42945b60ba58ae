package com.tibco.mdm.configurator.migration;

import com.tibco.mdm.configurator.ConfigUtil;

import java.util.Map;

/**
 * One step of the older migration wizard.
 */
public interface IMigrate {

	String osType = ConfigUtil.OS_TYPE;

	Result migrate(String fromVersion, String toVersion, Map<String, String> customValues);

	void prepareLogFile(StringBuilder output);

	/** Whether a step ran through, and its log file. */
	class Result {
		private boolean installed;
		private String logFile;

		public Result(boolean installed, String logFile) {
			this.installed = installed;
			this.logFile = logFile;
		}

		public boolean isInstalled() {
			return installed;
		}

		public String getLogFile() {
			return logFile;
		}

		public void setLogFile(String logFile) {
			this.logFile = logFile;
		}
	}
}
