/*
 * Static helpers for a configuration tool. They find the newest plugin version folder under
 * MQ_HOME/plugins, and read and write text files in UTF-8 or the platform charset. They also copy,
 * back up, roll and delete files and folders, rewrite scripts with a regular expression, count
 * marker lines while copying a log, and stream a file into a servlet response. Most methods catch
 * their own exceptions and report through the shared logger or a caller-supplied StringBuilder, so
 * callers learn of a failure from a return value, an appended message or the log.
 * replaceTableSpaceName chains copyDirectory with the private recursive rewrite, and many methods
 * release streams through closeStream.
 */
package com.tibco.mdm.configurator.modules.services.utlities;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.controllers.PluginsHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.parsers.DOMParser;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A utility class, with the functions utilised by other classes.
 */
public class ConfigUtil {

    /**
     * Used as the separator in every path this class concatenates, whatever OS_TYPE says;
     * java.io.File accepts forward slashes on Windows too.
     */
    public static final String SEP = "/";
    /**
     * Sentinel that readFile returns on any failure, so callers compare against it. It is not
     * final, so a reassignment changes what readFile returns.
     */
    public static String ERROR = "error";
    /**
     * Evaluated once at class load from os.name, upper-cased. Names starting with WIN give "WIN",
     * names starting with Z/OS give "z/OS", and anything else gives "OTHER".
     */
    public static String OS_TYPE = (System.getProperty("os.name").toUpperCase().startsWith("WIN")) ? "WIN" : ((System.getProperty("os.name").toUpperCase().startsWith("Z/OS")) ? "z/OS" : "OTHER");

    public static AFFLogger logger = AFFLoggerFactory.getLogger(ConfigUtil.class);

    /**
     * A JVM system property takes precedence over an environment variable of the same name; the
     * result is null when neither is set.
     */
    public static String getEnvValue(String property) {
        String value = System.getProperty(property);
        if (null == value) {
            value = System.getenv(property);
        }
        return value;
    }

    /**
     * Utility method, to return the base environment or the location of the folder, where gdsn plugin is installed.
     *
     * @return
     */
    public static String getGDSNHome() {
        // Built from MQ_HOME, but the returned value leaves MQ_HOME off, so callers must prefix it
        // themselves.
        String plugin_dir = PluginsHandler.getMQ_HOME() + SEP + "plugins";
        String plugin_name = null;
        String latestVersion = null;

        // Any exception, such as a non-numeric version value, ends the scan. The method then
        // returns whichever folder was chosen before the failure, or null.
        try {
            File pluginDir = new File(plugin_dir);
            //if the plugin folder is not there...
            if (!pluginDir.exists()) {
                logger.debug(" MDM plugins are not installed. ");
                return null;
            }

            //locating the GDSN folder
            for (File pluginsFile : pluginDir.listFiles()) {
                if ("GDSN".equalsIgnoreCase(pluginsFile.getName())) {
                    plugin_name = pluginsFile.getName();
                }
            }

            //Parsing all the available versions, and will detect the latest version.
            File pluginHome = new File(plugin_dir + SEP + plugin_name);
            if (pluginHome.isDirectory()) {
                File[] gdsnVersionFolders = pluginHome.listFiles();
                int majorVersion = 0;
                int minorVersion = 0;
                int subMinorVersion = 0;

                // A candidate folder counts only when it holds venus_gdsn_version.properties as a
                // regular file; other entries are skipped.
                for (File versionFolder : gdsnVersionFolders) {
                    String dirName = versionFolder.getName();
                    File versionPropFile = new File(versionFolder.getAbsolutePath() + "/venus_gdsn_version.properties");
                    //if props file is not available, moving to the next one.
                    if (!versionPropFile.exists() || !versionPropFile.isFile()) {
                        continue;
                    }

                    // A missing key parses as 0, but a value with surrounding spaces such as " 5"
                    // makes parseInt throw, because getVersionDetailsFromProp does not trim.
                    Map<String, String> versionDetails = getVersionDetailsFromProp(versionPropFile);
                    // The first folder with a properties file seeds the comparison; every later
                    // one must be strictly newer to replace it.
                    if (null == latestVersion) {
                        latestVersion = dirName;
                        majorVersion = Integer.parseInt((null == versionDetails.get("MAJOR_VERSION")) ? "0" : versionDetails.get("MAJOR_VERSION"));
                        minorVersion = Integer.parseInt((null == versionDetails.get("MINOR_VERSION")) ? "0" : versionDetails.get("MINOR_VERSION"));
                        subMinorVersion = Integer.parseInt((null == versionDetails.get("PATCH_NUMBER")) ? "0" : versionDetails.get("PATCH_NUMBER"));
                    } else {
                        int cMajorVersion = Integer.parseInt((null == versionDetails.get("MAJOR_VERSION")) ? "0" : versionDetails.get("MAJOR_VERSION"));
                        int cMinorVersion = Integer.parseInt((null == versionDetails.get("MINOR_VERSION")) ? "0" : versionDetails.get("MINOR_VERSION"));
                        int cSubMinorVersion = Integer.parseInt((null == versionDetails.get("PATCH_NUMBER")) ? "0" : versionDetails.get("PATCH_NUMBER"));

                        // Versions compare as major, then minor, then patch. With 2.1.5 chosen, a
                        // candidate 2.3.0 wins on minor (1 < 3), 3.0.0 wins on major, and a second
                        // 2.1.5 loses. Ties keep whichever folder listFiles returned first.
                        if (majorVersion < cMajorVersion) {
                            latestVersion = dirName;
                            majorVersion = cMajorVersion;
                            minorVersion = cMinorVersion;
                            subMinorVersion = cSubMinorVersion;
                        } else if (majorVersion == cMajorVersion) {
                            if (minorVersion < cMinorVersion) {
                                latestVersion = dirName;
                                majorVersion = cMajorVersion;
                                minorVersion = cMinorVersion;
                                subMinorVersion = cSubMinorVersion;
                            } else if (minorVersion == cMinorVersion) {
                                if (subMinorVersion < cSubMinorVersion) {
                                    latestVersion = dirName;
                                    majorVersion = cMajorVersion;
                                    minorVersion = cMinorVersion;
                                    subMinorVersion = cSubMinorVersion;
                                }
                            }

                        }
                    }

                }
            }
        } catch (Exception exc) {
            logger.error(" Exception has occured :- " + exc.getMessage());
        }
        // Example result: "/plugins/GDSN/<version folder>". This is relative to MQ_HOME and always
        // starts with the separator.
        if (null != latestVersion) return SEP + "plugins" + SEP + plugin_name + SEP + latestVersion;
        else return latestVersion;
    }

