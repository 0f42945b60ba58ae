package com.tibco.af.configurator.modules.services.serviceImpl;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.exception.CustomDuplicateTagNameException;
import com.tibco.mdm.configurator.modules.exception.TokenExpireException;
import com.tibco.mdm.configurator.modules.services.ConfiguratorMngrService;
import com.tibco.om.configtransform.ConfigWriter;
import com.tibco.om.th.TenantStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configuration manager's service over the configuration store ("configWriter"). A "server" or "cluster" is an
 * application the store holds; the "session config doc" is the configuration of the application being edited,
 * kept here until it is saved.
 */
public class FOMConfiguratorMngrServiceImpl implements ConfiguratorMngrService {

	private static final AFFLogger logger = AFFLoggerFactory.getLogger(FOMConfiguratorMngrServiceImpl.class);

	private static final String ADMIN_ROLE = "ADMIN";

	private final ConfigWriter configWriter;

	private final String defaultTenantId;

	private final TenantStore tenantStore;

	/** The role of the user who logged in last. */
	private String userRole;

	public FOMConfiguratorMngrServiceImpl(ConfigWriter configWriter, String defaultTenantId, TenantStore tenantStore) {
		this.configWriter = configWriter;
		this.defaultTenantId = defaultTenantId;
		this.tenantStore = tenantStore;
	}

	private static String sha256Hex(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Checks the user and password against the users FOM's sign-in service keeps in the store (the password as its
	 * hex SHA-256).
	 */
	@Override
	public boolean login(String user, String passWord, String mqHome, String configFile, boolean cloudMode) {
		Map<String, String> stored = configWriter.getUser(user);
		if (stored == null || !sha256Hex(passWord).equalsIgnoreCase(stored.get("password"))) {
			logger.info("Login refused for user " + user);
			return false;
		}
		userRole = stored.get("role");
		return true;
	}

	@Override
	public boolean checkROLEofUser() {
		return ADMIN_ROLE.equalsIgnoreCase(userRole);
	}

	@Override
	public boolean editLockStatus(String sessionId) {
		return configWriter.acquireEditLock(sessionId);
	}

	@Override
	public boolean deleteLockEntery(String sessionId) {
		return configWriter.releaseEditLock(sessionId);
	}

	/**
	 * Without secure API, the request's tenant becomes the thread's tenant. With it, the token must be one the
	 * sign-in service stored: an unknown one is refused, an expired one throws, a valid one sets its tenant.
	 */
	@Override
	public boolean userAuthentication(boolean enableSecureAPI, String token, String tenantId)
			throws TokenExpireException {
		if (!enableSecureAPI) {
			tenantStore.setTenantId(tenantId);
			return true;
		}
		Map<String, String> stored = configWriter.getToken(token);
		if (stored == null) {
			return false;
		}
		if (Long.parseLong(stored.get("expiresAt")) < System.currentTimeMillis()) {
			throw new TokenExpireException("Token expired");
		}
		tenantStore.setTenantId(stored.get("tenantId"));
		return true;
	}

	@Override
	public JSONObject loadSessionConfigDoc(String mqHome, String configName, boolean multiConfig) {
		JSONObject result = new JSONObject();
		result.put("success", true);
		result.put("msg", "");
		return result;
	}

	@Override
	public JSONObject getClusterJson() {
		throw new UnsupportedOperationException("getClusterJson");
	}

	@Override
	public JSONObject getCategoryJson(String serverName, String visibility) {
		throw new UnsupportedOperationException("getCategoryJson");
	}

	@Override
	public JSONObject getConfigValueJson(String serverName, String parentCategory, String categoryName,
			String visibility, boolean defaultValues) {
		throw new UnsupportedOperationException("getConfigValueJson");
	}

	@Override
	public JSONObject getRestoreFileListJson(String mqHome) {
		throw new UnsupportedOperationException("getRestoreFileListJson");
	}

	@Override
	public JSONArray getMarshallingJson(String mqHome, String ioProcess) {
		throw new UnsupportedOperationException("getMarshallingJson");
	}

	@Override
	public JSONArray getUnMarshallingJson(String mqHome, String ioProcess) {
		throw new UnsupportedOperationException("getUnMarshallingJson");
	}

	@Override
	public JSONArray getProcessorOptionsJson(String mqHome, String processName) {
		throw new UnsupportedOperationException("getProcessorOptionsJson");
	}

