package com.tibco.mdm.configurator.modules.services;

import com.tibco.mdm.configurator.modules.exception.CustomDuplicateTagNameException;
import com.tibco.mdm.configurator.modules.exception.TokenExpireException;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ConfiguratorMngrService {

	public boolean login(String user, String passWord, String clusterName, String serverName, boolean readOnly);

	public JSONObject getClusterJson();

	public JSONObject getCategoryJson(String serverName, String key);

	public JSONObject getConfigValueJson(String serverName, String category, String queryString, String xPath,
			boolean allValues);

	public JSONObject getRestoreFileListJson(String configDocPath);

	public JSONArray getMarshallingJson(String serverName, String configName);

	public JSONArray getUnMarshallingJson(String serverName, String configName);

	public JSONArray getProcessorOptionsJson(String serverName, String configName);

	public JSONObject getConfiguratorSettings(String serverName);

	public JSONArray searchConfigValues(String searchString);

	public JSONArray getCommContextProperty(String serverName, String communication);

	public boolean editServer(String serverName, String configDocPath) throws CustomDuplicateTagNameException;

	public boolean editCategory(String serverName, String configName, String newConfigName, String configDocPath)
			throws CustomDuplicateTagNameException;

	public boolean editConfigValue(String configName, String parameterName, String oldRef, String newRef);

	public boolean saveDefaultConfigValues(String configName, String parameterName, String Value, String configDocPath);

	public boolean addConfigValue(String configName, String parameterName, String oldRef, String newRef)
			throws CustomDuplicateTagNameException;

	public boolean cloneServer(String currentServerName, String configDocPath) throws CustomDuplicateTagNameException;

	public boolean cloneCategory(String currentConfigName, String clonedConfigName, String keepCommonValues,
			String Overwrite) throws CustomDuplicateTagNameException;

	public boolean cloneConfigValue(String currentConfig, String parameterName, String defaultValue, String oldRef,
			String newRef, String category) throws CustomDuplicateTagNameException;

	public JSONObject deleteServer(String serverName) throws CustomDuplicateTagNameException;

	public boolean deleteCategory(String currentConfigName, String keepCommonValues, String overWrite)
			throws CustomDuplicateTagNameException;

	public boolean deleteConfigValue(String configName, String parameterName, String oldRef, String newRef)
			throws CustomDuplicateTagNameException;

	public boolean saveConfiguration(String comments, String description, String serverName, String editor);

	public boolean redeployConfiguration(String comments, String description, String serverName);

	public boolean checkDuplicateQueueName(String queueName) throws CustomDuplicateTagNameException;

	public boolean saveQueueConfig(String oldQueueName, String persistence, String theURL, String JMSURL,
			String category, String comments, String description, String newQueueName);

	public boolean saveConfiguratorSettings(String settings);

	public String restore(String fileName, String serverName);

	public boolean deleteBackupConfiguration(String fileName, String category);

	public boolean updateBackupFileDescription(String backupFileName, String description, String category);

	public JSONObject loadSessionConfigDoc(String serverName, String configName, boolean session);

	public JSONObject refreshConfigDoc(String serverName, String configName, boolean isAllDoc);

	public boolean refreshSettingsDoc(String configName);

	public boolean editLockStatus(String fName);

	public boolean checkROLEofUser();

	boolean deleteLockEntery(String lockedFileName);

	public boolean userAuthentication(boolean enableSSO, String userName, String passWord)
			throws TokenExpireException;
}
