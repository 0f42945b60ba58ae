/*
 * Holds the shared constants for an installation and database configurator: file and script paths
 * meant to follow a base directory, XML element names and literal tags, environment-variable and
 * property keys, command-line option tokens, and text fragments to look for in command output.
 * Every field is implicitly public, static and final because it is declared in an interface, so
 * the written "public static" modifiers add nothing and no value can be reassigned. Each
 * initializer is a constant expression of type String, long or int, so the compiler copies the
 * value into any class that reads it, and every user has to be recompiled after a value changes. A
 * few Oracle paths are built by concatenating ORACLE_INSTALL_LOCATION, which therefore has to stay
 * declared above them.
 */
package com.tibco.mdm.configurator;

/**
 * This is the Constants of MDM API Configuration
 */

public interface Constants {

	// Constants Used for MDM Configuration 
	public static String EMPTY_STRING				= "";
    /**
     * Begins with a slash, so it reads as a suffix for a home directory: a home of /opt/ora plus
     * this value gives "/opt/ora/bin/sqlplus -L ". The trailing space lets further arguments be
     * appended directly; the variant on the next line has neither the -L option nor the trailing
     * space.
     */
    public static String SQL_PLUS_COMMAND 			= "/bin/sqlplus -L ";
    public static String SQL_PLUS_COMMAND_WITHOUT_L = "/bin/sqlplus";
    /**
     * Prefix of Oracle server message codes. ORACLE_PASSWORD_EXPRIES also starts with "ORA-", so
     * any output that contains the expiry code matches this prefix as well; code that must tell
     * the two apart has to test the longer code first.
     */
    public static String ORACLE_ERROR 				= "ORA-";
    public static String ORACLE_PASSWORD_EXPRIES	= "ORA-28001";
    /**
     * Prefix of SQL*Plus client messages, which are separate from the server's "ORA-" codes, so
     * output can carry either kind of error.
     */
    public static String SQL_PLUS_ERROR 			= "SP2-";
	/**
	 * A complete HTTP Content-Type value with an explicit UTF-8 charset, not just a bare MIME
	 * type.
	 */
	public static String CONTENT_TYPE 				= "text/html; charset=UTF-8";
	public static String MQ_HOME_STRING 			= "MQ_HOME";
	public static String MQ_LOG_STRING				= "MQ_LOG";
	public static String ORACLE_HOME_STRING			= "ORACLE_HOME";
	public static String DB2_HOME_STRING			= "DB2_HOME";
	public static String SQLSERVER_HOME_STRING		= "SQLSERVER_HOME";
	public static String MQ_CONFIG_FILE_STRING		= "MQ_CONFIG_FILE";
	public static String MQ_COMMON_DIR_STRING		= "MQ_COMMON_DIR";
	public static String NODE_ID_STRING				= "NODE_ID";
	public static String SOFTWARE_EDITION			= "softwareEdition";
	public static String MDM_EDITION				= "MDM";
	public static String GDSN_EDITION				= "GDSN";
	public static String OLD_MQ_HOME				= "OLD_MQ_HOME";
	/**
	 * Option tokens with a leading hyphen, in the form written on a command line; BUSPROP_STRING
	 * and similar names further down carry no hyphen and are plain names.
	 */
	public static String PROP_STRING				= "-prop";
	public static String BUS_STRING					= "-bus";
	public static String QUEUE_STRING				= "-queue";
	public static String LOG_STRING					= "-log";
	public static String LOGOUT_STRING				= "logout";
	public static String FUNCTION_PARAMETER			= "function";
	public static String XML_PARAMETER				= "xml";
	
    
   
    //Common directories and default migration version
    public static String LOG_DIR					= "/log";
    /**
     * Directory fragments with a leading slash. Many paths below repeat "/log" or "/bin" as
     * literal text rather than concatenating LOG_DIR or BIN_DIR, so changing either field does not
     * move files such as TEXT_CONNECTION_TEMP_FILE or CONFIG_VALUES_BAT.
     */
    public static String BIN_DIR					= "/bin";
    public static String DEFAULT_VERSION_MIGRATION  = "-72_82";
    
