package com.tibco.mdm.util.seeddata.util;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * This is a utility class for getting database connection
 */
public class JDBCConnectionUtil {

	private static AFFLogger logger = AFFLoggerFactory.getLogger(JDBCConnectionUtil.class);
	public static final String USER_NAME_STR   = "USERNAME";
	public static final String PASSWORD_STR    = "PASSWORD";
	public static final String SYS_USER_NAME_STR   = "SYSUSERNAME";
	public static final String SYS_PASSWORD_STR    = "SYSPASSWORD";
	public static final String DATABASE_STR    = "DATABASE";
	public static final String INITIAL_DATABASE_STR    = "INITIALDATABASE";
	public static final String HOST_STR        = "HOST";
	public static final String PORT_STR        = "PORT";  
	public static final String DRIVER_STR      = "driverClass";
	public static final String TABLESPACE_LOC  = "TABLESPACELOCATION";
	public static final String DATABASETYPE    = "DATABASETYPE";
	public static final String ERRORMODE       = "ERRORMODE";
	public static final String VELOSCHEMA      = "VELOSCHEMA";
	public static final String MDM_INSTANCE_NAME ="MDMINSTANCENAME";
	public static final String MDM_INSTANCE_DESC ="MDMINSTANCEDESC";
	public static final String DATABASE_FILE_LOC = "DATABASEFILELOC";
	public static final String SKIP_USER_CREATION = "SkipUser";
	public static final String SQLSERVER_DATABASEFILE_CREATED = "SQLSERVER_DATABASEFILE_CREATED";
	/**
	 * Equals TABLESPACE_LOC + "velodbData".
	 */
	public static final String POSTGRES_VELODBDATA = "TABLESPACELOCATIONvelodbData";
	public static final String POSTGRES_VELODBINDX = "TABLESPACELOCATIONvelodbindx";

	public static final String CLASS_NOT_FOUND="Drivers are not Loaded";
	public static final String TRUE="true";

	public static final String JDBC_THIN_URL = "jdbcThinURL";
	public static final String COLON =":";
	public static final String SEMICOLON=";";
	public static final String TERMINATOR="/";
	public static final String SLASH="/";
	public static final String AT_THE_RATE="@";
	/**
	 * This is a regular expression for String.split, not literal text. The trailing space matches
	 * the space the readers append after each line.
	 */
	public static final String SQLSERVER_DELIMITER="[g|G][O|o] ";
	public static final String EMPTY_STRING=" ";

	/**
	 * This method returns the connection after connecting the datastore 
	 * using the connection connection parameters and the SYS credentials
	 *
	 * @param connParams: The map of connection parameters
	 *
	 * @return : Connection instance 
	 */
	public static Connection getConnectionForDBA(Properties connParams) throws SQLException {
		boolean dbaUser = true;
		return getConnection(connParams , dbaUser);
	}

	/**
	 * This method returns the connection after connecting the datastore 
	 * using the connection connection parameters 
	 *
	 * @param connParams: The map of connection parameters
	 * @param dbaUser : if true then SYS credentials used else normal user credentials
	 *
	 * @return : Connection instance 
	 */
	public static Connection getConnection(Properties connParams , boolean dbaUser) throws SQLException {
		try {
			// LOAD Driver
			Connection conn = null;
			String driver = connParams.getProperty(DRIVER_STR);
			Class.forName(driver);
			print("[JDBCConnectionUtil]: JDBC Driver Registered!");

			// Get Connection
			String userName = null ;
			String password = null ;
			if(dbaUser)	{
				userName = 	connParams.getProperty(SYS_USER_NAME_STR);
				password = 	connParams.getProperty(SYS_PASSWORD_STR);	
			}else {
				userName = 	connParams.getProperty(USER_NAME_STR);
				password = 	connParams.getProperty(PASSWORD_STR);
			}
			String url = connParams.getProperty(JDBC_THIN_URL);
			print("[JDBCConnectionUtil] : Url:-"+url);
			print("[JDBCConnectionUtil] : user:"+userName);
			conn = DriverManager.getConnection(url, userName, password);
			print("[JDBCConnectionUtil] Connected to database");
			return conn;
		}catch(SQLException sqlE)	{

			printSQLException(sqlE);			
		}catch(Exception cs)	{ 
			printException(cs);
		}
		// Any failure, including a missing driver class, is only logged and yields null. Callers
		// treat null as one error.
		return null;
	}

