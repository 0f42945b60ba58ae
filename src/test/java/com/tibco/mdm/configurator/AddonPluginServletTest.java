package com.tibco.mdm.configurator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fom.bootstrap.TestApp;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class AddonPluginServletTest extends AddonPluginTree {

	/**
	 * Posts the name/value pairs as a form to the installer on the relational test app and returns
	 * only the body, so no status code is checked; the error test calls TestApp.post itself to see
	 * the 500.
	 */
	static String post(String... nameValues) throws Exception {
		return TestApp.post(client, TestApp.RELATIONAL, "/AddonPluginInstaller", nameValues).body();
	}

	@Test
	void listsThePluginWithItsMigrationVersions() throws Exception {
		// The descriptor's Name with its version attribute becomes the name addonTestF1.0 and its
		// Description the label; the single PreviousVersion value 1.0 becomes the one supported
		// version beside current version 2.0.
		assertTrue(post("function", "getPlugins").contains("<Plugin><name>addonTestF1.0</name><label>Add-on test plugin"
				+ "</label><Migration><currentVersion>2.0</currentVersion><supportedVersion><Values>1.0</Values>"
				+ "</supportedVersion></Migration></Plugin>"));
	}

	@Test
	void fillsTheDefaultsIntoAddonPluginValuesXml() throws Exception {
		// The plugin is asked for by its bare name, without the version, and the reply names it
		// with the version appended.
		String defaults = post("function", "getPluginDefaults", "pluginName", "addonTestF");
		assertTrue(defaults.contains("<PluginName>addonTestF1.0</PluginName>"), defaults);
		// Whitespace is removed from the reply and from the expected text before comparing, so the
		// check holds however the reply is indented; the one CustomInput becomes FirstField with
		// its default 1SYNC.
		assertTrue(defaults.replaceAll("\\s", "").contains(
				"<FirstField><name>datapool</name><label>Data pool</label><value>1SYNC</value></FirstField>"
						.replace(" ", "")), defaults);
		assertTrue(defaults.contains("<DBHome") && defaults.contains("<commonDir"), defaults);
		assertFalse(defaults.contains("SecondField"), defaults);
	}

	@Test
	void migratesInTheDescriptorsOrderAndReportsTheFailingScript() throws Exception {
		// All three parts are switched on, with a migration from 1.0 to 2.0, and commonDir points
		// outside MQ_HOME.
		String reply = post("function", "startInstallation", "Values", "<addonPluginInstaller><PluginName>addonTestF1.0"
				+ "</PluginName><commonDir>" + outside.resolve("common") + "</commonDir><configValues>true</configValues>"
				+ "<DatabaseInstallation>true</DatabaseInstallation><AddonComponents>true</AddonComponents>"
				+ "<Migration>Yes</Migration><FromVersion>1.0</FromVersion><ToVersion>2.0</ToVersion>"
				+ "<FirstField><name>datapool</name><value>1SYNC</value></FirstField><SecondField><name/><value/>"
				+ "</SecondField><database><databaseType><value>DB2</value></databaseType><databaseName>MDMDB"
				+ "</databaseName><UserName>mdm</UserName><password>pw</password><DBHome>/opt/db2</DBHome>"
				+ "<Tablespace>VELODATA</Tablespace><InstanceName>db2inst</InstanceName></database>"
				+ "</addonPluginInstaller>");

		assertTrue(reply.startsWith("<InstallationResults><results><configValues>true</configValues><database>false"
				+ "</database><addonComponents>true</addonComponents></results>"), reply);
		// The descriptor gives Database order 1, AddonComponents 2 and ConfigValues 3, and the
		// trace follows those numbers, not the order in which the elements appear in the
		// descriptor.
		assertEquals(List.of("database", "addonComponents", "configvalues"), trace());
		String log = Files.readString(MQ_HOME.resolve("log/InstallDatabase.log"));
		assertTrue(log.contains("migrate DB2 MDMDB mdm pw -1.0_2.0"), log);
	}

	@Test
	void takesAnEmptyCustomValueAndAnswersAnErrorForValuesItCanNotRead() throws Exception {
		// With every part false, an empty custom value and an empty database type, a result
		// document is still expected.
		assertTrue(post("function", "startInstallation", "Values", "<addonPluginInstaller><PluginName>addonTestF1.0"
				+ "</PluginName><commonDir>" + outside.resolve("common") + "</commonDir><configValues>false</configValues>"
				+ "<DatabaseInstallation>false</DatabaseInstallation><AddonComponents>false</AddonComponents>"
				+ "<Migration>No</Migration><FirstField><name>datapool</name><value/></FirstField><SecondField><name/>"
				+ "<value/></SecondField><database><databaseType><value/></databaseType></database>"
				+ "</addonPluginInstaller>").startsWith("<InstallationResults>"));

		// A root element with none of the expected children is answered with status 500, and the
		// exception text becomes the body.
		HttpResponse<String> failed = TestApp.post(client, TestApp.RELATIONAL, "/AddonPluginInstaller", "function",
				"startInstallation", "Values", "<addonPluginInstaller/>");
		assertEquals(500, failed.statusCode());
		assertTrue(failed.body().startsWith("java.lang.IllegalArgumentException: The values can not be read"), failed.body());
	}

	@Test
	void reportsTheMergeToolsThatExitWithAFailure() throws Exception {
		Files.createFile(outside.resolve("fail"));
		try {
			String reply = post("function", "startInstallation", "Values", "<addonPluginInstaller><PluginName>addonTestF1.0"
					+ "</PluginName><commonDir>" + outside.resolve("common") + "</commonDir><configValues>true</configValues>"
					+ "<DatabaseInstallation>false</DatabaseInstallation><AddonComponents>true</AddonComponents>"
					+ "<Migration>No</Migration><FirstField><name>datapool</name><value>1SYNC</value></FirstField>"
					+ "<SecondField><name/><value/></SecondField><database><databaseType><value>DB2</value></databaseType>"
					+ "<databaseName/><UserName/><password/><DBHome/><Tablespace/><InstanceName/></database></addonPluginInstaller>");
			// Both parts that run through a merge tool are expected to report false.
			assertTrue(reply.contains("<configValues>false</configValues>") && reply.contains(
					"<addonComponents>false</addonComponents>"), reply);
		} finally {
			// Removing the trace too keeps later tests that compare trace() from seeing the
			// entries this run appended.
			Files.delete(outside.resolve("fail"));
			Files.delete(outside.resolve("trace"));
		}
	}
}