    //Constants Used for Database Configuration (Oracle)
    public static String ORACLE_INSTALL_LOCATION 	= "/db/oracle/install";
	/**
	 * A suffix rather than a full path: a base of /opt/cfg plus this value gives
	 * "/opt/cfg/log/Test.sql". The other temporary SQL files and logs below follow the same
	 * pattern.
	 */
	public static String TEXT_CONNECTION_TEMP_FILE 	= "/log/Test.sql";
	/**
	 * Separates the credentials from the connect identifier in the SQL*Plus logon form
	 * user/password@service.
	 */
	public static String AT_THE_RATE_SYMBOL 		= "@";
	/**
	 * Concatenation of ORACLE_INSTALL_LOCATION and a literal, folded at compile time into
	 * "/db/oracle/install/logs/DBSetup_Errors.log". Java rejects a forward reference by simple
	 * name in a field initializer, so ORACLE_INSTALL_LOCATION must stay above this line and the
	 * other three paths derived from it.
	 */
	public static String ERROR_LOG_FILE 	 		= ORACLE_INSTALL_LOCATION + "/logs/DBSetup_Errors.log";
	/**
	 * Expands to "/db/oracle/install/logs/DbSetup_Outputs.log"; file names keep the exact case
	 * written here.
	 */
	public static String OUTPUT_LOG_FILE 			= ORACLE_INSTALL_LOCATION + "/logs/DbSetup_Outputs.log";
	public static String TABLESPACE_TEMP_FILE		= "/log/createTableSpace.sql";
	/**
	 * Only the bare file name; TABLESPACE_TEMP_FILE above carries the same name under /log, and
	 * the two are separate literals, so editing one leaves the other unchanged.
	 */
	public static String TABLESPACE_FILE 			= "createTableSpace.sql";
	public static String DELETE_TABLESPACE_TEMP_FILE= "/log/deleteTableSpace.sql";
	/**
	 * Tablespace logs live under /log, apart from the Oracle setup logs under
	 * ORACLE_INSTALL_LOCATION.
	 */
	public static String TABLESPACE_ERROR_LOG		= "/log/tablespace_Error.log";
	public static String TABLESPACE_OUTPUT_LOG		= "/log/tablespace_Output.log";
	/**
	 * Bare script names with no directory; GDSN_INSTALL_SCRIPT_FILE is the GDSN counterpart of
	 * INSTALL_SCRIPT_FILE.
	 */
	public static String INSTALL_SCRIPT_FILE		= "install.sql";
	public static String GDSN_INSTALL_SCRIPT_FILE	= "install_gdsn.sql";
	/**
	 * Expands to "/db/oracle/install/scripts/ddl", and SCRIPT_INSTALL_PATH two lines down to
	 * "/db/oracle/install/scripts/seed".
	 */
	public static String SCRIPT_DDL_PATH			= ORACLE_INSTALL_LOCATION + "/scripts/ddl";
	public static String CREATE_USER_TEMP_FILE		= "/log/createUser.sql";
	public static String SCRIPT_INSTALL_PATH		= ORACLE_INSTALL_LOCATION + "/scripts/seed";
	/**
	 * A statement terminator followed by a bare line feed, not the platform line separator, so SQL
	 * text built with it ends lines with "\n" on every operating system.
	 */
	public static String SEMICOLON_NEWLINE  		= ";\n";
	public static String ERROR_MESS_ORACLE_PATH		= "Unable to load the SQL Loader in the specified path";
	
	//Constants used for Database Configuration (DB2)
	public static String DB2_CONFIGURE_LOC			= "db/db2/configure";
	public static String DB2_INSTALL_SEED_LOC		= "db/db2/install";
	public static String MEMBER_1					= "Member1";
	/**
	 * Capitalized status words; String.equals is case-sensitive, so "success" would not match
	 * SUCCESS_FLAG.
	 */
	public static String SUCCESS_FLAG				= "Success";
	public static String ERROR_FLAG					= "Error";
	/**
	 * Two long defaults, both 100; the interface states no unit for them.
	 */
	public static long DEFAULT_MIN_SIZE				= 100;
	public static long DEFAULT_MAX_SIZE				= 100;

	//Constants Used for Database Configuration (Oracle)
	public static String DB_DETAILS_NODE			= "dbDetails";
	public static String TABLESPACE_DETAILS_NODE	= "tableSpaceDetails";
	public static String STORAGE_DETAILS_NODE		= "storageDetails";
	public static String DB_HOME_NODE 				= "dbHome";
	public static String DB_INSTANCE_NODE 			= "instanceName";
	public static String DB_NAME_NODE 				= "dbName";
	public static String DBA_NAME_NODE 				= "dbaName";
	public static String DBA_PASSWORD_NODE	 		= "dbaPass";
	public static String MDMINSTANCE_NAME_NODE 		= "MDMInstanceName";
	public static String MDMINSTANCE_DESC_NODE 		= "MDMInstanceDescription";
	public static String SCHEMA_NAME_NODE		 	= "schemaName";
	public static String SCHEMA_PASSWORD_NODE 		= "schemaPassword";
	public static String LOGIN_NAME_NODE 			= "LoginName";
	public static String LOGIN_PASSWORD_NODE 		= "LoginPassword";
	public static String MIN_SIZE_NODE 				= "minsize";
	public static String MAX_SIZE_NODE 				= "maxsize";
	public static String PATH_NODE 					= "path";
	public static String NAME_NODE 					= "name";
	public static String GDSN_MIGRATION				= "gdsnMigration";
	public static String FIXED_TABLE_NAME			= "CimFixedTable";
	public static String FIXED_INDEX_NAME			= "CimFixedIndex";
	public static String DATASOURCE_TABLE_NAME		= "DataSourceTables";
	public static String VELODBDATA1				= "VELODBDATA1";
	public static String VELODBINDX1 				= "VELODBINDX1";
	public static String VELODBDF 					= "VELODBDF";
	public static String VELODATA					= "VELODATA";
	public static String VELODATAINDX				= "VELODATAINDX";
	public static String VELOTEMP					= "VELOTEMP";
	/**
	 * Complete opening and closing tags, in pairs, so a report can be assembled by concatenation,
	 * for example REPORT_NODE + ERROR_NODE + text + ERROR_END_NODE + REPORT_END_NODE. These
	 * constants do not escape any text placed between the tags.
	 */
	public static String REPORT_NODE				= "<report>";
	public static String REPORT_END_NODE			= "</report>";
	public static String TABLESPACE_NODE			= "<Tablespace>";
	public static String TABLESPACE_END_NODE		= "</Tablespace>";
	public static String SEEDDATA_NODE				= "<seeddata>";
	public static String SEEDDATA_END_NODE			= "</seeddata>";
	public static String ERROR_NODE					= "<errors>";
	public static String ERROR_END_NODE 			= "</errors>";
	public static String WARNING_NODE 				= "<warnings>";
	public static String WARNING_END_NODE 			= "</warnings>";
	public static String OUTPUT_LOG_NODE 			= "<outputLog>";
	public static String OUTPUT_LOG_END_NODE 		= "</outputLog>";
	public static String ERROR_LOG_NODE 			= "<errorLog>";
	public static String ERROR_LOG_END_NODE 		= "</errorLog>";
	
