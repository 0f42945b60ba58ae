/*
 * Sends requests to /PluginsHandler.do on a started relational program: a plain GET and
 * getSelectedPluginDetails, first with no plugin home and then with a temporary PLUGIN_HOME. That
 * home holds a ConfigPlugins.json and a CIMplugin.xml. The second test copies every static field
 * of PluginsHandler, sets up the store and the system property, and reruns
 * initializePluginProperties. Its finally block then restores those statics, the controller's
 * original browse service, the property and the two stored applications, so the defaults the first
 * test checks are in force again.
 */
package com.tibco.mdm.configurator.modules.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fom.bootstrap.TestApp;
import com.tibco.mdm.configurator.modules.services.BrowseServerFileService;
import com.tibco.mdm.configurator.modules.services.serviceImpl.BrowseServerFileServiceImpl;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.configtransform.ConfigWriter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

/** GET and getSelectedPluginDetails of /PluginsHandler.do, without a plugin and with a PLUGIN_HOME. */
class PluginsHandlerTest {

	private static final String MODE = TestApp.RELATIONAL;

	/**
	 * Uses a fresh client with no session and returns only the message object of the reply.
	 */
	private static JSONObject details() throws Exception {
		return new JSONObject(TestApp.post(HttpClient.newHttpClient(), MODE, "/PluginsHandler.do", "action",
				"getSelectedPluginDetails").body()).getJSONObject("message");
	}

	@Test
	void answersGetAndTheDefaultPluginWithoutPluginHome() throws Exception {
		HttpResponse<String> get = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create(TestApp.url(MODE) + "/PluginsHandler.do")).build(), HttpResponse.BodyHandlers.ofString());
		// A GET answers a fixed JSON whose message is empty and whose type is GET.
		assertEquals("{\"level\":\"info\",\"success\":true,\"message\":{},\"type\":\"GET\"}", get.body());
		JSONObject details = details();
		// With no PLUGIN_HOME both the plugin ID and the plugin name are "default", and the config
		// file list is empty.
		assertEquals("default default []", details.getString("pluginID") + " " + details.getString("pluginName") + " "
				+ details.getJSONArray("configFileList"));
	}

	/** PluginsHandler reads PLUGIN_HOME once into statics: this test runs its start-up again and puts them back. */
	@Test
	void readsThePluginOfPluginHomeAndCreatesItsServiceClasses(@TempDir Path pluginHome) throws Exception {
		Files.createDirectories(pluginHome.resolve("config"));
		// Lists two plugins; selectedPluginID makes p1 the one read, and p0 carries only an ID.
		Files.writeString(pluginHome.resolve("config/ConfigPlugins.json"), "{\"selectedPluginID\":\"p1\",\"plugins\":"
				+ "[{\"pluginID\":\"p0\"},{\"pluginID\":\"p1\",\"pluginName\":\"Plugin One\",\"JVMParam_home\":\"MQ_HOME\","
				+ "\"toolsItem\":[\"backup\"]}]}");
		// Names BrowseServerFileServiceImpl as the browse-server-file class, so initialisation
		// puts a new instance of it into the controller.
		Files.writeString(pluginHome.resolve("config/CIMplugin.xml"), "<plugin><configJarFileLocation>lib/none.jar"
				+ "</configJarFileLocation><ConfigBrowseServerFileImplClass>" + BrowseServerFileServiceImpl.class.getName()
				+ "</ConfigBrowseServerFileImplClass></plugin>");
		ApplicationContext dispatcher = (ApplicationContext) ((WebApplicationContext) TestApp.start(MODE))
				.getServletContext().getAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "dispatcher");
		BrowseServerFileController browse = dispatcher.getBean(BrowseServerFileController.class);
		// Kept so the finally block can hand the original bean back to the controller.
		BrowseServerFileService bean = browse.browseServerFileService;
		ConfigWriter store = TestApp.store(MODE);
		Map<Field, Object> statics = new HashMap<>();
		// Snapshots every static field, private ones included through setAccessible, so the
		// finally block can write all of them back.
		for (Field field : PluginsHandler.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				statics.put(field, field.get(null));
			}
		}
		try {
			// Stores two applications named b_plugin1 and b_plugin2; afterwards the config file
			// list contains b_plugin2 and isMultiConfig is true.
			for (String app : new String[] {"b_plugin1", "b_plugin2"}) {
				ApplicationProperties property = new ApplicationProperties();
				property.setApplication(app);
				property.setKey("k");
				store.saveApplication(app, List.of(property));
			}
			// Clearing MQ_HOME makes initialisation set it again; afterwards it must equal the
			// MQ_HOME system property.
			ReflectionTestUtils.setField(PluginsHandler.class, "MQ_HOME", null);
			System.setProperty("PLUGIN_HOME", pluginHome.toString());
			dispatcher.getBean(PluginsHandler.class).initializePluginProperties();

			assertEquals(System.getProperty("MQ_HOME"), PluginsHandler.getMQ_HOME());
			assertTrue(browse.browseServerFileService instanceof BrowseServerFileServiceImpl);
			// The controller must hold a different instance from the one it had before
			// initialisation.
			assertNotSame(bean, browse.browseServerFileService);
			JSONObject details = details();
			assertEquals("p1 Plugin One [\"backup\"]", details.getString("pluginID") + " " + details.getString("pluginName")
					+ " " + details.getJSONArray("toolsItem"));
			assertTrue(details.getJSONArray("configFileList").toString().contains("\"path\":\"b_plugin2\""));
			assertTrue(PluginsHandler.isMultiConfig());
		} finally {
			System.clearProperty("PLUGIN_HOME");
			// Writes back every static captured above, MQ_HOME included.
			for (Map.Entry<Field, Object> field : statics.entrySet()) {
				field.getKey().set(null, field.getValue());
			}
			browse.setBrowseServerFileService(bean);
			// Saving an empty list empties each application again.
			store.saveApplication("b_plugin1", List.of());
			store.saveApplication("b_plugin2", List.of());
		}
	}
}
