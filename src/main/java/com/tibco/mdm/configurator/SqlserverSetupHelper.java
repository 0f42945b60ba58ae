/*
 * Drives SQL Server setup for the configurator by running platform-specific batch or shell scripts
 * under the MQ home directory and judging their text output. doAll is the main path: it creates
 * the database and, only if that succeeded, writes an MDMINSTANCE insert script, runs the install
 * script and copies SQL Server rule directories over the general ones; it then writes the
 * collected output to createDatabase.log and builds an XML summary from the log files.
 * testConnection and createUser each run one script and return "Success" or the last output line
 * that matched an error marker. Every script gets its settings through environment variables, and
 * any line containing "Msg ", "Error:" or the sqlcmd-not-recognized text counts as a failure.
 * getDefaultValues returns a defaults XML file re-serialized as indented text.
 */
package com.tibco.mdm.configurator;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Used as a single shared instance through getInstance; the only per-instance state is the line
 * separator, so every call works from its arguments and the MQ home paths.
 */
public class SqlserverSetupHelper {

    /** The logger. */
    static AFFLogger logger = AFFLoggerFactory.getLogger(SqlserverSetupHelper.class);

    /** The helper. */
    private static SqlserverSetupHelper sqlserverSetupHelper = null;

    /**
     * Returned by testConnection and createUser when no error line was seen, and written into the
     * report's database and seeddata elements.
     */
    private static final String SUCCESS_STRING = "Success";

    /**
     * Separates the generated INSERT statement from the GO batch terminator in MDMInstance.sql.
     */
    private String newLine = System.getProperty("line.separator");

    /**
     * Creates the instance on the first call and returns the stored one on later calls.
     */
    public static SqlserverSetupHelper getInstance() {
        if (null == sqlserverSetupHelper) {
            sqlserverSetupHelper = new SqlserverSetupHelper();
        }
        return sqlserverSetupHelper;
    }

    /**
     * Instantiates a new SQL Server setup helper.
     */
    private SqlserverSetupHelper() {
    }

    /**
     *
     * @param databaseDetails do all the steps required for creating the database, run the install script
     *                        and other scripts that are associated with installation of sql server
     * @return the report of the data base creation (stauts, number of errors during the creation of db)
     */
    public String doAll(SqlServerSetupServlet.DatabaseDetails databaseDetails) {
        logger.debug("doall ");
        // Removes the doAll.log left by an earlier run; the summary names this file as the output
        // log and passes it to each ConfigUtil.errorCount call.
        ConfigUtil.deleteFile(ConfigUtil.getMqHome() + "/db/sqlserver/install/logs/doAll.log");

        // One buffer gathers the script output and messages from every step; it is written to
        // createDatabase.log at the end.
        StringBuilder outputLog = new StringBuilder();
        validateStorageDetails(databaseDetails);
        // The later steps work against the new database, so when createDatabase returns false
        // (script missing, exception, or an error marker in its output) only the log and the
        // summary are produced.
        if (createDatabase(databaseDetails, outputLog)) {
            // MDMInstance.sql is written into the install directory before install runs with that
            // directory as its working directory.
            createMDMInstanceFile(databaseDetails);
            install(databaseDetails, outputLog);
            copySqlServerFiles(outputLog);
        }
        // The log is written even when database creation failed, so the summary can count its
        // error lines.
        prepareLogFile(outputLog);
        return prepareSummaryReport();

    }

    /**
     * Builds a one-row INSERT into MDMINSTANCE with a fresh random UUID as ID and the configured
     * name and description, followed by a GO line, and overwrites MDMInstance.sql with it.
     * Failures are only printed and logged, so doAll carries on to install regardless.
     */
    private void createMDMInstanceFile(SqlServerSetupServlet.DatabaseDetails databaseDetails) {
        try {
            UUID id = UUID.randomUUID();
            StringBuilder sqlGenerator = new StringBuilder();
            // Values pass through escapeSql: a name of O'Brien becomes 'O''Brien' in the
            // statement, and a null description becomes the empty literal ''.
            sqlGenerator.append("Insert into MDMINSTANCE").append(" (ID, NAME, DESCRIPTION)").append(" values (")
            .append("'").append(id.toString()).append("', ")
            .append("'").append(escapeSql(databaseDetails.getMdmInstaceName())).append("', ")
            .append("'").append(escapeSql(databaseDetails.getMdmInstanceDescription())).append("');");
            sqlGenerator.append(newLine);
            sqlGenerator.append("GO");
            sqlGenerator.append(newLine);

            File file = new File(ConfigUtil.getMqHome() + "/db/sqlserver/install/MDMInstance.sql");
            // FileWriter is opened with append false, so any earlier content is truncated and the
            // file holds only this insert.
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(file.getAbsolutePath(), false);
            fileWriter.write(sqlGenerator.toString());
            fileWriter.flush();
            fileWriter.close();
            logger.debug("Created the mdm instance file");
        } catch (Exception exc) {
            exc.printStackTrace();
            logger.debug("Error while creating the ");
        }
    }