	//Constants Used for Finding OS and Browser Type
	public static String BROWSER_TYPE				= "User-Agent";
	/**
	 * A system property key, not the separator itself: System.getProperty(LINE_SEPARATOR) returns
	 * "\n" on Unix-like systems and "\r\n" on Windows.
	 */
	public static String LINE_SEPARATOR				= "line.separator";
	/**
	 * The standard system property key whose value names the running operating system.
	 */
	public static String OS_NAME					= "os.name";
	/**
	 * Upper case, so a case-sensitive contains on an os.name value such as "Windows 10" finds it
	 * only after that value is upper-cased.
	 */
	public static String WINDOWS 					= "WIN";
	
	//Constants Used for DB2CLP
	public static String DB2_LOGS_STRING            = "db2logs";
	public static String INVALID_DB2HOME			= "The specified db2Home path is invalid.";
	/**
	 * Executable names: the ".exe" entries are Windows programs and SHELL_EXECUTION is the Unix
	 * shell.
	 */
	public static String DB2CMD_COMMAND 			= "db2cmd.exe";
	public static String DB2_Command_LINE_CLP		= "DB2CLP";
	/**
	 * A Windows cmd line: cmd expands %DB2CLP% to the environment variable whose name is
	 * DB2_Command_LINE_CLP above, and echo prints that value.
	 */
	public static String DB2_CLP_FOR_WINDOWS 		= "db2cmd -c -i echo %DB2CLP%";
	public static String DB2_COMMAND 				= "db2.exe";
	public static String COMMAND_EXE 				= "cmd.exe";
	public static String SHELL_EXECUTION 			= "sh";
	
