/*
 * Holds the shared constants of the configurator's properties module: directory and file paths,
 * script names for Oracle, DB2 and SQL Server setup, XML node names, environment variable names,
 * property keys, and text markers that are searched for in tool output. Every field is implicitly
 * public, static and final because it is declared in an interface, so code can implement the
 * interface to use the names unqualified or refer to them as Constants.NAME. Each value is a
 * compile-time constant, so classes compiled against it embed the literal and must be recompiled
 * when a value changes. Several names share the same value but are separate literals, so changing
 * one never changes the others.
 */
package com.tibco.mdm.configurator.modules.properties;

public interface Constants {
	
	String EMPTY_STRING = "";
	/**
	 * The trailing space after -L lets an argument be appended directly;
	 * SQL_PLUS_COMMAND_WITHOUT_L has no trailing space, so a caller must add its own separator
	 * before any argument.
	 */
	String SQL_PLUS_COMMAND = "/bin/sqlplus -L ";
	String SQL_PLUS_COMMAND_WITHOUT_L = "/bin/sqlplus";
	
	/**
	 * ORA- is a prefix of ORACLE_PASSWORD_EXPRIES, so output containing the expired-password code
	 * also matches this general marker; code that must tell them apart has to test the longer code
	 * first.
	 */
	String ORACLE_ERROR = "ORA-";
	String ORACLE_PASSWORD_EXPRIES = "ORA-28001";
	String SQL_PLUS_ERROR = "SP2-";
	
	/**
	 * Value for an HTTP Content-Type header: HTML text encoded as UTF-8.
	 */
	String CONTENT_TYPE = "text/html; charset=UTF-8";
	String MQ_HOME_STRING = "MQ_HOME";
	String PLUGIN_HOME = "PLUGIN_HOME";
	String MQ_LOG_STRING = "MQ_LOG";
	String ORACLE_HOME_STRING = "ORACLE_HOME";
	String DB2_HOME_STRING = "DB2_HOME";
	String SQLSERVER_HOME_STRING = "SQLSERVER_HOME";
	String MQ_CONFIG_FILE_STRING = "MQ_CONFIG_FILE";
	String MQ_COMMON_DIR_STRING = "MQ_COMMON_DIR";
	String CONFIG_MODE_STRING = "CONFIG_MODE";
	String NORMAL_MODE_STRING = "normal";
	String CLOUD_MODE_STRING = "cloud";
	
	String IS_CLOUD_MODE = "isCloudMode";
	String IS_EDIT_ENABLED = "isEditEnabled";
	String IS_ROLE_ADMIN = "isRoleAdmin";
	String NODE_ID_STRING = "NODE_ID";
	String SOFTWARE_EDITION = "softwareEdition";
	
	String MDM_EDITION = "MDM";
	String GDSN_EDITION = "GDSN";
	
	
	String OLD_MQ_HOME = "OLD_MQ_HOME";
	
	/**
	 * Each value starts with a hyphen, the form of a command-line switch, unlike LOGOUT_STRING and
	 * the two parameter names below.
	 */
	String PROP_STRING = "-prop";
	String BUS_STRING = "-bus";
	String QUEUE_STRING = "-queue";
	String LOG_STRING = "-log";
	String LOGOUT_STRING = "logout";
	String FUNCTION_PARAMETER = "function";
	String XML_PARAMETER = "xml";

	/**
	 * Leading slash and no trailing one: appending this to a base directory without a trailing
	 * separator, and then a file name with its own leading slash, gives a path such as
	 * base/log/x.log.
	 */
	String LOG_DIR =  "/log";
	String BIN_DIR = "/bin";
	
	String DEFAULT_VERSION_MIGRATION = "-72_82";
	
	//String constants used in Database setup
	
	String ORACLE_INSTALL_LOCATION = "/db/oracle/install";
	/**
	 * Shares the /log prefix with LOG_DIR but is a separate literal, so relocating the log
	 * directory means editing every path that starts with /log.
	 */
	String TEXT_CONNECTION_TEMP_FILE = "/log/Test.sql";
	String MI_XML_TABLESPACE = "Tablespace";
	String MI_XML_INSTANCENAME = "InstanceName";
	String MI_XML_COMMON_DIR = "commonDir";
	
