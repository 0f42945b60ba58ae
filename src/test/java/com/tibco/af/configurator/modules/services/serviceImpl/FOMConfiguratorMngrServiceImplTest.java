/*
 * End-to-end tests that post form actions to /ConfiguratorManager.do as a logged-in session and
 * check the JSON replies. They also check the store through TestApp.store, REST reads of
 * /v1/configuration/{app}, and backup files in the config directory under TestApp.homes(). Tests
 * that use a session call edit first: it seeds APP in the chosen storage mode, logs in and loads
 * APP as the session's copy, and call and restValues then rely on the storage and client it sets.
 * Parameterized tests run once for RELATIONAL and once for REDIS. removeApps empties APP and its
 * two derived names and deletes the backups after every test.
 */
package com.tibco.af.configurator.modules.services.serviceImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fom.bootstrap.TestApp;
import com.tibco.mdm.hotdeploy.HotDeploymentServiceStandIn;
import com.tibco.mdm.configurator.modules.controllers.PluginsHandler;
import com.tibco.mdm.configurator.modules.services.serviceImpl.DefineQueueBusinessDelegate;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.configtransform.ConfigWriter;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.test.util.ReflectionTestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The configuration manager's actions through /ConfiguratorManager.do, over the real store. */
class FOMConfiguratorMngrServiceImplTest {

	/**
	 * Clone and rename tests derive APP + "2" and APP + "3" from this name, and removeApps clears
	 * all three.
	 */
	private static final String APP = "b_cfg";

	/**
	 * The current test's storage mode, set by edit. call, restValues and removeApps all read it,
	 * so a test that skips edit has to set it itself.
	 */
	private String storage;
	/**
	 * The logged-in client from TestApp.loggedIn. Its session holds the edited copy and the edit
	 * lock.
	 */
	private HttpClient client;

	/** Stores APP (Queue: q.url, q.size Advanced; Misc, Advanced: misc.on), logs in and edits it. */
	private void edit(String mode) throws Exception {
		// Sets storage first, because call and restValues below use it.
		storage = mode;
		List<ApplicationProperties> properties = new ArrayList<>();
		// Each row holds category, category visibility, key, value and property visibility. Queue
		// is Basic, and Misc is Advanced. q.size is Advanced within Queue, so at Basic only Queue
		// with q.url is visible.
		for (String[] p : new String[][] {{"Queue", "Basic", "q.url", "tcp://h", "Basic"},
				{"Queue", "Basic", "q.size", "10", "Advanced"}, {"Misc", "Advanced", "misc.on", "true", "Basic"}}) {
			ApplicationProperties property = new ApplicationProperties();
			property.setApplication(APP);
			property.setCategoryName(p[0]);
			property.setCategoryVisibility(p[1]);
			property.setKey(p[2]);
			property.setValue(p[3]);
			property.setPropertyVisibility(p[4]);
			properties.add(property);
		}
		// saveApplication replaces everything APP held, so leftovers from an earlier run don't
		// leak into the seed.
		TestApp.store(mode).saveApplication(APP, properties);
		// The session logs in with role ADMIN, which editStatus later reports as isRoleAdmin.
		client = TestApp.loggedIn(mode, "b_editor", "ADMIN");
		// Loading APP makes it the session's copy, and every later action edits that copy until
		// "save".
		assertTrue(call("loadSessionConfigDoc", "path", APP).getBoolean("success"));
	}

	/**
	 * nameValues alternate names and values, and "action" is put first. For example,
	 * call("getCategory", "serverName", APP) posts action=getCategory, serverName=b_cfg.
	 */
	private JSONObject call(String action, String... nameValues) throws Exception {
		List<String> form = new ArrayList<>(List.of("action", action));
		form.addAll(List.of(nameValues));
		// The reply body is parsed as a JSON object. Tests read "success", "message" and, once,
		// "level".
		return new JSONObject(TestApp.post(client, storage, "/ConfiguratorManager.do", form.toArray(new String[0])).body());
	}

	private static List<String> names(JSONArray items) {
		return names(items, "name");
	}

	/**
	 * Turns an array of JSON objects into a list of one string field, kept in array order so the
	 * assertions also check the order.
	 */
	private static List<String> names(JSONArray items, String field) {
		List<String> names = new ArrayList<>();
		items.forEach(item -> names.add(((JSONObject) item).getString(field)));
		return names;
	}

