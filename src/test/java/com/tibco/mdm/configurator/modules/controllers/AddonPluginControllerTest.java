/*
 * Drives the add-on plugin installer against the relational app. HTTP posts to
 * /AddonPluginInstaller.do list a plugin, give its defaults, run an installation and download a
 * log, and one test calls the install step beans directly from the servlet's own Spring context.
 * The plugin tree, the logged-in client, the outside folder, MQ_HOME and trace() are inherited
 * from AddonPluginTree. detect() runs first so that the service has seen that tree. trace() gives
 * the order in which the install steps ran, which one test checks.
 */
package com.tibco.mdm.configurator.modules.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fom.bootstrap.TestApp;
import com.tibco.mdm.configurator.AddonPluginTree;
import com.tibco.mdm.configurator.modules.services.serviceImpl.AddonPluginServiceImpl;
import com.tibco.mdm.configurator.modules.services.serviceImpl.addonPlugins.InstallConfigValues;
import com.tibco.mdm.configurator.modules.services.serviceImpl.addonPlugins.InstallDatabase;
import com.tibco.mdm.configurator.modules.services.serviceImpl.addonPlugins.UpgradeGdsnFileWatcher;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

class AddonPluginControllerTest extends AddonPluginTree {

	/**
	 * Context of the servlet named dispatcher, read from the servlet context attribute that
	 * Spring's FrameworkServlet publishes under its prefix plus the servlet name; the step beans
	 * are taken from it.
	 */
	static WebApplicationContext dispatcher;