	String AT_THE_RATE_SYMBOL = "@";
	
	
	
	
	/**
	 * Begins with the same text as ORACLE_INSTALL_LOCATION but does not reference it; both
	 * literals must be kept in step by hand.
	 */
	String ERROR_LOG_FILE = "/db/oracle/install/logs/DBSetup_Errors.log";
	String OUTPUT_LOG_FILE = "/db/oracle/install/logs/DbSetup_Outputs.log";
	/**
	 * The same name as TABLESPACE_FILE with a /log/ prefix added.
	 */
	String TABLESPACE_TEMP_FILE = "/log/createTableSpace.sql";
	String TABLESPACE_FILE = "createTableSpace.sql";
	
	String DELETE_TABLESPACE_TEMP_FILE = "/log/deleteTableSpace.sql";
	String TABLESPACE_ERROR_LOG = "/log/tablespace_Error.log";
	String TABLESPACE_OUTPUT_LOG = "/log/tablespace_Output.log";
	String INSTALL_SCRIPT_FILE = "install.sql";
	
	String GDSN_INSTALL_SCRIPT_FILE = "install_gdsn.sql";
	String SCRIPT_DDL_PATH = "/db/oracle/install/scripts/ddl";
	String POSTGRES_SCRIPT_DDL_PATH = "/db/postgreSQL/install/scripts/ddl";

	String CREATE_USER_TEMP_FILE = "/log/createUser.sql";
	String SCRIPT_INSTALL_PATH = "/db/oracle/install/scripts/seed";
	/**
	 * Ends a statement and starts a new line, so joining statements with it puts each on its own
	 * line.
	 */
	String SEMICOLON_NEWLINE = ";\n";
	String ERROR_MESS_ORACLE_PATH = "Unable to load the SQL Loader in the specified path";
	
	/**
	 * Unlike most paths here, this and DB2_INSTALL_SEED_LOC have no leading slash, so a caller
	 * joining them to a directory has to supply the separator.
	 */
	String DB2_CONFIGURE_LOC = "db/db2/configure";
	String DB2_INSTALL_SEED_LOC = "db/db2/install";
	String MEMBER_1 = "Member1";
	
	String SUCCESS_FLAG = "Success";
	String ERROR_FLAG = "Error";
	
	/**
	 * Both defaults are 100; no unit is given here, so the unit is whatever the consuming code
	 * applies.
	 */
	long DEFAULT_MIN_SIZE = 100;
	long DEFAULT_MAX_SIZE = 100;

	//DB Details Node
	String DB_DETAILS_NODE = "dbDetails";
	String TABLESPACE_DETAILS_NODE = "tableSpaceDetails";
	String STORAGE_DETAILS_NODE = "storageDetails";
	
	/**
	 * The same text, dbHome, as DBHOME_STRING and MI_DBHOME.
	 */
	String DB_HOME_NODE = "dbHome";
	String DB_INSTANCE_NODE = "instanceName";
	String DB_NAME_NODE = "dbName";
	String DBA_NAME_NODE = "dbaName";
	String DBA_PASSWORD_NODE = "dbaPass";
	String MDMINSTANCE_NAME_NODE = "MDMInstanceName";
	String MDMINSTANCE_DESC_NODE = "MDMInstanceDescription";
	String SCHEMA_NAME_NODE = "schemaName";
	String SCHEMA_PASSWORD_NODE = "schemaPassword";
	String LOGIN_NAME_NODE = "LoginName";
	String LOGIN_PASSWORD_NODE = "LoginPassword";
	String MIN_SIZE_NODE = "minsize";
	String MAX_SIZE_NODE = "maxsize";
	String PATH_NODE = "path";
	String NAME_NODE = "name";

	String GDSN_MIGRATION = "gdsnMigration";
	
	String FIXED_TABLE_NAME = "CimFixedTable";
	String FIXED_INDEX_NAME = "CimFixedIndex";
	
	String DATASOURCE_TABLE_NAME = "DataSourceTables";
	
	String VELODBDATA1 = "VELODBDATA1";
	String VELODBINDX1 = "VELODBINDX1";
	String VELODBINDX = "VELODBINDX";
	String VELODBDF = "VELODBDF";
	String VELODATA = "VELODATA";
	String VELODATAINDX = "VELODATAINDX";
	String VELOTEMP = "VELOTEMP";
	String VELODBDATA = "VELODBDATA";

