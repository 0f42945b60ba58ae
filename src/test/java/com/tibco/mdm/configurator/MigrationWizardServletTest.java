/*
 * Runs the migration wizard servlet and its migration steps against the old and new install trees
 * that MigrationWizardTree builds, creating them before the tests and removing them after. One
 * test fills the default values with paths in those trees, starts a migration that stops at a
 * fatal ConfigValues step, and then continues with that step ignored. Other tests make the tools
 * fail or the copies blocked and call the steps directly, clear the helper's static fields to get
 * defaults as without MQ_HOME, check the edition test and check the logout answer without a login.
 */
package com.tibco.mdm.configurator;

import static com.tibco.mdm.configurator.MigrationWizardTree.NEW;
import static com.tibco.mdm.configurator.MigrationWizardTree.OLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fom.bootstrap.TestApp;
import com.tibco.mdm.configurator.migration.GdsnAddOnMigration;
import com.tibco.mdm.configurator.migration.IMigrate;
import com.tibco.mdm.configurator.migration.MigrateConfigValues;
import com.tibco.mdm.configurator.migration.MigrateFileWatcher;
import com.tibco.mdm.configurator.migration.MigrateRulesFromWizard;
import com.tibco.mdm.configurator.migration.ReplaceRulesSetName;
import com.tibco.mdm.configurator.migration.UpgradeMqCommonDir;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.http.HttpClient;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class MigrationWizardServletTest {

	/**
	 * A client logged in as ADMIN, shared by every test that needs a session.
	 */
	static HttpClient client;

	@BeforeAll
	static void tree() throws Exception {
		MigrationWizardTree.create("MigrationWizard.xml", "com.tibco.mdm.configurator.migration");
		client = TestApp.loggedIn(TestApp.RELATIONAL, "old-migrator", "ADMIN");
	}

	@AfterAll
	static void removeTree() {
		MigrationWizardTree.remove("MigrationWizard.xml");
	}

	static String post(HttpClient client, String... nameValues) throws Exception {
		return TestApp.post(client, TestApp.RELATIONAL, "/MigrationWizard", nameValues).body();
	}

	/**
	 * Sets the text of the first name element inside the first parent element.
	 */
	static void set(Document values, String parent, String name, String value) {
		((Element) values.getElementsByTagName(parent).item(0)).getElementsByTagName(name).item(0).setTextContent(value);
	}

	@Test
	void migratesTheDatabaseOnLinuxWithTheDefaultValuesAndContinuesPastAnIgnoredStep() throws Exception {
		String defaults = post(client, "function", "getDefaultValues");
		assertTrue(defaults.contains(OLD.getPath()), defaults);
		assertFalse(defaults.contains("SQLInstance"), defaults);

		// The defaults come back as a MigrationWizard document; it is parsed, edited in place and
		// serialized back for startMigration.
		Document values = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(defaults)));
		set(values, "newVersion", "InstalledPath", NEW.getPath());
		set(values, "newVersion", "configValue", NEW + "/config/ConfigValues.xml");
		set(values, "newVersion", "commonDir", NEW + "/common");
		set(values, "PreviousVersion", "configValue", OLD + "/config/ConfigValues.xml");
		set(values, "PreviousVersion", "commonDir", OLD + "/common");
		set(values, "migrationSetup", "configMigration", "true");
		set(values, "migrationSetup", "databaseMigration", "true");
		set(values, "migrationSetup", "dependentMigration", "true");
		for (String name : new String[] {"databaseName", "UserName", "password", "Tablespace"}) {
			set(values, "database", name, "mdm");
		}
		set(values, "database", "DBHome", NEW.getPath());
		StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(values), new StreamResult(xml));

		// The ConfigValues step stops the migration: the reply names that component and its log
		// file, and no previous component.
		assertEquals("<FatalMessage><Component><ComponentName>ConfigValues</ComponentName><LogFile>/log/configValues.log</LogFile>"
				+ "</Component><PreviousComponent></PreviousComponent></FatalMessage>", post(client, "function", "startMigration", "Values", xml.toString()));

		// Listing ConfigValues under IgnoreFiles lets continueMigration skip past it, so it
		// reports false while database and component report true.
		String ignored = xml.toString().replace("</MigrationWizard>", "<IgnoreFiles><component><ComponentName>ConfigValues"
				+ "</ComponentName><LogFileName>/log/configValues.log</LogFileName></component></IgnoreFiles></MigrationWizard>");
		assertTrue(post(client, "function", "continueMigration", "Values", ignored).startsWith("<migrationResults><results>"
				+ "<configValues>false</configValues><database>true</database><component>true</component>"));

		String log = post(client, "function", "download", "fileType", "/log/databaseMigration.log");
		// The database log shows the new install's DatabaseMigration.sh called with -82_90, ORACLE
		// and the three mdm values.
		assertTrue(log.contains(NEW + "/bin/DatabaseMigration.sh -82_90 ORACLE mdm mdm mdm"), log);
	}

	@Test
	void stepsReportAToolThatExitsWithAFailureOrACopyThatFails() throws Exception {
		File gdsnFileWatcher = new File(NEW, MigrationWizardTree.GDSN + "/config/FileWatcher.gdsn.xml");
		MigrationWizardTree.write(gdsnFileWatcher, "<FileWatcher/>");
		MigrationWizardTree.failTools();
		try {
			for (IMigrate step : List.of(new MigrateConfigValues(), new UpgradeMqCommonDir(), new MigrateRulesFromWizard(),
					new ReplaceRulesSetName(), new MigrateFileWatcher())) {
				// Each step reports not installed when its tool exits with a failure.
				assertFalse(step.migrate("82", "90", MigrationWizardTree.VALUES).isInstalled(), step.getClass().getName());
			}
			// Even though the file watcher step fails, the GDSN file watcher written above is
			// expected to be back in place.
			assertTrue(gdsnFileWatcher.exists(), "the GDSN file watcher is put back");
		} finally {
			// Rebuilds the tree so that the tools work again for the steps and tests that follow.
			MigrationWizardTree.create("MigrationWizard.xml", "com.tibco.mdm.configurator.migration");
		}
		// The returned file blocks the copies until it is deleted in the finally block.
		File blocking = MigrationWizardTree.blockCopies();
		try {
			assertFalse(new MigrateRulesFromWizard().migrate("82", "90", MigrationWizardTree.VALUES).isInstalled());
			assertFalse(new GdsnAddOnMigration().migrate("82", "90", MigrationWizardTree.VALUES).isInstalled());
		} finally {
			blocking.delete();
		}
	}

	@Test
	void getDefaultValuesWithoutMqHomeOffersNoVersions() throws Exception {
		// getInstance runs first so the static fields hold their usual values before they are
		// saved.
		MigrationWizardHelper.getInstance();
		Object mqHome = ReflectionTestUtils.getField(MigrationWizardHelper.class, "MQ_HOME");
		Object values = ReflectionTestUtils.getField(MigrationWizardHelper.class, "migrationValues");
		ReflectionTestUtils.setField(MigrationWizardHelper.class, "MQ_HOME", null);
		// Both fields are restored in the finally block, so the other tests see the helper as
		// before.
		ReflectionTestUtils.setField(MigrationWizardHelper.class, "migrationValues", null); // as at a start without MQ_HOME
		try {
			String defaults = post(client, "function", "getDefaultValues");
			// The defaults are still an XML document but contain no path from the old install.
			assertTrue(defaults.startsWith("<?xml") && !defaults.contains(OLD.getPath()), defaults);
		} finally {
			ReflectionTestUtils.setField(MigrationWizardHelper.class, "MQ_HOME", mqHome);
			ReflectionTestUtils.setField(MigrationWizardHelper.class, "migrationValues", values);
		}
	}

	@Test
	void checkforGdsnPassesTheMdmEditionAndRefusesGdsnWithoutItsVersionFile() throws Exception {
		for (String edition : new String[] {"MDM", "GDSN"}) {
			MigrationWizardTree.write(new File(NEW, edition + ".xml"),
					"<ConfValues><Group typeName=\"SoftwareEditionType\" typeValue=\"" + edition + "\"/></ConfValues>");
		}
		// The MDM edition gets an empty reply, meaning no objection; the GDSN edition gets the
		// message below.
		assertEquals("", post(client, "function", "checkforGdsn", "configFile", NEW + "/MDM.xml", "mqHome", NEW.getPath()));
		assertEquals("Install GDSN Addon plugin or change the edition to MDM edition",
				post(client, "function", "checkforGdsn", "configFile", NEW + "/GDSN.xml", "mqHome", NEW.getPath()));
	}

	@Test
	void answersTestWhenLoggedInAndLogoutWithoutALogin() throws Exception {
		assertEquals("test", post(client, "function", "test"));
		// A new client with no session gets logout instead of test.
		assertEquals("logout", post(HttpClient.newHttpClient(), "function", "test"));
	}
}
