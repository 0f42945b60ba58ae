/*
 * Drives the migration wizard endpoint /MigrationWizard.do of a started relational program through
 * one signed-in HTTP client. Before all tests, a tree is built that holds the wizard XML and the
 * old and new installation folders. The service bean is then re-initialised so it loads that XML,
 * and the tree is removed after every test has run. Tests that change shared state, such as static
 * fields or the tree through failTools, undo it in finally blocks by calling init again or
 * re-creating the tree, because the tests that follow use the same service and tree.
 */
package com.tibco.mdm.configurator.modules.controllers;

import static com.tibco.mdm.configurator.MigrationWizardTree.MQ_HOME;
import static com.tibco.mdm.configurator.MigrationWizardTree.NEW;
import static com.tibco.mdm.configurator.MigrationWizardTree.OLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fom.bootstrap.TestApp;
import com.tibco.mdm.configurator.MigrationWizardTree;
import com.tibco.mdm.configurator.modules.services.serviceImpl.MigrationWizardServiceImpl;
import com.tibco.mdm.configurator.modules.services.serviceImpl.migration.IMigrate;
import com.tibco.mdm.configurator.modules.services.serviceImpl.migration.MigrateConfigValues;
import com.tibco.mdm.configurator.modules.services.serviceImpl.migration.MigrateRulesFromWizard;
import com.tibco.mdm.configurator.modules.services.serviceImpl.migration.ReplaceRulesSetName;
import com.tibco.mdm.configurator.modules.services.serviceImpl.migration.UpgradeMqCommonDir;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

class MigrationWizardControllerTest {

	/**
	 * Shared by every test and signed in as migrator with ADMIN, so its requests carry a session.
	 * A new client gets "Session Expired" instead, as the last check of the failing-step test
	 * shows.
	 */
	static HttpClient client;
	/**
	 * Looked up through the servlet context attribute the dispatcher servlet registers; the
	 * migration step beans are taken from here.
	 */
	static WebApplicationContext dispatcher;
	static MigrationWizardServiceImpl service;

