/*
 * Handles DB2 database setup requests for a configurator UI. init reads DB2_HOME and MQ_HOME once
 * into static fields. Each POST, or GET forwarded to it, is checked against
 * ConfiguratorManager.authenticatedSession and then dispatched on the "function" request
 * parameter. Functions that need settings first turn the "xml" parameter into a Db2configValue
 * through parseInputXML and its helpers, check the DB2 home directory where required, and write
 * back the string returned by the object from SeedDataSetupDAO.getInstance(). The nested
 * TableSpace, BufferPool and Db2configValue classes carry the parsed values between these steps.
 */
package com.tibco.mdm.configurator;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DB2DBSetupServlet extends HttpServlet {
    
    static AFFLogger logger =	AFFLoggerFactory.getLogger(DB2DBSetupServlet.class);
    
    /**
     * Static, so it is shared by every instance of the servlet and written by init; it stays null
     * when neither the system property nor the environment variable is set.
     */
    private static String      DB2_HOME = null;
    /**
     * Read from the system property alone, with no environment fallback; getTableSpaceDetails
     * builds its default tablespace path from it.
     */
    private static String      MQ_HOME = null;
    
    /**
     * Values accepted in the "function" parameter; doPost compares this one case-sensitively and
     * the other four ignoring case.
     */
    private static String GET_DB2_HOME = "getDB2Home";
    private static String CREATE_NEW_DATABASE = "createNewDB";
    private static String TEST_CONNECTION = "testConnection";
    private static String INSTALL = "install";
    private static String CLOSE_SET_UP = "closeSetup";
    
    /**
     * Missing settings are logged but do not stop start-up; DB2_HOME checks the system property
     * first and falls back to the environment variable.
     */
    public void init() {
        String methodSignature = "init()";
        
        if(logger.isDebugEnabled()){
            logger.debug(null, methodSignature, null, " DB2 Database setup servlet start up");
        }
        DB2_HOME = System.getProperty("DB2_HOME");
        MQ_HOME = System.getProperty("MQ_HOME");
        if(null == MQ_HOME){
            if(logger.isErrorEnabled()){
                logger.error(null, methodSignature, null, "Environment variable 'MQ_HOME' not set");
            } 
        }
        if (null ==DB2_HOME) {
            DB2_HOME = System.getenv("DB2_HOME");
            if (null ==DB2_HOME){
                if(logger.isErrorEnabled()){
                    logger.error(null, methodSignature, null, "Environment variable 'DB2_HOME' not set ");
                }
            }
        }
        if(logger.isInfoEnabled()){
            logger.info(null, methodSignature, null, "DB2_home object is :- {} \n mq_home object is :- {}", new Object[]{DB2_HOME,MQ_HOME});
        }
    }   
    
    
    /**
     * Writes "logout" when the session is new or its id is absent from authenticatedSession, and
     * otherwise runs the named function. An unknown or missing function, like closeSetup, writes
     * nothing. Any exception, including the IllegalArgumentException from parseInputXML, is logged
     * and swallowed, so the client gets only what was printed before the failure.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String methodSignature = "doPost()";
        if(logger.isDebugEnabled()){
            logger.debug(null, methodSignature, null, "DB2 DBsetup servlet Post called");
        }
        
        // Set before anything is written to the stream, so the header goes out with the response.
        response.setContentType("text/html; charset=UTF-8");
        ServletOutputStream  out = response.getOutputStream();
        // getSession() creates a session when none exists, so the first request from a client
        // always sees isNew() true and receives "logout".
        HttpSession ses = request.getSession();
        String sessionid = ses.getId();
        
        String function = request.getParameter("function");
        String detailsInXMLForm = request.getParameter("xml");
        
        if(logger.isInfoEnabled()){
            logger.info(null, methodSignature, null, "The function called is :- {}",function);
        }
        
        try{
            if(ses.isNew() || null ==ConfiguratorManager.authenticatedSession.get(sessionid) ) {
                out.print("logout");
            }else {
                if(GET_DB2_HOME.equals(function)){
                    out.print(getDB2Home());
                }else if (CREATE_NEW_DATABASE.equalsIgnoreCase(function)){
                    // Passing false skips the tablespace and bufferpool sections; only the install
                    // branch asks for them.
                    Db2configValue configValues = parseInputXML(detailsInXMLForm, false);
                    out.print(createDB2Database(configValues));
                }else if (TEST_CONNECTION.equalsIgnoreCase(function)){
                    Db2configValue configValues = parseInputXML(detailsInXMLForm, false);
                    out.print(testConnection(configValues));
                }else if (INSTALL.equalsIgnoreCase(function)){
                    Db2configValue configValues = parseInputXML(detailsInXMLForm, true);
                    out.print(installSeedData(configValues));
                } else if (CLOSE_SET_UP.equalsIgnoreCase(function)){
                    // Nothing is printed for this function, so the response body is empty.
                    SeedDataSetupDAO.getInstance().db2deleteTempFile();
                }
             }
            if(logger.isInfoEnabled()){
                logger.info(null, methodSignature, null, "Completed the task");
            }
        }catch(Exception exc){
            if(logger.isErrorEnabled()){
                logger.error(null, methodSignature, null, "Exception", exc);
            }
            exc.printStackTrace();
        }
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doPost(request, response);
    }
    
    
    
    /**
     * Returns an empty string instead of null, so the client never receives the text "null" when
     * DB2_HOME is unset.
     */
    private String getDB2Home() {
        String methodSignature = "getDB2Home()";
        if(logger.isInfoEnabled()){
            logger.info(null, methodSignature, null, "DB2 installed Location function is called");
        }
        if(null == DB2_HOME){
            return "";
        }else{
            return DB2_HOME;
        }
    }
    
    
    
    /**
     * The directory check runs before the DAO call, so an invalid path returns the message below
     * and no database is created.
     */
    private String createDB2Database(Db2configValue configValues){
        
        if(testDB2Home(configValues.getDbHome())){
            return SeedDataSetupDAO.getInstance().createDatabaseForDb2(configValues);
        }else{
            return "The specified db2Home path is invalid.";
        }
    }
    
    
    /**
     * Uses the same directory check as createDB2Database before the DAO is reached.
     */
    private String  testConnection(Db2configValue configValues){
        if(testDB2Home(configValues.getDbHome())){
            return SeedDataSetupDAO.getInstance().testConnectionDb2(configValues);
        }else{
            return "The specified db2Home path is invalid.";
        }
    }
    
    /**
     * Unlike create and test, no dbHome check is made before the DAO call.
     */
    private String installSeedData(Db2configValue configValues) {
        return SeedDataSetupDAO.getInstance().installSeeddataDb2(configValues);
    }
    
    // A valid DB2 home directory must contain both db2cmd.exe and db2.exe
    private boolean testDB2Home(String db2home) {
        
        // A null db2home makes the File constructor throw NullPointerException, which the catch
        // below turns into false.
        try {
            File db2Home = new File (db2home);
            
            if (! db2Home.isDirectory())
                return false;
            
            // list() returns null if the directory cannot be read, and Arrays.sort then throws,
            // which is also caught and gives false.
            String  []  files = db2Home.list();
            // binarySearch requires a sorted array, so this sort must come before both lookups.
            Arrays.sort(files);
            
            
            // The match is exact and case-sensitive. For example, a directory holding db2.exe but
            // not db2cmd.exe fails here, and "DB2CMD.EXE" does not count.
            if(Arrays.binarySearch(files, "db2cmd.exe") < 0)
                return false;
            
            if(Arrays.binarySearch(files, "db2.exe") >= 0)
                return true;
            
            return false;
            
        } catch (Exception exc) {
            return false;
        }
        
        
        
    }
    
    
    
    /**
     * Only direct element children of the root are examined, and their names are matched ignoring
     * case. Several dbDetails elements merge into the same object, with later values overwriting
     * earlier ones. A later tableSpaceDetails or bufferpool element replaces the whole map built
     * from an earlier one. Any parse failure, including a null xml, is rethrown as
     * IllegalArgumentException.
     */
    public Db2configValue parseInputXML(String xml,boolean parseTableSpaceValues){
        String methodSignature = "parseInputXML";
        if(logger.isDebugEnabled()){
            logger.debug(null, methodSignature, null, " The input xml is received");
            
        }
        
        Db2configValue dbConfigValues = new Db2configValue();
        try{
            DOMParser  pars = new DOMParser();
            // With this feature set, any DOCTYPE in the input makes parse() throw, and that ends
            // up as the IllegalArgumentException below.
            pars.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            pars.parse(new InputSource(new StringReader(xml)));
            Document doc = pars.getDocument();
            Element root = doc.getDocumentElement();
            if(logger.isInfoEnabled()){
                logger.info(null, methodSignature, null, " the root element is {}------{}",root.getNodeName(),root.getChildNodes().getLength() );
            }
            for(Node child = root.getFirstChild();null !=child; child = child.getNextSibling()){
                if (Node.ELEMENT_NODE == child.getNodeType() &&  "dbDetails".equalsIgnoreCase(child.getNodeName())){
                    dbConfigValues = getDB2DetailsInXML(child, dbConfigValues);
                }
                if(parseTableSpaceValues && Node.ELEMENT_NODE == child.getNodeType() && "tableSpaceDetails".equalsIgnoreCase(child.getNodeName())){
                    dbConfigValues = getTableSpaceDetails(child, dbConfigValues);
                }
                if(parseTableSpaceValues && Node.ELEMENT_NODE == child.getNodeType() && "bufferpool".equalsIgnoreCase(child.getNodeName())){
                    dbConfigValues = getBufferpoolDetails(child, dbConfigValues);
                }
            }
            
        }catch(Exception exc){
            exc.printStackTrace();
            throw new IllegalArgumentException(exc);
        }
        return dbConfigValues;
    }
    
    
    
    /**
     * Each recognised child sets one field from getTextContent(), which joins all descendant text.
     * Unknown elements are ignored, and fields with no matching element stay null.
     */
    private Db2configValue getDB2DetailsInXML(Node dbNode,Db2configValue db2configValue){
        for(Node subChild = dbNode.getFirstChild(); null!=subChild;subChild = subChild.getNextSibling()){
            if(Node.ELEMENT_NODE ==subChild.getNodeType()){
                if("dbHome".equalsIgnoreCase(subChild.getNodeName()) ){
                    db2configValue.setDbHome((subChild.getTextContent()));
                }
                if("instance".equalsIgnoreCase(subChild.getNodeName()) ){
                    db2configValue.setInstance((subChild.getTextContent()));
                }
                if("instUser".equalsIgnoreCase(subChild.getNodeName()) ){
                    db2configValue.setInstUser(subChild.getTextContent());
                }
                if("instPassword".equalsIgnoreCase(subChild.getNodeName()) ){
                    db2configValue.setInstPassword(subChild.getTextContent());
                }
                if("databaseName".equalsIgnoreCase(subChild.getNodeName()) ){
                    db2configValue.setDatabaseName(subChild.getTextContent());
                }
                if("schemaName".equalsIgnoreCase(subChild.getNodeName()) ){
                    db2configValue.setSchemaName(subChild.getTextContent());
                }
                if("userName".equalsIgnoreCase(subChild.getNodeName()) ){
                    db2configValue.setUserName(subChild.getTextContent());
                }
                if("password".equalsIgnoreCase(subChild.getNodeName()) ){
                    db2configValue.setPassword(subChild.getTextContent());
                }
                if("location".equalsIgnoreCase(subChild.getNodeName()) ){
                    db2configValue.setLocation(subChild.getTextContent());
                }
                if("servertype".equalsIgnoreCase(subChild.getNodeName()) ){
                    db2configValue.setServertype(subChild.getTextContent());
                }
            }
        }
        return db2configValue;
    }
    
    
    /**
     * Each element child describes one tablespace, keyed in the map by its "name" attribute; a
     * later entry with the same name replaces the earlier one. A child without that attribute
     * makes getNamedItem return null and throws NullPointerException, which parseInputXML wraps.
     */
    private Db2configValue getTableSpaceDetails(Node tableSpaceNode,Db2configValue db2configValue){
        Map<String,TableSpace> tableSpaceValues = new HashMap<String,TableSpace>();
        for(Node subChild  = tableSpaceNode.getFirstChild(); null !=subChild ; subChild = subChild.getNextSibling()){
            if(Node.ELEMENT_NODE ==subChild.getNodeType()){
                String nodeName ="Users";
                // Default when no path child is given. For example, with MQ_HOME "/opt/mq" the
                // path becomes "/opt/mq/db/db2/CIM".
                String path = MQ_HOME + "/db/db2/CIM";
                
                NamedNodeMap attributes = subChild.getAttributes();
                Node id = attributes.getNamedItem("name");
                String tablespaceID = id.getNodeValue();
                for(Node tsValuesNode = subChild.getFirstChild(); null !=tsValuesNode; tsValuesNode = tsValuesNode.getNextSibling() ){
                    if(Node.ELEMENT_NODE == tsValuesNode.getNodeType()){
                        if("name".equalsIgnoreCase(tsValuesNode.getNodeName())){
                            // Reads only the first child node's value, so an empty name element
                            // throws NullPointerException; the same holds for path below.
                            nodeName = tsValuesNode.getFirstChild().getNodeValue();
                        }
                        
                        if("path".equalsIgnoreCase(tsValuesNode.getNodeName())){
                            path = (tsValuesNode.getFirstChild().getNodeValue());
                        }
                    }
                }
                
                TableSpace tableSpace = new TableSpace(tablespaceID, nodeName, path);
                tableSpaceValues.put(tablespaceID, tableSpace);
            }
        }
        db2configValue.setTableSpace(tableSpaceValues);
        
        return db2configValue;
    }
    
    /**
     * Mirrors getTableSpaceDetails: each element child is one bufferpool keyed by its "name"
     * attribute, with default name "DFPOOL" and size Constants.DEFAULT_BUFFERPOOL_SIZE unless
     * child elements override them.
     */
    private Db2configValue getBufferpoolDetails(Node bufferpoolNode,Db2configValue db2configValue){
        Map<String,BufferPool> bufferPoolValues = new HashMap<String,BufferPool>();
        for(Node subChild = bufferpoolNode.getFirstChild();null!=subChild;subChild = subChild.getNextSibling() ){
            if(Node.ELEMENT_NODE == subChild.getNodeType()){
                String nodeName = "DFPOOL";
                long size = Constants.DEFAULT_BUFFERPOOL_SIZE;
                NamedNodeMap attributes = subChild.getAttributes();
                Node id = attributes.getNamedItem("name");
                // Holds the bufferpool's name attribute despite the variable name, and serves as
                // both the map key and the BufferPool id.
                String tablespaceID = id.getNodeValue();
                for(Node tsValuesNode = subChild.getFirstChild(); null !=tsValuesNode; tsValuesNode = tsValuesNode.getNextSibling() ){
                    if(Node.ELEMENT_NODE == tsValuesNode.getNodeType()){
                        if("name".equalsIgnoreCase(tsValuesNode.getNodeName())){
                            nodeName = tsValuesNode.getFirstChild().getNodeValue();
                        }
                        
                        if("size".equalsIgnoreCase(tsValuesNode.getNodeName())){
                            // A non-numeric value, or one with surrounding whitespace, throws
                            // NumberFormatException, which parseInputXML rethrows as
                            // IllegalArgumentException.
                            size = Long.valueOf(tsValuesNode.getFirstChild().getNodeValue()).intValue();
                        }
                    }
                }
                BufferPool bufferpool = new BufferPool(tablespaceID,nodeName,size);
                bufferPoolValues.put(tablespaceID, bufferpool);
                
            }
        }
        db2configValue.setBufferPool(bufferPoolValues);
        return db2configValue;
        
    }
    
    /**
     * Non-static inner class, so each instance is tied to a servlet instance; id is the XML "name"
     * attribute, and name and loc come from the child elements or their defaults.
     */
    public class TableSpace{
        String id;
        String name;
        String loc;
        
        TableSpace(String id,String name,String loc) {
            setId(id);
            setName(name);
            setLoc(loc);
        }
        
        public String getId() {
            return id;
        }
        
        public void setId(String id) {
            this.id = id;
        }
        
        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public String getLoc() {
            return loc;
        }
        
        public void setLoc(String loc) {
            this.loc = loc;
        }
        
    }
    
    /**
     * Non-static inner class built by getBufferpoolDetails; id is the XML "name" attribute and
     * size is the page count or default parsed from the request.
     */
    public class BufferPool{
        String id;
        String name;
        long size;
        
        BufferPool(String id,String name,long size){
            setId(id);
            setName(name);
            setSize(size);
        }
        
        public String getId() {
            return id;
        }
        
        public void setId(String id) {
            this.id = id;
        }
        
        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public long getSize() {
            return size;
        }
        
        public void setSize(long size) {
            this.size = size;
        }
        
    }
    
    
    /**
     * Parsed request settings handed to the DAO; every field starts as null and is filled only
     * from matching XML elements.
     */
    public class Db2configValue{
        private String dbHome;
        private String instance;
        private String instUser;
        private String instPassword;
        private String databaseName;
        private String schemaName;
        private String userName;
        private String password;
        private String location;
        private String servertype;
        /**
         * Raw Map filled with String ids mapped to TableSpace; it stays null unless install
         * parsing found a tableSpaceDetails element.
         */
        private Map tableSpace;
        /**
         * Raw Map filled with String ids mapped to BufferPool; it stays null unless install
         * parsing found a bufferpool element.
         */
        private Map bufferPool;
        
        public String getDbHome() {
            return dbHome;
        }
        public void setDbHome(String dbHome) {
            this.dbHome = dbHome;
        }
        public String getInstance() {
            return instance;
        }
        public void setInstance(String instance) {
            this.instance = instance;
        }
        public String getInstUser() {
            return instUser;
        }
        public void setInstUser(String instUser) {
            this.instUser = instUser;
        }
        public String getInstPassword() {
            return instPassword;
        }
        public void setInstPassword(String instPassword) {
            this.instPassword = instPassword;
        }
        public String getDatabaseName() {
            return databaseName;
        }
        public void setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
        }
        public String getSchemaName() {
            return schemaName;
        }
        public void setSchemaName(String schemaName) {
            this.schemaName = schemaName;
        }
        public String getUserName() {
            return userName;
        }
        public void setUserName(String userName) {
            this.userName = userName;
        }
        public String getPassword() {
            return password;
        }
        public void setPassword(String password) {
            this.password = password;
        }
        public String getLocation() {
            return location;
        }
        public void setLocation(String location) {
            this.location = location;
        }
       
        public Map getTableSpace() {
            return tableSpace;
        }
        public void setTableSpace(Map tableSpace) {
            this.tableSpace = tableSpace;
        }
        public Map getBufferPool() {
            return bufferPool;
        }
        public void setBufferPool(Map bufferPool) {
            this.bufferPool = bufferPool;
        }
        public String getServertype() {
            return servertype;
        }
        public void setServertype(String servertype) {
            this.servertype = servertype;
        }
         
    }
}