	/**
	 * Name of the HTTP request header that carries the client's browser identification.
	 */
	String BROWSER_TYPE = "User-Agent";
	/**
	 * Keys of standard Java system properties, read through System.getProperty.
	 */
	String LINE_SEPARATOR = "line.separator";
	String OS_NAME = "os.name";

	/**
	 * Upper-case, so a case-sensitive test against os.name matches only after the property is
	 * upper-cased, e.g. Windows 10 becomes WINDOWS 10, which contains WIN.
	 */
	String WINDOWS = "WIN";
	
	String DB2_LOGS_STRING = "db2logs";
	
	String INVALID_DB2HOME = "The specified db2Home path is invalid.";
	
	String DB2CMD_COMMAND = "db2cmd.exe";
	
	String DB2_Command_LINE_CLP = "DB2CLP";
	
	/**
	 * The Windows command shell expands %DB2CLP% to the value of the variable named by
	 * DB2_Command_LINE_CLP before echo prints it.
	 */
	String DB2_CLP_FOR_WINDOWS = "db2cmd -c -i echo %DB2CLP%";
	
	String DB2_COMMAND = "db2.exe";
	
	String COMMAND_EXE = "cmd.exe";
	
	String SHELL_EXECUTION = "sh";
	
	String BUFFERPOOL_NODE = "bufferpool";
	String INSTANCE_NODE = "instance";
	String INSTANCE_USER_NODE = "instUser";
	String INSTANCE_PASSWORD_NODE = "instPassword";
	String DATABASE_NAME_NODE = "databaseName";
	String USER_NAME_NODE = "userName";
	String PASSWORD_NODE = "password";
	String LOCATION_NODE = "location";
	
	String TABLESPACE_DEFAULT_PATH = "/db/db2/CIM";
	String DEFAULT_BUFFERPOOL_NAME = "DFPOOL";
	/**
	 * A long like the size defaults above; no unit is stated here.
	 */
	long DEFAULT_BUFFERPOOL_SIZE = 2048;
	
	/**
	 * Script names come in .bat and .sh pairs, so a caller picks one by platform; the log paths
	 * beside them are shared by both.
	 */
	String CREATE_NEW_DATABASE_BATCH = "createNewDatabase.bat";
	String CREATE_NEW_DATABASE_SH = "createNewDatabase.sh";
	String CREATE_NEW_DATABASE_LOG = "/db/db2/install/logs/CreateDatabase.log";
	
	/**
	 * Has no leading slash, unlike the other DB2 log paths, so it joins to a directory differently
	 * from its siblings.
	 */
	String TEST_CONNECTION_LOG = "db/db2/install/logs/testConnection.log";

	String CREATE_TABLESPACE_LOG = "/db/db2/install/logs/createTablespace.log";
	String DOALL_LOG = "/db/db2/install/logs/DoAll.log";
	
	String DB2_LOG_PATH = "/db/db2/install/logs";

	String TEST_CONNECTION_BATCH = "testConnection.bat";
	String TEST_CONNECTION_SHELL = "testConnection.sh";
	String CREATE_TABLESPACE_BAT = "createTablespace.bat";
	String CREATE_TABLESPACE_SH = "createTablespace.sh";
	
	String USERS_NODE = "Users";
	
	/**
	 * Names of environment variables, as opposed to the XML node names above; lookups by these
	 * names are case-sensitive on most platforms.
	 */
	String DB2_INSTANCE_ENV_VAR = "DB2INSTANCE";
	String INSTANCE_USER_ENV_VAR = "INSTANCE_USER";
	String INSTANCE_PWD_ENV_VAR = "INSTANCE_PWD";
	String DB_NAME_ENV_VAR = "DB_NAME";
	String DB_ALIAS_ENV_VAR = "DB_ALIAS";
	String DB_DRIVE_ENV_VAR = "DB_DRIVE";
	String DB_CONTAINER_ENV_VAR = "DB_CONTAINER";
	String USER_NAME_ENV_VAR = "USER_NAME";
	String USER_PWD_ENV_VAR = "USER_PWD";
	