	//Constants Used for Configuring DB2 Database
	public static String BUFFERPOOL_NODE			= "bufferpool";
	public static String INSTANCE_NODE				= "instance";
	public static String INSTANCE_USER_NODE			= "instUser";
	public static String INSTANCE_PASSWORD_NODE		= "instPassword";
	public static String DATABASE_NAME_NODE			= "databaseName";
	/**
	 * Holds "userName", the same text as USER_NAME declared further down; the fields are distinct
	 * but compare equal.
	 */
	public static String USER_NAME_NODE				= "userName";
	public static String PASSWORD_NODE				= "password";
	public static String LOCATION_NODE				= "location";
	public static String TABLESPACE_DEFAULT_PATH    = "/db/db2/CIM";
	public static String DEFAULT_BUFFERPOOL_NAME    = "DFPOOL";
	/**
	 * Long default for a buffer pool size; no unit is stated here.
	 */
	public static long DEFAULT_BUFFERPOOL_SIZE  	= 2048;
	/**
	 * Paired .bat and .sh names for one step; the same pairing repeats below for the test
	 * connection, tablespace and basic install scripts.
	 */
	public static String CREATE_NEW_DATABASE_BATCH	= "createNewDatabase.bat";
	public static String CREATE_NEW_DATABASE_SH  	= "createNewDatabase.sh";
	/**
	 * DB2 log paths are written out in full rather than built from DB2_LOG_PATH, which is declared
	 * below, so changing that field does not move these logs.
	 */
	public static String CREATE_NEW_DATABASE_LOG	= "/db/db2/install/logs/CreateDatabase.log";
	public static String TEST_CONNECTION_LOG    	= "db/db2/install/logs/testConnection.log";
	public static String CREATE_TABLESPACE_LOG  	= "/db/db2/install/logs/createTablespace.log";
	public static String DOALL_LOG 	            	= "/db/db2/install/logs/DoAll.log";
	public static String DB2_LOG_PATH	        	= "/db/db2/install/logs";
	public static String TEST_CONNECTION_BATCH  	= "testConnection.bat";
	public static String TEST_CONNECTION_SHELL  	= "testConnection.sh";
	public static String CREATE_TABLESPACE_BAT  	= "createTablespace.bat";
	public static String CREATE_TABLESPACE_SH   	= "createTablespace.sh";
	public static String USERS_NODE		    		= "Users";
	/**
	 * Environment-variable names, not values; each names a variable whose value has to be read at
	 * run time.
	 */
	public static String DB2_INSTANCE_ENV_VAR  		= "DB2INSTANCE";
	public static String INSTANCE_USER_ENV_VAR  	= "INSTANCE_USER";
	public static String INSTANCE_PWD_ENV_VAR  		= "INSTANCE_PWD";
	public static String DB_NAME_ENV_VAR  			= "DB_NAME";
	public static String DB_ALIAS_ENV_VAR  			= "DB_ALIAS";
	public static String DB_DRIVE_ENV_VAR  			= "DB_DRIVE";
	public static String DB_CONTAINER_ENV_VAR  		= "DB_CONTAINER";
	public static String USER_NAME_ENV_VAR  		= "USER_NAME";
	public static String USER_PWD_ENV_VAR  			= "USER_PWD";
	public static String SCHEMA_NAME        		= "SCHEMA_NAME";
	public static String CIM_BUFFER_POOL    		= "CIMBufferPool";
	public static String TEMPARORY_POOL		    	= "VTEMPPOOL";
	/**
	 * Buffer pool settings come as name and size keys for two pools, ONE and TWO.
	 */
	public static String BPOOL_NAME_ONE_ENV_VER 	= "BPOOL_NAME_ONE";
	public static String BPOOL_SIZE_ONE_ENV_VER 	= "BPOOL_SIZE_ONE";
	public static String BPOOL_NAME_TWO_ENV_VER 	= "BPOOL_NAME_TWO";
	public static String BPOOL_SIZE_TWO_ENV_VER 	= "BPOOL_SIZE_TWO";
	public static String VELOTEMP_LOC	    		= "VELOTEMP_LOC";
	/**
	 * Ends with an underscore so an index can follow: TABLE_NAME_ + 3 gives "TABLE_NAME_3", and
	 * TABLE_LOC_ + 3 gives "TABLE_LOC_3".
	 */
	public static String TABLE_NAME_          	    = "TABLE_NAME_";
	public static String TABLE_LOC_          	    = "TABLE_LOC_";
	/**
	 * Written out literally, whereas the matching Oracle path SCRIPT_DDL_PATH is derived from
	 * ORACLE_INSTALL_LOCATION.
	 */
	public static String DB2_DDL_PATH	    		= "/db/db2/install/scripts/ddl";
	public static String TEMP_FOLDER                = "temp";
	public static String INSTALL_BASIC_LOG      	= "/db/db2/install/logs/installBasic.log";
	public static String INSTALL_BASIC_BAT      	= "installBasic.bat";
	public static String INSTALL_BASIC_SH     		= "installBasic.sh";
	/**
	 * The marker text DB2 prints with the state code in its error messages.
	 */
	public static String DB2_SQL_STATE	            = "SQLSTATE";


	//Constants Used For Migration 
	public static String MIGRATION_WIZARD_PATH      = "/bin/MigrationWizard.xml";
	/**
	 * Dotted property-style keys rather than values.
	 */
	public static String LATEST_VERSION             = "cim.latest.version";
	public static String PREVIOUS_ATTEMPT           = "migration.wizard.previousAttempt";
	/**
	 * Same text as CIM_SUPPORT_VERSION declared further down; either field yields the identical
	 * key.
	 */
	public static String SUPPORT_VERSIONS           = "cim.support.version";
	public static String CONFIG_VALUES_MIGRATION    = "cim.migration.configValues";
	public static String DATABASE_MIGRATION         = "cim.migration.database";
	public static String COMPONENTS_MIGRATION       = "cim.migration.components";
	public static String GDSN_MIGRATE_CLASS         = "cim.migration.GDSN";
	
	
	//Constants Used In Configvalues Merge
	public static String CONFIG_VALUES_PATH         = "/config/ConfigValues.xml";
	public static String CONFIG_VALUES_LOG			= "/log/configValues.log";
	/**
	 * Merge utilities come as .bat and .sh pairs under /bin, each with its own log under /log.
	 */
	public static String CONFIG_VALUES_BAT          = "/bin/ConfigValuesMergeUtil.bat";
	public static String CONFIG_VALUES_SH           = "/bin/ConfigValuesMergeUtil.sh";
	public static String CACHE_CONFIG_VALUES_LOG    = "/log/cacheconfigValues.log";
	public static String CACHE_CONFIG_VALUES_BAT    = "/bin/CacheConfigMergeUtil.bat";
	public static String CACHE_CONFIG_VALUES_SH     = "/bin/CacheConfigMergeUtil.sh";
	public static String CACHE_CONFIG_XML_FILE      = "/config/CacheConfig.xml";
    /**
     * Plain names without a hyphen; LOG_PROR_STRIGN holds "logProp".
     */
    public static String OLD_CONFIGVALUES_STRING    = "oldConfigValues";
    public static String BUSPROP_STRING             = "busProp";
    public static String QUEUE_PROP_STRING          = "queueProp";
    public static String LOG_PROR_STRIGN            = "logProp";
    /**
     * Option tokens with a leading hyphen, like PROP_STRING and the other options near the top.
     */
    public static String XMLIN_STRING               = "-xmlin";
    public static String XMLOUT_STRING              = "-xmlout";
    public static String MERGE_CONFIG_VALUES        = "mergeConfigValues";
 	
