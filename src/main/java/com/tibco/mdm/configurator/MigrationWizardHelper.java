/*
 * Backs a migration wizard: it fills an XML template of default values, runs the chosen migration
 * steps and reports their outcome as XML strings. One instance, made by getInstance, reads the
 * install root and database home variables once and loads MigrationWizard.xml from the root's bin
 * directory into migrationValues, a map from category name to MigrationValue. getDefaultValues
 * parses a template, passes the same DOM through four setters and then serializes it.
 * startMigration looks up implementation class names in migrationValues, builds them by
 * reflection, runs them in a fixed order and turns their results into either a fatal message or a
 * full report. MQ_HOME and migrationValues are static and shared by all these calls, and
 * startMigration replaces MQ_HOME with the value it is passed.
 */
package com.tibco.mdm.configurator;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.migration.IMigrate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every field is static, so the singleton and the static helpers work from the same MQ_HOME and
 * migrationValues.
 */
public class MigrationWizardHelper {

    /**
     * Shared by the static helpers too; most calls check the level first, so message strings are
     * only built when that level is on.
     */
    static AFFLogger             logger               = AFFLoggerFactory.getLogger(MigrationWizardHelper.class);
    /**
     * Created on the first getInstance call and then reused.
     */
    private static MigrationWizardHelper        migrationWizardHelper        = null;
    /**
     * Install root, set from ConfigUtil in the constructor and later replaced by startMigration
     * from its map. After that, getMqHome, changeFirstAttemptState and prepareComponentsResult all
     * use the replaced value. Null when no root is known.
     */
    private static String        MQ_HOME              = null;
    /**
     * Database homes read from the environment in the constructor; setDBHomeInDocument uses the
     * first non-null one in the order Oracle, DB2, SQL Server.
     */
    private static String        ORACLE_HOME          = null;
    private static String        DB2_HOME             = null;
    private static String        SQLSERVER_HOME       = null;
    /**
     * Read from the MQ_COMMON_DIR variable; setMQHomeValues offers it as the previous version's
     * common directory when it differs from the current install's.
     */
    private static String        MQ_COMMON            = null;
    
    /**
     * Fixed once at class initialization; getDefaultValues reads it only when it is passed a null
     * file name.
     */
    private static String migrationValueXml = MQ_HOME+"/configurator/tomcat/webapps/config/JSXAPPS/config/xml/SampleMigration.xml";
    
    /**
     * Category name to MigrationValue, filled by getMigrationValuesFromXML and null until that
     * file is read. Entries are stored with put rather than setProperty, so they must be read with
     * get, because getProperty returns null for values that are not Strings.
     */
    private static Properties    migrationValues      = null;
    
    /**
     * Returns the shared map itself rather than a copy, so a change made through it is seen by
     * every caller; null if MigrationWizard.xml was never loaded.
     */
    public Properties getMigrationValues(){
        return migrationValues;
    }

    /**
     * Reached only through getInstance. The settings file is read only when ConfigUtil supplies an
     * install root. With no root, migrationValues stays null: the version setters then leave the
     * template as it is, and startMigration has no categories to look up.
     */
    private MigrationWizardHelper() {
        final String methodSignature = "MigrationWizardHelper()";
        System.getProperties();
        
        MQ_HOME = ConfigUtil.getMqHome();

        if (null == MQ_HOME) {
            if (logger.isDebugEnabled()) {
                logger.debug(null, methodSignature, null, "MQ_HOME environmental variable not defined");

            }
        }
        else {
            getMigrationValuesFromXML();
        }
        
        ORACLE_HOME = ConfigUtil.getEnvValue("ORACLE_HOME");
        DB2_HOME = ConfigUtil.getEnvValue("DB2_HOME");
        MQ_COMMON = ConfigUtil.getEnvValue("MQ_COMMON_DIR");
        SQLSERVER_HOME = ConfigUtil.getEnvValue("SQLSERVER_HOME");
    }

    /**
     * Uses a plain null check. The constructor's environment reads and file load therefore run on
     * the first call only, and later changes to the environment are not picked up by the instance.
     */
    public static MigrationWizardHelper getInstance() {
        final String methodSignature = "getInstance()";

        if (logger.isDebugEnabled()) {
            logger.debug(null, methodSignature, null, " getInstance object of MigrationWizardHelper. ");
        }

        if (null == migrationWizardHelper) {
            migrationWizardHelper = new MigrationWizardHelper();
        }

        return migrationWizardHelper;
    }

    // keeps the parser from resolving external entities
    private static void disableExternalEntities(DocumentBuilderFactory dbf) throws ParserConfigurationException {
        // setFeature throws ParserConfigurationException when the parser lacks a feature. Each
        // caller lets this reach its own catch block, so an unsupported feature means the file is
        // not read at all.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
    }