	/**
	 * This method tests whether a connection to the datastore can be made 
	 * using the connection connection parameters 
	 *
	 * @param connParams: The map of connection parameters
	 * @param dbaUser : if true then SYS credentials used else normal user credentials
	 *
	 * @return : "true" on success, otherwise the error message 
	 */
	public static String testConnection(Properties connParams , boolean dbaUser) {
		Connection conn = null;
		try {
			// LOAD Driver
			String driver = connParams.getProperty(DRIVER_STR);
			Class.forName(driver);
			print("[JDBCConnectionUtil]: Driver Registered!");

			// Get Connection
			String userName = null ;
			String password = null ;
			if(dbaUser)	{
				userName = 	connParams.getProperty(SYS_USER_NAME_STR);
				password = 	connParams.getProperty(SYS_PASSWORD_STR);	
			}else {
				userName = 	connParams.getProperty(USER_NAME_STR);
				password = 	connParams.getProperty(PASSWORD_STR);
			}
			String url = connParams.getProperty(JDBC_THIN_URL);
			print("[JDBCConnectionUtil] : Url:-"+url);
			print("[JDBCConnectionUtil] : user:"+userName);
			conn = DriverManager.getConnection(url, userName, password);

			// Returns the literal "true" on success. The connection is closed in finally either
			// way.
			return TRUE;
		}catch(SQLException sqlE){
			// Exceptions other than these two are not caught here and reach the caller.
			return sqlE.getMessage();		
		}catch(ClassNotFoundException cs){ 
			return CLASS_NOT_FOUND;
		}finally{
			if(null != conn){
				try	{
					conn.close();
				}catch(Exception e)	{ }
			}

		}
	}
	/**
	 * This method executes the .sql file for Seed scripts with DB Admin user 
	 * 
	 * @param fileName: The path of the ddl file
	 *
	 * @return : Total number of SQLE Exceptions Occured
	 * @throws Exception 
	 */
	public static long executeScriptForDBA(
			Properties properties,
			String fileName,
			String delimiter) throws Exception{
		Connection connection = null;
		long errorCount=0;
		try	{
			connection= getConnectionForDBA(properties);
			if(null!=connection){			
				errorCount = executeScript(connection, fileName, delimiter,null);
			}else{
				// A null connection counts as one error. The script is not read.
				++errorCount;
			}
		}catch(Exception exc)	{
			throw exc;
		}finally{
			closeConnection(connection);			
		}
		return errorCount;
	}

	/**
	 * This method executes the .sql file for Seed scripts with the normal user 
	 * 
	 * @param fileName: The path of the ddl file
	 *
	 * @return : Total number of SQLE Exceptions Occured
	 * @throws Exception 
	 */
	public static long executeScript(
			Properties properties,
			String fileName,
			String delimiter) throws Exception{
		Connection connection = null;
		long errorCount=0;
		try	{
			connection= getConnection(properties,false);
			if(null!=connection){			
				errorCount = executeScript(connection, fileName, delimiter,null);
			}else{
				++errorCount;
			}
		}catch(Exception exc)	{
			throw exc;
		}finally{
			closeConnection(connection);			
		}
		return errorCount;
	}
	/**
	 * This method removes go statement from the string.
	 * 
	 * @param statement - String
	 *
	 * @return : String without go statement
	 */

	public static String removeGOStatement(String statement){

		// When the trimmed text starts with GO, only the whitespace before it is kept. For
		// example, "  GO" becomes "  ", and the caller's blank check then skips the piece.
		if(null!=statement && statement.trim().toUpperCase().startsWith("GO"))
			statement=statement.toUpperCase().substring(0,statement.toUpperCase().indexOf("GO"));

		return statement;
	}
	/**
	 * This method executes the .sql file for Seed scripts for SQL Server
	 * 
	 * @param Connection, properties containing SQL Server properties, fileName, delimiter, dbauser, ignoreGO
	 *
	 * @return : Total number of SQLE Exceptions Occured
	 * @throws Exception 
	 */

	public static long executeScriptForSqlServer(
			Connection conn,
			Properties properties,
			String fileName,
			String delimiter,
			boolean dbaUser,boolean ignoreGO) throws Exception{
		long errorCount=0;

		print("\n[JDBCConnectionUtil] executing script " + fileName);
		StringBuilder sb = null;

		Statement st = null;
		try	{
			sb = readFileIntoStringForSQLSERVER(fileName, ignoreGO);
			if(null!=conn){	

				boolean success = false;
				st = conn.createStatement();
				boolean isScript = false;
				String scanner = new String(sb.toString());
				String statement="";
				// String.split takes a regular expression. With SQLSERVER_DELIMITER this splits
				// wherever "go" or "GO" is followed by a space. The reader appends that space
				// after every line, including a lone GO line.
				for (String s : scanner.split(delimiter)){
					statement=s;
					if(!ignoreGO)
					statement=removeGOStatement(s);
					if(statement.trim().equals(""))
						continue;
					try	{
						print("SQL>" + statement);
						success = st.execute(statement);
						if (success) {
							print("SQL> Succeeded \n");
						} else {
							/**
							 * If successful then printing if there are any warnings else simply printing Succeeded.
							 */
							if(null!=st.getWarnings()){
								print("SQL>WARNING:-"+st.getWarnings()+"\n");	
							}else{								
								print("SQL> Succeeded.. \n");
							}
						}					
					}catch (SQLException sqlExc) {
						++errorCount;
						printSQLException(sqlExc);
						print("\n");
					}
				}		
			}else{
				++errorCount;
			}
		}
		catch(SQLException sq)	{
			++errorCount;
			printSQLException(sq);
		} catch (Exception exc) {
			// Exceptions other than SQLException, such as an unreadable file, are logged but not
			// added to the count. The statement is closed here, but the connection belongs to the
			// caller.
			printException(exc);
		}finally	{
			try {
				if (st != null) {
					st.close();
					st = null;
				}
			} catch (SQLException sqle)  {
				++errorCount;
				printSQLException(sqle);
			}
		}
		return errorCount;
	}