 	//Constants Used In Database Migration
 	public static String DATABASE_MIGRATION_LOG     = "/log/databaseMigration.log";
	public static String DBTYPE_STRING              = "dbType";
	/**
	 * Same text as DB_HOME_NODE; DATABASE_NAME_STRING and USER_NAME below likewise equal
	 * DATABASE_NAME_NODE and USER_NAME_NODE.
	 */
	public static String DBHOME_STRING              = "dbHome";	
	public static String DATABASE_NAME_STRING       = "databaseName";
	public static String USER_NAME  				= "userName";
	public static String PASS_STRING                = "pass";
	public static String DATABASE_MIGRATION_BAT     = "/bin/DatabaseMigration.bat";
	public static String DATABASE_MIGRATION_SH      = "/bin/DatabaseMigration.sh";
	public static String EDITION 			        = "edition";
	public static String GDSN_HOME_STR 	            = "GDSN_HOME";
	
	public static String ISCONFIGURATOR            = "ISCONFIGURATOR";
	public static String EXCEPTION                 = "CIM_Migration_Exception";
	/**
	 * Only the opening fragment of a tag, ending in a colon with no closing bracket, so it matches
	 * the start of a longer marker rather than a whole tag.
	 */
	public static String MQ_EXCEPTION_BEGIN        = "<MqException:";
	public static String MIGRATE_RULES_LOG         = "/log/MigrateRules.log";
	public static String MIGRATE_RULES_BAT         = "/bin/MigrateRulesFromWizard.bat";
	public static String MIGRATE_RULES_SH          = "/bin/MigrateRulesFromWizard.sh";
	public static String COMPONENTS_LOG            = "/log/ComponentLogs.log";
	public static String REPLACE_RULES_LOG         = "/log/ReplaceRulesSetName.log";
	public static String OLD_MQ_COMMON	           = "oldMQ_Common";
	public static String RULES_PATH	               = "/rules";
	public static String REPLACE_RULES_BAT         = "/bin/replacerules.bat";
	public static String REPLACE_RULES_SH          = "/bin/replacerules.sh";
	public static String MQ_PATH 	               = "mqpath";
	public static String MDM_COMMON_DIR_LOG        = "/log/mdmCommonDir.log";
	public static String COPY_COMMON_DIR_BAT       = "/bin/CopyCommonDirFiles.bat";
	public static String COPY_COMMON_DIR_SH        = "/bin/CopyCommonDirFiles.sh";
	public static String MDM_CONFIG_DIR_LOG        = "/log/migrateConfigDirConf.log";
	public static String COPY_CONFIG_DIR_BAT       = "/bin/CopyConfigDirFiles.bat";
	public static String COPY_CONFIG_DIR_SH        = "/bin/CopyConfigDirFiles.sh";
	/**
	 * Full relative paths into the configurator's web application; SQL_DEFAULT_FILE near the end
	 * sits in the same directory.
	 */
	public static String SAMPLE_MIGRATION_PATH     = "/configurator/tomcat/webapps/config/JSXAPPS/config/xml/SampleMigration.xml";
	public static String ADDONPLUGIN_RETURN_XML_PATH       = "/configurator/tomcat/webapps/config/JSXAPPS/config/xml/AddonPluginValues.xml";
	public static String CIM_SUPPORT_VERSION		         = "cim.support.version";
	/**
	 * Element names in mixed case; MI_XML_SQLINSTANCE is "SQlInstance" with a lower-case l, and
	 * XML names are compared case-sensitively, so each value has to match the document exactly.
	 */
	public static String MI_XML_DBHOME                       = "DBHome";
	public static String MI_XML_TABLESPACE                   = "Tablespace";
	public static String MI_XML_INSTANCENAME                 = "InstanceName";
	public static String MI_XML_PREVIOUS_VERSION             = "PreviousVersion";
	public static String MI_XML_VERSION                      = "Version";
	public static String MI_XML_VALUE                        = "value";
	public static String MI_XML_NEW_VERSION                  = "newVersion";
	public static String MI_XML_INSTALLED_PATH               = "InstalledPath";
	public static String MI_XML_CONFIGVALUE                  = "configValue";
	public static String MI_XML_COMMON_DIR                   = "commonDir";
	public static String MI_XML_CATEGORY                     = "Category";
	public static String MI_XML_SQLINSTANCE                  = "SQlInstance";
	
