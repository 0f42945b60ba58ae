/*
 * Declares the configurator's operations on servers, categories and config values, each addressed
 * by server name plus parent category and category name and passed in as JSON strings or returned
 * as org.json objects. The edit, add, clone and delete calls report success as a boolean, except
 * deleteServer, which returns a JSONObject, and most of them declare
 * CustomDuplicateTagNameException. Other members cover login, saving and redeploying a
 * configuration, restoring backups and updating their descriptions, queue configuration,
 * configurator settings, reloading documents for a session, edit locks keyed by session id, and
 * token checks.
 */
package com.tibco.mdm.configurator.modules.services;

import com.tibco.mdm.configurator.modules.exception.CustomDuplicateTagNameException;
import com.tibco.mdm.configurator.modules.exception.TokenExpireException;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ConfiguratorMngrService {

	public boolean login(String user, String passWord, String mqHome, String configFile, boolean cloudMode);

	public JSONObject getClusterJson();

	public JSONObject getCategoryJson(String serverName, String visibility);

	/**
	 * Takes the same visibility argument as getCategoryJson, plus a flag that asks for default
	 * values.
	 */
	public JSONObject getConfigValueJson(String serverName, String parentCategory, String categoryName,
			String visibility, boolean defaultValues);

	public JSONObject getRestoreFileListJson(String mqHome);

	public JSONArray getMarshallingJson(String mqHome, String ioProcess);

	public JSONArray getUnMarshallingJson(String mqHome, String ioProcess);

	public JSONArray getProcessorOptionsJson(String mqHome, String processName);

	public JSONObject getConfiguratorSettings(String mqHome);

	public JSONArray searchConfigValues(String searchString);

	public JSONArray getCommContextProperty(String mqHome, String contextJson);

	public boolean editServer(String serverName, String serverJson) throws CustomDuplicateTagNameException;

	public boolean editCategory(String serverName, String parentCategory, String categoryName, String categoryJson)
			throws CustomDuplicateTagNameException;

	public boolean editConfigValue(String serverName, String parentCategory, String categoryName, String configJson);

	public boolean saveDefaultConfigValues(String serverName, String parentCategory, String categoryName,
			String configJson);

	public boolean addConfigValue(String serverName, String parentCategory, String categoryName, String configJson)
			throws CustomDuplicateTagNameException;

	public boolean cloneServer(String serverName, String newName) throws CustomDuplicateTagNameException;

	public boolean cloneCategory(String serverName, String parentCategory, String categoryName,
			String newName) throws CustomDuplicateTagNameException;

	/**
	 * Cloning a config value takes a new property name as well as a new name.
	 */
	public boolean cloneConfigValue(String serverName, String parentCategory, String categoryName,
			String configValueName, String newName, String newPropname) throws CustomDuplicateTagNameException;

	public JSONObject deleteServer(String serverName) throws CustomDuplicateTagNameException;

	public boolean deleteCategory(String serverName, String parentCategory, String categoryName)
			throws CustomDuplicateTagNameException;

	public boolean deleteConfigValue(String serverName, String parentCategory, String categoryName,
			String configValueName) throws CustomDuplicateTagNameException;

	public boolean saveConfiguration(String mqHome, String configFile, String configurationName, String description);

	public boolean redeployConfiguration(String serverName, String hostName, String port);

	/**
	 * Declares the duplicate exception as well as returning a boolean, so callers must handle both
	 * outcomes.
	 */
	public boolean checkDuplicateQueueName(String queueName) throws CustomDuplicateTagNameException;

	/**
	 * Each part of the queue setup (unmarshaler, marshaler, comm context, receiver manager and
	 * sender manager) arrives as its own JSON string, next to the base details.
	 */
	public boolean saveQueueConfig(String mqHome, String configFile, String baseDetails, String unmarshalerJSON,
			String marshalerJSON, String commContextJSON, String receiverMngrJSON, String senderMngrJSON);

	public boolean saveConfiguratorSettings(String settings);

	public String restore(String mqHome, String fileName);

	public boolean deleteBackupConfiguration(String mqHome, String fileName);

	public boolean updateBackupFileDescription(String mqHome, String fileName, String description);

	public JSONObject loadSessionConfigDoc(String mqHome, String configName, boolean multiConfig);

	public JSONObject refreshConfigDoc(String mqHome, String configName, boolean isAllDoc);

	public boolean refreshSettingsDoc(String mqHome);

	public boolean editLockStatus(String sessionId);

	public boolean checkROLEofUser();

	boolean deleteLockEntery(String sessionId);

	/**
	 * The caller passes in whether the secure API is enabled, and an expired token surfaces as
	 * TokenExpireException rather than as a false result.
	 */
	public boolean userAuthentication(boolean enableSecureAPI, String token, String tenantId)
			throws TokenExpireException;
}