	/**
	 * This method executes the .sql file for Seed scripts 
	 * 
	 * @param fileName: The path of the ddl file
	 *
	 * @return : Total number of SQLE Exceptions Occured
	 */


	public static long executeScript(Connection conn,String fileName,String delimiter,String subPath) {
		return executeScript(conn,fileName,delimiter,subPath,false);
	}
	/**
	 * This method reads the .sql file into a StringBuilder, skipping comments and keywords 
	 * 
	 * @param fileName: The path of the ddl file
	 *
	 * @return : The content of the file
	 * @throws Exception 
	 */


	public static StringBuilder readFileIntoString(String fileName) throws Exception {
		try {			
			String s=null;
			StringBuilder  sb= new StringBuilder();
			FileReader fr = new FileReader(new File(fileName));
			BufferedReader br = new BufferedReader(fr);
			boolean comment = false;
			while ((s = br.readLine()) != null) {
				s = s.trim();
				if (s.startsWith("/*") && !s.endsWith("*/") )
					comment = true;

				if (!comment) {
					if (!s.equals("") && !s.startsWith("--") && !startsWithOracleKeywords(s, false) 
							&& !(s.startsWith("/*") && s.endsWith("*/")) ) {
						// Text from the first "--" on is dropped. Each kept line is followed by
						// one space so words from consecutive lines stay apart.
						if(s.contains("--")) s = s.substring(0, s.indexOf("--"));
						sb.append(s).append(" ");
					}
				}
				if (comment && s.endsWith("*/")) comment = false;
			}
			//close the file after reading the contents
			br.close();	
			return sb;
		}catch(Exception exc)	{
			throw exc;
		}
	}

	/**
	 * This method reads the .sql file for SQL Server into a StringBuilder, skipping comments 
	 * and, if ignoreGO is set, GO lines 
	 * 
	 * @param fileName: The path of the ddl file
	 *
	 * @return : The content of the file
	 * @throws Exception 
	 */


	public static StringBuilder readFileIntoStringForSQLSERVER(String fileName, boolean ignoreGO) throws Exception {
		try {			
			String s=null;
			StringBuilder  sb= new StringBuilder();
			FileReader fr = new FileReader(new File(fileName));
			BufferedReader br = new BufferedReader(fr);
			boolean comment = false;
			while ((s = br.readLine()) != null) {
				s = s.trim();
				if (s.startsWith("/*") && !s.endsWith("*/") )
					comment = true;

				if (!comment) {
					if (!s.equals("") && !s.startsWith("--") && !startsWithOracleKeywords(s, true)
							&& !(s.startsWith("/*") && s.endsWith("*/")) ) {
						if(s.contains("--")) s = s.substring(0, s.indexOf("--"));
						// With ignoreGO, lines starting with uppercase "GO" are dropped. The test
						// is case-sensitive, so "go" lines are kept.
						if(!ignoreGO)
							sb.append(s).append(" ");
						else if(!s.startsWith("GO"))
							sb.append(s).append(" ");
					}
				}
				if (comment && s.endsWith("*/")) comment = false;
			}
			//close the file after reading the contents
			br.close();	
			return sb;
		}catch(Exception exc)	{
			throw exc;
		}
	}

	/**
	 * This method executes the .sql file for Seed scripts; lines starting with @ 
	 * run the referenced script
	 * 
	 * @param fileName: The path of the ddl file
	 *
	 * @return : Total number of SQLE Exceptions Occured
	 */


	public static long executeScript(Connection conn,String fileName,String delimiter,String subPath, boolean returnDelimiter) {
		long errorCount=0;

		print("[JDBCConnectionUtil] executing script " + fileName);

		String s = new String();
		if(null==subPath)subPath = "";
		StringBuilder sb= new StringBuilder();
		try	{	
			FileReader fr = new FileReader(new File(fileName));
			BufferedReader br = new BufferedReader(fr);
			boolean comment = false;
			while ((s = br.readLine()) != null) {
				s = s.trim();
				if (s.startsWith("/*") && !s.endsWith("*/") )
					comment = true;

				if (!comment) {
					if (!s.equals("") && !s.startsWith("--") && !startsWithOracleKeywords(s, false)
							&& !(s.startsWith("/*") && s.endsWith("*/")) ) {
						// An "@name" line runs the named script at once, resolved as MQ_HOME +
						// subPath + name, with the same delimiter and subPath. Its errors add to
						// this count. Statements buffered from this file only run after the whole
						// file is read, so nested scripts run before them.
						if (s.startsWith(AT_THE_RATE)) {							
							String scriptName = getMqHome()+subPath+s.substring(1);						
							errorCount+=executeScript(conn,scriptName,delimiter,subPath, returnDelimiter);
						} else	{
							if(s.contains("--"))s = s.substring(0, s.indexOf("--"));
							sb.append(s).append(" ");
						}
					}
				}
				if (comment && s.endsWith("*/")) comment = false;
			}
			// close the file
			br.close();	
			if(returnDelimiter)	{
				errorCount+=executeScript(conn,sb,delimiter,returnDelimiter);
			}else {
				errorCount+=executeScript(conn,sb,delimiter);
			}
		}catch(Exception exc)	{
			// Any failure reading this file or a nested one counts as one error and is not
			// rethrown.
			++errorCount;
			printException(exc);			
		}
		return errorCount;
	}