    /**
     * Doubles single quotes so the value can be used inside a SQL string literal.
     */
    private static String escapeSql(String value) {
        // Example: a'b becomes a''b, which SQL Server reads back as a'b inside a quoted literal;
        // null yields an empty string.
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Maps each SQL Server rules directory to the general rules directory one level up; being a
     * HashMap, the two copies run in no defined order.
     */
    private void copySqlServerFiles(StringBuilder outputlog) {
        try {
            Map<String, String> sqlserverCopyFiles = new HashMap<String, String>();
            sqlserverCopyFiles.put(ConfigUtil.getMqHome() + "/config/rules/sqlserver", ConfigUtil.getMqHome() + "/config/rules");
            sqlserverCopyFiles.put(ConfigUtil.getMqCommonDir() + "/velosel/rules/sqlserver", ConfigUtil.getMqCommonDir() + "/velosel/rules");
            copySQLFiletoCoreLib(sqlserverCopyFiles, outputlog);

        } catch (Exception exc) {
            exc.printStackTrace();
            // The failure reaches only the output log, and so createDatabase.log, not doAll's
            // return value.
            outputlog.append("\nERROR :- ").append(exc.getMessage());
        }

    }

    /**
     * For each source-to-destination pair, records the copy in the output, backs up what the copy
     * would overwrite, then copies with ConfigUtil.copyDirectory.
     */
    private void copySQLFiletoCoreLib(Map<String, String> copySqlFiles, StringBuilder output) {
        Iterator ite = copySqlFiles.keySet().iterator();
        while (ite.hasNext()) {
            String from = (String) ite.next();
            String to = copySqlFiles.get(from);
            File sourceFile = new File(from);
            File destFile = new File(to);
            output.append("\n Copying sql rules File file from:- ").append(sourceFile.getAbsoluteFile()).append(" : to :-").append(destFile.getAbsolutePath());
            if (destFile.exists()) {
                // When both sides are directories, only destination entries whose names also
                // appear in the source are backed up; e.g. source a.xml, b.xml and destination
                // a.xml, c.xml back up only a.xml. Otherwise the whole destination is backed up.
                if (sourceFile.isDirectory() && destFile.isDirectory()) {
                    File[] subFolders = sourceFile.listFiles();
                    for (File sub : subFolders) {
                        File destSubFile = new File(destFile.getAbsolutePath() + "/" + sub.getName());
                        if (destSubFile.exists()) {
                            ConfigUtil.createBackUpFile(destSubFile, output);
                        }
                    }
                } else {
                    ConfigUtil.createBackUpFile(destFile, output);
                }
            }
            // The copy runs whether or not the destination existed before.
            ConfigUtil.copyDirectory(sourceFile, destFile, output);
        }
    }

    /**
     * @param outputLog write the log into mdmHome + /db/sqlserver/install/logs/createDatabase.log file
     *
     */
    private void prepareLogFile(StringBuilder outputLog) {
        // The previous run's createDatabase.log is removed before this run's output is written to
        // that path.
        ConfigUtil.deleteFile(ConfigUtil.getMqHome() + "/db/sqlserver/install/logs/createDatabase.log");
        ConfigUtil.prepareLogFile(outputLog, ConfigUtil.getMqHome() + "/db/sqlserver/install/logs/createDatabase.log");
    }

    /**
     * @return the summary report of database creation, which contains the status, number of errors and the output log location.
     */
    private String prepareSummaryReport() {
        // Database status comes from createDatabase.log alone, seed data status from every file in
        // the logs directory; both use the same three error markers.
        logger.debug("*** sqlserver prepare error report");
        String databaseCreationLog = ConfigUtil.getMqHome() + "/db/sqlserver/install/logs/createDatabase.log";
        String doAllLogs = ConfigUtil.getMqHome() + "/db/sqlserver/install/logs/doAll.log";
        String databaseCreation = null;
        // Zero matches gives "Success", one or more gives "Error".
        if (0 == ConfigUtil.errorCount(databaseCreationLog, doAllLogs, false, "Msg ", "Error:", "'sqlcmd' is not recognized as an internal or external command")) {
            databaseCreation = SUCCESS_STRING;
        } else {
            databaseCreation = "Error";
        }
        logger.debug("*** database creation :- " + databaseCreation);

        // The logs directory also holds the createDatabase.log just written, so its matches are
        // counted in this total as well.
        long seedDataErrorCount = countErrorsInLogs();
        String seedDataCreation = null;
        if (0 == seedDataErrorCount) {
            seedDataCreation = SUCCESS_STRING;
        } else {
            seedDataCreation = "Error";
        }
        logger.debug("*** seed data creation :- " + seedDataCreation);

        // Example output:
        // <report><database>Success</database><seeddata>Error</seeddata><errors>3</errors><outputLog>MQ_HOME/db/sqlserver/install/logs/doAll.log</outputLog></report>;
        // the errors element holds only the seed data count.
        StringBuilder errorReport = new StringBuilder();
        errorReport.append("<report>");
        errorReport.append("<database>");
        errorReport.append(databaseCreation);
        errorReport.append("</database>");
        errorReport.append("<seeddata>");
        errorReport.append(seedDataCreation);
        errorReport.append("</seeddata>");
        errorReport.append("<errors>");
        errorReport.append(Long.toString(seedDataErrorCount));
        errorReport.append("</errors>");
        errorReport.append("<outputLog>");
        errorReport.append(ConfigUtil.getMqHome()).append("/db/sqlserver/install/logs/doAll.log");
        errorReport.append("</outputLog>");
        errorReport.append("</report>");
        logger.debug("*** errror report:- " + errorReport.toString());
        return errorReport.toString();
    }

    /**
     * Runs the testConnection script with the instance, login name and password, returning
     * "Invalid MQ_HOME" if the script is absent, otherwise "Success", the last matching error
     * line, or the exception text.
     */
    public String testConnection(SqlServerSetupServlet.DatabaseDetails databaseDetails) {
        logger.debug("test connection ... ");
        boolean result = true;
        try {
            ArrayList<String> arguments = new ArrayList<String>();
            int index = 0;
            String command;
            String[] commandArgs = null;
            // On Windows the script runs through cmd.exe /c; elsewhere the script path is handed
            // to sh -c as the command string.
            if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
                command = ConfigUtil.getMqHome() + "/db/sqlserver/configure/testConnection.bat";
                arguments.add(index++, "cmd.exe");
                arguments.add(index++, "/c");
                arguments.add(index++, command);
                commandArgs = arguments.toArray(new String[0]);
            } else {
                command = ConfigUtil.getMqHome() + "/db/sqlserver/configure/testConnection.sh";

                commandArgs = new String[] { "sh", "-c", command };
            }
            // A missing script is taken to mean the MQ home does not point at an installation, and
            // nothing is launched.
            File file = new File(command);
            if (!file.exists()) {
                return "Invalid MQ_HOME";
            }
            // ProcessBuilder's environment starts as a copy of the current process environment, so
            // the child sees that plus the variables added here.
            ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
            Map<String, String> env = processbuilder.environment();
            env.put("INSTANCE", databaseDetails.getInstanceName());
            env.put("SYSDBAUSER", databaseDetails.getLoginName());
            env.put("SYSDBAPASSWORD", databaseDetails.getLoginPassword());
            env.put("ISCONFIGURATOR", "true");
            return executeProcessReturnError(processbuilder);

        } catch (Exception exc) {
            logger.debug("exception...", exc);
            return exc.toString();
        }

    }