	String SCHEMA_NAME = "SCHEMA_NAME";
	String CIM_BUFFER_POOL = "CIMBufferPool";
	String TEMPARORY_POOL = "VTEMPPOOL";
	String BPOOL_NAME_ONE_ENV_VER = "BPOOL_NAME_ONE";
	String BPOOL_SIZE_ONE_ENV_VER = "BPOOL_SIZE_ONE";
	String BPOOL_NAME_TWO_ENV_VER = "BPOOL_NAME_TWO";
	String BPOOL_SIZE_TWO_ENV_VER = "BPOOL_SIZE_TWO";
	
	String VELOTEMP_LOC = "VELOTEMP_LOC";
	/**
	 * Ends in an underscore, so appending a suffix such as 1 yields TABLE_NAME_1.
	 */
	String TABLE_NAME_ = "TABLE_NAME_";
	String TABLE_LOC_ = "TABLE_LOC_";
	
	String DB2_DDL_PATH = "/db/db2/install/scripts/ddl";
	
	String TEMP_FOLDER="temp";
	
	String INSTALL_BASIC_LOG =  "/db/db2/install/logs/installBasic.log";
	String INSTALL_BASIC_BAT = "installBasic.bat";
	String INSTALL_BASIC_SH = "installBasic.sh";
	
	/**
	 * Marker text looked for in DB2 output; it is matched as plain text, with no state code after
	 * it.
	 */
	String DB2_SQL_STATE = "SQLSTATE";
	
	String MIGRATION_WIZARD_PATH = "/bin/MigrationWizard_ng.xml";
	
	
	/**
	 * Dotted property keys; a lookup by key compares the exact text, so the literal must match the
	 * property source character for character.
	 */
	String LATEST_VERSION = "cim.latest.version";
	String PREVIOUS_ATTEMPT = "migration.wizard.previousAttempt";
	String SUPPORT_VERSIONS = "cim.support.version";
	
	String CONFIG_VALUES_MIGRATION = "cim.migration.configValues";	
	String DATABASE_MIGRATION = "cim.migration.database";
	String COMPONENTS_MIGRATION = "cim.migration.components";
	String GDSN_MIGRATE_CLASS = "cim.migration.GDSN";
	String RULES_MIGRATION = "cim.migration.migrateRules";
	
	/**
	 * Paths relative to a base directory, with the same leading-slash form as LOG_DIR and BIN_DIR.
	 */
	String CONFIG_VALUES_PATH = "/config/ConfigValues.xml"; 	
	String CONFIG_VALUES_LOG = "/log/configValues.log";
	String CONFIG_VALUES_BAT = "/bin/ConfigValuesMergeUtil.bat";
	String CONFIG_VALUES_SH = "/bin/ConfigValuesMergeUtil.sh";
	
	String CACHE_CONFIG_VALUES_LOG = "/log/cacheconfigValues.log";
	String CACHE_CONFIG_VALUES_BAT = "/bin/CacheConfigMergeUtil.bat";
	String CACHE_CONFIG_VALUES_SH = "/bin/CacheConfigMergeUtil.sh";
	String CACHE_CONFIG_XML_FILE = "/config/CacheConfig.xml";
	String OLD_CONFIGVALUES_STRING = "oldConfigValues";
	String BUSPROP_STRING = "busProp";
	String QUEUE_PROP_STRING = "queueProp";
	String LOG_PROR_STRIGN = "logProp";
	/**
	 * Switch-style arguments, like PROP_STRING and its siblings, for passing XML input and output
	 * locations.
	 */
	String XMLIN_STRING = "-xmlin";
	String XMLOUT_STRING = "-xmlout";
	
	String MERGE_CONFIG_VALUES = "mergeConfigValues";
	String DATABASE_MIGRATION_LOG = "/log/databaseMigration.log";
	String DBTYPE_STRING = "dbType";
	String DBHOME_STRING = "dbHome";
	String DATABASE_NAME_STRING = "databaseName";
	/**
	 * The same text as USER_NAME_NODE and USERNAME_NODE_Addon, but different from SQL_USER_NAME,
	 * which is upper-case with an underscore.
	 */
	String USER_NAME = "userName";
	String PASS_STRING = "pass";
	String DATABASE_MIGRATION_BAT = "/bin/DatabaseMigration.bat";
	String DATABASE_MIGRATION_SH = "/bin/DatabaseMigration.sh";
	