    /**
     * Reads the MAJOR_VERSION, MINOR_VERSION and PATCH_NUMBER values from the version properties file.
     *
     * @param versionPropFile
     * @return
     */
    public static Map<String, String> getVersionDetailsFromProp(File versionPropFile) {
        // Reads the file by plain text matching, not java.util.Properties. Only the three keys
        // below are ever stored, and missing ones are simply absent from the map.
        Map<String, String> versionDetails = new HashMap<String, String>();
        BufferedReader inStream = null;
        try {
            inStream = new BufferedReader(new InputStreamReader(new FileInputStream(versionPropFile)));
            String currentLine;
            while ((currentLine = inStream.readLine()) != null) {

                // contains() matches the key anywhere in the line, including commented-out lines.
                // A later matching line overwrites an earlier value.
                if (currentLine.contains("MAJOR_VERSION")) {
                    // The value is the text between the first and second '=' and is not trimmed. A
                    // matching line without '=' throws, and the catch ends the read with the
                    // values gathered so far.
                    versionDetails.put("MAJOR_VERSION", currentLine.split("=")[1]);
                }
                if (currentLine.contains("MINOR_VERSION")) {
                    versionDetails.put("MINOR_VERSION", currentLine.split("=")[1]);
                }
                if (currentLine.contains("PATCH_NUMBER")) {
                    versionDetails.put("PATCH_NUMBER", currentLine.split("=")[1]);
                }
            }
        } catch (Exception exc) {
            logger.error("error due to " + exc);
        } finally {
            closeStream(inStream);
        }
        return versionDetails;
    }

    /**
     * Returns the file's lines joined with newlines. The result starts with a newline and has no
     * trailing one, and an empty file gives "".
     */
    public static String getFileContent(String inputFile) {
        StringBuilder content = new StringBuilder();
        BufferedReader inputStream = null;
        try {
            inputStream = new BufferedReader(new FileReader(inputFile));
            String aLine = null;
            while ((aLine = inputStream.readLine()) != null) {
                content.append("\n").append(aLine);
            }
        } catch (Exception exc) {
            // On failure the error text is appended to the returned content instead of thrown, so
            // callers receive whatever lines were read plus the message.
            content.append("\n Exception occured while getting the file content :-").append(exc.getMessage());
            logger.error("error due to " + exc);
        } finally {
            closeStream(inputStream);
        }
        return content.toString();
    }