	@BeforeAll
	static void tree() throws Exception {
		// Writes the wizard XML and the installation folders; this has to happen before init below
		// reads the XML.
		MigrationWizardTree.create("MigrationWizard_ng.xml", "com.tibco.mdm.configurator.modules.services.serviceImpl.migration");
		WebApplicationContext root = (WebApplicationContext) TestApp.start(TestApp.RELATIONAL);
		// the service reads MigrationWizard_ng.xml when the program starts: read it again now that it is there
		dispatcher = (WebApplicationContext) root.getServletContext().getAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "dispatcher");
		service = dispatcher.getBean(MigrationWizardServiceImpl.class);
		service.init();
		// Signs in once for the whole class, after init, so every request sees the reloaded
		// values.
		client = TestApp.loggedIn(TestApp.RELATIONAL, "migrator", "ADMIN");
	}

	@AfterAll
	static void removeTree() {
		// Deletes the XML that tree wrote, once every test in the class has finished.
		MigrationWizardTree.remove("MigrationWizard_ng.xml");
	}

	/**
	 * nameValues alternate field names and values, so post("action", "getMigrationDetail") sends
	 * action=getMigrationDetail; the reply body must be JSON or the JSONObject constructor throws.
	 */
	static JSONObject post(String... nameValues) throws Exception {
		return new JSONObject(TestApp.post(client, TestApp.RELATIONAL, "/MigrationWizard.do", nameValues).body());
	}

	@Test
	void getMigrationDetailFillsTheDefaultsFromMqHomeAndTheWizardXml() throws Exception {
		JSONObject wizard = post("action", "getMigrationDetail").getJSONObject("message").getJSONObject("migrationWizard");
		JSONObject newVersion = wizard.getJSONObject("newVersion");
		// The new version's installed path defaults to MQ_HOME, while GDSN and version 9.0 come
		// from the wizard XML.
		assertEquals(MQ_HOME.getPath(), newVersion.getString("installedPath"));
		assertEquals("true", newVersion.getString("GDSN"));
		assertEquals("9.0", newVersion.getJSONObject("version").getString("value"));
		JSONObject previousVersion = wizard.getJSONObject("previousVersion");
		assertEquals(OLD.getPath(), previousVersion.getString("installedPath"));
		// The previous version offers its choices as a JSON array, here 8.2 and 8.3.
		assertEquals("[\"8.2\",\"8.3\"]", previousVersion.getJSONObject("version").getJSONArray("valueOpt").toString());
	}

	@Test
	void getMigrationDetailWithoutMqHomeOffersNoVersions() throws Exception {
		// Both fields are static, so the change lasts beyond this test; the finally block calls
		// init so the service reloads its values for the tests that follow.
		ReflectionTestUtils.setField(PluginsHandler.class, "MQ_HOME", null);
		ReflectionTestUtils.setField(MigrationWizardServiceImpl.class, "migrationValues", null); // as at a start without MQ_HOME
		try {
			JSONObject wizard = post("action", "getMigrationDetail").getJSONObject("message").getJSONObject("migrationWizard");
			// With no MQ_HOME the installed path is the empty string and no previous versions are
			// offered.
			assertEquals("", wizard.getJSONObject("newVersion").getString("installedPath"));
			assertEquals("[]", wizard.getJSONObject("previousVersion").getJSONObject("version").getJSONArray("valueOpt").toString());
		} finally {
			service.init();
		}
	}

	@Test
	void aFailingStepIsReportedWithItsLogAndSkippedWhenIgnored() throws Exception {
		// Starts from the defaults the server returns, then fills in both installations, the
		// database settings and every migration step switched on.
		JSONObject wizard = post("action", "getMigrationDetail").getJSONObject("message").getJSONObject("migrationWizard");
		wizard.getJSONObject("newVersion").put("installedPath", NEW.getPath())
				.put("configValue", NEW + "/config/ConfigValues.xml").put("commonDir", NEW + "/common");
		wizard.getJSONObject("previousVersion").put("installedPath", OLD.getPath())
				.put("configValue", OLD + "/config/ConfigValues.xml").put("commonDir", OLD + "/common");
		wizard.getJSONObject("database").put("dbHome", NEW.getPath()).put("databaseName", "mdm").put("userName", "mdm")
				.put("password", "mdm").put("tablespace", "USERS");
		wizard.put("migrationSetup", new JSONObject().put("configMigration", "true").put("databaseMigration", "true")
				.put("dependentMigration", "true").put("gdsnMigration", "true").put("rulesMigration", "true"));
		String values = new JSONObject().put("migrationWizard", wizard).toString();
		// The merged config path is built from the new folder and the new version: NEW +
		// "/config/" + "9.0" + "ConfigValues.xml".
		assertEquals(NEW + "/config/9.0ConfigValues.xml", service.parseValues(values).get("mergeConfigValues"));

		// The start fails, and fatalMessage lists the failing component with the log file to read.
		JSONObject started = post("action", "startMigration", "migrationValues", values);
		assertEquals(false, started.getBoolean("success"));
		JSONObject failed = started.getJSONObject("message").getJSONObject("fatalMessage").getJSONArray("component").getJSONObject(0);
		assertEquals(Map.of("logFileName", "/log/configValues.log", "componentName", "ConfigValues"), failed.toMap());

		// Sending the failed component back under ignoreFiles lets completeMigration go past it:
		// configValues is then reported as "false" and every other step as "true".
		wizard.put("ignoreFiles", new JSONObject().put("component", new JSONArray().put(failed)));
		JSONObject completed = post("action", "completeMigration", "migrationValues",
				new JSONObject().put("migrationWizard", wizard).toString());
		assertTrue(completed.getBoolean("success"));
		assertEquals(Map.of("database", "true", "configValues", "false", "component", "true", "gdsnAddon", "true",
				"rulesMigration", "true"), completed.getJSONObject("message").getJSONObject("results").toMap());
		assertEquals("/log/ComponentLogs.log", completed.getJSONObject("message").getJSONObject("logFiles").getString("component"));

		// The download path begins with the new installation's folder name and then the log path
		// the failure reported.
		String log = TestApp.post(client, TestApp.RELATIONAL, "/MigrationWizard.do", "action", "download", "fileType",
				"/" + NEW.getName() + "/log/configValues.log").body();
		assertTrue(log.contains("CIM_Migration_Exception: no merge"), log);
		// A path that climbs out with ".." is refused, and the message repeats the path.
		assertEquals("Requested file is outside the installation directory: /../configValues.log",
				post("action", "download", "fileType", "/../configValues.log").getString("message"));
		assertEquals("Session Expired", new JSONObject(TestApp.post(HttpClient.newHttpClient(), TestApp.RELATIONAL,
				"/MigrationWizard.do", "action", "download", "fileType", "/log/configValues.log").body()).getString("message"));
	}

	@Test
	void stepsReportAToolThatExitsWithAFailureOrACopyThatFails() throws Exception {
		// Each of the four steps must report not installed while the tree is in this state;
		// step.getName() is the assertion message, so a failure names the step.
		MigrationWizardTree.failTools();
		try {
			for (Class<? extends IMigrate> step : List.of(MigrateConfigValues.class, UpgradeMqCommonDir.class,
					MigrateRulesFromWizard.class, ReplaceRulesSetName.class)) {
				assertFalse(dispatcher.getBean(step).migrate("82", "90", MigrationWizardTree.VALUES).isInstalled(), step.getName());
			}
		} finally {
			// Re-creating the tree puts back what failTools changed before the copy check runs.
			MigrationWizardTree.create("MigrationWizard_ng.xml", "com.tibco.mdm.configurator.modules.services.serviceImpl.migration");
		}
		// The returned file makes copies fail; deleting it in finally lifts the block.
		File blocking = MigrationWizardTree.blockCopies();
		try {
			assertFalse(dispatcher.getBean(MigrateRulesFromWizard.class).migrate("82", "90", MigrationWizardTree.VALUES).isInstalled());
		} finally {
			blocking.delete();
		}
	}

	@Test
	void checkforGdsnPassesTheMdmEditionAndRefusesGdsnWithoutItsVersionFile(@TempDir Path dir) throws Exception {
		assertTrue(checkforGdsn(dir, "MDM").getBoolean("success"));
		assertEquals("Install GDSN Addon plugin or change the edition to MDM edition", checkforGdsn(dir, "GDSN").getString("message"));
	}

	/**
	 * Writes a minimal config file whose SoftwareEditionType group holds the edition, named after
	 * the edition so the two calls in one temp folder don't overwrite each other; the same folder
	 * is sent as mqHome.
	 */
	static JSONObject checkforGdsn(Path dir, String edition) throws Exception {
		Path configValues = Files.writeString(dir.resolve(edition + ".xml"),
				"<ConfValues><Group typeName=\"SoftwareEditionType\" typeValue=\"" + edition + "\"/></ConfValues>");
		return post("action", "checkforGdsn", "configFile", configValues.toString(), "mqHome", dir.toString());
	}
}