	/**
	 * This method executes the String buffer containing the SQL query
	 * 
	 * @param sb : String Buffer containing the sql query for execution
	 *
	 * @return : Total number of SQLE Exceptions Occured
	 * @throws Exception 
	 */

	public static long executeScript(Connection conn,StringBuilder sb,String delimiter) throws Exception {
		long errorCount=0;
		String s = new String();
		StringBuilder queryBuilder ;
		try	{			
			// Tokens never contain the delimiter, so a ";" inside a string literal or block body
			// also splits the statement.
			StringTokenizer stringTokenizer = new StringTokenizer (sb.toString(),delimiter);
			Statement st = null;
			try	{
				st = conn.createStatement();				
				while (stringTokenizer.hasMoreTokens()) {
					s = stringTokenizer.nextToken();
					if(s.trim().equals("")) continue;
					try	{
						queryBuilder = new StringBuilder();
						queryBuilder.append(s.trim()).append(" ");
						print(new StringBuilder().append("SQL>").append(queryBuilder).toString());
						int rs;
						// A statement that yields a result set is reported as "Succeeded" after
						// its first row is read. Otherwise the update count is shown.
						if (st.execute(queryBuilder.toString())) {
							ResultSet result = st.getResultSet();
							result.next();
							rs = 0;
							if (null != result.getWarnings()) {
								print(new StringBuilder().append("SQL> ").append(result.getWarnings()).toString());
							}
						} else {
							rs = st.getUpdateCount();
						}
						if (rs == 0) {
							print("SQL> Succeeded");
						} else {
							print(new StringBuilder().append("SQL> ").append(rs).append(" rows updated").toString());
						}

					}catch (SQLException sq) {
						++errorCount;
						printSQLException(sq);
						// When rollback is set, the first failing statement stops the remaining
						// ones. Its exception is wrapped again by each outer catch before reaching
						// the caller, and printException walks that cause chain. Otherwise errors
						// are counted and execution continues.
						if(rollback)
							throw new Exception(sq);
					}
				}
			} catch (Exception sq) {
				printException(sq);
				if(rollback)
					throw new Exception(sq);
			}finally	{
				try {
					if (st != null) {
						st.close();
						st = null;
					}
				} catch (SQLException sqle)  {
					++errorCount;
					printSQLException(sqle);
				}
			}
		}catch(Exception exc) {
			if(rollback)
				throw new Exception(exc);
		} 
		
		return errorCount;
	}
	/** This method reads the .sql file and executes the queries it contains
	 * 
	 * 
	 * @param conn
	 * @param fileName
	 * @param delimiter
	 * @param returnDelimiter
	 * @return Total number of SQLE Exceptions Occured
	 */
	public static long executeScriptForPostgresSql(Connection conn,String fileName,String delimiter, boolean returnDelimiter) {
		long errorCount  =0;
		print("[JDBCConnectionUtil] executing script " + fileName);
		String s = new String();
		StringBuilder sb = null;
		try	{
			sb = readFileIntoString(fileName);
			// StringTokenizer treats the delimiter as a set of single characters, not a string, so
			// a multi-character delimiter splits on each of its characters.
			StringTokenizer stringTokenizer = new StringTokenizer (sb.toString(),delimiter,returnDelimiter);
			Statement st = null;
			try	{	
				st = conn.createStatement();
				boolean isScript = false;
				StringBuilder queryBuilder = new StringBuilder();
				while (stringTokenizer.hasMoreTokens()) {
					s=stringTokenizer.nextToken();
					print(new StringBuilder().append("SQL>").append(s).toString());
					if(s.trim().equals("")) continue; 
					// The delimiter ends a statement only when the text gathered so far, trimmed,
					// ends in "100". For example, "... 100" followed by the delimiter token runs.
					// Any other delimiter token is appended to the text, so delimiters inside a
					// body stay part of it. Delimiter tokens only arrive when returnDelimiter is
					// true, so with false nothing here is executed.
					if(delimiter.equalsIgnoreCase(s) && 
							(queryBuilder.toString().trim().lastIndexOf("100")+3) == queryBuilder.toString().trim().length())
						isScript = true;
					if(isScript){
						print(new StringBuilder().append("SQL>").append(queryBuilder).toString());
						int rs = st.executeUpdate(queryBuilder.toString());
						if(rs == 0) 
							print("SQL> Succeeded");
						else 
							print(new StringBuilder().append("SQL> ").append(rs).append(" rows updated").toString());
						queryBuilder = new StringBuilder();
						isScript = false;
					}else{
						queryBuilder.append(s);						
					}
				}		
			} catch (SQLException sq) {
				++errorCount;
				printSQLException(sq);
			}finally	{
				try {
					if (st != null) {
						st.close();
						st = null;
					}
				} catch (SQLException sqle)  {
					++errorCount;
					printSQLException(sqle);
				}
			}
		}catch(Exception exc) {
			++errorCount;
			printException(exc);
		} 
		return errorCount;
	}