    /**
     * the below method will rename every file under the given file or folder to a timestamped backup name
     *
     * @param destFile,
     * @param output
     */
    public static void createBackUpFile(File destFile, StringBuilder output) {
        // Recurses depth-first. Directories themselves are never renamed; only regular files are
        // renamed.
        if (destFile.isDirectory()) {
            output.append("\n\nParshing folder ...").append(destFile.getAbsolutePath()).append("\n");
            if (!destFile.exists()) {
                return;
            }

            File[] subFolders = destFile.listFiles();
            for (int i = 0; i < subFolders.length; i++) {
                File sub = subFolders[i];
                createBackUpFile(sub, output);
            }
        } else if (destFile.isFile()) {
            if (destFile.exists()) {
                // The backup name is the absolute path with the current epoch milliseconds
                // appended directly, with no separator; for example "a.xml" becomes "a.xml"
                // followed by the digits. Each file takes its own timestamp.
                File renameTo = new File(destFile.getAbsolutePath() + (new Date()).getTime());
                output.append("\n\t Creating backup of :- ").append(destFile.getName()).append(" to :-").append(renameTo.getAbsolutePath());
                // A failed rename is only recorded in output; the original stays in place and the
                // walk continues.
                if (!destFile.renameTo(renameTo)) {
                    output.append("\n\t can not create backup of :- ").append(destFile.getName());
                }
            }
        }
    }

    /**
     * The below method will copy the files (not the sub folders) of source folder to target folder.
     * if the replace option is set to true, the system will overwrite then files already available in target folder
     *
     * @param sourceFolder
     * @param destinationfolder
     * @param logger
     * @param replace
     */
    public static void copyOnlyFiles(File sourceFolder, File destinationfolder, StringBuilder logger, boolean replace) {
        // The logger parameter here is a StringBuilder that collects progress text. It shadows the
        // static logger field.
        try {
            if (sourceFolder.isDirectory()) {
                logger.append("\n\nParsing ...").append(sourceFolder.getAbsolutePath()).append("\n");
                // mkdir creates one level only, so the parent of destinationfolder must already
                // exist.
                if (!destinationfolder.exists()) {
                    destinationfolder.mkdir();
                }

                File[] subFolders = sourceFolder.listFiles();
                for (int i = 0; i < subFolders.length; i++) {
                    File sub = subFolders[i];
                    logger.append("\n" + sub.getAbsolutePath());
                    // Only non-directory entries are passed to the recursive call, which copies
                    // them through the file branch below; subfolders are not descended.
                    if (!sub.isDirectory()) {
                        logger.append("\nDirectory.." + sub.getAbsolutePath());
                        copyOnlyFiles(sub, new File(destinationfolder + SEP + sub.getName()), logger, replace);
                    }
                }
            } else if (sourceFolder.isFile()) {
                // Copies when the target is absent, or overwrites it when replace is true. The
                // delete first clears the old file; FileOutputStream would truncate it anyway.
                if (!destinationfolder.exists() || replace) {
                    destinationfolder.delete();
                    logger.append("\n\t Adding :- ").append(destinationfolder.getName()).append(" ( path :- ").append(destinationfolder.getAbsolutePath()).append(")");
                    // 8 KB (8192 bytes) is used both as the buffer sizes and as the read array
                    // length.
                    final int COPY_CHUNK_SIZE = 1024 * 8;
                    FileInputStream source = new FileInputStream(sourceFolder);
                    FileOutputStream destination = new FileOutputStream(destinationfolder);
                    BufferedInputStream buffInStream = new BufferedInputStream(source, COPY_CHUNK_SIZE);
                    BufferedOutputStream buffOutStream = new BufferedOutputStream(destination, COPY_CHUNK_SIZE);
                    try {
                        int bytesRead = 0;
                        byte byteBuff[] = new byte[COPY_CHUNK_SIZE];
                        while ((bytesRead = buffInStream.read(byteBuff)) > 0) {
                            buffOutStream.write(byteBuff, 0, bytesRead);
                        }
                        buffOutStream.flush();
                    } finally {
                        buffInStream.close();
                        buffOutStream.close();
                        source.close();
                        destination.close();
                    }
                }

            }
        } catch (Exception exc) {
            exc.printStackTrace();
            logger.append("\n exception occured..").append(exc.getMessage());
        }
    }