	String EDITION = "edition";
	String GDSN_HOME_STR = "GDSN_HOME";
	String ISCONFIGURATOR = "ISCONFIGURATOR";
	String EXCEPTION = "CIM_Migration_Exception";
	/**
	 * Opening marker text only; it carries no closing delimiter.
	 */
	String MQ_EXCEPTION_BEGIN = "<MqException:";
	
	String MIGRATE_RULES_LOG = "/log/MigrateRules.log";
	String MIGRATE_RULES_BAT = "/bin/MigrateRulesFromWizard.bat";
	String MIGRATE_RULES_SH = "/bin/MigrateRulesFromWizard.sh";
	String COMPONENTS_LOG = "/log/ComponentLogs.log";
	String REPLACE_RULES_LOG = "/log/ReplaceRulesSetName.log";
	
	String OLD_MQ_COMMON = "oldMQ_Common";	
	String RULES_PATH = "/rules";
	String REPLACE_RULES_BAT = "/bin/replacerules.bat";
	String REPLACE_RULES_SH = "/bin/replacerules.sh";	
	
	
	String MQ_PATH = "mqpath";
	String MDM_COMMON_DIR_LOG = "/log/mdmCommonDir.log";
	String COPY_COMMON_DIR_BAT = "/bin/CopyCommonDirFiles.bat";
	String COPY_COMMON_DIR_SH = "/bin/CopyCommonDirFiles.sh";
	
	String MDM_CONFIG_DIR_LOG = "/log/migrateConfigDirConf.log";
	String COPY_CONFIG_DIR_BAT = "/bin/CopyConfigDirFiles.bat";
	String COPY_CONFIG_DIR_SH = "/bin/CopyConfigDirFiles.sh";

	
	/**
	 * A relative path with no leading slash, resolved against whatever directory the caller joins
	 * it to.
	 */
	String SAMPLE_MIGRATION_PATH = "module/tibco.mdm.configurator/tools/migration/SampleMigration.json";
	
	
	
	/**
	 * Same key text as SUPPORT_VERSIONS.
	 */
	String CIM_SUPPORT_VERSION = "cim.support.version";
	String MI_DBHOME = "dbHome";
	String MI_TABLESPACE = "tablespace";
	String MI_INSTANCENAME = "instanceName";
	
	String MI_PREVIOUS_VERSION = "previousVersion";
	String MI_VERSION = "version";
	String MI_VALUE = "value";
	String MI_VALUE_OPT = "valueOpt";
	String MI_NEW_VERSION = "newVersion";
	String MI_INSTALLED_PATH = "installedPath";
	
	String MI_CONFIGVALUE = "configValue";
	/**
	 * Same value as MI_XML_COMMON_DIR.
	 */
	String MI_COMMON_DIR = "commonDir";
	
	String MI_XML_CATEGORY = "Category";
	
	String HOST_STRING = "HOST";
	String PORT_STRING = "PORT";
	
	
	/**
	 * File names without any directory part.
	 */
	String VENUS_VERSION_PROP = "venus_version.properties";
	String OLD_VERSION_PROP = "oldVersions.prop";
	String CURRENT = "current";
	String PREVIOUS = "previous";
	String CURRENT_VERSION = "currentVersion";

	String CONFIG_MIGRATION_STR = "configMigration";
	String DATABASE_MIGRATION_STR = "databaseMigration";
	String DEPENDENT_MIGRATION_STR = "dependentMigration";
	String RULES_MIGRATION_STR = "rulesMigration";
	
	/**
	 * Short labels paired with the migration keys above, e.g. Database beside databaseMigration;
	 * the two sets are separate literals.
	 */
	String MSG_CONFIG_MIGRATION_STR = "ConfigValues";
	String MSG_DATABASE_MIGRATION_STR = "Database";
	String MSG_DEPENDENT_MIGRATION_STR = "Dependent";
	
	
	