	/**
	 * Names of property files, given without any directory.
	 */
	public static String VENUS_VERSION_PROP                  = "venus_version.properties";
	public static String OLD_VERSION_PROP                    = "oldVersions.prop";
	public static String CURRENT                             = "current";
	public static String PREVIOUS                            = "previous";
	public static String CURRENT_VERSION                     = "currentVersion";
	/**
	 * Three migration identifiers, each with a MSG_ counterpart holding a shorter label.
	 */
	public static String CONFIG_MIGRATION_STR                = "configMigration";
	public static String DATABASE_MIGRATION_STR              = "databaseMigration";
	public static String DEPENDENT_MIGRATION_STR             = "dependentMigration";
	public static String MSG_CONFIG_MIGRATION_STR            = "ConfigValues";
	public static String MSG_DATABASE_MIGRATION_STR          = "Database";
	public static String MSG_DEPENDENT_MIGRATION_STR         = "Dependent";
	
    
	//Constants Used for File Watcher
	public static String FILE_WATCHER_LOG				     = "/log/FileWatcher.log";
	/**
	 * Two file-watcher configuration names, a GDSN one and a general one, both without a
	 * directory.
	 */
	public static String FILE_WATCHER_GDSN_XML               = "FileWatcher.gdsn.xml";
	public static String FILE_WATCHER_XML                    = "FileWatcher.xml";
	public static String CONFIG_DIR                          = "config";
	public static String FILE_INTEGRATION                    = "Integration";
	public static String FILE_XMLNS                          = "xmlns";
	/**
	 * Namespace URI for the file-watcher XML; XML namespaces are matched by exact string
	 * comparison, so documents must declare exactly this text.
	 */
	public static String XMLNS		                         = "http://www.tibco.com/mdm/config/filewatcher/1.1";
	public static String FILE_DATASET                        = "DataSet";  
	public static String FILE_CATALOG_POLLER                 = "CatalogPoller";
	public static String FILE_ACTION                         = "Action";
	public static String FILE_INCREMENTAL                    = "Incremental";
	public static String MERGE_DATA                          = "MergeData";
	public static String FILE_SPLIT_IMPORT                   = "SplitImportBatch";
	public static String FILE_WATCHER_BAT                    = "/bin/fileWatcherMergeUtil.bat";
	public static String FILE_WATCHER_SH                     = "/bin/fileWatcherMergeUtil.sh";
	