    /**
     * Returns the filled template as indented XML text. Setter order matters: setMQHomeValues
     * writes the install directory name into newVersion's first Version value, and
     * setCurrentVersion, run after it, overwrites that value whenever migrationValues is loaded.
     * Any failure, such as a missing element that one of the setters expects, is caught, and the
     * exception's message (possibly null) is returned in place of XML, so callers receive a plain
     * string either way.
     */
    public String getDefaultValues(String xmlFilename) {

        final String methodSignature = "getDefaultValues(String)";

        try {

            if (logger.isDebugEnabled()) {
                logger.debug(null, methodSignature, null, " getDefaultValues MigrationWizardHelper. " + xmlFilename);
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();

            File fileName = null;

            if (null == xmlFilename) {
                fileName = new File(migrationValueXml);
            }
            else {
                fileName = new File(xmlFilename);
            }

            Document doc = db.parse(fileName);

            setDBHomeInDocument(doc);
            setMQHomeValues(doc);
            setSupportedVersion(doc);
            setCurrentVersion(doc);

            TransformerFactory tranFactory = TransformerFactory.newInstance();
            Transformer transFormer = tranFactory.newTransformer();
            transFormer.setOutputProperty(OutputKeys.INDENT, "yes");

            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(doc);
            transFormer.transform(source, result);

            if (logger.isDebugEnabled()) {

                logger.debug(null, methodSignature, null, " getDefaultValues MigrationWizardHelper. " + result.getWriter().toString());
            }

            return result.getWriter().toString();

        }
        catch (Exception exc) {

            exc.printStackTrace();

            if (logger.isErrorEnabled()) {
                logger.error(null, methodSignature, null, "Error in getDefaultValues: ", exc);
            }
            return exc.getMessage();
        }

    }

    /**
     * Drops the first-attempt flag from memory and from MigrationWizard.xml. The in-memory remove
     * runs before the try, so migrationValues must already be loaded. In the file, each matching
     * Category (name compared ignoring case) loses its name attribute but keeps the element
     * itself. getMigrationValuesFromXML skips categories that have no name, so the flag is also
     * absent on the next load. The file is then rewritten in place without indentation.
     */
    public void changeFirstAttemptState() {
        final String methodSignature = "changeFirstAttemptState()";
        migrationValues.remove("migration.wizard.firstAttempt");
        try{
            // Built from the current MQ_HOME, so after startMigration this is the file under the
            // root passed to it, which need not be the one loaded at start-up.
            File migrationValuesFile = new File(MQ_HOME+"/bin/MigrationWizard.xml");
            if( migrationValuesFile.exists() && !migrationValuesFile.isDirectory())
            {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                disableExternalEntities(dbf);
                DocumentBuilder db = dbf.newDocumentBuilder();
               
                Document doc = db.parse(migrationValuesFile);                        

                NodeList nodes = doc.getElementsByTagName( "Category" );

                // Every Category whose name matches is changed, not just the first one.
                for(int i = 0; i < nodes.getLength(); i++) {
                    Element element = (Element)nodes.item(i);
                    
                    if( "migration.wizard.firstAttempt".equalsIgnoreCase(element.getAttribute("name")))
                    {
                        element.removeAttribute("name");
                        if (logger.isDebugEnabled()) {
                            logger.debug(null, methodSignature, null, "the first attempt key is removed from the file " );
                        }
                    }

                }

                // Write errors are logged here and not rethrown. A failed write therefore leaves
                // the flag removed in memory while the file still holds it.
                try {
                    TransformerFactory tranFactory = TransformerFactory.newInstance();
                    Transformer aTransformer = tranFactory.newTransformer();
                    Source src = new DOMSource(doc);
                    Result dest = new StreamResult(MQ_HOME+"/bin/MigrationWizard.xml");
                    aTransformer.transform(src, dest);            
                }
                catch (Exception e) {
                    if (logger.isErrorEnabled()) {
                        logger.error(null, methodSignature, null, "Stream error : ", e);
                    }
                }
            }
            else if (logger.isDebugEnabled()) {
                logger.debug(null, methodSignature, null, "{} is an invalid file.",migrationValuesFile.getAbsolutePath());
            }
        }catch(Exception e){
            if (logger.isErrorEnabled()) {
                logger.error(null, methodSignature, null, "Stream error : ", e);
            }
            e.printStackTrace();
        }
    }    
    
    /**
     * Writes one database home into the template's first DBHome element, with Oracle ahead of DB2
     * and DB2 ahead of SQL Server. For example, with only DB2_HOME=/opt/db2 and SQLSERVER_HOME
     * set, the text becomes /opt/db2. When none is set the text is emptied, so no template default
     * remains. The template must contain a DBHome element; otherwise the call fails and
     * getDefaultValues returns the error message.
     */
    private void setDBHomeInDocument(Document doc){
        
        final String methodSignature = "setDBHomeInDocument(Document)";

        String dbHome = null;

        if( null != ORACLE_HOME){
            dbHome = ORACLE_HOME;
        }else if( null != DB2_HOME ){
            dbHome = DB2_HOME;
        }else if ( null != SQLSERVER_HOME ){
            dbHome = SQLSERVER_HOME;
        }
        
        NodeList databaseNodes = doc.getElementsByTagName("DBHome");
        Element dbHomeNode = (Element)databaseNodes.item(0);
        
        if( null != dbHome ){
            dbHomeNode.setTextContent(dbHome);
            if (logger.isDebugEnabled()) {
                logger.debug(null, methodSignature, null, "database home is: {}", dbHome);
            }
        }else {
            dbHomeNode.setTextContent("");
        }
        
        NodeList sqlinstanceNodes = doc.getElementsByTagName("SQLInstance");
        
        // When ConfigUtil.OS_TYPE is anything other than WIN (compared ignoring case), the first
        // SQLInstance element is detached from its parent; on WIN the template's element is left
        // untouched. Only the first match is removed.
        if( !ConfigUtil.OS_TYPE.equalsIgnoreCase("WIN")
                && sqlinstanceNodes.getLength() > 0 ){
            Node sqlinstance = sqlinstanceNodes.item(0);
            sqlinstance.getParentNode().removeChild(sqlinstance);
        }
        
        
    }
    
    /**
     * Fills PreviousVersion/Version from the cim.support.version category. The path down to the
     * first value element is resolved before the null check, so the template needs that element
     * even when nothing is loaded. Once values are loaded, the category must exist. An empty value
     * list leaves the template's value text as it was.
     */
    private void setSupportedVersion(Document doc){
        
        final String methodSignature = "setSupportedVersion(Document)";

        Element previousVersion = (Element)doc.getElementsByTagName("PreviousVersion").item(0);
        Element version = (Element)previousVersion.getElementsByTagName("Version").item(0);
        Element valueElement = (Element)version.getElementsByTagName("value").item(0);
        
        if (null == migrationValues) {
            return; // no MigrationWizard.xml was read: no versions to offer
        }
        MigrationValue versionValues =(MigrationValue)migrationValues.get("cim.support.version");
        Object[] values=versionValues.getValues().toArray();
        // Values are compared as Strings, not as numbers: ["9.0", "10.0", "8.1"] sorts to "10.0",
        // "8.1", "9.0".
        Arrays.sort(values);
        int index=0;
        for(Object supportedVersion:values){
            if (logger.isDebugEnabled()) {
                logger.debug(null, methodSignature, null, "CIM supported versions.:::{}",supportedVersion);
            }
            
            // The first sorted value goes into the existing value element; each later one becomes
            // a new value element appended after Version's other children.
            if( index==0){
                valueElement.setTextContent((String)supportedVersion);
            }else{
                Element childNode = doc.createElement("value");
                childNode.setTextContent((String)supportedVersion);
                version.appendChild(childNode);
            }
            index++;
        }
    }
    
    /**
     * Same steps as setSupportedVersion, applied to newVersion/Version with the cim.latest.version
     * category. Because getDefaultValues calls this after setMQHomeValues, the first sorted latest
     * version replaces the install directory name that setMQHomeValues put in the first value
     * element. Any further versions are appended as additional value elements.
     */
    private void setCurrentVersion(Document doc){
        
        final String methodSignature = "setCurrentVersion(Document)";

        Element currentVersion = (Element)doc.getElementsByTagName("newVersion").item(0);
        Element version = (Element)currentVersion.getElementsByTagName("Version").item(0);
        Element valueElement = (Element)version.getElementsByTagName("value").item(0);
        
        if (null == migrationValues) {
            return; // no MigrationWizard.xml was read: no versions to offer
        }
        MigrationValue versionValues =(MigrationValue)migrationValues.get("cim.latest.version");
        Object[] values=versionValues.getValues().toArray();
        // Also in lexical String order, so with several entries the smallest string lands in the
        // existing element.
        Arrays.sort(values);
        int index=0;
        for(Object supportedVersion:values){
            if (logger.isDebugEnabled()) {
                logger.debug(null, methodSignature, null, "CIM supported versions.:::{}",supportedVersion);
            }
            
            if( index==0){
                valueElement.setTextContent((String)supportedVersion);
            }else{
                Element childNode = doc.createElement("value");
                childNode.setTextContent((String)supportedVersion);
                version.appendChild(childNode);
            }
            index++;
        }
    }
    
    
    /**
     * Adds to the caller's map every direct subdirectory of directory that holds a file named
     * venus_version.properties, keyed by directory name, with its absolute path as the value. An
     * argument that is missing or is not a directory adds nothing.
     */
    static void populatePreviousVersionsMap(File directory,Map<String,String> previousVersion){
        if(directory.exists() && directory.isDirectory()) {
            File[] oldVersionDirs = directory.listFiles();
            for (int i = 0; i < oldVersionDirs.length; i++) {
                File tempFile = oldVersionDirs[i];
                // The current install is left out only when a subdirectory's absolute path equals
                // MQ_HOME as an exact string.
                if(tempFile.isDirectory() && !tempFile.getAbsolutePath().equals(MQ_HOME) ) {
                    File[] file = tempFile.listFiles();
                    for (int j =0;j<file.length;j++) {
                        // Only the presence of the marker file is checked; its contents are not
                        // read here.
                        if(file[j].getName().equals("venus_version.properties")) {
                            String version = tempFile.getName();
                            String path = tempFile.getAbsolutePath();
                            // A same-named directory found in a later scan overwrites the earlier
                            // entry, because the key is only the name.
                            previousVersion.put(version,path);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills newVersion from MQ_HOME and PreviousVersion from directories found near it. For
     * MQ_HOME=/opt/mdm/9.0, the version is 9.0, InstalledPath is /opt/mdm/9.0, configValue is
     * /opt/mdm/9.0/config/ConfigValues.xml, and commonDir is /opt/mdm/9.0/common if that directory
     * exists, else empty. With MQ_HOME null, those newVersion fields keep the template's text,
     * except commonDir, which is emptied.
     */
    private void setMQHomeValues(Document doc){
        
        final String methodSignature = "setMQHomeValues(Document)";
        
        String currentVersion = "";
        String currentPath="";

        Map<String,String> previousVersion = new HashMap<String,String>();

        // With MQ_HOME null this is new File(""), whose exists() is false, so
        // detectPreviousVersion scans nothing.
        File mqHomeDir = new File(null == MQ_HOME ? "" : MQ_HOME);
        
        // set the existing home values..

        if( null == MQ_HOME ){
            if (logger.isDebugEnabled()) {
                logger.debug(null, methodSignature, null, "MQ_HOME is not available.");
            }
        }else{
            currentPath = MQ_HOME;
            currentVersion = mqHomeDir.getName();
        }

        // set the current version values in the document
        Element newVersion = (Element)doc.getElementsByTagName("newVersion").item(0);
        
        if( !"".equals(currentPath) ){
            Element installedPathNode = (Element)newVersion.getElementsByTagName("InstalledPath").item(0);
            installedPathNode.setTextContent(currentPath);

            Element configValue = (Element)newVersion.getElementsByTagName("configValue").item(0);
            configValue.setTextContent(currentPath+"/config/ConfigValues.xml");
        }
        
        // Asked even when currentPath is empty; only a true answer changes GDSN, so false leaves
        // the template's text.
        if( MigrationWizardServlet.isGdsnInstalled(currentPath)){
            Element gdsnNode = (Element)newVersion.getElementsByTagName("GDSN").item(0);
            gdsnNode.setTextContent("true");
        }
        
        if( !"".equals(currentVersion)){
            Element versionNode = (Element)newVersion.getElementsByTagName("Version").item(0);
            Element valueNode = (Element)versionNode.getElementsByTagName("value").item(0);
            valueNode.setTextContent(currentVersion);
        }
        
        if( !"".equals(currentPath) ){
            Element commonDirNode = (Element)newVersion.getElementsByTagName("commonDir").item(0);
            File mqcommonDirExists = new File (currentPath+"/common");
            if( mqcommonDirExists.exists() ){                
                commonDirNode.setTextContent(currentPath+"/common");
            }else{
                commonDirNode.setTextContent("");
            }
        }else{
            Element commonDirNode = (Element)newVersion.getElementsByTagName("commonDir").item(0);
            commonDirNode.setTextContent("");
        }
            

        // get old version..
        Element oldVersion = (Element)doc.getElementsByTagName("PreviousVersion").item(0);
        // Belongs to PreviousVersion, not to the newVersion element handled above.
        Element installedPathNode = (Element)oldVersion.getElementsByTagName("InstalledPath").item(0);
        
        Element oldConfigValue = (Element)oldVersion.getElementsByTagName("configValue").item(0);
        oldConfigValue.setTextContent("");
        
        Element oldCommonDirNode = (Element)oldVersion.getElementsByTagName("commonDir").item(0);
        oldCommonDirNode.setTextContent("");

        // The previous common directory is offered only when MQ_COMMON differs, ignoring case,
        // from the current install's common path. With MQ_HOME=/opt/mdm/9.0, an MQ_COMMON of
        // /opt/mdm/common is written, while /OPT/MDM/9.0/COMMON gives an empty value.
        if( null != MQ_COMMON && !( (currentPath+"/common").equalsIgnoreCase(MQ_COMMON) ) ){
            Element commonDirNode = (Element)oldVersion.getElementsByTagName("commonDir").item(0);
            commonDirNode.setTextContent(MQ_COMMON);
        }else{
            Element commonDirNode = (Element)oldVersion.getElementsByTagName("commonDir").item(0);
            commonDirNode.setTextContent("");
        }
        
            
        // Collects candidate previous installs. The first path goes into the existing value
        // element and each other one is appended as a new value element. HashMap iteration decides
        // which comes first, so the listing is not sorted.
        detectPreviousVersion(previousVersion,mqHomeDir);
            
            
            Element valueNode = (Element)installedPathNode.getElementsByTagName("value").item(0);
            Iterator<Map.Entry<String,String>> mapEntry = previousVersion.entrySet().iterator();
            int index=0;
            while( mapEntry.hasNext()){
                Map.Entry<String,String> keyValue = mapEntry.next();
                String value = keyValue.getValue();
                    
                if( 0 == index ){
                    valueNode.setTextContent(value);
                }else{
                    Element childNode = doc.createElement("value");
                    childNode.setTextContent(value);
                    installedPathNode.appendChild(childNode);
                }
                index++;
            }

            // With no candidates, the existing value is emptied so that no template text remains.
            if(0 == index ){
                valueNode.setTextContent("");
            }

            
        logger.debug(null, methodSignature, null, "done with out errors");
    }
    
    /**
     * Scans two places for installs and adds them to the caller's map: the parent of mqHomeDir,
     * and a cim directory beside that parent. For /opt/tibco/mdm/9.0 these are /opt/tibco/mdm and
     * /opt/tibco/cim. Nothing is scanned when mqHomeDir is missing or is not a directory. The
     * parent must itself have a parent, because getParentFile on it is used without a null check.
     */
    public static void detectPreviousVersion(Map<String,String> previousVersion,File mqHomeDir) {
    	File parentDir = null;
    	
    	if(mqHomeDir.exists() && mqHomeDir.isDirectory()) {
    		parentDir = mqHomeDir.getParentFile();
			populatePreviousVersionsMap(parentDir, previousVersion);
    	}
    	if (null == parentDir) {
    		return;
    	}
    	//get the cim folder and then populate previous versions
    	parentDir = new File(parentDir.getParentFile().getAbsolutePath()+"/cim");
		if(parentDir.exists() && parentDir.isDirectory()) {
			populatePreviousVersionsMap(parentDir, previousVersion);
		}
    	
    }
  
    /**
     * Takes a key=value line and returns the key after its first dot: "version.9.0=/opt/mdm/9.0"
     * gives "9.0". A key with no dot comes back whole, because indexOf gives -1 and the substring
     * starts at 0. An empty line, or one made only of equals signs, has no token, so nextToken
     * throws NoSuchElementException.
     */
    private String getVersionFromLine(String content){
        // split the line in to string
        
        StringTokenizer version_path = new StringTokenizer(content,"=");
        String version = version_path.nextToken();
        return version.substring(version.indexOf(".")+1);
    }
    
    /**
     * Returns the second token, treating each '=' as a delimiter and skipping empty tokens:
     * "a=b=c" gives "b", and "a==b" also gives "b". A line with fewer than two tokens throws
     * NoSuchElementException.
     */
    private String getPathFromLine(String content){
        //split the line in to string
        
        StringTokenizer version_path = new StringTokenizer(content,"=");        
        version_path.nextToken();        
        return version_path.nextToken();
    }

    /**
     * Runs the selected steps in the order database, config values, dependent components, GDSN,
     * rules, and returns XML. The result is a FatalMessage from sendFatalMessage when a step fails
     * and early reporting is on; otherwise it is the prepareErrorReport text. Returns null when
     * anything throws, for example a missing category, a class createObject could not build for a
     * step other than a component, or a null from prepareComponentsResult. Each step's class name
     * is the first value of its category.
     */
    public String startMigration(Map<String,String> customValues){
        
        final String methodSignature = "startMigration(Map<String,String>)";
        
        try{

            String previsionVersion = customValues.get("PreviousVersion");
            String newVersion = customValues.get("currentVersion");
            
            if (logger.isDebugEnabled()) {
                logger.debug(null, methodSignature, null, " previous :--{}::::new Version :::{}",previsionVersion,newVersion);
            }
            
            // Boolean.valueOf gives false for a missing key or any text other than true (in any
            // case), so absent flags switch steps off.
            boolean configMigration = Boolean.valueOf(customValues.get("configMigration"));
            boolean databaseMigration = Boolean.valueOf(customValues.get("databaseMigration"));
            boolean dependentmigration = Boolean.valueOf(customValues.get("dependentMigration"));
            boolean gdsnMigration = Boolean.valueOf(customValues.get("gdsnMigration"));
            boolean rulesMigration = Boolean.valueOf(customValues.get("rulesMigration"));
            
            boolean sendReportIfError = false;
            
            // Early failure reports apply only when at least two of config, database and dependent
            // are selected. Database alone never stops the run, while database together with
            // config stops as soon as either one fails.
            if( configMigration && databaseMigration || databaseMigration && dependentmigration 
                    || configMigration && dependentmigration){
                sendReportIfError = true;
            }

            // Replaces the shared install root for every later call on this class; a missing key
            // sets it to null.
            MQ_HOME = customValues.get("MQ_HOME");
            
            // Each result starts as not installed with an empty log name, which prepareErrorReport
            // prints as an empty status for steps that never ran.
            IMigrate.Result configResult = new IMigrate.Result(false,""); 
            IMigrate.Result databaseResult = new IMigrate.Result(false,"");
            IMigrate.Result dependentResult = new IMigrate.Result(false,"");
            IMigrate.Result gdsnAddonResult = new IMigrate.Result(false,"");
            IMigrate.Result rulesMigrateResult = new IMigrate.Result(false,"");
            
            // A log name already present in the map switches that step off. Only its log name is
            // carried into the report, and installed stays false; sendFatalMessage lists these
            // names under PreviousComponent.
            String databaseLog = customValues.get("Database");
            if(null != databaseLog){
                databaseMigration = false;
                databaseResult.setLogFile(databaseLog);
            }
            
            String configValuesLog = customValues.get("ConfigValues");
            if(null != configValuesLog){
                configMigration = false;
                configResult.setLogFile(configValuesLog);
            }
            
            String dependentLog = customValues.get("Dependent");
            if(null != dependentLog){
                dependentmigration = false;
                dependentResult.setLogFile(dependentLog);
            }
            
            // database migration first..
            if( databaseMigration ){
                MigrationValue databaseMigrationValue = (MigrationValue)migrationValues.get("cim.migration.database");
                String className = (String)databaseMigrationValue.getValues().get(0);
                IMigrate databaseMigrate = createObject(className);
                
                // get the result..
                databaseResult = databaseMigrate.migrate(previsionVersion, newVersion,customValues);

                // A failure here stops the run before config, dependent, GDSN and rules are
                // attempted.
                if( sendReportIfError && !databaseResult.isInstalled() ){
                    return sendFatalMessage(customValues, "Database", databaseResult);
                }
                
            }
            
            
            if( configMigration ){
                MigrationValue configMigrationValue = (MigrationValue)migrationValues.get("cim.migration.configValues");
                String className = (String)configMigrationValue.getValues().get(0);
                IMigrate configMigrate = createObject(className);
                // get the result..
                configResult = configMigrate.migrate(previsionVersion, newVersion,customValues);
                
                if( sendReportIfError && !configResult.isInstalled() ){
                    return sendFatalMessage(customValues, "ConfigValues", configResult);
                }
            }
            
            // get the dependent component migration..
            if( dependentmigration ){
                // This category lists further category names, not class names; each named category
                // supplies one component's class. A component whose class cannot be built is
                // skipped and gets no entry in the combined result.
                MigrationValue components = (MigrationValue)migrationValues.get("cim.migration.components");
                Iterator componentsValuesIte = components.getValues().iterator();
                
                Map<String,IMigrate.Result> componentsResult = new HashMap<String,IMigrate.Result>();
                
                while( componentsValuesIte.hasNext() ){
                    String propertyKey = (String)componentsValuesIte.next();
                    if (logger.isDebugEnabled()) {
                        logger.debug(null, methodSignature, null, " property key {}",propertyKey);
                    }
                    
                    MigrationValue componentMigration = (MigrationValue)migrationValues.get(propertyKey);
                    String className = (String)componentMigration.getValues().get(0);
                    IMigrate component = createObject(className);
                    
                    if( null != component ){
                        IMigrate.Result result = component.migrate(previsionVersion, newVersion,customValues);
                        if (logger.isDebugEnabled()) {
                            logger.debug(null, methodSignature, null, "result....{}::{}",propertyKey,result.getLogFile());
                        }
                        componentsResult.put(propertyKey, result);
                    }
                }
                dependentResult = prepareComponentsResult(componentsResult);
                // For dependent components, the early stop also requires GDSN to be selected;
                // otherwise the failure only shows in the final report.
                if( sendReportIfError && !dependentResult.isInstalled() && gdsnMigration){
                    return sendFatalMessage(customValues, "Dependent", dependentResult);
                }
            }

            // get the gdsn migration..
            if( gdsnMigration ){
                // The GDSN and rules steps never stop the run early; their outcomes appear only in
                // the final report.
                MigrationValue gdsnMigrationValue = (MigrationValue)migrationValues.get("cim.migration.GDSN");
                String className = (String)gdsnMigrationValue.getValues().get(0);
                IMigrate gdsnMigrate = createObject(className);
                // get the result..
                gdsnAddonResult = gdsnMigrate.migrate(previsionVersion, newVersion,customValues);
            }
            
            if( rulesMigration ){
                MigrationValue gdsnMigrationValue = (MigrationValue)migrationValues.get("cim.migration.migrateRules");
                String className = (String)gdsnMigrationValue.getValues().get(0);
                IMigrate rulesMigrate = createObject(className);
                // get the result..
                rulesMigrateResult = rulesMigrate.migrate(previsionVersion, newVersion,customValues);
            }


            return prepareErrorReport(configResult, databaseResult, dependentResult,gdsnAddonResult,rulesMigrateResult);
            
            
    
        }catch(Exception exc){
            if (logger.isErrorEnabled()) {
                logger.error(null, methodSignature, null, "Caught system error", exc);
            }
            exc.printStackTrace();
            // After any exception, callers see null instead of XML; the details go to the log and
            // to standard error.
            return null;
        }        
    }
    
    /**
     * Builds a FatalMessage naming the failed component and its log, followed under
     * PreviousComponent by any Database, ConfigValues and Dependent logs found in customValues.
     * Those entries come from the caller's map, not from this run. For example, with
     * Database=/log/db.log passed in and config failing with /log/cfg.log, ConfigValues is named
     * as failed and Database is listed as previous. A database step that succeeded in this same
     * run is not listed.
     */
    private String sendFatalMessage(Map<String,String> customValues,String componentName, IMigrate.Result result){
        
        StringBuilder xml = new StringBuilder();
        xml.append("<FatalMessage>");
            xml.append("<Component>");
               xml.append("<ComponentName>").append(componentName);
                xml.append("</ComponentName>");
                
                xml.append("<LogFile>");
                xml.append(result.getLogFile());
                xml.append("</LogFile>");
                
            xml.append("</Component>");
            
            xml.append("<PreviousComponent>");
    
            String databaseLog = customValues.get("Database");
            if(null != databaseLog){
                xml.append("<Component>");
                    xml.append("<ComponentName>Database");
                     xml.append("</ComponentName>");
                     
                     xml.append("<LogFile>");
                     xml.append(databaseLog);
                     xml.append("</LogFile>");
                     
                 xml.append("</Component>");
            }
            
            String configValuesLog = customValues.get("ConfigValues");
            if(null != configValuesLog){
                xml.append("<Component>");
                    xml.append("<ComponentName>ConfigValues");
                     xml.append("</ComponentName>");
                     
                     xml.append("<LogFile>");
                     xml.append(configValuesLog);
                     xml.append("</LogFile>");
                     
                 xml.append("</Component>");
            }
            
            String dependentLog = customValues.get("Dependent");
            if(null != dependentLog){
                xml.append("<Component>");
                    xml.append("<ComponentName>Dependent");
                     xml.append("</ComponentName>");
                     
                     xml.append("<LogFile>");
                     xml.append(dependentLog);
                     xml.append("</LogFile>");
                     
                 xml.append("</Component>");
            }
            
            xml.append("</PreviousComponent>");
            
            xml.append("</FatalMessage>");
        
        return xml.toString();
    }

    /**
     * Loads the class by name and calls its public no-argument constructor. Every failure is
     * printed and turned into a null return, including a missing class, a missing dependency
     * (NoClassDefFoundError) and a class that does not implement IMigrate (the cast fails).
     */
    private IMigrate createObject(String className){
        
        final String methodSignature = "createObject(String)";
        try{
            if (logger.isDebugEnabled()) {
                logger.debug(null, methodSignature, null, "creating object ..",className);
            }
            
            Class clazz = Class.forName(className);
            return (IMigrate)clazz.newInstance();
        }catch(NoClassDefFoundError exc){
            exc.printStackTrace();
        }catch (Exception exc){
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * Reads MQ_HOME/bin/MigrationWizard.xml into migrationValues. Each Category becomes a
     * MigrationValue holding all its attributes and the text of every value element beneath it, in
     * document order. Categories without a name attribute are skipped, and a repeated name
     * replaces the earlier entry. The map is created only after the parse succeeds, so a parse
     * error leaves migrationValues as it was, while an error inside the loop leaves it partly
     * filled.
     */
    private void getMigrationValuesFromXML(){
        
        final String methodSignature = "getMigrationValuesFromXML()";
        File migrationValuesFile = new File(MQ_HOME+"/bin/MigrationWizard.xml");
        if( migrationValuesFile.exists() && !migrationValuesFile.isDirectory() ){
            try{
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                disableExternalEntities(dbf);
                DocumentBuilder db = dbf.newDocumentBuilder();
                
                Document doc = db.parse(migrationValuesFile);
                
                migrationValues = new Properties();

                NodeList nodes = doc.getElementsByTagName( "Category" );

                for(int i = 0; i < nodes.getLength(); i++) {
                    Element element = (Element)nodes.item(i);
                    
                    List<String> values = new ArrayList<String>();
                    Properties attributes = new Properties();
                    
                  //loop the Category attributes
                    NamedNodeMap attributeNodes = element.getAttributes();
                    for( int incr=0; incr<attributeNodes.getLength(); incr++ )
                    {
                      Node node = attributeNodes.item(incr);
                      attributes.put(node.getNodeName(),node.getNodeValue());
                    }
                    
                  //loop the Values under each Category
                    NodeList valueNodes = element.getElementsByTagName("value");
                    // getElementsByTagName searches all descendants, so value elements nested
                    // deeper inside a Category also count as its values.
                    for( int incr=0; incr<valueNodes.getLength(); incr++ )
                    {
                      Node node = valueNodes.item(incr);
                      values.add(getCharacterDataFromElement(node));
                    }
                    
                    String name = attributes.getProperty("name");
                    if( null != name ){
                        
                        MigrationValue migrationConfig = new MigrationValue(name,attributes,values);
                        
                        migrationValues.put(name, migrationConfig);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                return;
            }
            return;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(null, methodSignature, null, "{} is an invalid file.",migrationValuesFile.getAbsolutePath());
        }
        
    }
    
    // create error report in formatted xml.

    public String prepareErrorReport(IMigrate.Result configResult, IMigrate.Result databaseResult, 
            IMigrate.Result componentResult,IMigrate.Result gdsnResult,IMigrate.Result rulesMigrationResult){
        // Builds a migrationResults document with two sections. In results, each step shows true
        // or false only when its log name is non-empty, and nothing otherwise. A config result
        // with log /log/cfg.log and installed true gives <configValues>true</configValues>, while
        // an untouched default gives <configValues></configValues>. The logfiles section copies
        // every log name as it is, and names the component entry componentMigration where results
        // calls it component. Every argument must be non-null.
        StringBuilder xml = new StringBuilder();
        
        xml.append("<migrationResults>");
        
            xml.append("<results>");
            
                xml.append("<configValues>").append((!"".equals(configResult.getLogFile()))
                        ?Boolean.toString(configResult.isInstalled()):"");
                
                xml.append("</configValues>");
                
                xml.append("<database>").append((!"".equals(databaseResult.getLogFile()))
                        ?Boolean.toString(databaseResult.isInstalled()):"");
                
                xml.append("</database>");
    
                xml.append("<component>").append((!"".equals(componentResult.getLogFile()))
                        ?Boolean.toString(componentResult.isInstalled()):"");
                
                xml.append("</component>");
                
                xml.append("<gdsnAddon>").append((!"".equals(gdsnResult.getLogFile()))
                        ?Boolean.toString(gdsnResult.isInstalled()):"");
                
                xml.append("</gdsnAddon>");
                
                xml.append("<rulesMigration>").append((!"".equals(rulesMigrationResult.getLogFile()))
                        ?Boolean.toString(rulesMigrationResult.isInstalled()):"");
                
                xml.append("</rulesMigration>");
                                
            xml.append("</results>");
            
            xml.append("<logfiles>");
                xml.append("<configValues>");
                    xml.append(configResult.getLogFile());
                xml.append("</configValues>");
                xml.append("<database>");
                    xml.append(databaseResult.getLogFile());
                xml.append("</database>");
                xml.append("<componentMigration>");
                    xml.append(componentResult.getLogFile());
                xml.append("</componentMigration>");
                xml.append("<gdsnAddon>");
                    xml.append(gdsnResult.getLogFile());
                xml.append("</gdsnAddon>");
                xml.append("<rulesMigration>");
                    xml.append(rulesMigrationResult.getLogFile());
                xml.append("</rulesMigration>");
                
            xml.append("</logfiles>");
            
        xml.append("</migrationResults>");
        
        return xml.toString();
    }
    
    /**
     * Combines the component results into one, installed only if every component is; an empty map
     * gives true. Each component's log is read from MQ_HOME plus its log name, so log names are
     * paths relative to the root, such as /log/x.log, and an unreadable log adds the text null.
     * The combined text overwrites MQ_HOME/log/ComponentLogs.log, and the returned log name is
     * relative in the same way. A failed write returns null.
     */
    private IMigrate.Result prepareComponentsResult(Map<String,IMigrate.Result> componentsResult ){
        
        final String methodSignature = " prepareComponentsResult";
        Iterator<Map.Entry<String,IMigrate.Result>> entrySetIte = componentsResult.entrySet().iterator();
        StringBuilder logs = new StringBuilder();
        logs.append("\n.....Dependent / Component migration logs .....");
        
        boolean successFlag = true;
        while( entrySetIte.hasNext() ){
            Map.Entry<String,IMigrate.Result> keyValue = entrySetIte.next();
            String propertyKey = keyValue.getKey();
            IMigrate.Result result = keyValue.getValue();
            
            // Once a result is false the flag is no longer updated, so later successes cannot
            // reset it.
            if( successFlag)
                successFlag = result.isInstalled();
            
            logs.append("\n**********************************************************************");
            logs.append("\n Property : - ").append(propertyKey );
            logs.append("\n\t Result:- ").append(result.isInstalled());
            logs.append("\n\t Log file name :- ").append(result.getLogFile());
            logs.append("\n................\n").append(getFileContent(MQ_HOME+result.getLogFile()));
            logs.append("\n**********************************************************************");
            
        }

        try{
            String Mq_home = MQ_HOME;
            FileWriter writer = new FileWriter(new File(Mq_home + "/log/ComponentLogs.log"),false);
            writer.write(logs.toString());
            writer.flush();
            writer.close();
            if (logger.isDebugEnabled()) {
                logger.debug(null, methodSignature, null, "[Info] the log file created is  ",Mq_home +"/log/ComponentLogs.log");
            }
            
            return new IMigrate.Result(successFlag,"/log/ComponentLogs.log");

        }catch(IOException exc){
            if (logger.isErrorEnabled()) {
                logger.error(null, methodSignature, null, "Error: Could not write in to the logs(/log/ComponentLogs.log) ", exc);
            }
        }catch(Exception exc){
            if (logger.isErrorEnabled()) {
                logger.debug(null, methodSignature, null, "Error: Could not write in to the logs (/log/ComponentLogs.log)", exc);
            }
        }
        return null;
    }
    
    /**
     * Returns the file's lines, each preceded by a newline, so lines a and b give "\na\nb": the
     * text starts with a line break and has none at the end. An empty file gives an empty string;
     * a read error is logged and gives null.
     */
    public static String getFileContent(String inputFile) {
        final String methodSignature = "getFileContent";
        try {
            BufferedReader inputStream = new BufferedReader(new FileReader(inputFile));
            String aLine = null;
            StringBuilder content = new StringBuilder();
            while ((aLine = inputStream.readLine()) != null) {
                content.append("\n").append(aLine);
            }

            return content.toString();

        }
        catch (Exception exc) {

            if (logger.isErrorEnabled()) {
                logger.debug(null, methodSignature, null, "error copyFiles", exc);
            }
            exc.printStackTrace();
        }
        return null;
    }
    
    /**
     * Uses only the first child, and only when it is text, CDATA or a comment, all of which are
     * CharacterData. <value>7.0</value> gives 7.0, a value that starts with a comment gives the
     * comment's text, and an empty element or one whose first child is an element gives "?".
     */
    private String getCharacterDataFromElement(Node e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
           CharacterData cd = (CharacterData) child;
           return cd.getData();
        }
        return "?";
     }
    
    /**
     * Non-static inner class, so each instance is created through a MigrationWizardHelper
     * instance, as getMigrationValuesFromXML does. values is a raw List; the lists built here hold
     * Strings, which is why callers cast each element.
     */
    public class MigrationValue{
        private String name;
        private Properties attributes;
        private List  values;
        MigrationValue(String name,Properties attributes,List values){
            setName(name);
            setAttributes(attributes);
            setValues(values);
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public Properties getAttributes() {
            return attributes;
        }
        public void setAttributes(Properties attributes) {
            this.attributes = attributes;
        }
        public List getValues() {
            return values;
        }
        public void setValues(List values) {
            this.values = values;
        }
    
    }
    
    /**
     * Reports the current shared root: the one passed to the latest startMigration if there was
     * one, otherwise the constructor's, possibly null.
     */
    public String getMqHome(){return MQ_HOME;}

}
