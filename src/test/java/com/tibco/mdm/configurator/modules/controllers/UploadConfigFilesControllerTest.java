/*
 * Calls the REST configuration API under /v1 and checks both the replies and what the store then
 * holds. Each parameterized test runs once in relational mode and once in Redis mode. call sends
 * the requests; fresh empties an application and fills it with keys; values and keysOf turn store
 * contents or replies into sorted text that is easy to compare. Every application these tests use
 * is emptied in both stores after all tests, and output capture lets the replication test read the
 * tool's log lines.
 */
package com.tibco.mdm.configurator.modules.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fom.bootstrap.TestApp;
import com.tibco.fom.signin.SignInServiceStandIn;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.configtransform.ConfigWriter;
import com.tibco.om.security.ed.EncrypterDecryptorUtil;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** The REST configuration API /v1 on a started program, in both storage modes. */
@ExtendWith(OutputCaptureExtension.class)
public class UploadConfigFilesControllerTest {

	/**
	 * One client for every request; it is never signed in, so requests carry no session.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/** Sends a request to /v1/path; a body is JSON unless a Content-Type header is given. */
	public static HttpResponse<String> call(String mode, String method, String path, String body, String... headers)
			throws Exception {
		// The address comes from the mode; a null body sends no body at all.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestApp.url(mode) + "/v1/" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (body != null) {
			request.setHeader("Content-Type", "application/json");
		}
		// headers alternate names and values; setHeader replaces, so a Content-Type given here
		// overrides the JSON default, as the multipart upload does.
		for (int i = 0; i < headers.length; i += 2) {
			request.setHeader(headers[i], headers[i + 1]);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** An application emptied in the store, then holding the given keys (tenant ones with "##") valued "v". */
	public static ConfigWriter fresh(String mode, String application, String... keys) throws Exception {
		ConfigWriter store = TestApp.store(mode);
		// Saving an empty list clears the application before the keys are added.
		store.saveApplication(application, List.of());
		for (String key : keys) {
			ApplicationProperties property = new ApplicationProperties();
			property.setApplication(application);
			property.setKey(key);
			property.setValue("v");
			// A key containing "##", such as "t1##limit", is stored as a tenant property.
			property.setTenantProperty(key.contains("##"));
			store.addApplicationProperties(List.of(property));
		}
		return store;
	}

	/** Empties the applications a test class filled, in both stores. */
	public static void empty(String... applications) throws Exception {
		// Empties both stores, whichever mode a test ran in.
		for (String mode : new String[] {TestApp.RELATIONAL, TestApp.REDIS}) {
			for (String application : applications) {
				TestApp.store(mode).saveApplication(application, List.of());
			}
		}
	}

	@AfterAll
	static void emptyTheApplications() throws Exception {
		empty("jeopardy", "aopd", "archival", "catalog", "tmf");
	}

	static Map<String, String> values(ConfigWriter store, String application) {
		// A TreeMap keeps the keys sorted, so keySet().toString() gives a fixed order; if a key
		// appears twice, the first value is kept.
		return store.getApplicationProperties(application).stream()
				.collect(Collectors.toMap(ApplicationProperties::getKey, ApplicationProperties::getValue, (a, b) -> a, TreeMap::new));
	}

	static String keysOf(HttpResponse<String> reply) {
		// Returns the keys of the reply's collection, sorted and joined by commas, for example
		// "shared,t1##limit".
		JSONArray collection = new JSONObject(reply.body()).getJSONArray("collection");
		return collection.toList().stream().map(p -> ((Map<?, ?>) p).get("key").toString()).sorted()
				.collect(Collectors.joining(","));
	}

	/**
	 * Builds a body with one General category; an empty confValues gives an empty ConfValues list.
	 */
	static String add(String description, String confValues) {
		return "{\"appDescription\":\"" + description + "\",\"categories\":[{\"categoryName\":\"General\","
				+ "\"description\":\"g\",\"visibility\":\"Basic\",\"ConfValues\":[" + confValues + "]}]}";
	}

	static String value(String name, String value, String type, boolean tenant) {
		return "{\"propName\":\"" + name + "\",\"description\":\"d\",\"value\":\"" + value + "\",\"valueType\":\"" + type
				+ "\",\"propertyVisibility\":\"Basic\",\"tenantProperty\":" + tenant + "}";
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void addStoresValuesThatFitTheirTypeAndSkipsExistingKeys(String mode) throws Exception {
		ConfigWriter store = fresh(mode, "jeopardy");
		// Eight values: badCount, badOn and the Date "today" don't fit their types, and timeout is
		// a tenant property.
		String values = String.join(",", value("count", "42", "Number", false), value("badCount", "forty", "Number", false),
				value("greeting", "hello", "String", false), value("on", "true", "Boolean", false),
				value("badOn", "maybe", "Boolean", false), value("secret", "s3cret", "Password", false),
				value("when", "today", "Date", false), value("timeout", "30", "Number", true));
		// Both posts answer 202; the second sends greeting again with another value.
		assertEquals(202, call(mode, "POST", "configuration/jeopardy", add("Jeopardy Service", values), "tenantID", "t1").statusCode());
		assertEquals(202, call(mode, "POST", "configuration/jeopardy",
				add("Jeopardy Service", value("greeting", "again", "String", false)), "tenantID", "t1").statusCode());

		Map<String, String> stored = values(store, "jeopardy");
		// Only values that fit their type are kept, and the tenant value is stored under the
		// tenantID header as "t1##timeout".
		assertEquals("[count, greeting, on, secret, t1##timeout]", stored.keySet().toString());
		// Still "hello": a key that already exists is skipped.
		assertEquals("hello", stored.get("greeting"));
		// A Password value is stored encrypted with an ENC prefix and decrypts back to what was
		// sent.
		assertTrue(stored.get("secret").startsWith("ENC"));
		assertEquals("s3cret", EncrypterDecryptorUtil.getCipher().decrypt(stored.get("secret")));

		// The description "Jeopardy" is refused with 400, and the reason is given in the
		// ExceptionCause header.
		HttpResponse<String> wrong = call(mode, "POST", "configuration/jeopardy", add("Jeopardy", ""), "tenantID", "t1");
		assertEquals(400, wrong.statusCode());
		assertEquals("Invalid App Description for application jeopardy", wrong.headers().firstValue("ExceptionCause").get());
		// An unknown application is refused with a reason that names it.
		assertEquals("Application nosuch doesn't exist", call(mode, "POST", "configuration/nosuch", add("x", ""),
				"tenantID", "t1").headers().firstValue("ExceptionCause").get());
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void getAnswersAllPropertiesOrTheSharedOnesPlusTheTenantsOwn(String mode) throws Exception {
		fresh(mode, "aopd");
		// An empty application answers 404.
		assertEquals(404, call(mode, "GET", "configuration/aopd", null).statusCode());
		fresh(mode, "aopd", "shared", "t1##limit", "t2##limit");
		String all = "shared,t1##limit,t2##limit";
		assertEquals(all, keysOf(call(mode, "GET", "configuration/aopd", null)));
		// An Api-Key header doesn't narrow the answer on this mode.
		assertEquals(all, keysOf(call(mode, "GET", "configuration/aopd", null, "Api-Key", "any")));

		// The token for tenant t1 stays valid for one minute; on the secure API mode only the
		// shared keys and t1's own keys are returned.
		SignInServiceStandIn.addToken(mode, "get-t1", "t1", System.currentTimeMillis() + 60_000);
		assertEquals("shared,t1##limit",
				keysOf(call(mode + TestApp.SECURE_API, "GET", "configuration/aopd", null, "Authorization", "Bearer get-t1")));

		// Ten PUTs of an empty list for tenant t1, with a check after each, show that the tenant's
		// keys stay in place.
		for (int i = 0; i < 10; i++) {
			assertEquals(202, call(mode, "PUT", "configuration/aopd", "[]", "tenantID", "t1").statusCode());
			assertEquals(all, keysOf(call(mode, "GET", "configuration/aopd", null)), "tenant t1 carried over");
		}
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void updateAndDeleteChangeWhatAFollowingGetShows(String mode) throws Exception {
		// old is given a value that doesn't fit Number and is then deleted, so only days and mode
		// are left, with their new values.
		fresh(mode, "archival", "days", "mode", "old");
		assertEquals(202, call(mode, "PUT", "configuration/archival", "[{\"propName\":\"days\",\"value\":\"7\",\"valueType\":\"Number\"},"
				+ "{\"propName\":\"mode\",\"value\":\"fast\",\"valueType\":\"String\"},"
				+ "{\"propName\":\"old\",\"value\":\"x\",\"valueType\":\"Number\"}]", "tenantID", "t1").statusCode());
		assertEquals(202, call(mode, "DELETE", "configuration/archival", "[\"old\"]", "tenantID", "t1").statusCode());
		JSONArray shown = new JSONObject(call(mode, "GET", "configuration/archival", null).body()).getJSONArray("collection");
		assertEquals("days=7,mode=fast", shown.toList().stream().map(p -> ((Map<?, ?>) p).get("key") + "=" + ((Map<?, ?>) p).get("value"))
				.sorted().collect(Collectors.joining(",")));
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void uploadedFilesComeBackInAZip(String mode) throws Exception {
		// Each file goes in its own multipart request with the boundary XyZ and CRLF line ends.
		for (String[] file : new String[][] {{"a.properties", "alpha=1"}, {"b.xml", "<b/>"}}) {
			String part = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file[0]
					+ "\"\r\nContent-Type: text/plain\r\n\r\n" + file[1] + "\r\n--XyZ--\r\n";
			assertEquals(202, call(mode, "POST", "configuration/uploadConfigFile/migration", part, "tenantID", "t1",
					"Content-Type", "multipart/form-data; boundary=XyZ").statusCode());
		}
		// Reads the reply as bytes, because it is a zip archive.
		HttpResponse<byte[]> zip = CLIENT.send(HttpRequest.newBuilder(URI.create(TestApp.url(mode) + "/v1/configfiles/migration"))
				.build(), HttpResponse.BodyHandlers.ofByteArray());
		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
			// Reads each entry to its end before moving on, keyed by its name.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.put(entry.getName(), new String(in.readAllBytes()));
			}
		}
		assertEquals(Map.of("a.properties", "alpha=1", "b.xml", "<b/>"), entries);
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void replicatesTheDefaultTenantsPropertiesOnce(String mode, CapturedOutput output) throws Exception {
		ConfigWriter store = TestApp.store(mode);
		// Removes every default-tenant property first, so the first call finds none and answers
		// 404.
		store.getTenantProperties("default").forEach(p -> store.deleteApplicationProperties(p.getApplication(), List.of(p.getKey())));
		// A tenant name taken from nanoTime, so earlier runs leave nothing for it.
		String tenant = "r" + System.nanoTime();
		HttpResponse<String> none = call(mode, "POST", "configuration/replicateTenantProperties", null, "tenantID", tenant);
		assertEquals(404, none.statusCode());
		assertEquals("No tenant Properties for default tenant default is found.", none.headers().firstValue("ExceptionCause").get());

		// catalog has only a default value; tmf has a default value and the tenant's own value,
		// which is then set to "mine".
		fresh(mode, "catalog", "default##region");
		fresh(mode, "tmf", "default##retries", tenant + "##retries");
		store.updateApplicationProperties("tmf", Map.of(tenant + "##retries", "mine"));
		// Two calls: the first copies region, since retries already exists (1 of 2); the second
		// finds all 2 present; the log lines checked below report both.
		for (int call = 0; call < 2; call++) {
			assertEquals(202, call(mode, "POST", "configuration/replicateTenantProperties", null, "tenantID", tenant).statusCode());
		}
		assertEquals("v", values(store, "catalog").get(tenant + "##region"));
		// The tenant's own value is kept and not overwritten by the default.
		assertEquals("mine", values(store, "tmf").get(tenant + "##retries"));
		assertTrue(output.getOut().contains("Out of 2 tenant properties, 1 is/are already available for tenant " + tenant + "."));
		assertTrue(output.getOut().contains("All 2 tenant properties are already available for tenant " + tenant + "."));
		// Removes the default-tenant properties again so other tests don't find them.
		store.getTenantProperties("default").forEach(p -> store.deleteApplicationProperties(p.getApplication(), List.of(p.getKey())));
	}
}