	public static long executeScript(Connection conn,StringBuilder sb,String delimiter, boolean returnDelimiter){
		String s = new String();
		StringBuilder queryBuilder ;
		long errorCount=0;
		try	{
			print(sb.toString());
			StringTokenizer stringTokenizer = new StringTokenizer (sb.toString(),delimiter,returnDelimiter);

			Statement st = null;
			try	{
				st = conn.createStatement();
				boolean isScript = false;
				queryBuilder = new StringBuilder();
				while (stringTokenizer.hasMoreTokens()) {
					s=stringTokenizer.nextToken();
					if(s.trim().equals("")) continue;
					try {
						// A delimiter token runs the gathered text only when that text ends with
						// ";". For example, "BEGIN x; END;" then "/" runs. A "/" after text not
						// ending in ";" is appended and the statement keeps growing. Tokens are
						// trimmed and joined with no space between them.
						if(delimiter.equalsIgnoreCase(s) && queryBuilder.lastIndexOf(";") == (queryBuilder.length() - 1))
							isScript = true;
						if(isScript){
							print("SQL>" + queryBuilder);
							
							int rs = st.executeUpdate(queryBuilder.toString());
							if(rs == 0) 
								print("SQL> Succeeded");
							else 
								print("SQL> " + rs + " rows updated");
							queryBuilder = new StringBuilder();
							isScript = false;
						}else{
							queryBuilder.append(s.trim());
						}
					}catch (SQLException sq) {
						++errorCount;
						printSQLException(sq);
					}
				}		
			} catch (Exception sq) {
				printException(sq);
			}finally	{
				try {
					if (st != null) {
						st.close();
						st = null;
					}
				} catch (SQLException sqle)  {
					++errorCount;
					printSQLException(sqle);
				}
			}
		}catch(Exception exc) {
			exc.printStackTrace(System.out);
		} 
		return errorCount;
	}

	/**
	 * 
	 * @param connectionProperties
	 * @param mainScriptFileName
	 * @param delimiter
	 * @throws Exception
	 */

	public static long executeScript(
			Properties connectionProperties,
			String mainScriptFileName,
			String delimiter,String subpath) throws Exception{
		String fileName; 
		long errorCount = 0;
		Connection connection= null;
		try	{
			connection = getConnection(connectionProperties,false);	
			if(null!=connection){					

				fileName =getMqHome()+mainScriptFileName;
				errorCount=executeScript(connection, fileName, delimiter,subpath);
				}else{
					errorCount=1;
				}
			}catch(Exception exc){
				printException(exc);
				throw exc;
			}finally{
				closeConnection(connection);	
				
			}
			return errorCount;
		}

	/**
	 * This method will run a parent script used for oracle.
	 * @param connectionProperties
	 * @param slashDelimiterProp
	 * @param mainScriptFileName
	 * @param scriptDirectory
	 * @param SUBPATH
	 * @return
	 * @throws Exception
	 */
	public static long runParentScriptForOracle(Properties connectionProperties, 
			Properties slashDelimiterProp,
			String mainScriptFileName,
			String scriptDirectory,
			String SUBPATH) throws Exception{
		String fileName; 
		long errorCount = 0;
		Connection connection= null;
		try	{
			connection = getConnection(connectionProperties,false);	
			if(null!=connection){	
				String s = new String();
				fileName =getMqHome()+mainScriptFileName;
				StringBuilder sb= new StringBuilder();
				try {			
					FileReader fr = new FileReader(new File(fileName));
					BufferedReader br = new BufferedReader(fr);
					boolean executeQuery = false;
					boolean comment =false;
					while ((s = br.readLine()) != null) {
						s = s.trim();
						if (s.startsWith("/*") && !s.endsWith("*/") )
							comment = true;
						if (!comment) {
							if(!s.equals("") && !s.startsWith("--") && !startsWithOracleKeywords(s, false)
									&& !(s.startsWith("/*") && s.endsWith("*/")) ) {
								if (!s.startsWith(AT_THE_RATE)) {
									if(s.contains("--"))s = s.substring(0, s.indexOf("--"));
									sb.append(s).append(" ");
									executeQuery = true; 
								}else	{
									// Statements gathered so far are run before the "@" script,
									// which keeps the parent file's order between inline SQL and
									// child scripts.
									if(executeQuery)	{
										errorCount+=executeScript(connection,sb,SEMICOLON);
										sb= new StringBuilder();
										executeQuery=false;
									}
									s = s.substring(1);
									// "@@name" is accepted as well as "@name".
									if(s.startsWith(AT_THE_RATE))
										s = s.substring(1);
									fileName = getMqHome()+scriptDirectory+s;
									// The delimiter is chosen by the last path segment. For
									// example, "@@sub/proc.sql" gives the key "proc.sql" and the
									// file MQ_HOME + scriptDirectory + "sub/proc.sql". Listed
									// files split on "/" with delimiter tokens kept; others split
									// on ";". Child scripts resolve their own "@" lines with
									// SUBPATH, not scriptDirectory.
									if(slashDelimiterProp.containsKey(s.substring(s.lastIndexOf(SLASH)+1, s.length())))
										errorCount+=executeScript(connection, fileName, TERMINATOR,SUBPATH,true);
									else
										errorCount+=executeScript(connection, fileName, SEMICOLON,SUBPATH);
								}
							 }
						} 
					if (comment && s.endsWith("*/")) comment = false;
					}
					// close the file
					br.close();
					if(executeQuery){
						errorCount+=executeScript(connection,sb,SEMICOLON);
					}
				}catch(Exception exc)	{
					exc.printStackTrace(System.out);
					throw exc;
				}
			}else {
				errorCount++;
			}
		}catch(Exception exc){
			printException(exc);
			throw exc;
		}finally{
			closeConnection(connection);	
		}
		return errorCount;
	}