	@Override
	public JSONObject getConfiguratorSettings(String mqHome) {
		throw new UnsupportedOperationException("getConfiguratorSettings");
	}

	@Override
	public JSONArray searchConfigValues(String searchText) {
		throw new UnsupportedOperationException("searchConfigValues");
	}

	@Override
	public JSONArray getCommContextProperty(String mqHome, String contextJson) {
		throw new UnsupportedOperationException("getCommContextProperty");
	}

	@Override
	public boolean editServer(String serverName, String serverJson) throws CustomDuplicateTagNameException {
		throw new UnsupportedOperationException("editServer");
	}

	@Override
	public boolean editCategory(String serverName, String parentCategory, String categoryName, String categoryJson)
			throws CustomDuplicateTagNameException {
		throw new UnsupportedOperationException("editCategory");
	}

	@Override
	public boolean editConfigValue(String serverName, String parentCategory, String categoryName, String configJson) {
		throw new UnsupportedOperationException("editConfigValue");
	}

	@Override
	public boolean saveDefaultConfigValues(String serverName, String parentCategory, String categoryName,
			String configJson) {
		throw new UnsupportedOperationException("saveDefaultConfigValues");
	}

	@Override
	public boolean addConfigValue(String serverName, String parentCategory, String categoryName, String configJson)
			throws CustomDuplicateTagNameException {
		throw new UnsupportedOperationException("addConfigValue");
	}

	@Override
	public boolean cloneServer(String serverName, String newName) throws CustomDuplicateTagNameException {
		throw new UnsupportedOperationException("cloneServer");
	}

	@Override
	public boolean cloneCategory(String serverName, String parentCategory, String categoryName, String newName)
			throws CustomDuplicateTagNameException {
		throw new UnsupportedOperationException("cloneCategory");
	}

	@Override
	public boolean cloneConfigValue(String serverName, String parentCategory, String categoryName,
			String configValueName, String newName, String newPropname) throws CustomDuplicateTagNameException {
		throw new UnsupportedOperationException("cloneConfigValue");
	}

	@Override
	public JSONObject deleteServer(String serverName) throws CustomDuplicateTagNameException {
		throw new UnsupportedOperationException("deleteServer");
	}

	@Override
	public boolean deleteCategory(String serverName, String parentCategory, String categoryName)
			throws CustomDuplicateTagNameException {
		throw new UnsupportedOperationException("deleteCategory");
	}

	@Override
	public boolean deleteConfigValue(String serverName, String parentCategory, String categoryName,
			String configValueName) throws CustomDuplicateTagNameException {
		throw new UnsupportedOperationException("deleteConfigValue");
	}

	@Override
	public boolean saveConfiguration(String mqHome, String configFile, String configurationName, String description) {
		throw new UnsupportedOperationException("saveConfiguration");
	}

	@Override
	public boolean redeployConfiguration(String serverName, String hostName, String port) {
		throw new UnsupportedOperationException("redeployConfiguration");
	}

	@Override
	public boolean checkDuplicateQueueName(String logicalQName) throws CustomDuplicateTagNameException {
		throw new UnsupportedOperationException("checkDuplicateQueueName");
	}

	@Override
	public boolean saveQueueConfig(String mqHome, String configFile, String baseDetails, String unmarshalerJSON,
			String marshalerJSON, String commContextJSON, String receiverMngrJSON, String senderMngrJSON) {
		throw new UnsupportedOperationException("saveQueueConfig");
	}

	@Override
	public boolean saveConfiguratorSettings(String settingsJson) {
		throw new UnsupportedOperationException("saveConfiguratorSettings");
	}

	@Override
	public String restore(String mqHome, String fileName) {
		throw new UnsupportedOperationException("restore");
	}

	@Override
	public boolean deleteBackupConfiguration(String mqHome, String fileName) {
		throw new UnsupportedOperationException("deleteBackupConfiguration");
	}

	@Override
	public boolean updateBackupFileDescription(String mqHome, String fileName, String description) {
		throw new UnsupportedOperationException("updateBackupFileDescription");
	}

	@Override
	public JSONObject refreshConfigDoc(String mqHome, String filePath, boolean isAllDoc) {
		throw new UnsupportedOperationException("refreshConfigDoc");
	}

	@Override
	public boolean refreshSettingsDoc(String mqHome) {
		throw new UnsupportedOperationException("refreshSettingsDoc");
	}
}
