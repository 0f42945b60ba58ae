/*
 * Runs the CopyCommonDirFiles script, always as the MDM edition, with the new common dir (mqpath)
 * and the old one (oldmqpath) in its environment. migrate sets the static MQ_HOME from
 * customValues and deletes the previous log before starting the script. It then scans the merged
 * output for failure markers, checks the exit code, appends everything to MQ_HOME plus fileName
 * and returns a Result.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl.migration;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UpgradeMqCommonDir implements IMigrate{
	static String MQ_HOME = null;
	static String fileName = "/log/mdmCommonDir.log";

	static AFFLogger logger = AFFLoggerFactory.getLogger(UpgradeMqCommonDir.class);

	@Resource
	private ApplicationContext applicationContext;
	@Override
	public Result migrate(final String fromVersion, final String toVersion, final Map<String, String> customValues) {
		final long start = System.currentTimeMillis();
		// Starts false and becomes true only once the process has started, so a failure while
		// building or starting it reports false.
		boolean result = false;
		MQ_HOME = customValues.get("MQ_HOME");
		final StringBuilder output = new StringBuilder();
		logger.debug(" UpgradeMqCommonDir : from Version -"+fromVersion+" to Version -"+toVersion);
		output.append(" UpgradeMqCommonDir : from Version -").append(fromVersion).append(" to Version -").append(toVersion);
		deleteLogFile();
		try {
			final ArrayList<String> arguments = new ArrayList<String>();
	        int index = 0;
	        // The script's only argument; for example, fromVersion "82" and toVersion "83" give
	        // "-82_83".
	        final StringBuilder version = new StringBuilder().append("-").append(fromVersion).append("_").append(toVersion);
	        String command;
	        String[] commandArgs = null;

	        // On WIN the .bat runs through cmd.exe /c; elsewhere the .sh runs through sh.
	        if (osType.equalsIgnoreCase("WIN"))
	        {
		        command = MQ_HOME + "/bin/CopyCommonDirFiles.bat";
		        arguments.add(index++, "cmd.exe");
	            arguments.add(index++, "/c");
		        arguments.add(index++, command);
		        arguments.add(index, version.toString());
		        commandArgs = arguments.toArray(new String[0]);
	        }
	        else
	        {
		        command = MQ_HOME + "/bin/CopyCommonDirFiles.sh";
		        commandArgs = new String[]{"sh", command, version.toString()};
	        }

	        final ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
	        final Map<String, String> env = processbuilder.environment();
	        env.put("MQ_HOME", MQ_HOME);
	        // Both mqpath and MQ_COMMON_DIR carry the new common dir; a null customValues value
	        // makes put throw, and the catch turns that into false.
	        env.put("mqpath", customValues.get("MQ_COMMON_DIR"));
	        env.put("MQ_CONFIG_FILE", customValues.get("MQ_CONFIG_FILE"));
	        env.put("NODE_ID", ConfigUtil.getNodeID());
	        env.put("MQ_COMMON_DIR", customValues.get("MQ_COMMON_DIR"));
	        env.put("MQ_LOG", MQ_HOME+"/log");
	        env.put("oldmqpath", customValues.get("oldMQ_Common"));
	        // Fixed to MDM whatever softwareEdition says.
	        env.put("edition","MDM");
	        env.put("ISCONFIGURATOR", "true");

	        processbuilder.directory(new File(MQ_HOME));
	        // Merged output is read to the end before waitFor so the child cannot stall on a full
	        // pipe.
	        processbuilder.redirectErrorStream(true);
	        final Process process = processbuilder.start();

	        String currentLine;
	        final BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        result = true;
	        while ((currentLine = inStream.readLine()) != null) {
	        	// A marker anywhere in the output fails the run even when the exit code is 0.
	        	if(currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")){
	        		result = false;
	        	}
	        	output.append("\n").append(currentLine);
	        }

	        if(0 != process.waitFor()){
	        	result = false;
	        }

	        final BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	        while ((currentLine = errStream.readLine()) != null) {
	        	if(currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")){
	        		result = false;
	        	}
	        	output.append("\n").append(currentLine);
	        }

	        inStream.close();
	        errStream.close();

		} catch(final Exception exc) {
			// Any exception is logged into output and reported as false instead of being thrown.
			result = false;
			exc.printStackTrace();
			output.append("ERROR :- ").append(exc.getMessage());
		}
		final long end = System.currentTimeMillis();
		output.append("\n Time taken for copying common dir files :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end-start)).append("ms");
		prepareLogFile(output);
		return applicationContext.getBean(Result.class).setInstalled(result).setLogFile(fileName);
	}

	/*
	 * Method for preparing Output file
	 */
	@Override
	public void prepareLogFile(final StringBuilder output) {
		try {
			final String Mq_home = MQ_HOME;
			// Append mode; deleteLogFile ran first, so the file holds only this run, and write
			// failures are only logged.
			final FileWriter writer = new FileWriter(new File(Mq_home + fileName), true);
			writer.write(output.toString());
			writer.flush();
			writer.close();
			logger.debug("[Info] the log file created is  " + Mq_home + fileName);
		} catch(final IOException exc) {
			logger.debug("Error: Could not write in to the logs(" + fileName + ") " + exc.getMessage());
		} catch (final Exception exc) {
			logger.debug("Error: Could not write in to the logs (" + fileName + ")" + exc.getMessage());
		}
	}
	/*
	 * deletes the existing log file
	 */
	private void deleteLogFile()
	{
		try {
			// Must run after MQ_HOME is set, since the path depends on it.
			final File logfile = new File(MQ_HOME + fileName);
			if(logfile.exists()) {
				logger.debug("[Info] log file deleted.");
				logfile.delete();
			}
			logger.debug("[Info] the log file deleted is  " + MQ_HOME + fileName);
		} catch (final Exception exc) {
			logger.debug("Error: Could not write in to the logs (" + fileName + ")" + exc.getMessage());
		}
	}
}