	/**
	 * This method will run a parent script used for sqlserver.
	 * @param connectionProperties
	 * @param slashDelimiterProp
	 * @param mainScriptFileName
	 * @param SUBPATH
	 * @return
	 * @throws Exception
	 */
	public static long runParentScriptForSqlserver(Properties connectionProperties, 
			Properties slashDelimiterProp,
			String mainScriptFileName,
			String SUBPATH) throws Exception{
		String fileName; 
		long errorCount = 0;
		Connection conn= null;
		try	{
				String s = new String();
				fileName =getMqHome()+mainScriptFileName;
				StringBuilder sb= new StringBuilder();	
				// One connection is shared by every child script and closed once in finally. If it
				// is null, each child script counts one error.
				conn = getConnection(connectionProperties,false);	
				try {			
					FileReader fr = new FileReader(new File(fileName));
					BufferedReader br = new BufferedReader(fr);
					while ((s = br.readLine()) != null) {
						s = s.trim();
										
							if(!s.equals("") && !s.startsWith("--") && !startsWithOracleKeywords(s, true)
									&& !(s.startsWith("/*") && s.endsWith("*/")) ) {
								
									String scriptName = getMqHome()+SUBPATH+s;
									String delimiterKey=s.substring(s.lastIndexOf(SLASH)+1, s.length());
									// For listed files the property value is the split pattern and
									// GO lines are dropped while reading. Others split on
									// SQLSERVER_DELIMITER with GO text handled by
									// removeGOStatement.
									if(slashDelimiterProp.containsKey(delimiterKey)){
										String delimiter= slashDelimiterProp.getProperty(delimiterKey);
										errorCount+=executeScriptForSqlServer(conn,connectionProperties, scriptName, delimiter,false,true);
									}else{
										errorCount+=executeScriptForSqlServer(conn,connectionProperties, scriptName, SQLSERVER_DELIMITER,false,false);
									}
								 }
						} 
					
					// close the file
					br.close();
					
				}catch(Exception exc)	{
					exc.printStackTrace(System.out);
					throw exc;
				}
			
		}catch(Exception exc){
			printException(exc);
			throw exc;
		}finally{
			closeConnection(conn);	
		}
		return errorCount;
	}
	/**
	 * This method closes the given connection and prints the status.
	 *
	 * @param connArg: The connection to close
	 *	
	 */
	public static void closeConnection(Connection connArg)	{
		print("[JDBCConnectionUtil] closing the connection ...");
		try	{
			if(connArg!=null) {
				connArg.close();
				connArg=null;
			}
		}catch(SQLException sqle)  {
			printSQLException(sqle);
		}
	}

	/**
	 * This method prints the SQL Error into log file 
	 *
	 *	
	 */
	public static void printSQLException(SQLException ex)	{
		print("ERROR:-"+ex.getMessage());
	}

	/**
	 * This method prints the Error and its causes into log file 
	 *
	 *	
	 */
	public static void printException(Exception ex)	{
		print("Exception.." + ex.getMessage());
		ex.printStackTrace(System.out);
		Throwable t = ex.getCause();
		while (t != null)  {
			print("Cause: "+t);
			t = t.getCause();
		}
	}

	// ********************* UTILITY METHODS *****************************

	//Colleting results to be logged to file
	public static StringBuilder logs = new StringBuilder();
	public static final String LINE_SEPARATOR = "line.separator";
	private static final String newLine= System.getProperty(LINE_SEPARATOR);
	public static final String ORACLE_TYPE="ORACLE";
	public static final String POSTGRES_TYPE="POSTGRES";
	public static final String SQLSERVER_TYPE="SQLSERVER";
	public static final String TABLESPACE_ERROR="TABLESPACE_ERROR";
	public static final String INSTALL_ERROR="INSTALL_ERROR";
	public static final String TABLESPACE_LOG="TABLESPACE_LOG";
	public static final String INSTALL_LOG="INSTALL_LOG";
	public static final String ORACLE_DRIVER="oracle.jdbc.driver.OracleDriver";
	public static final String POSTGRES_DRIVER="org.postgresql.Driver";
	public static final String SQLSERVER_DRIVER="com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String MIGRATE_VERSION="VERSION";
	public Properties connParams = null;
	/**
	 * Global switch shared by every caller of executeScript(Connection, StringBuilder, String).
	 */
	public static boolean rollback=false;