    //FILE_WATCHER 
	String FILE_WATCHER_LOG = "/log/FileWatcher.log";
	String FILE_WATCHER_GDSN_XML = "FileWatcher.gdsn.xml";
	String FILE_WATCHER_XML = "FileWatcher.xml";
	String CONFIG_DIR = "config";
	String FILE_INTEGRATION = "Integration";
	String FILE_XMLNS = "xmlns";
	/**
	 * Compared with the xmlns attribute named by FILE_XMLNS; XML namespaces are compared as exact
	 * strings, so any difference in this text counts as a different namespace.
	 */
	String XMLNS = "http://www.tibco.com/mdm/config/filewatcher/1.1";
	String FILE_DATASET = "DataSet"; 
	String FILE_CATALOG_POLLER = "CatalogPoller";
	String FILE_ACTION = "Action";
	String FILE_INCREMENTAL = "Incremental";
	String MERGE_DATA = "MergeData";
	String FILE_SPLIT_IMPORT = "SplitImportBatch";
	String FILE_WATCHER_BAT = "/bin/fileWatcherMergeUtil.bat";
	String FILE_WATCHER_SH ="/bin/fileWatcherMergeUtil.sh";
	
	//Copying Addon Components
	String PLUGINS_DIR = "/plugins";
	/**
	 * Paths under the config directory, in the same leading-slash form as CONFIG_VALUES_PATH.
	 */
	String CIM_PLUGIN_LOC = "/config/CIMplugin.xml";
	String CIM_PLUGIN_JSON_PATH = "/config/ConfigPlugins.json";
	String CIM_PLUGIN_JS_DEST_PATH = "module/externaljs";
	String CIM_PLUGIN_UI_PATH = "/config/ConfigPluginUI.json"; 
	String ADDON_COMPONENT_LOG_LOC = "/log/AddonComponets.log"; 
	String GDSN_ADD_ON_LOG = "/log/GdsnAddonFiles.log";
	String GDSN_LOC = "/plugins/GDSN";
	String GDSN_COMMON_DIR = "/plugins/gdsn//common";
	String PLUGIN_LOC_STR = "Plugin_Location";
	String PLUGIN_CONFIG_VALUES = "pluginConfigValues";
	/**
	 * Flag names for the three install steps: database, config values and add-on components.
	 */
	String DATABASE_INSTALL_FLAG = "databaseInstall";
	String CONFIGVALUES_INSTALL_FLAG = "configValuesInstall";
	String ADDON_INSTALL_FLAG = "addonComponentsInstall";
	String PLUGINS_TO_INSATLL ="pluginToInstall";
	
	//Contants for getting cim support plugin.
	
	String PLUGIN_TYPE_PAR = "cim.support.pulgin.name";
	/**
	 * These keys share a common dotted prefix and are looked up by exact text, so each literal
	 * must match its property key character for character as written.
	 */
	String PLUGIN_TYPE_NAME_PAR = "cim.support.pulginType.Description";
	String PLUGIN_TYPE_CURRENT_VERSION = "cim.support.pulginType.currentVersion";
	String PLUGIN_TYPE_BASE_VERSION = "cim.support.pulginType.baseVersion";
	String PLUGIN_DATABASE_MIGRATION_FILE = "DatabaseFile";
	String PLUGIN_TYPE_PREVIOUS_VERSION = "cim.support.pulginType.previousVersion";
	String PLUGIN_ORACLE_PAR = "cim.support.plugin.database.oracle";
	String PLUGIN_DB2_PAR = "cim.support.plugin.database.db2";
	String PLUGIN_SQLSERVER_PAR = "cim.support.plugin.database.sqlserver";
	String PLUGIN_DATABSE_CLASS_NAME = "cim.support.plugin.database.customClass";
	String PLUGIN_COMMON_PAR = "cim.support.plugin.common";
	String PLUGIN_CONFIGVALUES_PAR = "cim.support.plugin.configValues";
	String PLUGIN_COMPONENT_SEQ_PAR = "cim.support.plugin.ComponentSequence";
	String PLUGIN_COMPONENT_DEF_PAR = "cim.support.plugin.components";
	//Custom Definitions
	
