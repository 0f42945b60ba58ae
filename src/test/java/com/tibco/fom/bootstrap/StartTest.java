/*
 * Checks the configurator program from outside: how its configuration properties are chosen
 * between the store and the settings file, what its health, readiness and swagger endpoints
 * answer, and how building a FOSConfiguratorProperty fails when the home property is missing or
 * points at an empty folder. HTTP checks go through get, which asks TestApp for the base URL of
 * the program in a storage mode, so the first call for a mode starts that program. Tests that
 * change system properties or store content put them back in finally blocks, because the running
 * programs and other tests share them.
 */
package com.tibco.fom.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tibco.fom.swagger.rest.SwaggerApplicationListParameterBuilder;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.configtransform.ConfigWriter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.test.util.ReflectionTestUtils;

class StartTest {

	/**
	 * A new client for each request, so no cookie or session carries over from one call to the
	 * next.
	 */
	static HttpResponse<String> get(String storage, String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestApp.url(storage) + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void readsTheConfiguratorPropertiesFromTheStoreElseFromConfigValuesCommon(String storage) throws Exception {
		ConfigWriter store = TestApp.store(storage);
		// With the configurator application empty in the store, fetchConfigProperties must give
		// the file values asserted below.
		store.saveApplication(ConfigWriter.CONFIGURATOR_APPLICATION, List.of());
		// The storage mode set here comes back in the fetched properties, as the third assertion
		// checks.
		System.setProperty("pluggableCache_storage", storage);
		try {
			Properties fromFile = new FOSConfiguratorProperty().fetchConfigProperties();
			assertEquals("OM", fromFile.getProperty("catalogMode"));
			assertEquals("health,ready", fromFile.getProperty("management.endpoints.web.exposure.include"));
			assertEquals(storage, fromFile.getProperty("pluggableCache_storage"));

			List<ApplicationProperties> stored = new ArrayList<>();
			for (String name : fromFile.stringPropertyNames()) {
				ApplicationProperties property = new ApplicationProperties();
				property.setApplication(ConfigWriter.CONFIGURATOR_APPLICATION);
				property.setKey(name);
				// Each file property is stored unchanged except catalogMode, which goes from OM to
				// OPES, so a later fetch that returns OPES shows the store is read before the
				// file.
				property.setValue(name.equals("catalogMode") ? "OPES" : fromFile.getProperty(name));
				stored.add(property);
			}
			store.saveApplication(ConfigWriter.CONFIGURATOR_APPLICATION, stored);
			assertEquals("OPES", new FOSConfiguratorProperty().fetchConfigProperties().getProperty("catalogMode"));
		} finally {
			// Clearing the property and emptying the application again lets later tests see the
			// file values.
			System.clearProperty("pluggableCache_storage");
			store.saveApplication(ConfigWriter.CONFIGURATOR_APPLICATION, List.of());
		}
	}

	@Test
	void answersHealthAndReadiness() throws Exception {
		JSONObject health = new JSONObject(get(TestApp.RELATIONAL, "/actuator/health").body());
		assertEquals("UP", health.getString("status"));
		assertEquals("Configurator", health.getJSONObject("components").getJSONObject("db")
				.getJSONObject("details").getString("name"));
		HttpResponse<String> ready = get(TestApp.RELATIONAL, "/actuator/ready");
		assertEquals(200, ready.statusCode());
		// The readiness body is compared as exact text, so its field order matters.
		assertEquals("{\"status\":\"STARTED\",\"name\":\"FOSCONFIGURATOR\"}", ready.body());
	}

	@Test
	void servesSwaggerWithTheApplicationsOfTheCatalogMode() throws Exception {
		HttpResponse<String> swagger = get(TestApp.RELATIONAL, "/swagger");
		assertEquals(302, swagger.statusCode());
		assertTrue(swagger.headers().firstValue("Location").orElse("").endsWith("swagger-ui.html"));
		assertEquals(200, get(TestApp.RELATIONAL, "/swagger-ui.html").statusCode());

		String apiDocs = get(TestApp.RELATIONAL, "/v2/api-docs").body();
		assertTrue(apiDocs.contains("\"operationId\":\"getAppConfigByApplication\""), apiDocs);
		// With catalogMode OM from the file, the application list offers orch and not opes.
		assertTrue(apiDocs.contains("\"orch\""));
		assertFalse(apiDocs.contains("\"opes\""));

		SwaggerApplicationListParameterBuilder opes = new SwaggerApplicationListParameterBuilder();
		// fosMode is set by reflection, outside Spring, to check the OPES list and its order
		// without a second start.
		ReflectionTestUtils.setField(opes, "fosMode", "OPES");
		assertEquals(List.of("catalog", "opes", "offersearchindex", "shoppingcart", "common"),
				opes.listOfApplicationNames());
	}

	@Test
	void startEndsWithItsMessageWithoutTheSettings(@TempDir Path emptyHome) {
		// homes() makes sure the home property is set, so the value saved here is not null when
		// finally restores it.
		TestApp.homes();
		String home = System.getProperty("TIBCO_OM_HOME");
		try {
			System.clearProperty("TIBCO_OM_HOME");
			assertEquals("Null TIBCO_OM_HOME set ",
					assertThrows(RuntimeException.class, FOSConfiguratorProperty::new).getMessage());
			// An existing but empty folder gets past the null check and fails on the missing
			// configDBrepo.properties instead.
			System.setProperty("TIBCO_OM_HOME", emptyHome.toString());
			assertEquals("configDBrepo.properties Not found and TIBCO_OM_HOME set to [" + emptyHome + "]",
					assertThrows(RuntimeException.class, FOSConfiguratorProperty::new).getMessage());
		} finally {
			System.setProperty("TIBCO_OM_HOME", home);
		}
	}
}
