package com.tibco.af.configurator.modules.services.serviceImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fom.bootstrap.TestApp;
import com.tibco.mdm.configurator.modules.controllers.PluginsHandler;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.configtransform.ConfigWriter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.test.util.ReflectionTestUtils;

/** The configuration manager's actions (issue 7) through /ConfiguratorManager.do, over the real store. */
class FOMConfiguratorMngrServiceImplTest {

	private static final String APP = "b_cfg";

	private String storage;
	private HttpClient client;

	/** Stores APP (Queue: q.url, q.size Advanced; Misc, Advanced: misc.on), logs in and edits it. */
	private void edit(String mode) throws Exception {
		storage = mode;
		List<ApplicationProperties> properties = new ArrayList<>();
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
		TestApp.store(mode).saveApplication(APP, properties);
		client = TestApp.loggedIn(mode, "b_editor", "ADMIN");
		assertTrue(call("loadSessionConfigDoc", "path", APP).getBoolean("success"));
	}

	private JSONObject call(String action, String... nameValues) throws Exception {
		List<String> form = new ArrayList<>(List.of("action", action));
		form.addAll(List.of(nameValues));
		return new JSONObject(TestApp.post(client, storage, "/ConfiguratorManager.do", form.toArray(new String[0])).body());
	}

	private static List<String> names(JSONArray items) {
		return names(items, "name");
	}

	private static List<String> names(JSONArray items, String field) {
		List<String> names = new ArrayList<>();
		items.forEach(item -> names.add(((JSONObject) item).getString(field)));
		return names;
	}