	//CONstants Used for Plugin Merge
    public static String PLUGINS_DIR                         = "/plugins";
    /**
     * Plugin locations repeat "/plugins" and "/config" literally instead of using PLUGINS_DIR or
     * CONFIG_DIR.
     */
    public static String CIM_PLUGIN_LOC                      = "/config/CIMplugin.xml";
    public static String ADDON_COMPONENT_LOG_LOC             = "/log/AddonComponets.log";
    public static String GDSN_ADD_ON_LOG                     = "/log/GdsnAddonFiles.log";
    public static String GDSN_LOC                            = "/plugins/GDSN";
    public static String GDSN_COMMON_DIR                     = "/plugins/gdsn//common";
    public static String PLUGIN_LOC_STR                      = "Plugin_Location";
    public static String PLUGIN_CONFIG_VALUES                = "pluginConfigValues";
    /**
     * Flag names for the three install parts, database, config values and add-on components;
     * PLUGINS_TO_INSATLL names the plugin selection.
     */
    public static String DATABASE_INSTALL_FLAG               = "databaseInstall";
    public static String CONFIGVALUES_INSTALL_FLAG           = "configValuesInstall";
    public static String ADDON_INSTALL_FLAG                  = "addonComponentsInstall";
    public static String PLUGINS_TO_INSATLL                  = "pluginToInstall";
	/**
	 * Dotted keys under "cim.support."; a key lookup is an exact string match, so each key must
	 * appear in the properties exactly as written here.
	 */
	public static String PLUGIN_TYPE_PAR			         = "cim.support.pulgin.name";
	public static String PLUGIN_TYPE_NAME_PAR		         = "cim.support.pulginType.Description";
	public static String PLUGIN_TYPE_CURRENT_VERSION	     = "cim.support.pulginType.currentVersion";
	public static String PLUGIN_TYPE_BASE_VERSION		     = "cim.support.pulginType.baseVersion";
	public static String PLUGIN_DATABASE_MIGRATION_FILE      = "DatabaseFile";
	public static String PLUGIN_TYPE_PREVIOUS_VERSION	     = "cim.support.pulginType.previousVersion";
	public static String PLUGIN_ORACLE_PAR			         = "cim.support.plugin.database.oracle";
	public static String PLUGIN_DB2_PAR				         = "cim.support.plugin.database.db2";
	public static String PLUGIN_SQLSERVER_PAR                = "cim.support.plugin.database.sqlserver";
	public static String PLUGIN_DATABSE_CLASS_NAME	         = "cim.support.plugin.database.customClass";
	public static String PLUGIN_COMMON_PAR			         = "cim.support.plugin.common";
	public static String PLUGIN_CONFIGVALUES_PAR	         = "cim.support.plugin.configValues";
	public static String PLUGIN_COMPONENT_SEQ_PAR	         = "cim.support.plugin.ComponentSequence";
	public static String PLUGIN_COMPONENT_DEF_PAR	         = "cim.support.plugin.components";
	/**
	 * Two custom user inputs, each described by a name key, a label key and a default-value key.
	 */
	public static String PLUGIN_CUSTOM_INPUT_1_NAME	         = "cim.support.plugin.custom.userInput1.name";
	public static String PLUGIN_CUSTOM_INPUT_2_NAME	         = "cim.support.plugin.custom.userInput2.name";
	public static String PLUGIN_CUSTOM_INPUT_1_LABEL	     = "cim.support.plugin.custom.userInput1.label";
	public static String PLUGIN_CUSTOM_INPUT_1_VALUE         = "cim.support.plugin.custom.userInput1.defaultValue";
	public static String PLUGIN_CUSTOM_INPUT_2_LABEL	     = "cim.support.plugin.custom.userInput2.label";
	public static String PLUGIN_CUSTOM_INPUT_2_VALUE	     = "cim.support.plugin.custom.userInput2.defaultValue";
	public static String PLUGIN_CUSTOM_JAR_LOC			     = "cim.support.plugin.custom.jarFile";
	public static String DATABASE_STR                        = "database";
	public static String CONFIGVALUES_STR                    = "configvalues";
	public static String ADDONCOMPONENTS_STR                 = "addonComponents";
	public static String PLUGIN_NAME_STR                     = "PluginName";
	public static String FIRST_FIELD_STR                     = "FirstField";
	public static String SECOND_FIELD_STR                    = "SecondField";
	public static String NAME_STR                            = "name";
	public static String LABEL_STR                           = "label";
	public static String VALUE_STR                           = "value";
	public static String DATABASE_INSTALL_STR                = "DatabaseInstallation";
	public static String MIGRATION_NAME_STR                  = "Migration";
	public static String FROM_VERSION_NAME_STR               = "FromVersion";
	public static String TO_VERSION_NAME_STR                 = "ToVersion";
	/**
	 * Database type names in differing case ("oracle", "DB2", "SQLSERVER"); String.equals is
	 * case-sensitive, so comparisons need these exact forms or equalsIgnoreCase.
	 */
	public static String ORACLE_STR                          = "oracle";
	public static String DB2_STR                             = "DB2";
	public static String SQLSERVER_STR                       = "SQLSERVER";
	public static String ADDON_COMPONENTS_NODE				 = "AddonComponents";
	public static String DATABASE_TYPE_NODE					 = "databaseType";
	public static String PLUGIN_COMMON_DIR					 = "/common";
	/**
	 * One script-location key for each of the three database types.
	 */
	public static String ORACLE_SCRIPT_LOC				     = "script_location_oracle";
	public static String DB2_SCRIPT_LOC					     = "script_location_db2";
	public static String SQLSERVER_SCRIPT_LOC				 = "script_location_sqlserver";
	public static String XMLCONFIG_PLUGIN_MERGE_BAT			 = "/bin/XMLconfigPluginMerge.bat";
	public static String XMLCONFIG_PLUGIN_MERGE_SH			 = "/bin/XMLconfigPluginMerge.sh";
	/**
	 * Ends with a slash, so a file name can follow directly, e.g. DB2_INSTALL_DIR + "x.sql" gives
	 * "/db/db2/install/x.sql"; SQL_INSTALL_DIR below has no trailing slash.
	 */
	public static String DB2_INSTALL_DIR					 = "/db/db2/install/";
	public static String SQLSERVER_INSTALL_DIR               = "/db/sqlserver/install/";
	public static String CONFIGVALUES_NODE					 = "configValues";
	public static String USERNAME_NODE_Addon				 = "UserName";
	/**
	 * Names of the three parts of a version number.
	 */
	public static String MAJOR_VERSION						 = "MAJOR_VERSION";
	public static String MINOR_VERSION						 = "MINOR_VERSION";
	public static String PATCH_NUMBER						 = "PATCH_NUMBER";
	/**
	 * Each TO and FROM pair holds the same relative path, so the difference between source and
	 * destination is not carried by these values.
	 */
	public static String COPY_GDSN_JAR_TO                    = "lib/plugins";
	public static String COPY_GDSN_JAR_FROM                  = "lib/plugins";
	public static String COPY_GDSN_CONFIG_FILE_TO            = "config/gdsn.config";
	public static String COPY_GDSN_CONFIG_FILE_FROM          = "config/gdsn.config";
	public static String COPY_GDSN_PROP_TO            		 = "lib/props";
	public static String COPY_GDSN_PROP_FROM         		 = "lib/props";
	/**
	 * Shell error texts: the first is what Unix shells print for an unknown command, the second
	 * what Windows cmd prints.
	 */
	public static String ERROR_CMD_NOT_FOUND				 = "command not found";
	public static String ERROR_NOT_RECOGINZED				 = "is not recognized as an internal or external command";
	
	//Constant Used For Oracle NLS_LANG Property
	
	public static String NLS_LANG_STR                        = "NLS_LANG";
	public static String DEFAULT_NLS_LANG                    = "AMERICAN_AMERICA.UTF8";
	/**
	 * The four-character text "null", not a Java null reference; String.valueOf of a null object
	 * yields this same text.
	 */
	public static String NULL_STRING                         = "null";
	/**
	 * Each FROM path is a sqlserver subdirectory of its TO path, for example
	 * "/config/rules/sqlserver" inside "/config/rules".
	 */
	public static String CONFIG_RULES_FROM                   = "/config/rules/sqlserver";
	public static String CONFIG_RULES_TO                     = "/config/rules";
	public static String COMMON_DIR_RULES_FROM               = "/velosel/rules/sqlserver";
	public static String COMMON_DIR_RULES_TO                 = "/velosel/rules";
	