	@BeforeAll
	static void detect() {
		// the service detects the plugins when the *.do context starts, maybe before this tree was made
		WebApplicationContext root = (WebApplicationContext) TestApp.start(TestApp.RELATIONAL);
		dispatcher = (WebApplicationContext) root.getServletContext().getAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX
				+ "dispatcher");
		// Rerunning init() rescans the plugins now, so the listing tests see the tree built for
		// this class.
		dispatcher.getBean(AddonPluginServiceImpl.class).init();
	}

	/**
	 * Posts name/value pairs with the inherited logged-in client and unwraps the reply's message
	 * object, which every HTTP test here reads.
	 */
	static JSONObject post(String... nameValues) throws Exception {
		return new JSONObject(TestApp.post(client, TestApp.RELATIONAL, "/AddonPluginInstaller.do", nameValues).body())
				.getJSONObject("message");
	}

	@Test
	void listsThePluginWithItsMigrationVersions() throws Exception {
		JSONArray plugins = post("action", "getPlugins").getJSONArray("plugins");
		for (int i = 0; i < plugins.length(); i++) {
			JSONObject plugin = plugins.getJSONObject(i).getJSONObject("plugin");
			// The listed name joins the plugin folder with its version, addonTestF plus 1.0; every
			// other listed plugin is skipped.
			if (plugin.getString("name").equals("addonTestF1.0")) {
				assertEquals("Add-on test plugin", plugin.getString("label"));
				assertEquals("2.0", plugin.getJSONObject("migration").getJSONObject("currentVersion").getString("value"));
				assertEquals("[\"1.0\"]", plugin.getJSONObject("migration").getJSONObject("supportedVersion")
						.getJSONArray("valueOpt").toString());
				return;
			}
		}
		// Reached only when no entry matched, so an absent plugin fails with the whole list in the
		// message.
		throw new AssertionError("plugin not listed: " + plugins);
	}

	@Test
	void givesThePluginDefaults() throws Exception {
		// Asked for by its bare name addonTestF, the reply names the versioned plugin
		// addonTestF1.0.
		JSONObject defaults = post("action", "getPluginDefaults", "pluginName", "addonTestF")
				.getJSONObject("addOnPluginInstaller");
		assertEquals("addonTestF1.0", defaults.getString("pluginName"));
		assertTrue(defaults.has("commonDir"));
		assertEquals("[\"Oracle\",\"DB2\",\"SQLSERVER\"]",
				defaults.getJSONObject("database").getJSONObject("databaseType").getJSONArray("valueOpt").toString());
		assertEquals(Map.of("name", "datapool", "label", "Data pool", "value", "1SYNC"),
				defaults.getJSONObject("custom").getJSONObject("firstField").toMap());
	}

	@Test
	void installsInTheDescriptorsOrderAndReportsTheFailingDatabaseScript() throws Exception {
		JSONObject values = new JSONObject().put("addonPluginInstaller", new JSONObject().put("pluginName", "addonTestF1.0")
				.put("commonDir", outside.resolve("common").toString()).put("configValues", "true")
				.put("databaseInstallation", "true").put("addonComponents", "true").put("migration", "no")
				.put("database", new JSONObject().put("databaseType", new JSONObject().put("value", "Oracle"))
						.put("databaseName", "ORCL").put("userName", "mdm").put("password", "pw")
						.put("dbHome", outside.resolve("oracle").toString()).put("tablespace", "MYDATA")
						.put("instanceName", "")));
		// The values travel as one JSON string parameter named values.
		JSONObject reply = post("action", "startInstallation", "values", values.toString())
				.getJSONObject("installationResults");

		// Each step reports its own outcome: the database script fails while config values and
		// components still succeed, so one failure does not stop the rest.
		assertEquals(Map.of("configValues", "true", "database", "false", "addonComponents", "true"),
				reply.getJSONObject("results").toMap());
		assertEquals("/log/InstallDatabase.log", reply.getJSONObject("logfiles").getString("database"));
		// The steps run as database, addonComponents, then configvalues, which differs from the
		// order in which the flags were put into the values.
		assertEquals(List.of("database", "addonComponents", "configvalues"), trace());
		String log = Files.readString(MQ_HOME.resolve("log/InstallDatabase.log"));
		// The log holds the rendered script, with tablespace MYDATA filled in, and the error text
		// the script produced.
		assertTrue(log.contains("tablespace MYDATA;") && log.contains("ORA-00942"), log);
		// The login file records user@database followed by the password, showing that the
		// credentials reached the script.
		assertEquals("mdm@ORCL pw\n", Files.readString(outside.resolve("login")));
	}

	@Test
	void theNewGenerationStepsReportEachRunOnItsOwnAndAMergeToolThatExitsWithAFailure() throws Exception {
		Path plugin = MQ_HOME.resolve("plugins/addonTestF/1.0");
		Files.createDirectories(plugin.resolve("db/db2/install"));
		Files.writeString(plugin.resolve("db/db2/install/install_db2.sh"), "echo installed\n");
		// Map.of takes at most ten pairs and these twelve keys need two maps; copying them into a
		// HashMap also lets the later putAll calls replace dbType and tablespace.
		Map<String, String> values = new HashMap<>(Map.of("MQ_HOME", MQ_HOME.toString(), "Plugin_Location",
				plugin.toString(), "dbType", "Oracle", "script_location_oracle", "install.sql", "tablespace", "VELODBDATA1",
				"dbHome", outside.resolve("oracle").toString(), "databaseName", "ORCL", "userName", "mdm", "pass", "pw"));
		values.putAll(Map.of("script_location_db2", "install_db2", "pluginConfigValues",
				plugin + "/config/ConfigValues.plugin.xml", "cim.support.plugin.common", "common"));
		// While the fail file exists the Oracle run reports not installed; the finally block
		// deletes it and the trace file so that other tests start without them.
		Files.createFile(outside.resolve("fail"));
		try {
			assertFalse(dispatcher.getBean(InstallDatabase.class).execute(values).isInstalled());
			assertEquals("mdm@ORCL pw\n", Files.readString(outside.resolve("login")));
			// Switching to DB2 runs the install_db2.sh written above, which only echoes, so the
			// run reports installed.
			values.putAll(Map.of("dbType", "DB2", "tablespace", "VELODATA"));
			assertTrue(dispatcher.getBean(InstallDatabase.class).execute(values).isInstalled());
			// Config values and the GDSN file watcher each report a failed run in their own
			// result.
			assertFalse(dispatcher.getBean(InstallConfigValues.class).execute(values).isInstalled());
			assertFalse(dispatcher.getBean(UpgradeGdsnFileWatcher.class).execute(values).isInstalled());
		} finally {
			Files.delete(outside.resolve("fail"));
			Files.delete(outside.resolve("trace"));
		}
	}

	@Test
	void downloadsALog() throws Exception {
		// The log is written under MQ_HOME, so the download path /log/addonTestF.log is taken
		// relative to it.
		Files.writeString(MQ_HOME.resolve("log/addonTestF.log"), "the log");
		HttpResponse<String> reply = TestApp.post(client, TestApp.RELATIONAL, "/AddonPluginInstaller.do", "action",
				"download", "fileType", "/log/addonTestF.log");
		assertEquals("the log", reply.body());
		assertEquals("anything; filename=\"addonTestF.log\";", reply.headers().firstValue("Content-Disposition").get());
		// A path that climbs out with .. is refused with a message instead of the file.
		assertEquals("Requested file is outside the installation directory: /../addonTestF.log", new JSONObject(TestApp.post(
				client, TestApp.RELATIONAL, "/AddonPluginInstaller.do", "action", "download", "fileType", "/../addonTestF.log")
				.body()).getString("message"));
		// A fresh client carries no session cookie, so the download is refused as an expired
		// session.
		assertEquals("Session Expired", new JSONObject(TestApp.post(HttpClient.newHttpClient(), TestApp.RELATIONAL,
				"/AddonPluginInstaller.do", "action", "download", "fileType", "/log/addonTestF.log").body()).getString("message"));
	}
}