	String PLUGIN_CUSTOM_INPUT_1_NAME ="cim.support.plugin.custom.userInput1.name";
	/**
	 * Two custom inputs, each with a name, a label and a defaultValue key that differ only in the
	 * userInput1 or userInput2 segment.
	 */
	String PLUGIN_CUSTOM_INPUT_2_NAME ="cim.support.plugin.custom.userInput2.name";
	String PLUGIN_CUSTOM_INPUT_1_LABEL ="cim.support.plugin.custom.userInput1.label";
	String PLUGIN_CUSTOM_INPUT_1_VALUE ="cim.support.plugin.custom.userInput1.defaultValue";
	String PLUGIN_CUSTOM_INPUT_2_LABEL ="cim.support.plugin.custom.userInput2.label";
	String PLUGIN_CUSTOM_INPUT_2_VALUE ="cim.support.plugin.custom.userInput2.defaultValue";
	String PLUGIN_CUSTOM_JAR_LOC = "cim.support.plugin.custom.jarFile";
	
	
	//ConfigValues.xml file segregation 
	
	String DATABASE_STR = "database";
	/**
	 * ADDONCOMPONENTS_STR has the same value as ADDON_COMPONENTS_NODE.
	 */
	String CONFIGVALUES_STR = "configvalues";
	String ADDONCOMPONENTS_STR = "addonComponents";
	String PLUGIN_NAME_STR = "pluginName";
	String FIRST_FIELD_STR = "firstField";
	String SECOND_FIELD_STR = "secondField";
	String NAME_STR = "name";
	String LABEL_STR = "label";
	String VALUE_STR = "value";
	
	//Contants for Installation
	
	String DATABASE_INSTALL_STR = "databaseInstallation";
	String MIGRATION_NAME_STR = "migration";
	String FROM_VERSION_NAME_STR = "fromVersion";
	String TO_VERSION_NAME_STR = "toVersion";
	/**
	 * Cases differ: oracle is lower-case while DB2 and SQLSERVER are upper-case, so a
	 * case-sensitive comparison against any of them must use the exact case shown.
	 */
	String ORACLE_STR = "oracle";
	String DB2_STR = "DB2";
	String SQLSERVER_STR = "SQLSERVER";
	String ADDON_COMPONENTS_NODE = "addonComponents";
	String DATABASE_TYPE_NODE = "databaseType";
	String PLUGIN_COMMON_DIR = "/common";
	String ORACLE_SCRIPT_LOC = "script_location_oracle";
	String DB2_SCRIPT_LOC = "script_location_db2";
	String SQLSERVER_SCRIPT_LOC = "script_location_sqlserver";
	
	String XMLCONFIG_PLUGIN_MERGE_BAT = "/bin/XMLconfigPluginMerge.bat";
	String XMLCONFIG_PLUGIN_MERGE_SH = "/bin/XMLconfigPluginMerge.sh";
	String DB2_INSTALL_DIR = "/db/db2/install/";
	String SQLSERVER_INSTALL_DIR = "/db/sqlserver/install/";
	String CONFIGVALUES_NODE = "configValues";
	String USERNAME_NODE_Addon = "userName";
	/**
	 * Three separate keys for the parts of a version number.
	 */
	String MAJOR_VERSION = "MAJOR_VERSION";
	String MINOR_VERSION = "MINOR_VERSION";
	String PATCH_NUMBER = "PATCH_NUMBER";


	
	/*
	 * GDSN constants
	 */
	String COPY_GDSN_JAR_TO = "lib/plugins";
	/**
	 * Each FROM value equals its TO value, so source and target can differ only through the base
	 * directory a caller joins them to.
	 */
	String COPY_GDSN_JAR_FROM = "lib/plugins";
	String COPY_GDSN_CONFIG_FILE_TO = "config/gdsn.config";
	String COPY_GDSN_CONFIG_FILE_FROM = "config/gdsn.config";
	String COPY_GDSN_PROP_TO = "lib/props";
	String COPY_GDSN_PROP_FROM = "lib/props";
	
	/**
	 * Text searched for in shell output to detect a missing command; the second is the Windows
	 * command shell wording.
	 */
	String ERROR_CMD_NOT_FOUND = "command not found";
	String ERROR_NOT_RECOGINZED = "is not recognized as an internal or external command";
	
	String NLS_LANG_STR = "NLS_LANG";
	String DEFAULT_NLS_LANG = "AMERICAN_AMERICA.UTF8";
	/**
	 * The four-character text null, which Java string concatenation also produces for a null
	 * reference; it is not a null reference itself.
	 */
	String NULL_STRING = "null";
	
