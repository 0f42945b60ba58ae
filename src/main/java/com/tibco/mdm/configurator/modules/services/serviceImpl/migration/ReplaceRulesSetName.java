/*
 * Runs the replacerules script against an older install's common directory, except when upgrading
 * from 82 to 83, where it only logs that no work is needed. The public migrate resets logsBuffer,
 * sets the static MQ_HOME, deletes the previous log and checks that oldMQ_Common is a directory.
 * It then calls the two-argument migrate, whose exit code and output markers decide the outcome.
 * The buffer is appended to MQ_HOME plus fileName and the outcome is returned as a Result.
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
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ReplaceRulesSetName implements IMigrate{
	private static String MQ_HOME=null;
	private static final String fileName="/log/ReplaceRulesSetName.log";

	static AFFLogger logger = AFFLoggerFactory.getLogger(ReplaceRulesSetName.class);
	/**
	 * Replaced by a new buffer at the start of each public migrate call, so one run's log never
	 * carries earlier text.
	 */
	private StringBuilder logsBuffer = null;

	@Resource
	private ApplicationContext applicationContext;
	@Override
	public Result migrate(final String fromVersion, final String toVersion, final Map<String, String> customValues) {
		final long start = System.currentTimeMillis();
		logsBuffer = new StringBuilder();
		logger.debug(" ReplaceRulesSetName :- from version - "+fromVersion+" to version - "+toVersion);
		logsBuffer.append(" ReplaceRulesSetName :- from version - ").append(fromVersion).append(" to version - ").append(toVersion);
		MQ_HOME=customValues.get("MQ_HOME");
		boolean result = true;
		
		deleteLogFile();
		
		// A null oldMQ_Common makes the File constructor throw NullPointerException out of
		// migrate.
		File commonDir = new File(customValues.get("oldMQ_Common"));
		
		// Also true for a missing path, since isDirectory is false when nothing exists there.
		if(!commonDir.isDirectory())
		{
			logsBuffer.append("\n ERROR :- the given old MqCommon directory is INVALID ");
			result = false;
		}
		else {
			final StringBuilder version = new StringBuilder().append("-").append(fromVersion).append("_").append(toVersion);
			// For example, fromVersion "82" with toVersion "83" gives "-82_83", which skips the
			// script and reports success; the match ignores case.
			if("-82_83".equalsIgnoreCase(version.toString()))
			{
				logsBuffer.append("\n INFO :- migration of replacerules is not needed when migrating from 8.2 version. ");
				result = true;
			}
			else
			{
				result = migrate(version.toString(), customValues);
			}
		}

		
		final long end = System.currentTimeMillis();
		logsBuffer.append("\n Time taken for migrating Replace rules names :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end-start)).append("ms");
		prepareLogFile(logsBuffer);
		return applicationContext.getBean(Result.class).setInstalled(result).setLogFile(fileName);
	}

	/**
	 * Returns true only when the script starts, exits 0 and prints neither failure marker; a
	 * "Usage:" line is not treated as failure here.
	 */
	public boolean migrate(final String version, final Map<String, String> customValues)
	{
		try
		{
			boolean result = true;
			final List<String> arguments = new ArrayList<String>();
	        int index = 0;
	        String command;
	        String[] commandArgs = null;

	        if(osType.equalsIgnoreCase("WIN"))
	        {
		        command = MQ_HOME+"/bin/replacerules.bat";
		        arguments.add(index++, "cmd.exe");
	            arguments.add(index++, "/c");
		        arguments.add(index++, command);
		        arguments.add(index, version);
		        commandArgs = arguments.toArray(new String[0]);
	        }else
	        {
		        command = MQ_HOME + "/bin/replacerules.sh";
		        commandArgs = new String[]{"sh", command, version};
	        }


			final ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);

			final Map<String, String> env = processbuilder.environment();
			env.put("MQ_HOME", MQ_HOME);
			env.put("edition", customValues.get("softwareEdition"));
			// mqpath carries the old common dir; a null in any customValues value makes put throw,
			// and the catch turns that into false.
			env.put("mqpath", customValues.get("oldMQ_Common"));
			env.put("OLD_MQ_HOME", customValues.get("OLD_MQ_HOME"));
			env.put("MQ_COMMON_DIR", customValues.get("MQ_COMMON_DIR"));
			env.put("MQ_LOG", MQ_HOME+"/log");
			env.put("NODE_ID", ConfigUtil.getNodeID());
			env.put("ISCONFIGURATOR", "true");

			// MQ_HOME becomes the working directory, so relative paths inside the script resolve
			// there.
			processbuilder.directory(new File(MQ_HOME));
			// Merged streams, read to the end before waitFor, keep the child from blocking on a
			// full pipe.
			processbuilder.redirectErrorStream(true);

			final Process process = processbuilder.start();
			String currentLine;

			final BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while((currentLine = inStream.readLine()) != null) {
				if(currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")){
					result = false;
				}
				logsBuffer.append("\n").append(currentLine);
			}
			// A non-zero exit fails the run even if no marker was printed.
			if(0 != process.waitFor()){
				result = false;
			}

			final BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while((currentLine = errStream.readLine()) != null) {
				if(currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")){
					result = false;
				}
				logsBuffer.append("\n").append(currentLine);
			}

			inStream.close();
			errStream.close();

			return result;
		}
		catch(final Exception exc)
		{
			// Exceptions are recorded in logsBuffer and returned as false instead of being thrown.
			exc.printStackTrace();
			logsBuffer.append("\n Exception Occured :- ").append(exc.getMessage());
			return false;
		}
    }
	/*
	 * Method for preparing log file
	 */
	@Override
	public void prepareLogFile(final StringBuilder output) {
		try {
			final String Mq_home = MQ_HOME;
			// Append mode; only IOException is caught, so any other exception escapes to the
			// caller.
			final FileWriter writer = new FileWriter(new File(Mq_home + fileName), true);
			writer.write(output.toString());
			writer.flush();
			writer.close();
			logger.debug("[Info] the log file created is  " + Mq_home + fileName);
		} catch(final IOException exc) {
			logger.debug("Error: Could not write in to the logs(" + fileName + ") " + exc.getMessage());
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