	/** The store's values of an application as GET /v1/configuration/{app} shows them. */
	private Map<String, String> restValues(String app) throws Exception {
		// A new client with no session sends the GET, so the values come from the store and not
		// from any session copy.
		HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create(TestApp.url(storage) + "/v1/configuration/" + app)).build(), HttpResponse.BodyHandlers.ofString());
		Map<String, String> values = new TreeMap<>();
		new JSONObject(reply.body()).getJSONArray("collection").forEach(p -> values
				.put(((JSONObject) p).getString("key"), ((JSONObject) p).getString("categoryName") + "=" + ((JSONObject) p).getString("value")));
		return values;
	}

	@AfterEach
	void removeApps() throws Exception {
		// Saving an empty list removes the application, and this is harmless for names a test
		// never created.
		for (String app : new String[] {APP, APP + "2", APP + "3"}) {
			TestApp.store(storage).saveApplication(app, List.of());
		}
		// Deletes every numbered backup plus backup-b_cfg.xml, so backup counts start from zero in
		// the next test.
		for (String file : backups()) {
			new File(TestApp.homes(), "config/" + file).delete();
		}
		new File(TestApp.homes(), "config/backup-" + APP + ".xml").delete();
	}

	/** The backup files beside the backup lists in MQ_HOME/config, oldest first. */
	private static List<String> backups() {
		List<String> files = new ArrayList<>();
		for (String file : new File(TestApp.homes(), "config").list()) {
			// Only names of the form backup-<digits>.xml count, so backup-b_cfg.xml is not
			// included.
			if (file.matches("backup-\\d+\\.xml")) {
				files.add(file);
			}
		}
		// sort(null) orders the names by String's natural, lexical order.
		files.sort(null);
		return files;
	}

	@AfterAll
	static void editNoLongerThisApp() {
		// Clears the static MQ_CONFIG_FILE that PluginsHandler holds after these runs, so later
		// test classes don't inherit it.
		ReflectionTestUtils.setField(PluginsHandler.class, "MQ_CONFIG_FILE", null);
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void browsesApplicationsCategoriesAndValuesByVisibility(String mode) throws Exception {
		edit(mode);
		// "cluster" reports the application being edited as current and lists the store's
		// applications as servers.
		JSONObject cluster = call("cluster").getJSONObject("message");
		assertEquals(APP, cluster.getString("current"));
		assertTrue(names(cluster.getJSONArray("servers")).contains(APP));
		// At Basic visibility the Advanced category Misc is hidden. At Advanced both categories
		// appear, in name order.
		assertEquals(List.of("Queue"), names(call("getCategory", "serverName", APP, "visibility", "Basic")
				.getJSONObject("message").getJSONArray("categories")));
		assertEquals(List.of("Misc", "Queue"), names(call("getCategory", "serverName", APP, "visibility", "Advanced")
				.getJSONObject("message").getJSONArray("categories")));
		// Within Queue at Basic only q.url shows, because q.size's property visibility is
		// Advanced.
		assertEquals(List.of("q.url"), names(call("getConfigValue", "serverName", APP, "categoryName", "Queue",
				"visibility", "Basic").getJSONObject("message").getJSONArray("configValues")));
		JSONObject size = call("getConfigValue", "serverName", APP, "categoryName", "Queue", "visibility", "Advanced")
				.getJSONObject("message").getJSONArray("configValues").getJSONObject(0);
		// The seeded value "10" comes back with type ConfNum.
		assertEquals("q.size ConfNum 10", size.getString("propname") + " " + size.getString("type") + " " + size.getString("value"));

		// configJson may be a single object naming one value to change.
		call("editConfigValue", "serverName", APP, "categoryName", "Queue", "visibility", "Basic", "configJson",
				"{\"name\":\"q.url\",\"value\":\"tcp://other\"}");
		assertEquals("tcp://h", call("loadDefault", "serverName", APP, "categoryName", "Queue", "visibility", "Basic")
				.getJSONObject("message").getJSONArray("configValues").getJSONObject(0).getString("value"));
		// Without the visibility parameter the reply is the missing-parameter message.
		assertEquals("A required parameter is missing.", call("getCategory", "serverName", APP).getString("message"));
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void editsValuesAndCategoriesInTheSessionCopyUntilSave(String mode) throws Exception {
		edit(mode);
		String[] queue = {"serverName", APP, "categoryName", "Queue", "visibility", "Advanced"};
		// Adds q.depth, named Depth, with value 5 to Queue in the session copy.
		assertTrue(call("addConfigValue", with(queue, "configJson",
				"{\"name\":\"Depth\",\"propname\":\"q.depth\",\"type\":\"ConfNum\",\"value\":\"5\"}")).getBoolean("success"));
		// configJson may also be an array, and a numeric value such as 7 is accepted.
		call("editConfigValue", with(queue, "configJson", "[{\"name\":\"q.url\",\"value\":\"tcp://other\"},{\"name\":\"Depth\",\"value\":7}]"));
		// The saved q.depth below is 5, not the 7 set just before, after saveDefaultConfigValues
		// runs on Depth.
		call("saveDefaultConfigValues", with(queue, "configJson", "{\"name\":\"Depth\"}"));
		call("cloneConfigValue", with(queue, "clonedConfigValueName", "q.url", "configValueName", "Backup", "propname", "q.backup"));
		call("deleteConfigValue", with(queue, "deletedConfigValueName", "q.size"));
		// Renames Misc to Other, and misc.on is saved under Other.
		call("editCategory", "serverName", APP, "categoryName", "Misc", "visibility", "Basic", "categoryJson", "{\"name\":\"Other\"}");
		JSONArray categories = call("cloneCategory", "serverName", APP, "clonedCategoryName", "Queue", "categoryName",
				"Queue2", "visibility", "Advanced").getJSONObject("message").getJSONArray("categories");
		// Misc is gone and Other has taken its place, and the categories are listed in name order.
		assertEquals(List.of("Other", "Queue", "Queue2"), names(categories));
		// The cloned category prefixes each propname with "Queue2.". q.size, deleted above, is not
		// among them.
		assertEquals(List.of("Queue2.q.url", "Queue2.q.backup", "Queue2.q.depth"), names(call("getConfigValue", "serverName",
				APP, "categoryName", "Queue2", "visibility", "Basic").getJSONObject("message").getJSONArray("configValues"), "propname"));
		call("deleteCategory", "serverName", APP, "categoryName", "Queue2", "visibility", "Advanced");

		// Before save the store still holds the seeded value, because every edit so far lives only
		// in the session copy.
		assertEquals("tcp://h", restValues(APP).get("q.url").split("=")[1]);
		assertTrue(call("save", "description", "edited").getBoolean("success"));
		// After save, q.size is gone, the deleted Queue2 leaves no keys, and misc.on sits under
		// Other. Exactly these four keys remain.
		assertEquals(Map.of("misc.on", "Other=true", "q.backup", "Queue=tcp://other", "q.depth", "Queue=5",
				"q.url", "Queue=tcp://other"), restValues(APP));
	}

	private static String[] with(String[] first, String... more) {
		List<String> all = new ArrayList<>(List.of(first));
		all.addAll(List.of(more));
		return all.toArray(new String[0]);
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void clonesRenamesAndDeletesApplicationsInTheStore(String mode) throws Exception {
		edit(mode);
		call("editConfigValue", "serverName", APP, "categoryName", "Queue", "visibility", "Basic", "configJson",
				"{\"name\":\"q.url\",\"value\":\"unsaved\"}");
		// The clone is made from the session copy, not from the store, so the unsaved edit shows
		// up in b_cfg2.
		assertTrue(call("cloneServer", "clonedServerName", APP, "serverName", APP + "2").getBoolean("success"));
		assertEquals("Queue=unsaved", restValues(APP + "2").get("q.url"));
		// editServer renames b_cfg2 to b_cfg3 and answers the updated server list.
		JSONArray servers = call("editServer", "serverName", APP + "2", "serverJson",
				"{\"name\":\"" + APP + "3\",\"description\":\"Copy\"}").getJSONObject("message").getJSONArray("servers");
		assertTrue(names(servers).contains(APP + "3") && !names(servers).contains(APP + "2"));
		// The three seeded keys are carried over through the clone and the rename.
		assertEquals(3, restValues(APP + "3").size());
		assertTrue(call("deleteServer", "serverName", APP + "3").getBoolean("success"));
		assertEquals(List.of(), TestApp.store(mode).getApplicationProperties(APP + "3"));
		// The application loaded for editing can't be deleted.
		assertEquals("b_cfg is being edited and can't be deleted", call("deleteServer", "serverName", APP).getString("message"));
		// Deleting b_cfg3 a second time reports that the store no longer holds it.
		assertEquals("The store holds no application b_cfg3", call("deleteServer", "serverName", APP + "3").getString("message"));
	}

	@Test
	void searchesTheValuesOfTheApplicationEdited() throws Exception {
		edit(TestApp.RELATIONAL);
		JSONArray found = call("searchConfigValues", "searchText", "TCP:").getJSONArray("message");
		assertEquals("Queue q.url", found.getJSONObject(0).getString("categoryName") + " " + found.getJSONObject(0).getString("propname"));
		// Only q.url holds that text.
		assertEquals(1, found.length());
		assertEquals("A required parameter is missing.", call("searchConfigValues").getString("message"));
	}

	@Test
	void readsAndWritesTheConfiguratorSettings() throws Exception {
		edit(TestApp.RELATIONAL);
		ConfigWriter store = TestApp.store(storage);
		try {
			JSONArray settings = call("getConfiguratorSettings").getJSONObject("message").getJSONArray("configValues");
			// catalogMode is listed first, with the value OM.
			assertEquals("catalogMode=OM", settings.getJSONObject(0).getString("propname") + "=" + settings.getJSONObject(0).getString("value"));
			assertTrue(call("saveConfiguratorSettings", "settingsJson", "{\"catalogMode\":\"OPES\"}").getBoolean("success"));
			assertEquals("OPES", store.getConfiguratorProperties().getConfiguratorPropertySet().stream()
					.filter(p -> p.getKey().equals("catalogMode")).findFirst().get().getValue());
			// A key the configurator doesn't know makes the whole save fail.
			assertFalse(call("saveConfiguratorSettings", "settingsJson", "{\"unknown\":\"x\"}").getBoolean("success"));
		} finally {
			// Removes the configurator's own application so the saved catalogMode doesn't carry
			// into other tests.
			store.saveApplication(ConfigWriter.CONFIGURATOR_APPLICATION, List.of());
		}
	}

	@Test
	void refusesDuplicateNamesTheLastItemAndOtherApplicationsEdits() throws Exception {
		edit(TestApp.RELATIONAL);
		String[] queue = {"serverName", APP, "categoryName", "Queue", "visibility", "Basic"};
		// Each row is an action followed by its parameters, and each collides with something that
		// already exists. In order: the value name q.url, the propname misc.on from the other
		// category, the clone name q.size, the category Misc, cloning APP onto itself, and
		// renaming onto APP.
		String[][] duplicates = {
			with(new String[] {"addConfigValue"}, with(queue, "configJson", "{\"name\":\"q.url\",\"propname\":\"q.new\"}")),
			with(new String[] {"addConfigValue"}, with(queue, "configJson", "{\"name\":\"New\",\"propname\":\"misc.on\"}")),
			with(new String[] {"cloneConfigValue"}, with(queue, "clonedConfigValueName", "q.url", "configValueName", "q.size", "propname", "q.x")),
			{"cloneCategory", "serverName", APP, "clonedCategoryName", "Queue", "categoryName", "Misc", "visibility", "Basic"},
			{"editCategory", "serverName", APP, "categoryName", "Queue", "visibility", "Basic", "categoryJson", "{\"name\":\"Misc\"}"},
			{"cloneServer", "clonedServerName", APP, "serverName", APP},
			{"editServer", "serverName", APP + "2", "serverJson", "{\"name\":\"" + APP + "\"}"}};
		for (String[] request : duplicates) {
			JSONObject reply = call(request[0], List.of(request).subList(1, request.length).toArray(new String[0]));
			// request[0] is the assertion message, so a failure names the action that was
			// accepted.
			assertTrue(!reply.getBoolean("success") && reply.getString("message").endsWith(" exists already"), request[0]);
		}
		// The only value left in a category can't be deleted.
		assertEquals("misc.on is the last one and can't be deleted", call("deleteConfigValue", "serverName", APP,
				"categoryName", "Misc", "visibility", "Basic", "deletedConfigValueName", "misc.on").getString("message"));
		// Misc can be deleted because Queue remains, and after that Queue is the last category.
		assertTrue(call("deleteCategory", "serverName", APP, "categoryName", "Misc", "visibility", "Basic").getBoolean("success"));
		assertEquals("Queue is the last one and can't be deleted",
				call("deleteCategory", "serverName", APP, "categoryName", "Queue", "visibility", "Basic").getString("message"));
		// An application that isn't the session's copy gets the generic failure message.
		assertEquals("The request could not be carried out.", call("deleteCategory", "serverName", "other",
				"categoryName", "Queue", "visibility", "Basic").getString("message"));
		assertEquals("A required parameter is missing.", call("cloneServer", "serverName", APP + "2").getString("message"));
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void keepsABackupOnEachSaveAndRestoresOne(String mode) throws Exception {
		edit(mode);
		// Each save writes one numbered backup, so these two saves leave two.
		call("save", "description", "first");
		call("editConfigValue", "serverName", APP, "categoryName", "Queue", "visibility", "Basic", "configJson",
				"{\"name\":\"q.url\",\"value\":\"tcp://second\"}");
		call("save", "description", "second");
		// The lexically first name is the backup of the first save.
		String first = backups().get(0);
		JSONArray files = call("updateBackupFileDescription", "fileName", first, "description", "renamed")
				.getJSONObject("message").getJSONArray("files");
		// Files are listed newest first, with rank 1 as the newest, and the renamed one is the
		// first save's.
		assertEquals(List.of("second", "renamed"), names(files, "description"));
		assertEquals(List.of("1", "2"), names(files, "rank"));

		assertTrue(call("restore", "fileName", first).getBoolean("success"));
		assertEquals("tcp://h", restValues(APP).get("q.url").split("=")[1]);
		assertEquals("tcp://h", call("getConfigValue", "serverName", APP, "categoryName", "Queue", "visibility", "Basic")
				.getJSONObject("message").getJSONArray("configValues").getJSONObject(0).getString("value"));
		// Deleting one backup leaves only the other in the reply and on disk.
		assertEquals(List.of(backups().get(1)), names(call("deleteBackupConfiguration", "fileName", first)
				.getJSONObject("message").getJSONArray("files"), "fileName"));
		assertEquals(1, backups().size());
		assertFalse(call("restore", "fileName", first).getBoolean("success"));
		assertEquals("A required parameter is missing.", call("deleteBackupConfiguration").getString("message"));
		// Backups live on disk, and none of this adds configuration files to the store for APP.
		assertEquals(List.of(), TestApp.store(mode).getConfigurationFiles(APP));

		String mqHome = PluginsHandler.getMQ_HOME();
		// With MQ_HOME cleared, the save must still succeed. No file named "null" may appear, and
		// the backup count stays at 1.
		ReflectionTestUtils.setField(PluginsHandler.class, "MQ_HOME", null);
		try {
			assertTrue(call("save", "description", "without MQ_HOME").getBoolean("success"));
		} finally {
			ReflectionTestUtils.setField(PluginsHandler.class, "MQ_HOME", mqHome);
		}
		assertFalse(new File("null").exists());
		assertEquals(1, backups().size());
	}

	/** The role and the copy edited are the session's: another session's login and load leave them. */
	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void eachSessionKeepsItsRoleAndTheCopyItEdits(String mode) throws Exception {
		edit(mode);
		try {
			// This session holds the edit lock, so editing is enabled for it.
			assertTrue(call("editStatus").getJSONObject("message").getBoolean("isEditEnabled"));
			call("editConfigValue", "serverName", APP, "categoryName", "Queue", "visibility", "Basic", "configJson",
					"{\"name\":\"q.url\",\"value\":\"tcp://unsaved\"}");
			HttpClient viewer = TestApp.loggedIn(mode, "b_viewer", "USER");
			// A second session with role USER logs in and loads another application. The checks
			// that follow show that this leaves the first session's role and copy unchanged.
			TestApp.post(viewer, mode, "/ConfiguratorManager.do", "action", "loadSessionConfigDoc", "path", APP + "2");

			assertTrue(call("editStatus").getJSONObject("message").getBoolean("isRoleAdmin"));
			assertEquals(APP, call("cluster").getJSONObject("message").getString("current"));
			call("save", "description", "mine");
			// The save writes this session's unsaved edit.
			assertEquals("Queue=tcp://unsaved", restValues(APP).get("q.url"));
		} finally {
			// Frees the edit lock. The action name is spelled as the server expects it.
			call("deleteLockEntery");
		}
	}

	@Test
	void keepsFiveBackupsAtMost() throws Exception {
		edit(TestApp.RELATIONAL);
		// Six saves, but only five backups are kept, so the oldest (save 0) is dropped.
		for (int i = 0; i < 6; i++) {
			call("save", "description", "save " + i);
		}
		List<String> kept = backups();
		assertEquals(5, kept.size());
		// Trace: the kept backups are save 1 to save 5, and deleting kept.get(2) removes save 3.
		// The save "last" then adds one, and kept.get(0) (save 1) is renamed "oldest". Newest
		// first this gives last, save 5, save 4, save 2, oldest.
		call("deleteBackupConfiguration", "fileName", kept.get(2));
		call("save", "description", "last");
		JSONArray files = call("updateBackupFileDescription", "fileName", kept.get(0), "description", "oldest")
				.getJSONObject("message").getJSONArray("files");
		assertEquals(List.of("last", "save 5", "save 4", "save 2", "oldest"), names(files, "description"));
		assertEquals(List.of("1", "2", "3", "4", "5"), names(files, "rank"));
		// The listed file names are exactly the files on disk.
		assertEquals(backups(), names(files, "fileName").stream().sorted().toList());
	}

	/** The managed product's queue templates (MQ_HOME/config/DefineQueue.xml): processors, a context, samples. */
	private static final String DEFINE_QUEUE = "<DefineQueue><ProcessorList>"
			+ "<Processor name='XMLExtractor' type='MessageContentExtractor' defineType='predefined' unmarshaler='mlXMLExtractor' class='c.Extractor'/>"
			+ "<Processor name='XMLCreator' type='MessageCreator' defineType='predefined' marshaler='mlXMLCreator' class='c.Creator'/>"
			+ "<Processor name='mlXML' type='MessageContent' defineType='predefined' marshaler='mlXMLMarshaler' unmarshaler='mlXMLUnmarshaler' class='c.MlXML'>"
			+ "<PropertyList><Property name='mode' value='A'/></PropertyList></Processor></ProcessorList>"
			+ "<CommContext name='JMS'><Property name='persistence' value='true'/><Property name='timeout' value='30'/></CommContext>"
			+ samples("Queue", "q.SampleQueue.name=Queue", "q.SampleQueue.tibcoName=", "q.SampleQueue.otherName=", "q.SampleQueue.addToJNDI=")
			+ samples("QueueSender", "q.SampleQueue.senderQueue=Queue")
			+ samples("Unmarshaler", "q.SampleQueue.extractor=", "q.SampleQueue.extractor.SampleFormater.Property", "q.SampleQueue.unmarshalers",
					"q.SampleQueue.unmarshaler.SampleProcessor.Property", "q.SampleQueue.messageUnmarshalers", "q.SampleQueue.messageUnmarshaler.SampleProcessor.Property")
			+ samples("Marshaler", "q.SampleQueue.creator=", "q.SampleQueue.creator.SampleFormater.Property", "q.SampleQueue.marshalers",
					"q.SampleQueue.marshaler.SampleProcessor.Property", "q.SampleQueue.messageMarshalers", "q.SampleQueue.messageMarshaler.SampleProcessor.Property")
			+ samples("CommContext", "q.SampleComm=on", "q.SampleComm.queue=", "q.comm.SampleComm.SampleProp")
			+ samples("ReceiverManager", "q.SampleReceiverManager.class=SampleReceiverClass", "q.SampleReceiverManager.listener=SampleListener",
					"q.SampleListener.type=listener", "q.SampleListener.comm=SampleCommReceiver", "q.SampleReceiverManager.poolSize=",
					"q.SampleReceiverManager.enabled=true", "q.SampleReceiverManager.destType=SampleDestType", "q.SampleReceiverManager.dest=",
					"q.SampleReceiverManager.ackMode=", "q.SampleQueue.receiverManager=SampleReceiverManager")
			+ samples("SenderManager", "q.SampleSender.class=SenderClass", "q.SampleSender.poolSize=", "q.SampleSender.enabled=true",
					"q.SampleSender.destType=SampleDestType", "q.SampleSender.dest=", "q.SampleSender.persistent=", "q.SampleQueue.senderManager=SampleSender")
			+ "</DefineQueue>";

	/** A template category of sample values: "propname=value" (a ConfString) or "propname" (no value yet). */
	private static String samples(String category, String... values) {
		// Builds one Category, with a ConfValue per entry whose name and propname are the text
		// before "=".
		StringBuilder xml = new StringBuilder("<Category name='" + category + "'>");
		for (String value : values) {
			// The limit -1 keeps a trailing empty part, so "q.x=" gets a ConfString with an empty
			// value while "q.x" gets no typed child at all.
			String[] parts = value.split("=", -1);
			xml.append("<ConfValue name='" + parts[0] + "' propname='" + parts[0] + "'>")
					.append(parts.length > 1 ? "<ConfString value='" + parts[1] + "' default='" + parts[1] + "'/>" : "").append("</ConfValue>");
		}
		return xml.append("</Category>").toString();
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void addsAQueueDefinitionFromTheProductsTemplates(String mode) throws Exception {
		// The template is written before edit loads the application and is deleted in finally.
		File template = new File(TestApp.homes(), "config/DefineQueue.xml");
		template.getParentFile().mkdirs();
		Files.writeString(template.toPath(), DEFINE_QUEUE);
		try {
			edit(mode);
			// The properties of the JMS context come back with value and default taken from the
			// template.
			assertEquals("[{\"default\":\"true\",\"value\":\"true\",\"key\":\"persistence\"},{\"default\":\"30\",\"value\":\"30\",\"key\":\"timeout\"}]",
					call("getCommContextProperty", "contextJson", "{\"commContext\":\"JMS\"}").getJSONArray("message").toString());
			assertEquals(List.of("mlXML"), names(call("getMarshallingJson", "ioProcess", "MessageContent").getJSONArray("message")));
			// XMLExtractor has only an unmarshaler attribute, and the expectations match that: it
			// is listed for unmarshalling but not for marshalling.
			assertEquals(List.of(), names(call("getMarshallingJson", "ioProcess", "MessageContentExtractor").getJSONArray("message")));
			assertEquals(List.of("XMLExtractor"), names(call("getUnMarshallingJson", "ioProcess", "MessageContentExtractor").getJSONArray("message")));
			assertEquals(List.of("mode"), names(call("getProcessorOptionsJson", "processName", "mlXML").getJSONArray("message"), "key"));
			// No OrderIn queue exists yet, so the name check passes.
			assertTrue(call("checkDuplicateQueueName", "logicalQName", "OrderIn").getBoolean("success"));

			String[] queue = {"baseDetails", "{\"logicalQName\":\"OrderIn\",\"vendorName\":\"TIBCO\",\"physicalName\":\"Q.ORDER.IN\","
					+ "\"addToJNDI\":\"true\",\"direction\":\"Inbound\"}",
					"unmarshalerJSON", "[{\"messageContentExtractor\":{\"name\":\"XMLExtractor\"},\"messageContentUnmarshaler\":[{\"processorName\":\"mlXML\","
					+ "\"subItem\":[{\"properties\":[{\"key\":\"mode\",\"value\":\"B\",\"valueOpts\":\"{\\\"B\\\":1}\"},"
					+ "{\"key\":\"kind\",\"value\":\"K2\",\"valueOpts\":\"{\\\"K1\\\":1,\\\"K2\\\":1}\"},{\"key\":\"level\",\"value\":\"x\",\"valueOpts\":\"{}\"}]}]}]}]",
					"marshalerJSON", "[{\"messageCreator\":{\"name\":\"XMLCreator\"},\"messageContentMarshaler\":[{\"processorName\":\"mlXML\"}]}]",
					"commContextJSON", "[{\"commContext\":\"JMS\",\"subItem\":[{\"key\":\"persistence\",\"value\":\"false\",\"default\":\"true\"}]}]",
					"receiverMngrJSON", "[{\"name\":\"OrderInReceiver\",\"className\":\"c.Receiver\",\"poolSize\":\"4\",\"msgAckMode\":\"AUTO\"}]",
					"senderMngrJSON", "[{\"name\":\"OrderInSender\",\"className\":\"c.Sender\",\"poolSize\":\"2\",\"msgPersistent\":\"true\"}]"};
			// Saves the queue definition as keys under a new category OrderIn.
			assertTrue(call("saveQueueConfig", queue).getBoolean("success"));
			Map<String, String> values = restValues(APP);
			List<String> queueValues = new ArrayList<>();
			for (String key : new String[] {"q.OrderIn.tibcoName", "q.OrderIn.unmarshalers", "q.OrderIn.unmarshaler.mlXMLUnmarshaler.mode",
					"q.OrderIn.unmarshaler.mlXMLUnmarshaler.kind", "q.OrderIn.unmarshaler.mlXMLUnmarshaler.level",
					"q.OrderIn_Sender.creator", "q.OrderIn_Sender.creator.mlXMLCreator.class", "q.comm.JMS.persistence",
					"q.OrderInQueueListener.comm", "q.OrderInReceiver.poolSize", "q.OrderInSender.dest", "q.OrderIn.senderManager"}) {
				queueValues.add(values.get(key));
			}
			// physicalName becomes q.OrderIn.tibcoName. The unmarshaler keys use mlXML's
			// unmarshaler name, mlXMLUnmarshaler. The creator's class c.Creator comes from the
			// template, and persistence false overrides the template's true.
			assertEquals(List.of("OrderIn=Q.ORDER.IN", "OrderIn=mlXMLUnmarshaler", "OrderIn=B", "OrderIn=K2", "OrderIn=x", "OrderIn=mlXMLCreator",
					"OrderIn=c.Creator", "OrderIn=false", "OrderIn=JMS", "OrderIn=4", "OrderIn=OrderIn_Sender", "OrderIn=OrderInSender"), queueValues);
			JSONArray read = call("getConfigValue", "serverName", APP, "categoryName", "OrderIn", "visibility", "Advanced")
					.getJSONObject("message").getJSONArray("configValues");
			// The saved boolean comes back typed ConfBool.
			JSONObject persistence = read.getJSONObject(names(read, "propname").indexOf("q.comm.JMS.persistence"));
			assertEquals("ConfBool false", persistence.getString("type") + " " + persistence.getString("value"));

			// Once OrderIn is saved, both the name check and a second save refuse it.
			assertEquals("OrderIn exists already", call("checkDuplicateQueueName", "logicalQName", "OrderIn").getString("message"));
			assertFalse(call("saveQueueConfig", queue).getBoolean("success"));
			// Odd indices hold the values. Renaming to OrderOut and flipping "false" to "true"
			// makes a second queue that writes the same q.comm.JMS.persistence key.
			for (int i = 1; i < queue.length; i += 2) {
				queue[i] = queue[i].replace("OrderIn", "OrderOut").replace("\"false\"", "\"true\"");
			}
			assertTrue(call("saveQueueConfig", queue).getBoolean("success"));
			assertEquals("OrderOut=true", restValues(APP).get("q.comm.JMS.persistence"));
			// Without its JSON fields saveQueueConfig reports a missing parameter, while
			// getProcessorOptionsJson without processName gives the generic failure.
			assertEquals("A required parameter is missing.", call("saveQueueConfig", "baseDetails", "{}").getString("message"));
			assertEquals("The request could not be carried out.", call("getProcessorOptionsJson").getString("message"));
		} finally {
			template.delete();
		}
	}

	/** Building blocks of a queue definition that saveQueueConfig doesn't reach. */
	@Test
	void marksTheChosenListAndEnumEntriesAndRoutesNoQueueWithoutSender() throws Exception {
		// No edit runs here, so storage is set directly for removeApps.
		storage = TestApp.RELATIONAL; // for removeApps
		DefineQueueBusinessDelegate queues = new DefineQueueBusinessDelegate();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element value = doc.createElement("ConfValue");
		ArrayList<String> options = new ArrayList<>(List.of("A", "B"));
		StringBuilder flags = new StringBuilder();
		// One ConfList and one Enum are built over the options A and B, with B chosen in both.
		for (Element type : List.of(queues.newType(doc, value, "ConfList", "B", "{}", options, null),
				queues.newType(doc, value, "Enum", "B", "B", options, null))) {
			for (int i = 0; i < options.size(); i++) {
				Element entry = (Element) type.getChildNodes().item(i);
				flags.append(entry.getAttribute("value")).append(entry.getAttribute("selected")).append(entry.getAttribute("default")).append(' ');
			}
		}
		// Each entry gives value, then selected, then default. The ConfList marks B as selected
		// only, and the Enum marks B as both selected and default.
		assertEquals("A Btrue A Btruetrue ", flags.toString());

		((Element) value.appendChild(doc.createElement("ConfString"))).setAttribute("value", "SampleSender");
		Element category = doc.createElement("Category");
		// An Inbound queue with no sender managers adds nothing to the category.
		queues.routingDefinition(doc, new HashMap<>(Map.of("direction", "Inbound", "senderMngrJSON", "[]")), value, category);
		assertFalse(category.hasChildNodes());
	}

	@Test
	void savesAndAsksTheServersHotDeploymentServiceToRedeploy() throws Exception {
		edit(TestApp.RELATIONAL);
		int port;
		// Port 0 asks for a free port, and closing it at once leaves nothing listening there for
		// the first call.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The save goes through, but the redeploy to an unreachable port fails with this message.
		String unreachable = call("saveRedeploy", "serverName", APP, "hostName", "127.0.0.1", "port", String.valueOf(port)).getString("message");
		assertEquals("The configuration was saved but could not be redeployed.", unreachable);
		// A hot deployment service now listens on that port, and RECEIVED records the application
		// names it is sent.
		HotDeploymentServiceStandIn.start(port);
		call("editConfigValue", "serverName", APP, "categoryName", "Queue", "visibility", "Basic", "configJson",
				"{\"name\":\"q.url\",\"value\":\"tcp://redeployed\"}");
		assertTrue(call("saveRedeploy", "serverName", APP, "hostName", "127.0.0.1", "port", String.valueOf(port)).getBoolean("success"));
		assertEquals(List.of(APP), HotDeploymentServiceStandIn.RECEIVED);
		assertEquals("Queue=tcp://redeployed", restValues(APP).get("q.url"));
		// Without hostName and port the reply has level "error".
		assertEquals("error", call("saveRedeploy", "serverName", APP).getString("level"));
	}
}
