/*
 * Runs the replacerules script from MQ_HOME/bin as a child process to migrate rule set names, and
 * skips the run for an 82 to 83 upgrade. migrate(from,to,values) sets the static MQ_HOME and a
 * fresh logsBuffer, checks that oldMQ_Common is a directory, and then calls the two-argument
 * migrate. That method launches the script and appends its output to logsBuffer. The buffer is
 * then appended to MQ_HOME plus fileName, and the Result pairs the success flag with that relative
 * name.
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

public class ReplaceRulesSetName implements IMigrate {
	
	private static String MQ_HOME = null;
	private static final String fileName = "/log/ReplaceRulesSetName.log";
	static AFFLogger logger = AFFLoggerFactory.getLogger(ReplaceRulesSetName.class);
	/**
	 * Recreated by each top-level migrate call; the two-argument migrate needs it to be non-null,
	 * so it must be reached through migrate(from,to,values).
	 */
	private StringBuilder logsBuffer = null;

	@Override
	public IMigrate.Result migrate(String fromVersion, String toVersion, Map<String, String> customValues) {
	
		long start = System.currentTimeMillis();
		logsBuffer = new StringBuilder();
		logger.debug(" ReplaceRulesSetName :- from version - "+fromVersion+" to version - "+toVersion);
		logsBuffer.append(" ReplaceRulesSetName :- from version - ").append(fromVersion).append(" to version - ").append(toVersion);
		MQ_HOME = customValues.get("MQ_HOME");
	
		boolean result = true;
		// Uses MQ_HOME, so it must follow the assignment above; prepareLogFile appends, so the old
		// log is removed first.
		deleteLogFile();
		File commonDir = new File(customValues.get("oldMQ_Common"));
		// A path that does not exist also fails isDirectory, so in both cases the INVALID error is
		// logged and the script is skipped.
		if(!commonDir.isDirectory()){
			logsBuffer.append("\n ERROR :- the given old MqCommon directory is INVALID ");
			result = false;
		}else{
			StringBuilder version = new StringBuilder().append("-").append(fromVersion).append("_").append(toVersion);
			// With fromVersion 82 and toVersion 83 the string is "-82_83", so no script runs and
			// the result is true; the comparison ignores case.
			if("-82_83".equalsIgnoreCase(version.toString())){
				logsBuffer.append("\n INFO :- migration of replacerules is not needed when migrating from 8.2 version. ");
				result = true;
			}else{
				result = migrate(version.toString(),customValues);
			}
		}
		long end = System.currentTimeMillis();
		logsBuffer.append("\n Time taken for migrating Replace rules names :- ").append(ConfigUtil.getTimeStringForMilliSeconds(end-start)).append("ms");
		prepareLogFile(logsBuffer);
		return new Result(result,fileName);
		
	}

	/**
	 * Returns false if the launch throws, the exit code is nonzero, or any output line holds
	 * either exception marker; otherwise it returns true.
	 */
	public boolean migrate(String version, Map<String, String> customValues) {
		
		try{
			boolean result = true;
			ArrayList<String> arguments = new ArrayList<String>();
			int index = 0;
			String commandArgs[] = null;
			if(osType.equalsIgnoreCase("WIN")){
				String command = MQ_HOME+"/bin/replacerules.bat";
				arguments.add(index++, "cmd.exe");
				arguments.add(index++, "/c");
				arguments.add(index++, command);
				arguments.add(index, version);
				commandArgs = arguments.toArray(new String[0]);
			}else{
				String command = MQ_HOME+"/bin/replacerules.sh";
				 commandArgs = new String[]{"sh", "-c", "\"$0\" \"$@\"", command, version};
			 }
			 ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
	         Map<String, String> env = processbuilder.environment();
	         env.put("MQ_HOME",MQ_HOME);
			 env.put("edition",customValues.get("softwareEdition"));
			 // The script receives the old common dir as mqpath and the new one as MQ_COMMON_DIR.
			 env.put("mqpath",customValues.get("oldMQ_Common"));
			 env.put("OLD_MQ_HOME",customValues.get("OLD_MQ_HOME"));
			 env.put("MQ_COMMON_DIR",customValues.get("MQ_COMMON_DIR"));
			 env.put("MQ_LOG",MQ_HOME+"/log");
			 env.put("NODE_ID", ConfigUtil.getNodeID());
			 env.put("ISCONFIGURATOR", "true");
			 // The script runs with MQ_HOME as its working directory, so relative paths inside it
			 // resolve there.
			 processbuilder.directory(new File(MQ_HOME));
			 processbuilder.redirectErrorStream(true);
			 Process process = processbuilder.start();
			
			 BufferedReader inStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
			 String currentLine;
			
			 // exception markers in the script output mark the migration as failed
			 while ((currentLine = inStream.readLine()) != null) {
					if (currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")) {
						result = false;
					}
					logsBuffer.append("\n").append(currentLine);
	
			 }
	
			 // Output is drained before waiting, so the exit code is checked after the script has
			 // finished writing.
			 if (0 != process.waitFor()) {
					result = false;
			 }
			
		     BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		     while ((currentLine = errStream.readLine()) != null) {
						if (currentLine.contains("CIM_Migration_Exception") || currentLine.contains("<MqException:")) {
							result = false;
						}
						logsBuffer.append("\n").append(currentLine);
			 }
			inStream.close();
			errStream.close();
			return result;
		}catch(Exception exc){
			exc.printStackTrace();
			logsBuffer.append("\n Exception Occured :- ").append(exc.getMessage());
			return false;
		}
	}

	@Override
	public void prepareLogFile(StringBuilder output) {
		try {
			String Mq_home = MQ_HOME;
			FileWriter writer = new FileWriter(new File(Mq_home + fileName),true);
			writer.write(output.toString());
			writer.flush();
			writer.close();
			logger.debug("[Info] the log file created is  "+Mq_home+fileName);
		} catch (IOException exc) {
			logger.debug("Error: Could not write in to the logs("+fileName+") " + exc.getMessage());

		}

	}
	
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