	// SQLServer Constants

	String CONFIG_RULES_FROM = "/config/rules/sqlserver";
	/**
	 * CONFIG_RULES_FROM is this path plus /sqlserver, and COMMON_DIR_RULES_FROM relates to
	 * COMMON_DIR_RULES_TO in the same way.
	 */
	String CONFIG_RULES_TO = "/config/rules";
	String COMMON_DIR_RULES_FROM = "/velosel/rules/sqlserver";
	String COMMON_DIR_RULES_TO = "/velosel/rules";
	String SQL_CREATE_DATABASE_LOG = "/db/sqlserver/install/logs/createDatabase.log";
	String SQL_DO_ALL_LOG = "/db/sqlserver/install/logs/doAll.log";
	String SQL_TEST_CONNECTION_BAT = "/db/sqlserver/configure/testConnection.bat";
	/**
	 * The .sh paths in this group have no leading slash, while the matching .bat paths start with
	 * one.
	 */
	String SQL_TEST_CONNECTION_SH = "db/sqlserver/configure/testConnection.sh";
	String SQL_INSTALL_BAT = "/db/sqlserver/install/install.bat";
	String SQL_INSTALL_SH = "db/sqlserver/install/install.sh";
	String SQL_CREATE_DATABASE_BAT = "/db/sqlserver/configure/CreateDatabaseFromConfigurator.bat";
	String SQL_CREATE_DATABASE_SH = "db/sqlserver/configure/CreateDatabaseFromConfigurator.sh";
	String SQL_INSTALL_DIR = "/db/sqlserver/install";
	String SQL_CREATE_USER_BAT = "/db/sqlserver/configure/CreateUserFromConfigurator.bat";
	String SQL_CREATE_USER_SH = "db/sqlserver/configure/CreateUserFromConfigurator.sh";
	/**
	 * The trailing space is part of the marker, so text such as Msg followed directly by a digit
	 * does not match.
	 */
	String SQL_ERROR_MESSAGE = "Msg ";
	String SQL_ERROR_ERROR = "Error:";
	/**
	 * Contains ERROR_NOT_RECOGINZED as a substring, so output matching this text also matches that
	 * more general marker.
	 */
	String SQL_CMD_NOT_FOUND = "'sqlcmd' is not recognized as an internal or external command";
	
	/**
	 * SQL_USER_NAME, SQL_USER_PASS and SQL_SERVER_HOME carry the same text as USER_NAME_ENV_VAR,
	 * USER_PWD_ENV_VAR and SQLSERVER_HOME_STRING.
	 */
	String SQL_INSTANCE = "INSTANCE";
	String SQL_SYS_USER = "SYSDBAUSER";
	String SQL_SYS_PASS = "SYSDBAPASSWORD";
	String SQL_SERVER = "SERVER";
	String SQL_USER_NAME = "USER_NAME";
	String SQL_USER_PASS = "USER_PWD";
	String SQL_SERVER_HOME = "SQLSERVER_HOME";
	String SQL_CONFIGURE_DIR = "/db/sqlserver/configure";
	
	/**
	 * Primary and Logstorage pair with storage, file and size keys numbered 1 and 2 respectively.
	 */
	String SQL_PRIMARY = "Primary";
	String SQL_STORAGE_NAME_1 = "STORAGE_NAME1";
	String SQL_FILE_NAME_1 = "FILE_NAME1";
	String SQL_MIN_SIZE_1 = "MIN_SIZE1";
	String SQL_MAX_SIZE_1 = "MAX_SIZE1";
	String SQL_LOGSTORAGE = "Logstorage";
	String SQL_STORAGE_NAME_2 = "STORAGE_NAME2";
	String SQL_FILE_NAME_2 = "FILE_NAME2";
	String SQL_MIN_SIZE_2 = "MIN_SIZE2";
	String SQL_MAX_SIZE_2 = "MAX_SIZE2";
	
	/**
	 * Unlike SQL_CREATE_DATABASE_LOG and SQL_DO_ALL_LOG, this is the directory alone, without a
	 * file name.
	 */
	String SQL_LOGS_DIR = "/db/sqlserver/install/logs";
	
	
}