    /**
     * Runs the install script with the database and login credentials and returns whether its
     * output was free of error markers. Unlike testConnection, SERVER carries the instance name
     * and INSTANCE carries the database name.
     */
    private boolean install(SqlServerSetupServlet.DatabaseDetails databaseDetails, StringBuilder outputLog) {
        boolean result = true;
        try {
            ArrayList<String> arguments = new ArrayList<String>();
            int index = 0;
            String command;
            String[] commandArgs = null;
            if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
                command = ConfigUtil.getMqHome() + "/db/sqlserver/install/install.bat";
                arguments.add(index++, "cmd.exe");
                arguments.add(index++, "/c");
                arguments.add(index++, command);
                commandArgs = arguments.toArray(new String[0]);
            } else {
                command = ConfigUtil.getMqHome() + "/db/sqlserver/install/install.sh";

                commandArgs = new String[] { "sh", "-c", command };
            }
            File file = new File(command);
            if (!file.exists()) {
                outputLog.append(" \n Invalid MQ_HOME");
                return false;
            }
            ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
            Map<String, String> env = processbuilder.environment();
            env.put("SERVER", databaseDetails.getInstanceName());
            env.put("INSTANCE", databaseDetails.getDbName());

            env.put("SYSDBAUSER", databaseDetails.getDbaName());
            env.put("SYSDBAPASSWORD", databaseDetails.getDbaPass());
            env.put("USER_NAME", databaseDetails.getLoginName());
            env.put("USER_PWD", databaseDetails.getLoginPassword());
            env.put("ISCONFIGURATOR", "true");
            // The script runs from the install directory, where MDMInstance.sql was just written.
            processbuilder.directory(new File(ConfigUtil.getMqHome() + "/db/sqlserver/install"));
            return executeProcess(processbuilder, outputLog);

        } catch (Exception exc) {
            // The exception message is appended to the output log, so it appears in
            // createDatabase.log.
            outputLog.append(exc.getMessage());
            logger.debug("exception...", exc);
            return result;
        }

    }

    /**
     * Starts the process, appends each output line to outputLog, and returns false if any line
     * held an error marker; the exit code is not used for the result.
     */
    private boolean executeProcess(ProcessBuilder processbuilder, StringBuilder outputLog) throws Exception {
        boolean result = true;
        // With stderr merged into stdout, getErrorStream yields no data, so the second read loop
        // below ends at once.
        processbuilder.redirectErrorStream(true);
        Process process = processbuilder.start();
        BufferedReader inStream = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
        // read the process output
        String currentLine = null;
        // Output is read to the end before waitFor, so the child never stalls on a full pipe while
        // this thread waits.
        while ((currentLine = inStream.readLine()) != null) {
            // Example: a line such as Msg 1801, Level 16 contains "Msg " and sets the result to
            // false; reading continues so the whole output is still logged.
            if (currentLine.contains("Msg ") || currentLine.contains("Error:") || currentLine.contains("'sqlcmd' is not recognized as an internal or external command")) {
                result = false;
            }

            outputLog.append("\n").append(currentLine);
        }
        BufferedReader errStream = new BufferedReader(
                new InputStreamReader(process.getErrorStream()));
        // read the process error output
        while ((currentLine = errStream.readLine()) != null) {
            outputLog.append("\n").append(currentLine);
            if (currentLine.contains("Msg ") || currentLine.contains("Error:") || currentLine.contains("'sqlcmd' is not recognized as an internal or external command")) {
                result = false;
            }
        }

        process.waitFor();
        inStream.close();
        errStream.close();
        return result;
    }

    /**
     * Same reading as executeProcess, but lines go to the debug log instead of a buffer; the last
     * line matching a marker is kept and returned, or "Success" if none matched. If two lines
     * match, the second is returned.
     */
    private String executeProcessReturnError(ProcessBuilder processbuilder) throws Exception {
        boolean result = true;
        String errorMessage = null;
        processbuilder.redirectErrorStream(true);
        Process process = processbuilder.start();
        BufferedReader inStream = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
        // read the process output
        String currentLine = null;
        while ((currentLine = inStream.readLine()) != null) {
            if (currentLine.contains("Msg ") || currentLine.contains("Error:") || currentLine.contains("'sqlcmd' is not recognized as an internal or external command")) {
                result = false;
                errorMessage = currentLine;

            }

            logger.debug("\n" + currentLine);
        }

        // waitFor comes after stdout is drained; stderr is merged, so the later loop reads
        // nothing.
        process.waitFor();

        BufferedReader errStream = new BufferedReader(
                new InputStreamReader(process.getErrorStream()));
        // read the process error output
        while ((currentLine = errStream.readLine()) != null) {
            logger.debug("\n" + currentLine);
            if (currentLine.contains("Msg ") || currentLine.contains("Error:") || currentLine.contains("'sqlcmd' is not recognized as an internal or external command")) {
                result = false;
                errorMessage = currentLine;
            }
        }
        inStream.close();
        errStream.close();

        if (result) {
            errorMessage = SUCCESS_STRING;
        }
        return errorMessage;

    }

    /**
     * Runs the database creation script, passing credentials, the SQL Server home and two storage
     * definitions as numbered variables (1 for data, 2 for log). Returns whether the output was
     * free of error markers.
     */
    private boolean createDatabase(SqlServerSetupServlet.DatabaseDetails databaseDetails, StringBuilder outputLog) {
        try {
            ArrayList<String> arguments = new ArrayList<String>();
            int index = 0;
            String command;
            String[] commandArgs = null;
            if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
                command = ConfigUtil.getMqHome() + "/db/sqlserver/configure/CreateDatabaseFromConfigurator.bat";
                arguments.add(index++, "cmd.exe");
                arguments.add(index++, "/c");
                arguments.add(index++, command);
                commandArgs = arguments.toArray(new String[0]);
            } else {
                command = ConfigUtil.getMqHome() + "/db/sqlserver/configure/CreateDatabaseFromConfigurator.sh";

                commandArgs = new String[] { "sh", "-c", command };
            }
            File file = new File(command);
            if (!file.exists()) {
                outputLog.append(" \n Invalid MQ_HOME");
                return false;
            }
            ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
            Map<String, String> env = processbuilder.environment();
            env.put("SERVER", databaseDetails.getInstanceName());
            env.put("INSTANCE", databaseDetails.getDbName());

            env.put("SYSDBAUSER", databaseDetails.getDbaName());
            env.put("SYSDBAPASSWORD", databaseDetails.getDbaPass());
            env.put("USER_NAME", databaseDetails.getLoginName());
            env.put("USER_PWD", databaseDetails.getLoginPassword());
            env.put("ISCONFIGURATOR", "true");
            // The storage map must hold "Primary" and "Logstorage"; a missing entry, or any null
            // value put into the environment, throws NullPointerException, caught below so the
            // method returns false.
            SqlServerSetupServlet.StorageDetails primary = databaseDetails.getStorageValues().get("Primary");
            env.put("STORAGE_NAME1", primary.getStorageName());
            env.put("FILE_NAME1", primary.getStorageLocation());
            // Sizes pass as plain decimal text, e.g. a minimum of 100 becomes "100".
            env.put("MIN_SIZE1", String.valueOf(primary.getMinSize()));
            env.put("MAX_SIZE1", String.valueOf(primary.getMaxSize()));
            env.put("SQLSERVER_HOME", databaseDetails.getDbHome());
            SqlServerSetupServlet.StorageDetails logDetails = databaseDetails.getStorageValues().get("Logstorage");

            env.put("STORAGE_NAME2", logDetails.getStorageName());
            env.put("FILE_NAME2", logDetails.getStorageLocation());
            env.put("MIN_SIZE2", String.valueOf(logDetails.getMinSize()));
            env.put("MAX_SIZE2", String.valueOf(logDetails.getMaxSize()));
            // The script runs from the configure directory, where it is located.
            processbuilder.directory(new File(ConfigUtil.getMqHome() + "/db/sqlserver/configure"));
            return executeProcess(processbuilder, outputLog);

        } catch (Exception exc) {
            // The prefix contains the "Error:" marker that the summary passes to
            // ConfigUtil.errorCount when checking createDatabase.log.
            outputLog.append("\nError: ").append(exc.getMessage());
            logger.debug("exception...", exc);
            return false;
        }

    }

    /**
     * Runs the user creation script with the DBA credentials plus the login name and password; the
     * return values have the same forms as testConnection. No working directory is set, so the
     * script starts in this process's current directory.
     */
    public String createUser(SqlServerSetupServlet.DatabaseDetails databaseDetails) {
        logger.debug("create User ... ");
        boolean result = true;
        try {
            ArrayList<String> arguments = new ArrayList<String>();
            int index = 0;
            String command;
            String[] commandArgs = null;
            if (ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")) {
                command = ConfigUtil.getMqHome() + "/db/sqlserver/configure/CreateUserFromConfigurator.bat";
                arguments.add(index++, "cmd.exe");
                arguments.add(index++, "/c");
                arguments.add(index++, command);
                commandArgs = arguments.toArray(new String[0]);
            } else {
                command = ConfigUtil.getMqHome() + "/db/sqlserver/configure/CreateUserFromConfigurator.sh";

                commandArgs = new String[] { "sh", "-c", command };
            }
            File file = new File(command);
            if (!file.exists()) {
                return "Invalid MQ_HOME";
            }
            ProcessBuilder processbuilder = new ProcessBuilder(commandArgs);
            Map<String, String> env = processbuilder.environment();
            env.put("INSTANCE", databaseDetails.getInstanceName());
            env.put("SYSDBAUSER", databaseDetails.getDbaName());
            env.put("SYSDBAPASSWORD", databaseDetails.getDbaPass());
            env.put("USER_NAME", databaseDetails.getLoginName());
            env.put("USER_PWD", databaseDetails.getLoginPassword());
            env.put("ISCONFIGURATOR", "true");

            return executeProcessReturnError(processbuilder);

        } catch (Exception exc) {
            logger.debug("exception...", exc);
            return exc.toString();
        }

    }

    public boolean validateStorageDetails(SqlServerSetupServlet.DatabaseDetails databaseDetails) {
        logger.debug("validate storage details...");
        return false;
    }

    /**
     * @return the number of errors in the install log files
     */
    private long countErrorsInLogs() {
        // Returns 0 when the logs directory does not exist; otherwise the sum of
        // ConfigUtil.errorCount over each regular file in it.
        logger.debug("*** in count Errors in logs");
        long totalnumCount = 0;
        File directory = new File(ConfigUtil.getMqHome() + "/db/sqlserver/install/logs");
        if (directory.isDirectory()) {
            File[] filenames = directory.listFiles();
            // Files are sorted by last-modified time, oldest first, so a file written at time 1000
            // is checked before one written at 2000.
            Arrays.sort(filenames, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {

                    return Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified()));
                }
            });

            logger.debug("*** the list is .." + filenames.length);
            File temp = new File(ConfigUtil.getMqHome() + "/db/sqlserver/install/logs/doAll.log");
            for (int i = 0; i < filenames.length; i++) {
                logger.debug("*** filename ****" + filenames[i]);
                // Subdirectories are skipped; only regular files are counted.
                if (filenames[i].isFile()) {
                    // Each count is passed doAll.log with the true flag, unlike the false flag
                    // used for the database status check.
                    totalnumCount += ConfigUtil.errorCount(filenames[i].getAbsolutePath(), temp.getAbsolutePath(), true, "Msg ", "Error:", "'sqlcmd' is not recognized as an internal or external command");
                }
            }
        }
        return totalnumCount;
    }

    /**
     * @param xmlFilename the defaults file to read, or null for the bundled SQLSERVER.xml
     * @return the defaults document as an indented XML string, or the error message on failure
     */
    public String getDefaultValues(String xmlFilename) {

        // A null name selects the bundled SQLSERVER.xml under the configurator web app; any other
        // value is opened as a path.
        try {
            logger.debug(" getDefaultValues sql server. "+xmlFilename);
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are switched off, so the parser does not
            // load files or URLs that the document's DTD refers to.
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            File fileName = null;
            if(null == xmlFilename) {
                fileName = new File(ConfigUtil.getMqHome() + "/configurator/tomcat/webapps/config/JSXAPPS/config/xml/SQLSERVER.xml");
            }else {
                fileName = new File(xmlFilename);
            }
            Document doc = builder.parse(fileName);

            // serialize the document into a string
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // "indent" is the standard JAXP output key, asking the transformer to line-break and
            // indent elements.
            transformer.setOutputProperty("indent", "yes");
            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            logger.debug(" getDefaultValues sql server. "+result.getWriter().toString());
            // The transformer's defaults keep the XML declaration, so the returned string starts
            // with it.
            return result.getWriter().toString();
        } catch (Exception exc) {
            exc.printStackTrace();
            logger.error("Error in getDefaultValues: "+exc.getMessage());
            // On failure the caller gets the exception message instead of XML; this is null when
            // the exception carries no message.
            return exc.getMessage();
        }
    }
}