	//this parameter is used to pass the path where the data is present.
	public static final String PLUGIN_LOC_STR="Plugin_Location";
	public static final String ORACLE_SCRIPT_LOC ="script_location_oracle";
	/**
	 * Logging the passed string at debug level and collecting it into the log builder
	 * that later will be saved 
	 */
	public static void print(String s)	{
		String methodName = "print";
		if (logger.isDebugEnabled())
		{
			logger.debug(null, methodName, null, s, new Object[0]);
		}
		// Every message is appended whatever the log level. The builder grows until
		// clearLogBuilder, and saveLogs writes it out.
		logs.append(s).append(newLine);		
	}

	/**
	 * Saving the logs to the specified file
	 */
	public static void saveLogs(String s)	{
		String methodName = "saveLogs";
		try {
			File file = new File(
					getMqHome()+s);
			if (file.exists()) 
			{
				// Any existing file is replaced. On failure only an error is logged, and the
				// collected logs are kept.
				file.delete();
			}
			FileWriter writer = new FileWriter(getMqHome()+s);
			writer.write(logs.toString());
			writer.flush();
			writer.close();
			if (logger.isDebugEnabled()) {
				logger.debug(null, methodName, null, "logs are saved to {}{}", new Object[]{
						getMqHome(),s});
			}

		}catch(Exception exc){
			if(logger.isErrorEnabled())	{
				logger.error(null, methodName, null, "Can not saved the logs", new Object[0]);
			}
		}
	}

	/**
	 * A system property MQ_HOME wins over the environment variable. Paths are built by plain
	 * concatenation, so the separator must come from MQ_HOME or from the relative part.
	 */
	public static String getMqHome() {
		return getEnvVariable("MQ_HOME");
	}


	public static String getEnvVariable(String propName)	{
		String value = System.getProperty(propName);
		if(null == value)	{
			value = System.getenv(propName);
		}
		return value;
	}

	public static void createMDMInstanceScript(Properties properties, String filePath) throws Exception{
		// A new random ID is made on every call, so running the generated script twice inserts two
		// rows. String.valueOf turns a missing property into the text "null".
		UUID id =java.util.UUID.randomUUID();
		StringBuilder sqlGenerator = new StringBuilder();
		// single quotes are doubled so the values stay inside the SQL string literals
		sqlGenerator.append("Insert into MDMINSTANCE (ID, NAME, DESCRIPTION) values (")
		.append("'").append(id.toString()).append("', ")
		.append("'").append(String.valueOf(properties.get(MDM_INSTANCE_NAME)).replace("'", "''")).append("', ")
		.append("'").append(String.valueOf(properties.get(MDM_INSTANCE_DESC)).replace("'", "''")).append("');");
		//writing to sql file
		FileWriter writer = new FileWriter(
				getMqHome()+filePath);
		writer.write(sqlGenerator.toString());
		writer.flush();
		writer.close();
	}

