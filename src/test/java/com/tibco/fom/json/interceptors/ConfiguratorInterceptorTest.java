package com.tibco.fom.json.interceptors;

import static com.tibco.mdm.configurator.modules.controllers.UploadConfigFilesControllerTest.call;
import static com.tibco.mdm.configurator.modules.controllers.UploadConfigFilesControllerTest.empty;
import static com.tibco.mdm.configurator.modules.controllers.UploadConfigFilesControllerTest.fresh;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fom.bootstrap.FOSConfiguratorProperty;
import com.tibco.fom.bootstrap.TestApp;
import com.tibco.fom.signin.SignInServiceStandIn;
import com.tibco.om.configtransform.ConfigWriter;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** RequestAuthenticator and EditLockAdapter in front of /v1, in both storage modes. */
class ConfiguratorInterceptorTest {

	@AfterAll
	static void emptyTheApplications() throws Exception {
		// Empties both applications these tests write, so later test classes start without their
		// content.
		empty("omsui", "dataservice");
	}

	/**
	 * A refused request comes back as status 500 with the reason in the body, and the body is
	 * passed as the failure message.
	 */
	static void assertRefused(String reason, HttpResponse<String> reply) {
		assertEquals(500, reply.statusCode());
		assertTrue(reply.body().contains(reason), reply.body());
	}

	/** The Api-Key header for a secret: base64 of its SHA-256 hex, then ":". */
	static String apiKey(String secret) throws Exception {
		return Base64.getEncoder().encodeToString((SignInServiceStandIn.hash(secret) + ":").getBytes(StandardCharsets.UTF_8));
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void passesATenantAnApiKeyOrAValidTokenAndRefusesTheRest(String mode) throws Exception {
		fresh(mode, "omsui", "shared");
		// On the plain start, a PUT without a tenantID header is refused even though the body is
		// valid.
		assertRefused("Tenant id not found.", call(mode, "PUT", "configuration/omsui", "[]"));

		// Adding SECURE_API to the mode name gives a separate start with enableSecureAPI true.
		String secure = mode + TestApp.SECURE_API;
		// Only the key built from sample-api-secret passes. A key from another secret, or no
		// header at all, is refused.
		assertEquals(200, call(secure, "GET", "configuration/omsui", null, "Api-Key", apiKey("sample-api-secret")).statusCode());
		assertRefused("Unauthorized Request", call(secure, "GET", "configuration/omsui", null, "Api-Key", apiKey("other")));
		assertRefused("Unauthorized Request", call(secure, "GET", "configuration/omsui", null));

		// Both tokens belong to tenant t1. One expires a minute from now and the other expired a
		// second ago.
		SignInServiceStandIn.addToken(mode, "auth-valid", "t1", System.currentTimeMillis() + 60_000);
		SignInServiceStandIn.addToken(mode, "auth-expired", "t1", System.currentTimeMillis() - 1_000);
		// A valid bearer token lets the PUT through with 202 and no tenantID header.
		assertEquals(202, call(secure, "PUT", "configuration/omsui", "[]", "Authorization", "Bearer auth-valid").statusCode());
		assertRefused("Invalid token", call(secure, "PUT", "configuration/omsui", "[]", "Authorization", "Bearer auth-unknown"));
		assertRefused("Token expired", call(secure, "GET", "configuration/omsui", null, "Authorization", "Bearer auth-expired"));
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void aChangeWaitsWhileAnotherSessionHoldsTheEditLock(String mode) throws Exception {
		fresh(mode, "dataservice", "shared");
		HttpClient ui = TestApp.loggedIn(mode, "locker", "ADMIN");
		try {
			// isEditEnabled true means this UI session now holds the edit lock.
			assertTrue(TestApp.post(ui, mode, "/ConfiguratorManager.do", "action", "editStatus").body()
					.contains("\"isEditEnabled\":true"));
			// The PUT comes from a different client that has no session, so the lock blocks it.
			assertRefused("Lock is aquired by another user, Max wait 10 Minutes.",
					call(mode, "PUT", "configuration/dataservice", "[]", "tenantID", "t1"));
			// Reads still pass while the lock is held.
			assertEquals(200, call(mode, "GET", "configuration/dataservice", null).statusCode());
		} finally {
			// Frees the lock even if an assertion failed, so the PUTs below and other tests are
			// not blocked.
			TestApp.post(ui, mode, "/ConfiguratorManager.do", "action", "deleteLockEntery");
		}
		// Malformed JSON gets 400 once the lock is free.
		assertEquals(400, call(mode, "PUT", "configuration/dataservice", "[{bad", "tenantID", "t1").statusCode());
		assertEquals(202, call(mode, "PUT", "configuration/dataservice", "[]", "tenantID", "t1").statusCode());

		// Leaving out the application name gives 404 instead of a refusal.
		HttpResponse<String> noApplication = call(mode, "POST", "configuration/", null, "tenantID", "t1");
		assertEquals(404, noApplication.statusCode());
		assertTrue(noApplication.body().contains("applicationid not found."));
	}

	@ParameterizedTest
	@ValueSource(strings = {TestApp.RELATIONAL, TestApp.REDIS})
	void anEditLockOlderThanTenMinutesIsFree(String mode) throws Exception {
		// Starts the program in this mode before a lock is written around it.
		TestApp.start(mode);
		if (mode.equals(TestApp.REDIS)) {
			// Stores an edit lock for the session gone, then waits briefly before the acquire
			// below.
			TestApp.repository().set("EDITLOCK", "gone", 1, false);
			Thread.sleep(10);
		} else {
			Properties settings = FOSConfiguratorProperty.getConfigDbProperties();
			try (Connection db = DriverManager.getConnection(settings.getProperty("configDBUrl"), settings.getProperty("configDBUser"), "");
					PreparedStatement stale = db.prepareStatement("INSERT INTO configurator_edit_lock VALUES (1, 'gone', ?)"
							+ " ON CONFLICT (lock_id) DO UPDATE SET session_id = 'gone', acquired_at = EXCLUDED.acquired_at")) {
				// Acquired one millisecond past the lock limit: now − EDIT_LOCK_MILLIS − 1.
				stale.setLong(1, System.currentTimeMillis() - ConfigWriter.EDIT_LOCK_MILLIS - 1);
				stale.executeUpdate();
			}
		}
		ConfigWriter store = TestApp.store(mode);
		// s1 gets the lock even though gone still has an entry, and the release by its own holder
		// returns true.
		assertTrue(store.acquireEditLock("s1"));
		assertTrue(store.releaseEditLock("s1"));
	}
}