	//Constants Used For MS Sql Server Database Configuration
	public static String SQL_CREATE_DATABASE_LOG			 	= "/db/sqlserver/install/logs/createDatabase.log";
	public static String SQL_DO_ALL_LOG					   	    = "/db/sqlserver/install/logs/doAll.log";
	public static String SQL_TEST_CONNECTION_BAT			    = "/db/sqlserver/configure/testConnection.bat";
	public static String SQL_TEST_CONNECTION_SH				    = "db/sqlserver/configure/testConnection.sh";
	public static String SQL_INSTALL_BAT					    = "/db/sqlserver/install/install.bat";
	public static String SQL_INSTALL_SH						    = "db/sqlserver/install/install.sh";
	public static String SQL_CREATE_DATABASE_BAT			    = "/db/sqlserver/configure/CreateDatabaseFromConfigurator.bat";
	public static String SQL_CREATE_DATABASE_SH				    = "db/sqlserver/configure/CreateDatabaseFromConfigurator.sh";
	public static String SQL_INSTALL_DIR					    = "/db/sqlserver/install";
	public static String SQL_CREATE_USER_BAT				    = "/db/sqlserver/configure/CreateUserFromConfigurator.bat";
	public static String SQL_CREATE_USER_SH					    = "db/sqlserver/configure/CreateUserFromConfigurator.sh";
	/**
	 * SQL Server error messages begin with "Msg " and a number; the trailing space is part of the
	 * text to match.
	 */
	public static String SQL_ERROR_MESSAGE					    = "Msg ";
	public static String SQL_ERROR_ERROR                        = "Error:";
	/**
	 * Contains ERROR_NOT_RECOGINZED as its tail, so output matching this text also matches that
	 * generic check.
	 */
	public static String SQL_CMD_NOT_FOUND                      = "'sqlcmd' is not recognized as an internal or external command";
	public static String SQL_INSTANCE                           = "INSTANCE";
	public static String SQL_SYS_USER                           = "SYSDBAUSER";
	public static String SQL_SYS_PASS                           = "SYSDBAPASSWORD";
	public static String SQL_SERVER								= "SERVER";
	/**
	 * Same text as USER_NAME_ENV_VAR and USER_PWD_ENV_VAR declared earlier for DB2.
	 */
	public static String SQL_USER_NAME                          = "USER_NAME";
	public static String SQL_USER_PASS                          = "USER_PWD";
	/**
	 * Complete opening and closing tags with angle brackets, like REPORT_NODE.
	 */
	public static String DATABAE_NODE_OPEN                      = "<database>";
	public static String DATABASE_NODE_CLOSE                    = "</database>";
	/**
	 * Two storage groups, each keyed by NAME, FILE, MIN and MAX names ending in 1 or 2;
	 * SQL_PRIMARY and SQL_LOGSTORAGE are declared beside group 1 and group 2.
	 */
	public static String SQL_PRIMARY   				    	    = "Primary";
	public static String SQL_STORAGE_NAME_1				   	    = "STORAGE_NAME1";
	public static String SQL_FILE_NAME_1					    = "FILE_NAME1";
	public static String SQL_MIN_SIZE_1                         = "MIN_SIZE1";
	public static String SQL_MAX_SIZE_1                         = "MAX_SIZE1";
	/**
	 * Same text as SQLSERVER_HOME_STRING near the top.
	 */
	public static String SQL_SERVER_HOME                        = "SQLSERVER_HOME";
	public static String SQL_LOGSTORAGE                         = "Logstorage";
	public static String SQL_STORAGE_NAME_2                     = "STORAGE_NAME2";
	public static String SQL_FILE_NAME_2                        = "FILE_NAME2";
	public static String SQL_MIN_SIZE_2                         = "MIN_SIZE2";
	public static String SQL_MAX_SIZE_2                         = "MAX_SIZE2";
	public static String SQL_CONFIGURE_DIR                      = "/db/sqlserver/configure";
	public static String SQL_LOGS_DIR                           = "/db/sqlserver/install/logs";
	public static String SQL_DEFAULT_FILE                       = "/configurator/tomcat/webapps/config/JSXAPPS/config/xml/SQLSERVER.xml";
	
	/**
	 * The only int field; like the long sizes it is a compile-time constant copied into each class
	 * that reads it.
	 */
	public static int TIMESTAMP_DB_DATATYPE_ID					= 93;
	
	/**
	 * Labels containing capitals and a space, compared as exact text.
	 */
	public static String NAME_HOT_DEPLOY_CONFIGURATION          = "Configuration" ;
	
	public static String CONFIG_HOTDEPLOY_AGENT  				= "Hot Deployment";
	
	/**
	 * Same text as the start of this interface's own package name.
	 */
	public static String CIM_ROOT_NAME							= "com.tibco.mdm";
}