    /**
     * Copies the whole tree, subfolders included, and never overwrites a target file that already
     * exists. replaceTableSpaceName relies on this.
     */
    public static void copyDirectory(File sourceFolder, File destinationfolder, StringBuilder logger) {
        try {
            if (sourceFolder.isDirectory()) {
                logger.append("\n\nParsing ...").append(sourceFolder.getAbsolutePath()).append("\n");
                // Parents are created before children during the recursion, so single-level mkdir
                // is enough below the top-level target, whose parent must exist.
                if (!destinationfolder.exists()) {
                    destinationfolder.mkdir();
                }
                File[] subFolders = sourceFolder.listFiles();
                for (int i = 0; i < subFolders.length; i++) {
                    File sub = subFolders[i];
                    copyDirectory(sub, new File(destinationfolder + SEP + sub.getName()), logger);
                }
            } else if (sourceFolder.isFile()) {
                if (!destinationfolder.exists()) {
                    logger.append("\n\t Adding :- ").append(destinationfolder.getName()).append(" ( path :- ").append(destinationfolder.getAbsolutePath()).append(")");
                    final int COPY_CHUNK_SIZE = 1024 * 8;
                    FileInputStream source = new FileInputStream(sourceFolder);
                    FileOutputStream destination = new FileOutputStream(destinationfolder);
                    BufferedInputStream buffInStream = new BufferedInputStream(source, COPY_CHUNK_SIZE);
                    BufferedOutputStream buffOutStream = new BufferedOutputStream(destination, COPY_CHUNK_SIZE);
                    try {
                        int bytesRead = 0;
                        byte byteBuff[] = new byte[COPY_CHUNK_SIZE];
                        while ((bytesRead = buffInStream.read(byteBuff)) > 0) {
                            buffOutStream.write(byteBuff, 0, bytesRead);
                        }
                        buffOutStream.flush();
                    } finally {
                        buffInStream.close();
                        buffOutStream.close();
                        source.close();
                        destination.close();
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            logger.append("\n exception occured..").append(exc.getMessage());
        }
    }

    /**
     * The below method would return the time in the format of hours:minutes:seconds.milliseconds
     *
     * @param milliSeconds
     * @return
     */
    public static String getTimeStringForMilliSeconds(long milliSeconds) {
        // Example: 3723456 ms gives millInsec 3723, milli 456, seconds 3723 % 60 = 3, minutes
        // (3723 % 3600) / 60 = 2 and hours 1, so the result is "1:2:3.456".
        long milli = 0;
        long millInsec = milliSeconds / 1000;

        int secChange = 0;
        int minChange = 0;
        int hourChange = 0;

        try {
            milli = (milliSeconds % 1000);
            secChange = (int) (millInsec % 60);
            minChange = (int) ((millInsec % 3600) / 60);
            hourChange = (int) (millInsec / 3600);
        } catch (Exception exc) {
            return (milliSeconds + " in ms");
        }
        // Parts are not zero-padded, so 5 ms prints as "0:0:0.5". Hours keep growing past 24.
        return hourChange + ":" + minChange + ":" + secChange + "." + milli;
    }

    /**
     * Keeps numbered copies of fileName, with .1 the newest. Existing .n files shift up by one,
     * and the current file is then copied to .1. Returns true or rethrows after printing the stack
     * trace.
     */
    public static boolean fileBackupByIncrementNum(String fileName) throws Exception {
        try {
            boolean done = false;
            File originalFileName = new File(fileName);
            int counter = 1; //used to track the number of log files present
            //the below loop will help in listing the number of files present where the file name starts with logFileName
            while (!done) {
                File file = new File(fileName);
                if ((file.isFile()) && (!file.exists())) {
                    done = true;
                } else {
                    String fileName2 = fileName + "." + counter;
                    File newFile = new File(fileName2);
                    if ((!newFile.isFile()) || (!newFile.exists())) {
                        done = true;
                    } else {
                        counter++;
                    }
                }
            }

            //now rolling over old files if there is more than one
            while (counter > 1) {
                counter--;
                File file = new File(fileName + "." + (counter));
                // A failed rename aborts the rollover with an exception, leaving the files renamed
                // so far in place.
                if (!file.renameTo(new File(fileName + "." + (counter + 1)))) {
                    throw new Exception("Exception:--Can Not Rename the file " + fileName + "." + (counter + 1));
                }
            }

            //finally the counter is set to 1. copy the original fileName to a file with .1
            if (1 == counter) {
                fileName = originalFileName.getAbsolutePath();
                // The .1 slot was just vacated, so createNewFile normally succeeds. copyFiles then
                // overwrites it with append false. If the original is missing, copyFiles only logs
                // the error and .1 stays empty.
                if (new File(fileName + ".1").createNewFile()) {
                    copyFiles(fileName, fileName + ".1", false);
                }
            }

        } catch (Exception exc) {
            exc.printStackTrace();
            throw exc;
        }
        return true;
    }

    /**
     * the below method will copy the contents from inputFile to outputFile by reading chunk of bytes and writing.
     * the append property can be used to overwrite or append to the outputfile
     *
     * @param inputFile
     * @param outputFile
     * @param append
     */

    public static void copyFiles(String inputFile, String outputFile, boolean append) {
        // Byte-for-byte copy in 8 KB chunks. With append true the bytes are added to the end of
        // outputFile; otherwise it is truncated first.
        try {
            final int COPY_CHUNK_SIZE = 1024 * 8;
            FileInputStream source = new FileInputStream(inputFile);
            FileOutputStream destination = new FileOutputStream(outputFile, append);
            BufferedInputStream buffInStream = new BufferedInputStream(source, COPY_CHUNK_SIZE);
            BufferedOutputStream buffOutStream = new BufferedOutputStream(destination, COPY_CHUNK_SIZE);
            try {
                int bytesRead = 0;
                byte byteBuff[] = new byte[COPY_CHUNK_SIZE];
                while ((bytesRead = buffInStream.read(byteBuff)) > 0) {
                    buffOutStream.write(byteBuff, 0, bytesRead);
                }
                buffOutStream.flush();
            } finally {
                buffInStream.close();
                buffOutStream.close();
                source.close();
                destination.close();
            }
        } catch (Exception exc) {
            // Failures are only logged, so callers cannot tell a failed copy from a successful
            // one.
            logger.error("error copyFiles " + exc.getMessage());
        }
    }

    /**
     * Same lookup order as getEnvValue, with "Member1" as the fallback, so the result is never
     * null.
     */
    public static String getNodeID() {
        String NODE_ID = System.getProperty("NODE_ID");
        if (null == NODE_ID) {
            NODE_ID = System.getenv("NODE_ID");
        }
        if (null == NODE_ID) {
            NODE_ID = "Member1";
        }
        return NODE_ID;
    }

    /**
     * System property, then environment variable, then the fixed default below, so the result is
     * never null.
     */
    public static String getNlsLangForOracle() {
        String nlsLang = System.getProperty("NLS_LANG");
        if (null == nlsLang) {
            nlsLang = System.getenv("NLS_LANG");
        }
        if (null == nlsLang) {
            nlsLang = "AMERICAN_AMERICA.UTF8";
        }
        return nlsLang;
    }

    /**
     * Rewrites the files under sourceFolder in place, using copies kept under backupPath as input.
     * Because copyDirectory never overwrites backups, a repeated call starts again from the first
     * backup and not from already-rewritten files.
     */
    public static void replaceTableSpaceName(String sourceFolder, String backupPath, String searchString, String replaceString, StringBuilder logs) {
        logger.debug("Changing the tablespace names in folder :- " + sourceFolder + ": backup :" + backupPath);

        // A null builder is replaced so copyDirectory can append to it; those messages are then
        // not returned to the caller.
        if (null == logs) {
            logs = new StringBuilder();
        }
        //creating a backup folder, the default copy will not write the files, if the same is available
        copyDirectory(new File(sourceFolder), new File(backupPath), logs);

        //parsing the files now
        parseFileForTableSpaceReplace(sourceFolder, backupPath, searchString, replaceString, logs);
    }

    /**
     * Walks the backup tree and mirrors each relative path into the source tree. Backup files are
     * read and the same-named source files are overwritten with the rewritten text.
     */
    private static void parseFileForTableSpaceReplace(String sourceFolder, String backupPath, String searchString, String replaceString, StringBuilder logs) {
        File ddlDirectory = new File(backupPath);
        if (ddlDirectory.isDirectory()) {
            File[] fileNames = ddlDirectory.listFiles();
            for (int index = 0; index < fileNames.length; index++) {
                if (fileNames[index].isFile()) {
                    replaceTextInScripts(backupPath + SEP + fileNames[index].getName(), sourceFolder + SEP + fileNames[index].getName(), searchString, replaceString);
                } else if (fileNames[index].isDirectory()) {
                    parseFileForTableSpaceReplace(sourceFolder + SEP + fileNames[index].getName(), backupPath + SEP + fileNames[index].getName(), searchString, replaceString, logs);
                }
            }
        }
    }

    /**
     * The below method will return true if the gdsn is installed under the MQ_HOME/plugins/GDSN
     *
     * @return
     */
    public static boolean isGDSNInstalled() {
        // Looks only at a folder named exactly GDSN; getGDSNHome matches that name ignoring case.
        // It returns true at the first version subfolder holding the properties file.
        try {
            File gdsnHome = new File(PluginsHandler.getMQ_HOME() + SEP + "plugins" + SEP + "GDSN");
            if (gdsnHome.isDirectory()) {
                File[] gdsnVersionsHome = gdsnHome.listFiles();
                for (int incr = 0; incr < gdsnVersionsHome.length; incr++) {
                    if (gdsnVersionsHome[incr].isDirectory()) {
                        //checking for venus_gdsn_version.properties, will determine the fact that gdsn is installed
                        File venusProperties = new File(gdsnVersionsHome[incr].getAbsolutePath() + SEP + "venus_gdsn_version.properties");
                        if (venusProperties.isFile() && venusProperties.exists()) {
                            return true; //we got one, no need to parse all the folder listing.
                        }
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return false;
    }

    /**
     * The below method will return true if the software edition under the ConfigValues.xml is GDSN
     * (configValues.xml>Group>typeName SoftwareEditionType).
     *
     * @return
     */
    public static boolean isGDSNEnabled() {
        // The edition is read from MQ_HOME/config/ConfigValues.xml on each call; nothing is
        // cached.
        File configValuesFile = new File(PluginsHandler.getMQ_HOME() + SEP + "config" + SEP + "ConfigValues.xml");

        FileInputStream fis = null;
        try {
            // Create a namespace resolver and register the config namespace
            SimpleNamespaceContext context = new SimpleNamespaceContext();
            // Binding the prefix lets the XPath below match Group elements in that namespace;
            // Group elements in no namespace are not matched.
            context.addNamespace("config", "http://www.tibco.com/mdm/config/confbeans/1.1");

            // parse the ConfigValues.xml
            DOMParser parser = new DOMParser();
            fis = new FileInputStream(configValuesFile);
            parser.parse(new InputSource(fis));
            Document doc = parser.getDocument();

            //and an XPath expression calculator
            XPath expression = new DOMXPath("//config:Group[@typeName='SoftwareEditionType']");
            expression.setNamespaceContext(context);

            List l = expression.selectNodes(doc);
            // Only the first matching Group decides. An empty result makes get(0) throw, which the
            // catch turns into false, as it does for a missing or malformed file.
            Element pNode = (Element) l.get(0);

            if (null == pNode) {
                return false;
            } else if (!"GDSN".equalsIgnoreCase(pNode.getAttribute("typeValue"))) {
                return false;
            }
            return true;
        } catch (Exception exc) {
            logger.error("error due to " + exc);
        } finally {
            closeStream(fis);
        }
        return false;
    }

    /**
     * Applies the pattern line by line, so a match can never span lines. Output lines end with the
     * platform separator and use the platform default charset.
     */
    private static void replaceTextInScripts(String inputFile, String outputFile, String searchString, String replaceString) {
        logger.debug("testing the files");
        BufferedReader inputStream = null;
        BufferedWriter outputStream = null;
        try {
            inputStream = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
            outputStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile)));
            // searchString is a regular expression and replaceString a replacement template in
            // which '$' and '\' are special. For example, search "USERS_TS" with replacement
            // "DATA_TS" turns "TABLESPACE USERS_TS" into "TABLESPACE DATA_TS".
            Pattern dataPattern = Pattern.compile(searchString);
            Matcher dataMatcher = dataPattern.matcher("");
            String aLine = null;
            while (null != (aLine = inputStream.readLine())) {
                // One Matcher is reset per line instead of creating a new matcher for each line.
                dataMatcher.reset(aLine);
                String result = dataMatcher.replaceAll(replaceString);
                outputStream.write(result);
                outputStream.newLine();
            }
            logger.debug("Replaced the file.." + inputFile);
        } catch (Exception exc) {
            logger.error("error due to " + exc);
        } finally {
            closeStream(inputStream);
            closeStream(outputStream);
        }
    }

    /**
     * Returns File.delete's result: false for a missing file or a non-empty directory, and never
     * throws.
     */
    public static boolean deleteFile(String fileName) {
        try {
            File file = new File(fileName);
            return file.delete();
        } catch (Exception exc) {
        }
        return false;
    }

    /**
     * Overwrites fileName with the collected text; a write failure is logged at debug level only.
     */
    public static void prepareLogFile(StringBuilder output, String fileName) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(fileName), false);
            writer.write(output.toString());
            writer.flush();
            logger.debug("[Info] the log file created is  " + fileName);
        } catch (Exception exc) {
            logger.debug("Error: Could not write in to the logs (" + fileName + ")" + exc.getMessage());
        } finally {
            closeStream(writer);
        }
    }

    /**
     * Copies inputFile into outputFile line by line and returns how many lines contain any of the
     * three markers. A line holding two markers counts once.
     */
    public static long errorCount(String inputFile, String outputFile, boolean append, String errorMessage, String errorMessage2, String errorMessage3) {
        int count = 0;

        // The same path ignoring case returns 0 before anything is opened, so the file is not read
        // while being rewritten.
        if (inputFile.equalsIgnoreCase(outputFile)) {
            return count;
        }

        BufferedReader inputStream = null;
        BufferedWriter outputStream = null;
        try {
            File output = new File(outputFile);
            if (!output.exists()) {
                output.createNewFile();
            }
            inputStream = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
            outputStream = new BufferedWriter(new FileWriter(outputFile, append));
            String aLine = null;
            while ((aLine = inputStream.readLine()) != null) {
                // The "" + concatenation turns a null second or third marker into the text "null".
                // A null first marker makes contains throw, and the catch returns the count so
                // far.
                if ((aLine.contains(errorMessage)) || (aLine.contains("" + errorMessage2)) || (aLine.contains("" + errorMessage3))) {
                    count++;
                }
                outputStream.write(aLine);
                outputStream.newLine();
            }
            outputStream.flush();
        } catch (Exception exc) {
            logger.debug("error testing");
            exc.printStackTrace();
        } finally {
            closeStream(inputStream);
            closeStream(outputStream);
        }
        return count;
    }

    /**
     * Headers go on res while the bytes go to the supplied out, which this method flushes but does
     * not close. The flag only switches the content type; the disposition header is the same
     * either way.
     */
    public static boolean downloadFiles(HttpServletResponse res, ServletOutputStream out, boolean bIE55, String fileName) {

        if (logger.isDebugEnabled()) {
            logger.debug("downloading the file " + fileName);
        }
        File file = new File(fileName);
        // The headers are set before the file is opened, so a missing file still leaves them on
        // the response while the method returns false.
        if (bIE55) {
            res.setContentType("application/download; name=\"" + file.getName() + "\"");
            res.setHeader("Content-Disposition", "anything; filename=\"" + file.getName() + "\";");
        } else {
            res.setContentType("application/octet-stream; name=\"" + file.getName() + "\"");
            res.setHeader("Content-Disposition", "anything; filename=\"" + file.getName() + "\";");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("stored the response");
        }
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            int bytesRead = 0;
            byte byteBuff[] = new byte[1024];

            while ((bytesRead = bis.read(byteBuff)) > 0) {
                out.write(byteBuff, 0, bytesRead);
            }
            out.flush();
        } catch (Exception exc) {
            logger.error("error due to " + exc);
            return false;
        } finally {
            closeStream(bis);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(" in the download files Exit");
        }
        return true;
    }

