/*
 * Checks /ConfiguratorManager.do in both storage modes. It covers login replies for wrong, partial
 * and right credentials, a fresh session id on login, logout, and the edit lock held by one admin
 * session at a time. It also covers switching the edited application and the older URL without
 * .do. Each HttpClient keeps its own cookies and so acts as a separate session; the older
 * /AddonPluginInstaller servlet answers logout without a session and an empty body with one. The
 * application switch leaves a static field set, which the @AfterAll method clears.
 */
package com.tibco.mdm.configurator.modules.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fom.bootstrap.TestApp;
import com.tibco.fom.signin.SignInServiceStandIn;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.test.util.ReflectionTestUtils;

/** Login, logout, the edit lock and the older URL of /ConfiguratorManager.do. */
class ConfiguratorMngrControllerTest {

	/**
	 * Exact body answered to any request made without a logged-in session.
	 */
	private static final String EXPIRED = "{\"level\":\"info\",\"success\":false,\"message\":\"Session Expired\",\"type\":\"logout\"}";

	private static String post(HttpClient client, String storage, String path, String... nameValues) throws Exception {
		return TestApp.post(client, storage, path, nameValues).body();
	}

	/**
	 * Gives each client its own CookieManager, so its session cookie persists between its requests
	 * and is never shared with other clients.
	 */
	private static HttpClient newClient() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	@AfterAll
	static void editNoLongerTheNewApp() {
		// PluginsHandler keeps the edited file in a static field; clearing it keeps later test
		// classes from editing the application switched to here.
		ReflectionTestUtils.setField(PluginsHandler.class, "MQ_CONFIG_FILE", null);
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void logsInWithTheUsersOfTheStoreAndTheOlderServletsAcceptTheSession(String mode) throws Exception {
		TestApp.start(mode);
		// Adds b_user, with password right and role USER, to the store of this mode.
		SignInServiceStandIn.addUser(mode, "b_user", "right", "USER");
		HttpClient client = newClient();
		assertEquals("logout", post(client, mode, "/AddonPluginInstaller", "function", "none"));
		assertEquals("Wrong user name or password.", new JSONObject(post(client, mode, "/ConfiguratorManager.do",
				"action", "login", "userName", "b_user", "password", "wrong")).getString("message"));
		assertEquals("Enter a user name and a password.", new JSONObject(post(client, mode, "/ConfiguratorManager.do",
				"action", "login", "userName", "b_user")).getString("message"));
		// Failed logins open no session, so this request is still answered as expired.
		assertEquals(EXPIRED, post(client, mode, "/ConfiguratorManager.do", "action", "cluster"));

		JSONObject login = new JSONObject(post(client, mode, "/ConfiguratorManager.do", "action", "login", "userName",
				"b_user", "password", "right"));
		assertTrue(login.getBoolean("success"), login.toString());
		assertEquals("", post(client, mode, "/AddonPluginInstaller", "function", "none"));
		assertTrue(new JSONObject(post(client, mode, "/ConfiguratorManager.do", "action", "cluster")).getBoolean("success"));
		// A USER session is neither admin nor allowed to edit.
		assertEquals("{\"isRoleAdmin\":false,\"isEditEnabled\":false}", new JSONObject(post(client, mode,
				"/ConfiguratorManager.do", "action", "editStatus")).getJSONObject("message").toString());

		assertTrue(new JSONObject(post(client, mode, "/ConfiguratorManager.do", "action", "logout")).getBoolean("success"));
		assertEquals(EXPIRED, post(client, mode, "/ConfiguratorManager.do", "action", "cluster"));
		assertEquals("logout", post(client, mode, "/AddonPluginInstaller", "function", "none"));
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void oneAdminSessionHoldsTheEditLockUntilItFreesIt(String mode) throws Exception {
		HttpClient first = TestApp.loggedIn(mode, "b_admin", "ADMIN");
		HttpClient second = TestApp.loggedIn(mode, "b_admin", "ADMIN");
		String[] status = {"action", "editStatus"};
		try {
			// The first session to ask for the edit status takes the lock, so the order of these
			// two calls matters.
			assertTrue(new JSONObject(post(first, mode, "/ConfiguratorManager.do", status)).getJSONObject("message").getBoolean("isEditEnabled"));
			assertEquals("{\"isRoleAdmin\":true,\"isEditEnabled\":false}", new JSONObject(post(second, mode,
					"/ConfiguratorManager.do", status)).getJSONObject("message").toString());
			// deleteLockEntery frees the lock, and its reply still reports editing enabled for
			// this session.
			assertTrue(new JSONObject(post(first, mode, "/ConfiguratorManager.do", "action", "deleteLockEntery"))
					.getJSONObject("message").getBoolean("isEditEnabled"));
			assertTrue(new JSONObject(post(second, mode, "/ConfiguratorManager.do", status)).getJSONObject("message").getBoolean("isEditEnabled"));
		} finally {
			// Both sessions free the lock whatever happened above, so later tests in the same mode
			// find it free.
			post(first, mode, "/ConfiguratorManager.do", "action", "deleteLockEntery");
			post(second, mode, "/ConfiguratorManager.do", "action", "deleteLockEntery");
		}
	}

	@Test
	void aLoginTakesANewSessionIdAndOnlyALoggedInSessionSwitchesTheApplication() throws Exception {
		String mode = TestApp.RELATIONAL;
		TestApp.start(mode);
		SignInServiceStandIn.addUser(mode, "b_user", "right", "USER");
		CookieManager cookies = new CookieManager();
		HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
		assertEquals("logout", post(client, mode, "/AddonPluginInstaller", "function", "none"));
		// This is the session cookie set by the request made before login.
		String before = cookies.getCookieStore().getCookies().get(0).getValue();
		assertTrue(new JSONObject(post(client, mode, "/ConfiguratorManager.do", "action", "login", "userName", "b_user",
				"password", "right")).getBoolean("success"));
		// After login the cookie holds a different session id.
		assertNotEquals(before, cookies.getCookieStore().getCookies().get(0).getValue());
		assertEquals("", post(client, mode, "/AddonPluginInstaller", "function", "none"));

		String edited = PluginsHandler.getMQ_CONFIG_FILE();
		// A client without a session asks to switch to b_other; the expired reply and the
		// unchanged file show that switching needs a logged-in session.
		assertEquals(EXPIRED, post(newClient(), mode, "/ConfiguratorManager.do", "action", "loadSessionConfigDoc", "path",
				"b_other"));
		assertEquals(edited, PluginsHandler.getMQ_CONFIG_FILE());
	}

	@Test
	void switchesTheApplicationEditedAndAnswersAtTheOlderUrl() throws Exception {
		HttpClient client = TestApp.loggedIn(TestApp.RELATIONAL, "b_user", "USER");
		String mode = TestApp.RELATIONAL;
		// The URL without .do answers the same actions as the .do one.
		assertEquals("Configurator", new JSONObject(post(client, mode, "/ConfiguratorManager", "action", "getCategory",
				"serverName", "common", "visibility", "Basic")).getJSONObject("message").getJSONArray("categories")
				.getJSONObject(0).getString("name"));
		assertTrue(new JSONObject(post(client, mode, "/ConfiguratorManager", "action", "loadSessionConfigDoc", "path",
				"b_new")).getBoolean("success"));
		// The cluster reply names b_new as the application now being edited.
		assertEquals("b_new", new JSONObject(post(client, mode, "/ConfiguratorManager.do", "action", "cluster"))
				.getJSONObject("message").getString("current"));

		for (String path : new String[] {"/ConfiguratorManager", "/ConfiguratorManager.do"}) {
			HttpResponse<String> get = client.send(HttpRequest.newBuilder(URI.create(TestApp.url(mode) + path)).build(),
					HttpResponse.BodyHandlers.ofString());
			// A GET on either URL gets a success reply with an empty message and type GET.
			assertEquals("{\"level\":\"info\",\"success\":true,\"message\":{},\"type\":\"GET\"}", get.body());
		}
	}
}