	/** The store's values of an application as GET /v1/configuration/{app} shows them. */
	private Map<String, String> restValues(String app) throws Exception {
		HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create(TestApp.url(storage) + "/v1/configuration/" + app)).build(), HttpResponse.BodyHandlers.ofString());
		Map<String, String> values = new TreeMap<>();
		new JSONObject(reply.body()).getJSONArray("collection").forEach(p -> values
				.put(((JSONObject) p).getString("key"), ((JSONObject) p).getString("categoryName") + "=" + ((JSONObject) p).getString("value")));
		return values;
	}

	@AfterEach
	void removeApps() throws Exception {
		for (String app : new String[] {APP, APP + "2", APP + "3"}) {
			TestApp.store(storage).saveApplication(app, List.of());
		}
	}

	@AfterAll
	static void editNoLongerThisApp() {
		ReflectionTestUtils.setField(PluginsHandler.class, "MQ_CONFIG_FILE", null);
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void browsesApplicationsCategoriesAndValuesByVisibility(String mode) throws Exception {
		edit(mode);
		JSONObject cluster = call("cluster").getJSONObject("message");
		assertEquals(APP, cluster.getString("current"));
		assertTrue(names(cluster.getJSONArray("servers")).contains(APP));
		assertEquals(List.of("Queue"), names(call("getCategory", "serverName", APP, "visibility", "Basic")
				.getJSONObject("message").getJSONArray("categories")));
		assertEquals(List.of("Misc", "Queue"), names(call("getCategory", "serverName", APP, "visibility", "Advanced")
				.getJSONObject("message").getJSONArray("categories")));
		assertEquals(List.of("q.url"), names(call("getConfigValue", "serverName", APP, "categoryName", "Queue",
				"visibility", "Basic").getJSONObject("message").getJSONArray("configValues")));
		JSONObject size = call("getConfigValue", "serverName", APP, "categoryName", "Queue", "visibility", "Advanced")
				.getJSONObject("message").getJSONArray("configValues").getJSONObject(0);
		assertEquals("q.size ConfNum 10", size.getString("propname") + " " + size.getString("type") + " " + size.getString("value"));

		call("editConfigValue", "serverName", APP, "categoryName", "Queue", "visibility", "Basic", "configJson",
				"{\"name\":\"q.url\",\"value\":\"tcp://other\"}");
		assertEquals("tcp://h", call("loadDefault", "serverName", APP, "categoryName", "Queue", "visibility", "Basic")
				.getJSONObject("message").getJSONArray("configValues").getJSONObject(0).getString("value"));
		assertEquals("A required parameter is missing.", call("getCategory", "serverName", APP).getString("message"));
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void editsValuesAndCategoriesInTheSessionCopyUntilSave(String mode) throws Exception {
		edit(mode);
		String[] queue = {"serverName", APP, "categoryName", "Queue", "visibility", "Advanced"};
		assertTrue(call("addConfigValue", with(queue, "configJson",
				"{\"name\":\"Depth\",\"propname\":\"q.depth\",\"type\":\"ConfNum\",\"value\":\"5\"}")).getBoolean("success"));
		call("editConfigValue", with(queue, "configJson", "[{\"name\":\"q.url\",\"value\":\"tcp://other\"},{\"name\":\"Depth\",\"value\":7}]"));
		call("saveDefaultConfigValues", with(queue, "configJson", "{\"name\":\"Depth\"}"));
		call("cloneConfigValue", with(queue, "clonedConfigValueName", "q.url", "configValueName", "Backup", "propname", "q.backup"));
		call("deleteConfigValue", with(queue, "deletedConfigValueName", "q.size"));
		call("editCategory", "serverName", APP, "categoryName", "Misc", "visibility", "Basic", "categoryJson", "{\"name\":\"Other\"}");
		JSONArray categories = call("cloneCategory", "serverName", APP, "clonedCategoryName", "Queue", "categoryName",
				"Queue2", "visibility", "Advanced").getJSONObject("message").getJSONArray("categories");
		assertEquals(List.of("Other", "Queue", "Queue2"), names(categories));
		assertEquals(List.of("Queue2.q.url", "Queue2.q.backup", "Queue2.q.depth"), names(call("getConfigValue", "serverName",
				APP, "categoryName", "Queue2", "visibility", "Basic").getJSONObject("message").getJSONArray("configValues"), "propname"));
		call("deleteCategory", "serverName", APP, "categoryName", "Queue2", "visibility", "Advanced");

		assertEquals("tcp://h", restValues(APP).get("q.url").split("=")[1]);
		assertTrue(call("save", "description", "edited").getBoolean("success"));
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
		assertTrue(call("cloneServer", "clonedServerName", APP, "serverName", APP + "2").getBoolean("success"));
		assertEquals("Queue=unsaved", restValues(APP + "2").get("q.url"));
		JSONArray servers = call("editServer", "serverName", APP + "2", "serverJson",
				"{\"name\":\"" + APP + "3\",\"description\":\"Copy\"}").getJSONObject("message").getJSONArray("servers");
		assertTrue(names(servers).contains(APP + "3") && !names(servers).contains(APP + "2"));
		assertEquals(3, restValues(APP + "3").size());
		assertTrue(call("deleteServer", "serverName", APP + "3").getBoolean("success"));
		assertEquals(List.of(), TestApp.store(mode).getApplicationProperties(APP + "3"));
		assertEquals("b_cfg is being edited and can't be deleted", call("deleteServer", "serverName", APP).getString("message"));
		assertEquals("The store holds no application b_cfg3", call("deleteServer", "serverName", APP + "3").getString("message"));
	}

	@Test
	void searchesTheValuesOfTheApplicationEdited() throws Exception {
		edit(TestApp.RELATIONAL);
		JSONArray found = call("searchConfigValues", "searchText", "TCP:").getJSONArray("message");
		assertEquals("Queue q.url", found.getJSONObject(0).getString("categoryName") + " " + found.getJSONObject(0).getString("propname"));
		assertEquals(1, found.length());
		assertEquals("A required parameter is missing.", call("searchConfigValues").getString("message"));
	}

	@Test
	void readsAndWritesTheConfiguratorSettings() throws Exception {
		edit(TestApp.RELATIONAL);
		ConfigWriter store = TestApp.store(storage);
		try {
			JSONArray settings = call("getConfiguratorSettings").getJSONObject("message").getJSONArray("configValues");
			assertEquals("catalogMode=OM", settings.getJSONObject(0).getString("propname") + "=" + settings.getJSONObject(0).getString("value"));
			assertTrue(call("saveConfiguratorSettings", "settingsJson", "{\"catalogMode\":\"OPES\"}").getBoolean("success"));
			assertEquals("OPES", store.getConfiguratorProperties().getConfiguratorPropertySet().stream()
					.filter(p -> p.getKey().equals("catalogMode")).findFirst().get().getValue());
			assertFalse(call("saveConfiguratorSettings", "settingsJson", "{\"unknown\":\"x\"}").getBoolean("success"));
		} finally {
			store.saveApplication(ConfigWriter.CONFIGURATOR_APPLICATION, List.of());
		}
	}

	@Test
	void refusesDuplicateNamesTheLastItemAndOtherApplicationsEdits() throws Exception {
		edit(TestApp.RELATIONAL);
		String[] queue = {"serverName", APP, "categoryName", "Queue", "visibility", "Basic"};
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
			assertTrue(!reply.getBoolean("success") && reply.getString("message").endsWith(" exists already"), request[0]);
		}
		assertEquals("misc.on is the last one and can't be deleted", call("deleteConfigValue", "serverName", APP,
				"categoryName", "Misc", "visibility", "Basic", "deletedConfigValueName", "misc.on").getString("message"));
		assertTrue(call("deleteCategory", "serverName", APP, "categoryName", "Misc", "visibility", "Basic").getBoolean("success"));
		assertEquals("Queue is the last one and can't be deleted",
				call("deleteCategory", "serverName", APP, "categoryName", "Queue", "visibility", "Basic").getString("message"));
		assertEquals("The request could not be carried out.", call("deleteCategory", "serverName", "other",
				"categoryName", "Queue", "visibility", "Basic").getString("message"));
		assertEquals("A required parameter is missing.", call("cloneServer", "serverName", APP + "2").getString("message"));
	}
}