	/**
	 * 
	 * @param oldstring
	 * @param newstring
	 * @param inFile
	 */
	public static void  replaceStringInFile(String oldstring,String newstring,String inFile)	{
		replaceStringInFile(oldstring, newstring, inFile, inFile);
	}
	/**
	 * 
	 * @param oldstring
	 * @param newstring
	 * @param inFile
	 * @param outFile
	 */
	public static void replaceStringInFile(String oldstring,String newstring,String inFile,String outFile)	{
		BufferedReader reader = null;
		try	{
			reader = new BufferedReader(new FileReader(inFile));
			StringBuilder content = new StringBuilder();
			String line = null;
			while((line=reader.readLine())!=null)	{
				// oldstring is a regular expression and newstring a replacement in which "$" and
				// "\" are special; for example, "." matches any character. Matching is per line,
				// so patterns cannot span lines, and line endings become the platform separator.
				content.append(line.replaceAll(oldstring, newstring)).append(newLine);
			}
			// The whole input is read before writing, which lets inFile and outFile be the same
			// path.
			saveToFile(content, outFile);
		}catch(Exception exc)	{
			print("replaceStringInFile().." + exc.getMessage());
			printException(exc);
		}finally	{
			if(null!=reader){
				try	{
					reader.close();
				}catch(Exception exc)	{
					print("replaceStringInFile().." + exc.getMessage());
					printException(exc);
				}
			}
		}
	}
	/**
	 * This method will save StringBuilder to file
	 * @param content
	 * @param fileName
	 */
	public static void saveToFile(StringBuilder content,String fileName) {
		File fileNameToSave = null;
		FileWriter writer;
		try	{
			fileNameToSave= new File(fileName);
			if (fileNameToSave.exists()) {
				fileNameToSave.delete();
			}
			writer = new FileWriter(fileName);
			writer.write(content.toString());
			writer.flush();
			writer.close();
		}catch(Exception exc)	{
			print("SavetoFile().." + exc.getMessage());
			printException(exc);
		}
	}
	/**
	 * This method check if a string is null or empty  
	 * @param string
	 * @return true/false
	 */
	public static boolean isEmptyOrNull(String string) {
		// Whitespace-only strings count as empty.
		if(null==string || string.trim().length()==0)
			return true;
		else
			return false;
	}
	/*
	 * this method is clear global log builder values
	 */
	public static void clearLogBuilder(){
		logs= new StringBuilder();
	}
	/**
	 *  
	 * @param keyName
	 * @param prop
	 * @return
	 */
	public static boolean nullCheck(String keyName, Properties prop){
		boolean returnvalue = false;
		String value = prop.getProperty(keyName);
		print("[SeedDataInstallUtil]:: "+keyName+" value:"+ value);

		// Only non-blank values pass, and the trimmed value is written back into prop.
		if(null!=value && !"".equalsIgnoreCase(value.trim())){
			returnvalue = true;
			prop.setProperty(keyName, value.trim());
		}else{ 
			print("[SeedDataInstallUtil]:: "+keyName+" can not be Empty."); 
		}
		return returnvalue;
	}
	/**
	 * This method will create a backup copy of the input file
	 */
	public static void createBackUpFile(String inputFile, String outputFile) {
		try {
			// A null target means inputFile + ".bak". An existing target is overwritten, not
			// appended to.
			if(null==outputFile)
				outputFile=inputFile+".bak";
			
		    final int COPY_CHUNK_SIZE = 8192;
			FileInputStream source= new FileInputStream(inputFile);
			FileOutputStream destination= new FileOutputStream(outputFile, false);

			BufferedInputStream buffInStream;
			BufferedOutputStream buffOutStream;
			 

				buffInStream = new BufferedInputStream(source, COPY_CHUNK_SIZE);
				 buffOutStream = new BufferedOutputStream(destination, COPY_CHUNK_SIZE);
				try 
				{
					int bytesRead = 0;
					byte[] byteBuff = new byte[COPY_CHUNK_SIZE]; 
                    while ((bytesRead = buffInStream.read(byteBuff)) > 0) 
                    {
                          buffOutStream.write(byteBuff, 0, bytesRead);
                    } 
                    buffOutStream.flush();
				}
				finally
				{
					buffInStream.close();
				    buffOutStream.close();
				    source.close();
				    destination.close();
				}
		}
		catch(Exception exc)	{
			print("error createBackUpFile");
			printException(exc);
		}
	}
	
	public static final Properties getPropsFromFile(String fileName) {
		InputStream input=null;
		try{
			input=new FileInputStream(fileName);
			Properties prop= new Properties();
			prop.load(input);
			return prop;
		}catch(IOException ioe){
			printException(ioe);
			// Callers get null when the file cannot be read.
			return null;
		} finally {
			if (null != input) {
				try {
					input.close();
				}catch(Exception exc) {
					printException(exc);
				}
			}
		}
	}
	
	/**
	 * This method is used to set oracle driver and url in db prop.
	 * @param properties
	 */
	public static void setOracleDriverInProp(Properties properties){
		String database=properties.getProperty(DATABASE_STR);
		 String host= properties.getProperty(HOST_STR);
		 String port= properties.getProperty(PORT_STR);
		 StringBuilder url = new StringBuilder();
		 // SID form; for example, host "dbhost", port 1521 and DATABASE "ORCL" give
		 // "jdbc:oracle:thin:@dbhost:1521:ORCL".
		 url.append("jdbc:oracle:thin:@").append(host).append(":").append(port).append(":");
		 url.append(database);
		 properties.put(DRIVER_STR, ORACLE_DRIVER);
		 properties.put(JDBC_THIN_URL, url.toString());
	}
	
	/**
	 * This method is used to set sqlserver driver and url in db prop.
	 * @param properties
	 */
	public static void setURLStringForSqlserver(Properties properties){
		String database=properties.getProperty(DATABASE_STR);
		 String host= properties.getProperty(HOST_STR);
		 String port= properties.getProperty(PORT_STR);
		 StringBuilder url = new StringBuilder();
		 url.append("jdbc:sqlserver://").append(host).append(":").append(port);
		 url.append(";");
		 url.append("databaseName=").append(database);
		 properties.put(DRIVER_STR, SQLSERVER_DRIVER);
		 properties.remove(JDBC_THIN_URL);
		 properties.put(JDBC_THIN_URL, url.toString());
	}
	/**
	 * This method return if provided string starting with keyword like set and spool.
	 * @param s
	 * @return
	 */
	public static boolean startsWithOracleKeywords(String s, boolean ignoreSet){
		// SPOOL and SET are case-sensitive prefix checks, so "SETUP" also matches. "exit;" must be
		// the whole line, in any case. SQL Server callers pass ignoreSet true so SET lines are
		// kept.
		if(s.startsWith("SPOOL")|| s.trim().equalsIgnoreCase("exit;")){
			return true;
		}else if(!ignoreSet && s.startsWith("SET")) {
			return true;
		}else{ 
			return false;
		}
	}
}