    /**
     * Returns the file name, a path under the given folder; throws when it leads outside that folder.
     */
    public static String checkedFileName(String folder, String fileName) throws IOException {
        // Canonicalizing resolves ".." and symbolic links before the prefix test. For example,
        // folder "/opt/app/" with "../conf/x.xml" resolves to "/opt/conf/x.xml", which lies
        // outside and throws.
        File baseDir = new File(folder).getCanonicalFile();
        // folder and fileName are joined with no separator added, so one of them must supply it.
        File requestedFile = new File(folder + fileName).getCanonicalFile();
        // Path.startsWith compares whole name elements, so "/opt/app2/x" is not treated as inside
        // "/opt/app".
        if (!requestedFile.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Requested file is outside the installation directory: " + fileName);
        }
        // The caller gets back the name exactly as given, not the canonical path.
        return fileName;
    }

    public static boolean isEmptyOrNull(String str) {
        // A string of only whitespace counts as empty.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotEmptyOrNull(String str) {
        return !(isEmptyOrNull(str));
    }

    /**
     * Null is ignored, and a close failure is only logged, so this can sit in finally blocks
     * without replacing the exception being thrown.
     */
    public static void closeStream(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException e) {
                logger.error("Error while closing stream: " + e);
            }
        }
    }

    public static void deleteDirectory(File deleteDirectory) {
        // Contents are removed first because File.delete only removes empty directories; a failed
        // final delete is ignored.
        deleteDirectoryWithFiles(deleteDirectory);
        deleteDirectory.delete();
    }

    /**
     * Depth-first: a subfolder is emptied by recursion before its own delete. For a plain file,
     * listFiles returns null and the resulting exception is logged.
     */
    private static void deleteDirectoryWithFiles(File deleteDirectory) {

        File[] fileList;
        try {
            fileList = deleteDirectory.listFiles();

            for (File file : fileList) {
                if (file.isDirectory()) {
                    deleteDirectoryWithFiles(file);
                }
                file.delete();

            }
        } catch (Exception e) {
            logger.error("Error while deleting directory" + deleteDirectory);

        }
    }

    /**
     * Returns the UTF-8 text with every line terminated by "\n", so CRLF files come back with LF
     * only. Any failure, including a missing file, returns ERROR.
     */
    public static String readFile(final String filePath) {

        final StringBuilder strBuffer;
        BufferedReader in = null;
        FileInputStream fis = null;
        InputStreamReader is = null;
        final File file = new File(filePath);
        try {

            // The thrown exception is caught by the generic handler below, so a missing file also
            // ends with ERROR.
            if (!(file.exists()) || !file.isFile()) {
                logger.error("readFile() : Could not find file '" + filePath + "'");
                throw new Exception("Could not find file '" + filePath + "'");
            }
            fis = new FileInputStream(filePath);
            is = new InputStreamReader(fis, "UTF-8");
            in = new BufferedReader(is);
            strBuffer = new StringBuilder();
            String str = new String();
            while ((str = in.readLine()) != null) {
                // Every line gains "\n", so real content can never equal ERROR exactly: a file
                // containing just "error" returns "error\n", and an empty file returns "".
                strBuffer.append(str).append("\n");
            }
        } catch (final FileNotFoundException fe) {
            logger.error("readFile() : Could not find file '" + filePath + "'" + fe.getMessage());
            return ERROR;

        } catch (final UnsupportedEncodingException ue) {
            logger.error("readFile() : Unsupported encoding found in '" + filePath + "' " + ue.getMessage());
            return ERROR;

        } catch (final IOException ie) {
            logger.error("readFile() : Could not read file '" + filePath + "' " + ie.getMessage());
            return ERROR;

        } catch (final Exception e) {
            logger.error("readFile() : Could not read file '" + filePath + "' " + e.getMessage());
            return ERROR;

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (is != null) {
                    is.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (final IOException e) {
                logger.error("readFile() : Could not close file handler for file '" + filePath + "'");
            }
        }

        return strBuffer.toString();

    }

    /**
     * Replaces the file's content with content encoded as UTF-8. It returns false when opening or
     * writing fails with an IOException.
     */
    public static boolean writeFile(final String filePath, final String content) {

        FileOutputStream fos = null;
        OutputStreamWriter os = null;
        BufferedWriter out = null;

        try {
            fos = new FileOutputStream(filePath);
            os = new OutputStreamWriter(fos, "UTF-8");
            out = new BufferedWriter(os);
            out.write(content);
            out.flush();

        } catch (final FileNotFoundException e) {
            logger.error("saveConfiguration() : Could not find file '" + filePath + "'");
            e.printStackTrace();
            return false;
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (os != null) {
                    os.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (final IOException e) {
                logger.error("writeFile() : Could not close file handler for file '" + filePath + "'");
            }
        }

        return true;

    }

    /**
     * Recursive copy that, unlike copyDirectory, overwrites existing targets and logs nothing. Any
     * src that is not a directory is opened as a file, so a missing src only prints a stack trace.
     */
    public static void copyFolder(File src, File dest) {

        if (src.isDirectory()) {
            // make directory in dest
            if (!dest.exists()) {
                // mkdir creates one level; parents exist because the recursion creates them first,
                // except the parent of the top-level dest.
                dest.mkdir();
            }

            // now for all the inside files and folder
            String files[] = src.list();
            for (String file : files) {

                File srcFile = new File(src, file);
                File destFile = new File(dest, file);

                // recursive copy
                copyFolder(srcFile, destFile);
            }

        } else {

            InputStream in = null;
            OutputStream out = null;
            try {

                in = new FileInputStream(src);
                out = new FileOutputStream(dest);

                byte[] buffer = new byte[1024];

                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                }

            }
        }
    }

}
