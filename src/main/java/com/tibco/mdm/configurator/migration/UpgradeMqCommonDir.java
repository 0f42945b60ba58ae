/*
 * Copies common-directory files by running CopyCommonDirFiles from MQ_HOME/bin as a child process,
 * with edition fixed to MDM. migrate sets the static MQ_HOME, clears the previous log, and
 * launches the script with "-from_to" as its argument. It marks failure on a launch exception, a
 * nonzero exit code, or an exception marker in the output. All text goes into a local buffer,
 * which prepareLogFile appends to MQ_HOME plus fileName.
 */
package com.tibco.mdm.configurator.migration;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

public class UpgradeMqCommonDir implements IMigrate{
	
	static String  MQ_HOME=null;
	static String fileName = "/log/mdmCommonDir.log";
	static AFFLogger logger = AFFLoggerFactory.getLogger(UpgradeMqCommonDir.class);
	
	
	@Override
	public Result migrate(String fromVersion, String toVersion, Map<String, String> customValues) {
		
		long start = System.currentTimeMillis();
		// Starts false and becomes true only after the process has started, so an exception during
		// setup or launch leaves it false.
		boolean result = false;
		MQ_HOME = customValues.get("MQ_HOME");
		
		StringBuilder output = new StringBuilder();
		logger.debug(" UpgradeMqCommonDir : from Version -"+fromVersion+" to Version -"+toVersion);
		output.append(" UpgradeMqCommonDir : from Version -").append(fromVersion).append(" to Version -").append(toVersion);
		
		// Must follow the MQ_HOME assignment, since it builds the log path from it.
		deleteLogFile();
		
		
		try{
			
			ArrayList<String> arguments = new ArrayList<String>();
			int index = 0;
			
			// For fromVersion 82 and toVersion 83 this gives "-82_83".
			StringBuilder version = new StringBuilder().append("-").append(fromVersion).append("_").append(toVersion);

			String commandArgs[] = null;
			if(osType.equalsIgnoreCase("WIN")){
				String command = MQ_HOME+"/bin/CopyCommonDirFiles.bat";
				arguments.add(index++, "cmd.exe");
				arguments.add(index++, "/c");
				arguments.add(index++, command);
				arguments.add(index, version.toString());
				commandArgs = arguments.toArray(new String[0]);
			}else{
				String command = MQ_HOME+"/bin/CopyCommonDirFiles.sh";
				commandArgs = new String[]{"sh", "-c", "\"$0\" \"$@\"", command, version.toString()};
			}
			ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
			Map<String, String> env = processbuilder.environment();
			env.put("MQ_HOME",MQ_HOME);
			// mqpath and MQ_COMMON_DIR both carry the new common dir; the old one goes in
			// oldmqpath.
			env.put("mqpath", customValues.get("MQ_COMMON_DIR"));
			env.put("MQ_CONFIG_FILE",customValues.get("MQ_CONFIG_FILE"));
			env.put("NODE_ID", ConfigUtil.getNodeID());
			env.put("MQ_COMMON_DIR",customValues.get("MQ_COMMON_DIR"));
			env.put("MQ_LOG",MQ_HOME+"/log");
			env.put("oldmqpath",customValues.get("oldMQ_Common"));
			env.put("edition","MDM");
			env.put("ISCONFIGURATOR", "true");
			
			// Runs the script with MQ_HOME as its working directory, and merges stderr into stdout
			// so that one loop reads all output.
			processbuilder.directory(new File(MQ_HOME));
			processbuilder.redirectErrorStream(true);
			Process process = processbuilder.start();
			result = true;
			BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String currentLine;
			// exception markers in the script output mark the copy as failed
			while ((currentLine = inStream.readLine()) != null) {
				if (currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")) {
					result = false;
				}
				output.append("\n").append(currentLine);
		
	        }
			
			// Output is drained before waiting, so waitFor returns the exit code after the script
			// has finished writing.
			if (0 != process.waitFor()) {
				result = false;
			}
			
			BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			 while ((currentLine = errStream.readLine()) != null) {
						if (currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")) {
							result = false;
						}
						output.append("\n").append(currentLine);
			}
			
			inStream.close();
			errStream.close();
			
		}catch(Exception exc){
			result = false;
			exc.printStackTrace();
			output.append("ERROR :- ").append(exc.getMessage());

			}
		long end = System.currentTimeMillis();
		output.append("\n Time taken for copying common dir files :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end-start)).append("ms");
		prepareLogFile(output);
		return new Result(result, fileName);
	
		
	}

	
	@Override
	public void prepareLogFile(StringBuilder output) {
		try {
			String Mq_home = MQ_HOME;
			FileWriter writer = new FileWriter(new File(Mq_home+fileName), true);
			writer.write(output.toString());
			writer.flush();
			writer.close();
			logger.debug("[Info] the log file created is  " + Mq_home+fileName);
		} catch (IOException exc) {
			logger.debug("Error: Could not write in to the logs("+fileName+") " + exc.getMessage());

		} catch (Exception exc) {
			logger.debug("Error: Could not write in to the logs (" + fileName + ")" + exc.getMessage());

		}

	}
	
	/**
	 * Removes a log from a previous run if present; any exception is logged and swallowed.
	 */
	private void deleteLogFile() {
		try {
			File logfile = new File(MQ_HOME + fileName);
			if (logfile.exists()) {
				logger.debug("[Info] log file deleted.");
				logfile.delete();
			}
			logger.debug("[Info] the log file deleted is  "+MQ_HOME+fileName);
		} catch (Exception exc) {
			logger.debug("Error: Could not write in to the logs (" + fileName + ")" + exc.getMessage());

		}
		
	}

}
