package com.tibco.af.configurator.modules.services.serviceImpl;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.fom.configShare.AppNameDescriptionEnum;
import com.tibco.mdm.configurator.Constants;
import com.tibco.mdm.configurator.modules.exception.CustomDuplicateTagNameException;
import com.tibco.mdm.configurator.modules.exception.TokenExpireException;
import com.tibco.mdm.configurator.modules.services.ConfiguratorMngrService;
import com.tibco.mdm.configurator.modules.services.serviceImpl.ConfigFileBackupBusinessDelegate;
import com.tibco.mdm.configurator.modules.services.serviceImpl.DefineQueueBusinessDelegate;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.configtransform.ConfigWriter;
import com.tibco.om.configtransform.dataobject.GetAvailableAppResponse;
import com.tibco.om.th.TenantStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The configuration manager's service over the configuration store ("configWriter"). A "server" or "cluster" is an
 * application the store holds; the "session config doc" ({@link #sessionConfigDoc}) is the configuration of the
 * application being edited, a ConfigValues DOM (root ConfigValues name/description = the application; Category
 * elements name/description/visibility holding ConfValue elements name/propname/description/visibility
 * [tenantProperty] with one typed child ConfString/ConfNum/ConfBool/... carrying value and default). Category and
 * value edits change only that copy; saveConfiguration writes it to the store. Reads of another server come from the
 * store; edits of another server's categories and values answer false. Server edits (edit, clone, delete) go to the
 * store at once. Category names are unique in an application (parentCategory is not needed), value names in a
 * category, keys in an application; a clone keeps everything of its original but the names it is given.
 * <p>
 * JSON of the configuration manager (Basic shows what is not Advanced, Advanced everything):
 * <ul>
 * <li>cluster: {"servers":[{"name","description"}], "current": the application edited}</li>
 * <li>categories: {"serverName", "categories":[{"name","description","visibility"}]}</li>
 * <li>values: {"serverName", "categoryName", "configValues":[value]}; value = {"name","propname","description",
 * "visibility","type","value","default","tenantProperty"} ("value" holds the default for loadDefault); search
 * results and settings ({"name":"common","configValues":[...]}) add "categoryName" to each value</li>
 * <li>configJson: a value (add: "name" and "propname" needed, "type" ConfString by default, "default" = "value");
 * edit and saveDefault: a value or an array of values, found by "name"</li>
 * <li>serverJson {"name","description"}, categoryJson {"name","description","visibility"}: what is given changes</li>
 * <li>settingsJson: {"propname": "value", ...} of the configurator's own application "common"</li>
 * </ul>
 */
public class FOMConfiguratorMngrServiceImpl implements ConfiguratorMngrService {

	private static final AFFLogger logger = AFFLoggerFactory.getLogger(FOMConfiguratorMngrServiceImpl.class);

	private static final String ADMIN_ROLE = "ADMIN";

	private static final String CATEGORY = "Category";
	private static final String CONF_VALUE = "ConfValue";
	private static final String NAME = "name";
	private static final String PROPNAME = "propname";
	private static final String DESCRIPTION = "description";
	private static final String VISIBILITY = "visibility";
	private static final String VALUE = "value";
	private static final String DEFAULT = "default";
	private static final String TENANT_PROPERTY = "tenantProperty";
	private static final String BASIC = "Basic";
	private static final String BACKUP = "backup-";

	private final ConfigWriter configWriter;

	private final String defaultTenantId;

	private final TenantStore tenantStore;

	/** The role of the user who logged in; the service is one per HTTP session (FOSConfiguratorContextBeans). */
	private String userRole;

	/** The configuration of the application being edited, kept until saveConfiguration (see the class comment). */
	Document sessionConfigDoc;

	/** The configurator's own settings (application "common"), as a ConfigValues DOM. */
	private Document settingsDoc;

	public FOMConfiguratorMngrServiceImpl(ConfigWriter configWriter, String defaultTenantId, TenantStore tenantStore) {
		this.configWriter = configWriter;
		this.defaultTenantId = defaultTenantId;
		this.tenantStore = tenantStore;
	}

	private static String sha256Hex(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// The result is 64 lowercase hex characters, two per digest byte. Every Java platform
			// must provide SHA-256 and UTF-8.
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
		// The comparison is case-insensitive, so stored hex in upper or lower case matches. A
		// stored entry without a password is refused.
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
		// expiresAt is in epoch milliseconds, the same unit as currentTimeMillis.
		if (Long.parseLong(stored.get("expiresAt")) < System.currentTimeMillis()) {
			throw new TokenExpireException("Token expired");
		}
		tenantStore.setTenantId(stored.get("tenantId"));
		return true;
	}

	/** Edits the named application from now on: its configuration, read from the store, becomes the session copy. */
	@Override
	public JSONObject loadSessionConfigDoc(String mqHome, String configName, boolean multiConfig) {
		return refreshConfigDoc(mqHome, configName, false);
	}

	/** Reads the application (none named: "common") from the store into the session copy; isAllDoc is not used. */
	@Override
	public JSONObject refreshConfigDoc(String mqHome, String configName, boolean isAllDoc) {
		String app = ConfigUtil.isNotEmptyOrNull(configName) ? configName : ConfigWriter.CONFIGURATOR_APPLICATION;
		JSONObject result = new JSONObject().put("success", true).put("msg", "");
		try {
			sessionConfigDoc = readConfigDoc(app);
		} catch (RuntimeException e) {
			logger.error("The configuration of " + app + " could not be read", e);
			result.put("success", false).put("msg", "The configuration of " + app + " could not be read: " + e.getMessage());
		}
		return result;
	}

	@Override
	public boolean refreshSettingsDoc(String mqHome) {
		settingsDoc = readConfigDoc(ConfigWriter.CONFIGURATOR_APPLICATION);
		return true;
	}

	@Override
	public JSONObject getClusterJson() {
		JSONArray servers = new JSONArray();
		for (GetAvailableAppResponse app : configWriter.getAvailableApps()) {
			servers.put(new JSONObject().put("name", app.getAppName()).put("description", nvl(app.getAppDescription())));
		}
		return new JSONObject().put("servers", servers).put("current", appName());
	}

	@Override
	public JSONObject getCategoryJson(String serverName, String visibility) {
		JSONArray categories = new JSONArray();
		for (Element category : elements(docFor(serverName).getDocumentElement(), CATEGORY)) {
			if (visible(category, visibility)) {
				categories.put(new JSONObject().put(NAME, category.getAttribute(NAME))
						.put(DESCRIPTION, category.getAttribute(DESCRIPTION)).put(VISIBILITY, category.getAttribute(VISIBILITY)));
			}
		}
		return new JSONObject().put("serverName", serverName).put("categories", categories);
	}

	@Override
	public JSONObject getConfigValueJson(String serverName, String parentCategory, String categoryName,
			String visibility, boolean defaultValues) {
		JSONArray values = new JSONArray();
		Element category = category(docFor(serverName), categoryName);
		for (Element value : category == null ? new ArrayList<Element>() : elements(category, CONF_VALUE)) {
			if (visible(value, visibility)) {
				values.put(valueJson(value, defaultValues));
			}
		}
		return new JSONObject().put("serverName", serverName).put("categoryName", categoryName).put("configValues", values);
	}

	@Override
	public JSONObject getConfiguratorSettings(String mqHome) {
		if (settingsDoc == null) {
			refreshSettingsDoc(mqHome);
		}
		return new JSONObject().put(NAME, ConfigWriter.CONFIGURATOR_APPLICATION).put("configValues", listValues(settingsDoc, ""));
	}

	/** Sets the settings' values ({"propname": "value", ...}) and writes them to the store as application "common". */
	@Override
	public boolean saveConfiguratorSettings(String settingsJson) {
		// This loads settingsDoc when it hasn't been read yet.
		getConfiguratorSettings(null);
		JSONObject json = new JSONObject(settingsJson);
		for (String key : json.keySet()) {
			Element value = named(elements(settingsDoc.getDocumentElement(), CONF_VALUE), PROPNAME, key);
			if (value == null) {
				// The reload drops the values set for earlier keys in this call. Nothing is
				// written to the store.
				refreshSettingsDoc(null);
				return false;
			}
			typed(value).setAttribute(VALUE, String.valueOf(json.get(key)));
		}
		configWriter.saveApplication(ConfigWriter.CONFIGURATOR_APPLICATION, toProperties(settingsDoc));
		return true;
	}

	@Override
	public JSONArray searchConfigValues(String searchText) {
		return listValues(sessionConfigDoc, searchText.toLowerCase());
	}

	/** Renames or describes an application ({"name", "description"}) in the store at once, and the session copy. */
	@Override
	public boolean editServer(String serverName, String serverJson) throws CustomDuplicateTagNameException {
		JSONObject json = new JSONObject(serverJson);
		String name = json.optString(NAME, serverName);
		// An unchanged name skips the check: uniqueServer would find the application itself in the
		// store and throw.
		if (!name.equals(serverName)) {
			uniqueServer(name);
		}
		List<ApplicationProperties> properties = configWriter.getApplicationProperties(serverName);
		for (ApplicationProperties property : properties) {
			property.setApplication(name);
			property.setAppDescription(json.optString(DESCRIPTION, property.getAppDescription()));
		}
		if (!properties.isEmpty()) {
			// The application is written under the new name before the old name is emptied. A
			// failure between the two steps leaves both names rather than neither. An empty list
			// written under a name removes that application, as deleteServer does.
			configWriter.saveApplication(name, properties);
			if (!name.equals(serverName)) {
				configWriter.saveApplication(serverName, new ArrayList<>());
			}
		}
		// For another server, an empty store answers false. For the application being edited, the
		// session copy is renamed even when the store held nothing yet.
		if (!serverName.equals(appName())) {
			return !properties.isEmpty();
		}
		Element root = sessionConfigDoc.getDocumentElement();
		root.setAttribute(NAME, name);
		root.setAttribute(DESCRIPTION, json.optString(DESCRIPTION, root.getAttribute(DESCRIPTION)));
		return true;
	}

	/** Stores a copy of the application (of the session copy when it is the one edited) under the new name. */
	@Override
	public boolean cloneServer(String serverName, String newName) throws CustomDuplicateTagNameException {
		uniqueServer(newName);
		// Cloning the application being edited copies the session copy, unsaved edits included.
		List<ApplicationProperties> properties = toProperties(docFor(serverName));
		// Only the application name changes; the description is copied from the original.
		properties.forEach(property -> property.setApplication(newName));
		configWriter.saveApplication(newName, properties);
		return !properties.isEmpty();
	}

	@Override
	public JSONObject deleteServer(String serverName) throws CustomDuplicateTagNameException {
		JSONObject result = new JSONObject().put("success", false);
		if (serverName.equals(appName())) {
			return result.put("msg", serverName + " is being edited and can't be deleted");
		}
		if (configWriter.getApplicationProperties(serverName).isEmpty()) {
			return result.put("msg", "The store holds no application " + serverName);
		}
		configWriter.saveApplication(serverName, new ArrayList<>());
		return result.put("success", true).put("msg", "");
	}

	/** Renames, describes or shows a category ({"name", "description", "visibility"}) in the session copy. */
	@Override
	public boolean editCategory(String serverName, String parentCategory, String categoryName, String categoryJson)
			throws CustomDuplicateTagNameException {
		Element category = editable(serverName, categoryName);
		if (category == null) {
			return false;
		}
		JSONObject json = new JSONObject(categoryJson);
		if (!json.optString(NAME, categoryName).equals(categoryName)) {
			unique(elements(sessionConfigDoc.getDocumentElement(), CATEGORY), NAME, json.getString(NAME));
		}
		for (String attribute : new String[] {NAME, DESCRIPTION, VISIBILITY}) {
			category.setAttribute(attribute, json.optString(attribute, category.getAttribute(attribute)));
		}
		return true;
	}

	/**
	 * Copies a category under a new name; in the keys of its values the new name takes the place of the old one
	 * (or comes first, followed by a dot, when the key doesn't hold the old name).
	 */
	@Override
	public boolean cloneCategory(String serverName, String parentCategory, String categoryName, String newName)
			throws CustomDuplicateTagNameException {
		Element category = editable(serverName, categoryName);
		if (category == null) {
			return false;
		}
		Element root = sessionConfigDoc.getDocumentElement();
		unique(elements(root, CATEGORY), NAME, newName);
		Element clone = (Element) category.cloneNode(true);
		clone.setAttribute(NAME, newName);
		for (Element value : elements(clone, CONF_VALUE)) {
			String key = value.getAttribute(PROPNAME);
			// Example: cloning "Queue1" as "Queue2" turns key "Queue1.timeout" into
			// "Queue2.timeout" and key "timeout" into "Queue2.timeout". replace changes every
			// occurrence, so key "A.A" cloned from "A" to "B" becomes "B.B".
			key = key.contains(categoryName) ? key.replace(categoryName, newName) : newName + "." + key;
			unique(elements(root, CONF_VALUE), PROPNAME, key);
			value.setAttribute(PROPNAME, key);
		}
		// The clone is inserted only after every new key has passed the check. A duplicate
		// therefore throws while the session copy is unchanged. insertBefore with a null next
		// sibling appends, so a last category's clone goes at the end.
		root.insertBefore(clone, category.getNextSibling());
		return true;
	}

	@Override
	public boolean deleteCategory(String serverName, String parentCategory, String categoryName)
			throws CustomDuplicateTagNameException {
		Element category = editable(serverName, categoryName);
		if (category != null) {
			// The check throws before removal, so a refused delete leaves the copy unchanged.
			notLast(elements(sessionConfigDoc.getDocumentElement(), CATEGORY), categoryName);
			category.getParentNode().removeChild(category);
		}
		return category != null;
	}

	/**
	 * Adds a value (a configJson object; "name" and "propname" needed) to a category of the session copy, the
	 * category too when it is new.
	 */
	@Override
	public boolean addConfigValue(String serverName, String parentCategory, String categoryName, String configJson)
			throws CustomDuplicateTagNameException {
		if (!serverName.equals(appName())) {
			return false;
		}
		JSONObject json = new JSONObject(configJson);
		String visibility = json.optString(VISIBILITY, BASIC);
		Element category = category(sessionConfigDoc, categoryName);
		if (category == null) {
			category = (Element) sessionConfigDoc.getDocumentElement().appendChild(element(CATEGORY, NAME, categoryName,
					DESCRIPTION, "", VISIBILITY, visibility));
		}
		// Names are unique within the category, and keys across the whole application.
		unique(elements(category, CONF_VALUE), NAME, json.getString(NAME));
		unique(elements(sessionConfigDoc.getDocumentElement(), CONF_VALUE), PROPNAME, json.getString(PROPNAME));
		Element value = element(CONF_VALUE, NAME, json.getString(NAME), PROPNAME, json.getString(PROPNAME), DESCRIPTION,
				json.optString(DESCRIPTION), VISIBILITY, visibility);
		if (json.optBoolean(TENANT_PROPERTY)) {
			value.setAttribute(TENANT_PROPERTY, "true");
		}
		String current = json.optString(VALUE);
		// The JSON "type" becomes the tag name. A missing default takes the value.
		value.appendChild(element(json.optString("type", "ConfString"), VALUE, current, DEFAULT,
				json.optString(DEFAULT, current)));
		category.appendChild(value);
		return true;
	}

	/** Sets "value", "description", "visibility" of the values a configJson object or array names by "name". */
	@Override
	public boolean editConfigValue(String serverName, String parentCategory, String categoryName, String configJson) {
		return eachValue(serverName, categoryName, configJson, (value, json) -> {
			for (String attribute : new String[] {DESCRIPTION, VISIBILITY}) {
				value.setAttribute(attribute, json.optString(attribute, value.getAttribute(attribute)));
			}
			if (json.has(VALUE)) {
				// String.valueOf stores numbers and booleans from the JSON as text. name and
				// propname never change here.
				typed(value).setAttribute(VALUE, String.valueOf(json.get(VALUE)));
			}
		});
	}

	/** Sets the values a configJson object or array names by "name" back to their defaults. */
	@Override
	public boolean saveDefaultConfigValues(String serverName, String parentCategory, String categoryName,
			String configJson) {
		return eachValue(serverName, categoryName, configJson,
				(value, json) -> typed(value).setAttribute(VALUE, typed(value).getAttribute(DEFAULT)));
	}

	@Override
	public boolean cloneConfigValue(String serverName, String parentCategory, String categoryName,
			String configValueName, String newName, String newPropname) throws CustomDuplicateTagNameException {
		Element category = editable(serverName, categoryName);
		Element value = category == null ? null : named(elements(category, CONF_VALUE), NAME, configValueName);
		if (value == null) {
			return false;
		}
		unique(elements(category, CONF_VALUE), NAME, newName);
		unique(elements(sessionConfigDoc.getDocumentElement(), CONF_VALUE), PROPNAME, newPropname);
		Element clone = (Element) value.cloneNode(true);
		clone.setAttribute(NAME, newName);
		clone.setAttribute(PROPNAME, newPropname);
		// The clone is placed directly after its original.
		value.getParentNode().insertBefore(clone, value.getNextSibling());
		return true;
	}

	@Override
	public boolean deleteConfigValue(String serverName, String parentCategory, String categoryName,
			String configValueName) throws CustomDuplicateTagNameException {
		Element category = editable(serverName, categoryName);
		Element value = category == null ? null : named(elements(category, CONF_VALUE), NAME, configValueName);
		if (value != null) {
			notLast(elements(category, CONF_VALUE), configValueName);
			value.getParentNode().removeChild(value);
		}
		return value != null;
	}

	/**
	 * Writes the session copy to the store as the whole configuration of the application it holds, and keeps it as a
	 * backup (see {@link #backups}); a backup that can't be kept, or without MQ_HOME, is logged, the configuration
	 * stays saved.
	 */
	@Override
	public boolean saveConfiguration(String mqHome, String configFile, String configurationName, String description) {
		// The store is written first and the backup steps follow. Any backup failure is only
		// logged, and the save still answers true. configFile is not used; the application name
		// comes from the session copy's root.
		configWriter.saveApplication(appName(), toProperties(sessionConfigDoc));
		if (mqHome == null) {
			logger.error("No backup of " + appName() + " is kept: MQ_HOME is not set");
			return true;
		}
		Calendar now = Calendar.getInstance();
		String fileName = BACKUP + now.getTimeInMillis() + ".xml";
		File list = backupFile(mqHome, BACKUP + appName() + ".xml");
		try {
			list.getParentFile().mkdirs();
			if (!list.exists()) {
				// The delegate updates an existing list, so an empty BackupFiles list is created
				// on first save.
				ConfigUtil.writeFile(list.getPath(), "<BackupFiles/>");
			}
			try (OutputStream content = new FileOutputStream(backupFile(mqHome, fileName))) {
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(sessionConfigDoc),
						new StreamResult(content));
			}
			// Names before the update, minus names after it, are the entries the update dropped.
			// Example: the list holds A..E, the update adds F and drops A, so only A's file is
			// deleted.
			List<String> dropped = listed(mqHome);
			if (!backups(mqHome).updateBackupListFile(fileName, now, configurationName, nvl(description))) {
				throw new IllegalStateException("The backup list " + list + " could not be written");
			}
			dropped.removeAll(listed(mqHome));
			dropped.forEach(file -> backupFile(mqHome, file).delete());
		} catch (Exception e) {
			logger.error("No backup of " + appName() + " could be kept", e);
		}
		return true;
	}

	/** The backups of the application edited, newest first: {"files":[{fileName,time,rank,configurationName,description}]}. */
	@Override
	public JSONObject getRestoreFileListJson(String mqHome) {
		JSONArray files = new JSONArray();
		List<Element> list = backupList(mqHome);
		// Ascending rank puts rank 1, the newest, first.
		list.sort((one, other) -> Integer.parseInt(one.getAttribute("rank")) - Integer.parseInt(other.getAttribute("rank")));
		for (Element file : list) {
			JSONObject json = new JSONObject();
			for (String attribute : new String[] {"fileName", "time", "rank", "configurationName", DESCRIPTION}) {
				json.put(attribute, file.getAttribute(attribute));
			}
			files.put(json);
		}
		return new JSONObject().put("files", files);
	}

	@Override
	public boolean updateBackupFileDescription(String mqHome, String fileName, String description) {
		return backups(mqHome).updateFileDescription(fileName, description);
	}

	@Override
	public boolean deleteBackupConfiguration(String mqHome, String fileName) {
		// Only a file the list names is deleted from disk. The list entry is removed either way.
		if (listed(mqHome).contains(fileName)) {
			backupFile(mqHome, fileName).delete();
		}
		return backups(mqHome).deleteFileEntry(fileName);
	}

	/**
	 * Writes a backup of the application edited to the store as its configuration and answers the application's
	 * name (the controller then makes it the session copy); null when there is no such backup.
	 */
	@Override
	public String restore(String mqHome, String fileName) {
		// Only names in the backup list are read. A backup that can't be parsed throws
		// IllegalStateException; only IOException answers null.
		if (!listed(mqHome).contains(fileName)) {
			return null;
		}
		try (InputStream in = new FileInputStream(backupFile(mqHome, fileName))) {
			Document backup = parse(in);
			// The application name is taken from the backup's root element.
			configWriter.saveApplication(backup.getDocumentElement().getAttribute(NAME), toProperties(backup));
			return backup.getDocumentElement().getAttribute(NAME);
		} catch (IOException e) {
			logger.error("The backup " + fileName + " could not be read", e);
			return null;
		}
	}

	/** The processors of the managed product's processor list of a type (ioProcess) that marshal. */
	@Override
	public JSONArray getMarshallingJson(String mqHome, String ioProcess) {
		return processors(mqHome, ioProcess, "marshaler");
	}

	@Override
	public JSONArray getUnMarshallingJson(String mqHome, String ioProcess) {
		return processors(mqHome, ioProcess, "unmarshaler");
	}

	/** The properties of a processor: [{"key","value","default"}]. */
	@Override
	public JSONArray getProcessorOptionsJson(String mqHome, String processName) {
		return properties(named(elements(queueTemplate(mqHome).getDocumentElement(), "Processor"), NAME, processName));
	}

	/** The properties of a communication context ({"commContext": name}): [{"key","value","default"}]. */
	@Override
	public JSONArray getCommContextProperty(String mqHome, String contextJson) {
		return properties(named(elements(queueTemplate(mqHome).getDocumentElement(), "CommContext"), NAME,
				new JSONObject(contextJson).getString("commContext")));
	}

	/**
	 * Asks the hot-deployment service of the managed MDM server (JMX at hostName:port, MBean
	 * com.tibco.mdm:type=Hot Deployment,name=Configuration) to redeploy the server's configuration.
	 */
	@Override
	public boolean redeployConfiguration(String serverName, String hostName, String port) {
		// Any connection or invocation failure is logged and answers false.
		try (JMXConnector connector = JMXConnectorFactory.connect(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + hostName + ":" + port + "/jmxrmi"))) {
			connector.getMBeanServerConnection().invoke(new ObjectName(Constants.CIM_ROOT_NAME + ":type="
					+ Constants.CONFIG_HOTDEPLOY_AGENT + ",name=" + Constants.NAME_HOT_DEPLOY_CONFIGURATION), "redeploy",
					new Object[] {serverName}, new String[] {String.class.getName()});
			return true;
		} catch (Exception e) {
			logger.error("The hot-deployment service at " + hostName + ":" + port + " did not redeploy " + serverName, e);
			return false;
		}
	}

	/** A queue is the category of its logical name: true when the application edited has none. */
	@Override
	public boolean checkDuplicateQueueName(String logicalQName) throws CustomDuplicateTagNameException {
		// This answers true or throws; it never answers false.
		unique(elements(sessionConfigDoc.getDocumentElement(), CATEGORY), NAME, logicalQName);
		return true;
	}

	/**
	 * Adds a queue definition to the session copy: a category named after baseDetails' logicalQName holding the
	 * values DefineQueueBusinessDelegate builds from the sample values of the managed product's DefineQueue.xml
	 * (categories Queue, QueueSender for an Inbound queue, Unmarshaler, Marshaler, CommContext, ReceiverManager,
	 * SenderManager or InheritSenderManager). A key the application holds already moves to the new category.
	 */
	@Override
	public boolean saveQueueConfig(String mqHome, String configFile, String baseDetails, String unmarshalerJSON,
			String marshalerJSON, String commContextJSON, String receiverMngrJSON, String senderMngrJSON) {
		JSONObject base = new JSONObject(baseDetails);
		HashMap<String, String> queue = new HashMap<>();
		base.keySet().forEach(key -> queue.put(key, String.valueOf(base.get(key))));
		// Parameter name/value pairs go into the same map as baseDetails. The delegate reads them
		// under these names, and they overwrite any baseDetails key of the same name.
		String[] json = {"unmarshalerJSON", unmarshalerJSON, "marshalerJSON", marshalerJSON, "commContextJSON",
				commContextJSON, "receiverMngrJSON", receiverMngrJSON, "senderMngrJSON", senderMngrJSON};
		for (int i = 0; i < json.length; i += 2) {
			queue.put(json[i], json[i + 1]);
		}
		try {
			checkDuplicateQueueName(queue.get("logicalQName"));
		} catch (CustomDuplicateTagNameException e) {
			logger.info(e.getMessage());
			return false;
		}
		Document template = queueTemplate(mqHome);
		Document doc = sessionConfigDoc;
		Element root = doc.getDocumentElement();
		// element() creates it in the session document, so it can be appended to root later.
		Element category = element(CATEGORY, NAME, queue.get("logicalQName"), DESCRIPTION, base.optString(DESCRIPTION),
				VISIBILITY, BASIC);
		DefineQueueBusinessDelegate queues = new DefineQueueBusinessDelegate();
		queues.queueDefinition(doc, queue, category(template, "Queue"), category);
		// Only the first sample value of QueueSender is used, and only for the exact string
		// "Inbound".
		if ("Inbound".equals(queue.get("direction"))) {
			queues.queueDefinitionIIDocument(doc, queue, elements(category(template, "QueueSender"), CONF_VALUE).get(0),
					category);
		}
		queues.unmarshalerDefinition(doc, queue, template, samples(template, "Unmarshaler"), category);
		queues.marshalerDefinition(doc, template, queue, samples(template, "Marshaler"), category);
		queues.commContextDefinition(doc, queue, samples(template, "CommContext"), category);
		queues.receiverManagerDefinition(doc, queue, samples(template, "ReceiverManager"), category);
		if ("true".equals(queue.get("inheritSender"))) {
			queues.inheritSenderManagerDefinition(doc, queue, samples(template, "InheritSenderManager"), category, 0);
		} else {
			queues.senderManagerDefinition(doc, queue, samples(template, "SenderManager"), category);
		}
		// This runs before the new category is appended to root, so the search finds only older
		// values with the same key. Removing them keeps keys unique in the application.
		for (Element value : elements(category, CONF_VALUE)) {
			Element held = named(elements(root, CONF_VALUE), PROPNAME, value.getAttribute(PROPNAME));
			if (held != null) {
				held.getParentNode().removeChild(held);
			}
		}
		root.appendChild(category);
		return true;
	}

	/**
	 * The list of the backups of the application edited: MQ_HOME/config/backup-APP.xml (at most five entries, the
	 * newest rank 1). Each backup is the session copy saved, as ConfigValues XML, in the file backup-MILLIS.xml beside
	 * the list; saveConfiguration removes the ones the list dropped.
	 */
	private ConfigFileBackupBusinessDelegate backups(String mqHome) {
		ConfigFileBackupBusinessDelegate backups = new ConfigFileBackupBusinessDelegate();
		backups.setConfigFileBackupBDelegateParams(mqHome, BACKUP + appName() + ".xml");
		return backups;
	}

	/** The File entries of the backup list; none when there is no list. */
	private List<Element> backupList(String mqHome) {
		String xml = backups(mqHome).getXML();
		// The delegate answers "false" when no backup list exists.
		return "false".equals(xml) ? new ArrayList<>()
				: elements(parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement(), "File");
	}

	/** A backup or backup list: MQ_HOME/config/name. */
	private static File backupFile(String mqHome, String name) {
		return new File(mqHome + "/config/" + name);
	}

	/** The file names of the backup list. */
	private List<String> listed(String mqHome) {
		List<String> names = new ArrayList<>();
		backupList(mqHome).forEach(file -> names.add(file.getAttribute("fileName")));
		return names;
	}

	/** The managed product's queue definition templates: MQ_HOME/config/DefineQueue.xml. */
	private static Document queueTemplate(String mqHome) {
		try (InputStream in = new FileInputStream(mqHome + "/config/DefineQueue.xml")) {
			return parse(in);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The sample values of a template category. */
	private static NodeList samples(Document template, String name) {
		return category(template, name).getElementsByTagName(CONF_VALUE);
	}

	private static JSONArray processors(String mqHome, String type, String role) {
		JSONArray found = new JSONArray();
		for (Element processor : elements(queueTemplate(mqHome).getDocumentElement(), "Processor")) {
			// The type matches ignoring case. A processor qualifies by having the role attribute
			// or by being user-defined.
			if (processor.getAttribute("type").equalsIgnoreCase(type) && (processor.hasAttribute(role)
					|| "userdefined".equalsIgnoreCase(processor.getAttribute("defineType")))) {
				found.put(new JSONObject().put(NAME, processor.getAttribute(NAME))
						.put("defineType", processor.getAttribute("defineType")));
			}
		}
		return found;
	}

	/** The Property elements (name, value) of a processor or communication context; none when it is unknown. */
	private static JSONArray properties(Element parent) {
		JSONArray properties = new JSONArray();
		for (Element property : parent == null ? new ArrayList<Element>() : elements(parent, "Property")) {
			// The template has only a value, so it also serves as the default.
			properties.put(new JSONObject().put("key", property.getAttribute(NAME))
					.put(VALUE, property.getAttribute(VALUE)).put(DEFAULT, property.getAttribute(VALUE)));
		}
		return properties;
	}

	private static Document parse(InputStream in) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * An application of the store as a ConfigValues document: a Category element for each category, holding a
	 * ConfValue element for each property (name = propname = the key) with a typed child (ConfBool, ConfNum or
	 * ConfString after the value) whose value and default are the stored value. "common" with nothing stored is
	 * read from ConfigValues_Common.xml; any other application the store doesn't hold is a new, empty one.
	 */
	private Document readConfigDoc(String app) {
		try {
			List<ApplicationProperties> stored = configWriter.getApplicationProperties(app);
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			if (stored.isEmpty() && ConfigWriter.CONFIGURATOR_APPLICATION.equals(app)) {
				try (InputStream in = getClass().getResourceAsStream("/config/ConfigValues_Common.xml")) {
					return builder.parse(in);
				}
			}
			Document doc = builder.newDocument();
			Element root = (Element) doc.appendChild(doc.createElement("ConfigValues"));
			root.setAttribute(NAME, app);
			// The first property's description stands for the whole application. With nothing
			// stored, the description comes from AppNameDescriptionEnum.
			root.setAttribute(DESCRIPTION, nvl(stored.isEmpty() ? AppNameDescriptionEnum.getAppDescriptionForAppName(app)
					: stored.get(0).getAppDescription()));
			for (ApplicationProperties p : stored) {
				// Categories appear in the order their first property appears. A null category
				// name is looked up as "" to match the "" that element() writes.
				Element category = category(doc, nvl(p.getCategoryName()));
				if (category == null) {
					category = (Element) root.appendChild(element(doc, CATEGORY, NAME, p.getCategoryName(), DESCRIPTION,
							p.getCategoryDescription(), VISIBILITY, p.getCategoryVisibility()));
				}
				Element value = (Element) category.appendChild(element(doc, CONF_VALUE, NAME, p.getKey(), PROPNAME,
						p.getKey(), DESCRIPTION, p.getDescription(), VISIBILITY, p.getPropertyVisibility()));
				if (p.isTenantProperty()) {
					value.setAttribute(TENANT_PROPERTY, "true");
				}
				// The type is derived from the stored text. "TRUE" gives ConfBool, "12" or "0x1F"
				// gives ConfNum (NumberUtils accepts hex), and "abc" gives ConfString. A null
				// value gives ConfString with value "".
				String type = "true".equalsIgnoreCase(p.getValue()) || "false".equalsIgnoreCase(p.getValue()) ? "ConfBool"
						: NumberUtils.isCreatable(p.getValue()) ? "ConfNum" : "ConfString";
				// Value and default both hold the stored value, so a default set before saving
				// reads back equal to the value.
				value.appendChild(element(doc, type, VALUE, p.getValue(), DEFAULT, p.getValue()));
			}
			return doc;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The properties a ConfigValues document holds, as the store keeps them. */
	private static List<ApplicationProperties> toProperties(Document doc) {
		Element root = doc.getDocumentElement();
		List<ApplicationProperties> properties = new ArrayList<>();
		for (Element category : elements(root, CATEGORY)) {
			for (Element value : elements(category, CONF_VALUE)) {
				ApplicationProperties p = new ApplicationProperties();
				p.setApplication(root.getAttribute(NAME));
				p.setAppDescription(root.getAttribute(DESCRIPTION));
				p.setCategoryName(category.getAttribute(NAME));
				p.setCategoryDescription(category.getAttribute(DESCRIPTION));
				p.setCategoryVisibility(category.getAttribute(VISIBILITY));
				// Only propname, the current value and the visibility data are kept. After a save
				// and re-read, a value's name becomes its key and its default becomes its value.
				p.setKey(value.getAttribute(PROPNAME));
				p.setDescription(value.getAttribute(DESCRIPTION));
				p.setPropertyVisibility(value.getAttribute(VISIBILITY));
				p.setTenantProperty(Boolean.parseBoolean(value.getAttribute(TENANT_PROPERTY)));
				p.setValue(valueOf(value, VALUE));
				properties.add(p);
			}
		}
		return properties;
	}

	/** The name of the application being edited. */
	private String appName() {
		// This needs a session copy. Until loadSessionConfigDoc or refreshConfigDoc has succeeded
		// once, sessionConfigDoc is null and every caller fails here.
		return sessionConfigDoc.getDocumentElement().getAttribute(NAME);
	}

	/** The session copy for the application being edited, the store's configuration for any other. */
	private Document docFor(String serverName) {
		// Another server is read from the store on each call, and a name the store lacks gives a
		// new empty document.
		return serverName.equals(appName()) ? sessionConfigDoc : readConfigDoc(serverName);
	}

	/** A category of the session copy; null when missing or when the server is not the application edited. */
	private Element editable(String serverName, String categoryName) {
		return serverName.equals(appName()) ? category(sessionConfigDoc, categoryName) : null;
	}

	private boolean eachValue(String serverName, String categoryName, String configJson,
			BiConsumer<Element, JSONObject> change) {
		Element category = editable(serverName, categoryName);
		String text = configJson.trim();
		JSONArray array = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
		List<Element> values = new ArrayList<>();
		// A category that is not editable skips the loop and answers false.
		for (int i = 0; category != null && i < array.length(); i++) {
			Element value = named(elements(category, CONF_VALUE), NAME, array.getJSONObject(i).getString(NAME));
			if (value == null) {
				return false;
			}
			values.add(value);
		}
		for (int i = 0; i < values.size(); i++) { // all are found before any changes
			change.accept(values.get(i), array.getJSONObject(i));
		}
		return category != null;
	}

	/** The values of a document whose name, key, value or description holds the (lower case) text. */
	private static JSONArray listValues(Document doc, String text) {
		JSONArray found = new JSONArray();
		for (Element value : elements(doc.getDocumentElement(), CONF_VALUE)) {
			JSONObject json = valueJson(value, false);
			for (String field : new String[] {NAME, PROPNAME, VALUE, DESCRIPTION}) {
				// Fields are lowercased to match the lowercased text. An empty text matches every
				// value, which is how getConfiguratorSettings lists them all. The break adds each
				// value once even when several fields match.
				if (json.getString(field).toLowerCase().contains(text)) {
					found.put(json.put("categoryName", ((Element) value.getParentNode()).getAttribute(NAME)));
					break;
				}
			}
		}
		return found;
	}

	private static JSONObject valueJson(Element value, boolean defaultValues) {
		Element typed = typed(value);
		return new JSONObject().put(NAME, value.getAttribute(NAME)).put(PROPNAME, value.getAttribute(PROPNAME))
				.put(DESCRIPTION, value.getAttribute(DESCRIPTION)).put(VISIBILITY, value.getAttribute(VISIBILITY))
				.put("type", typed.getTagName()).put(VALUE, valueOf(value, defaultValues ? DEFAULT : VALUE))
				.put(DEFAULT, valueOf(value, DEFAULT))
				.put(TENANT_PROPERTY, Boolean.parseBoolean(value.getAttribute(TENANT_PROPERTY)));
	}

	/** The value or default of a ConfValue; of a list (ConfList: no value of its own), its listDefault. */
	private static String valueOf(Element value, String attribute) {
		// A missing attribute on the typed child falls back to the ConfValue's listDefault.
		return typed(value).hasAttribute(attribute) ? typed(value).getAttribute(attribute) : value.getAttribute("listDefault");
	}

	/** The typed child of a ConfValue (ConfString, ConfNum, ConfBool, ...). */
	private static Element typed(Element value) {
		Node child = value.getFirstChild();
		// Text nodes such as parsed whitespace may come before the typed child, so they are
		// skipped. A ConfValue with no element child runs to null and throws.
		while (!(child instanceof Element)) {
			child = child.getNextSibling();
		}
		return (Element) child;
	}

	/** Basic shows what is not Advanced; Advanced shows everything. */
	private static boolean visible(Element element, String visibility) {
		// The comparison ignores case. A null filter shows everything except Advanced.
		return "Advanced".equalsIgnoreCase(visibility) || !"Advanced".equalsIgnoreCase(element.getAttribute(VISIBILITY));
	}

	private static List<Element> elements(Element parent, String tag) {
		// getElementsByTagName returns all descendants. elements(root, CONF_VALUE) therefore spans
		// every category, which gives keys their application-wide uniqueness. The live NodeList is
		// copied so callers can insert or remove nodes while looping.
		NodeList nodes = parent.getElementsByTagName(tag);
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	/**
	 * The first match wins. getAttribute answers "" for a missing attribute, so the name ""
	 * matches elements without one.
	 */
	private static Element named(List<Element> elements, String attribute, String name) {
		for (Element element : elements) {
			if (element.getAttribute(attribute).equals(name)) {
				return element;
			}
		}
		return null;
	}

	private static Element category(Document doc, String name) {
		return named(elements(doc.getDocumentElement(), CATEGORY), NAME, name);
	}

	private static void unique(List<Element> elements, String attribute, String name)
			throws CustomDuplicateTagNameException {
		if (named(elements, attribute, name) != null) {
			throw new CustomDuplicateTagNameException(name + " exists already");
		}
	}

	private void uniqueServer(String name) throws CustomDuplicateTagNameException {
		for (GetAvailableAppResponse app : configWriter.getAvailableApps()) {
			if (app.getAppName().equals(name)) {
				throw new CustomDuplicateTagNameException(name + " exists already");
			}
		}
		// The edited application may exist only in the session copy, because readConfigDoc builds
		// a new empty one for a name the store lacks. The store list alone would miss it.
		if (name.equals(appName())) {
			throw new CustomDuplicateTagNameException(name + " exists already");
		}
	}

	/** An application keeps one category at least, a category one value. */
	private static void notLast(List<Element> elements, String name) throws CustomDuplicateTagNameException {
		if (elements.size() == 1) {
			throw new CustomDuplicateTagNameException(name + " is the last one and can't be deleted");
		}
	}

	private Element element(String tag, String... attributes) {
		return element(sessionConfigDoc, tag, attributes);
	}

	private static Element element(Document doc, String tag, String... attributes) {
		Element element = doc.createElement(tag);
		for (int i = 0; i < attributes.length; i += 2) {
			// Attributes come in name/value pairs, and a null value is written as "".
			element.setAttribute(attributes[i], nvl(attributes[i + 1]));
		}
		return element;
	}

	private static String nvl(String text) {
		return text == null ? "" : text;
	}
}
