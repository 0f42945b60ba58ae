package com.tibco.fom.bootstrap;

import com.tibco.fom.spring.config.FOSConfiguratorContextBeans;

import com.tibco.fom.signin.SignInServiceStandIn;
import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;
import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;
import com.tibco.om.configtransform.ConfigWriter;
import com.tibco.om.configtransform.DBConfigWriter;
import com.tibco.om.configtransform.redis.RedisConfigWriter;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * Starts the program as FOSConfiguratorApp.main joins it, once per storage mode and test run, on a free port,
 * with the tests' TIBCO_OM_HOME (src/test/resources/test-om-home) and an empty MQ_HOME under target/.
 */
public final class TestApp {

	public static final String RELATIONAL = "Relational";
	public static final String REDIS = "Redis";
	/** Appended to a storage mode: that start has enableSecureAPI=true. */
	public static final String SECURE_API = " secureAPI";

	/**
	 * One context per storage-mode string, kept for the JVM; this class never closes them.
	 */
	private static final Map<String, ConfigurableApplicationContext> RUNNING = new HashMap<>();

	private TestApp() {
	}

	/**
	 * Points TIBCO_OM_HOME and MQ_HOME at the test settings; returns MQ_HOME. The first call makes the tests' database
	 * afresh, and keeps Redis' CGR:* keys aside until the tests end, when it puts them back.
	 */
	public static synchronized File homes() {
		// Only the call that finds TIBCO_OM_HOME unset resets the database and sets Redis keys
		// aside; later calls skip all of it.
		if (System.getProperty("TIBCO_OM_HOME") == null) {
			System.setProperty("TIBCO_OM_HOME", new File("src/test/resources/test-om-home").getAbsolutePath());
			// The instance is not kept; it is built so the settings are loaded before
			// getConfigDbProperties is read.
			new FOSConfiguratorProperty();
			Properties settings = FOSConfiguratorProperty.getConfigDbProperties();
			String url = settings.getProperty("configDBUrl");
			// Connects to the server's postgres database, since a database cannot be dropped from
			// a session on itself. With configDBUrl ending in ":5432/omdb", this connects to
			// ":5432/postgres" and recreates omdb. Anything after the last '/' is taken as the
			// name.
			try (Connection server = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/')) + "/postgres",
					settings.getProperty("configDBUser"), settings.getProperty("configDBPassword"));
					Statement sql = server.createStatement()) {
				// WITH (FORCE) ends other sessions on the database first, so the drop works even
				// when a previous run left connections open.
				sql.execute("DROP DATABASE IF EXISTS " + url.substring(url.lastIndexOf('/') + 1) + " WITH (FORCE)");
				sql.execute("CREATE DATABASE " + url.substring(url.lastIndexOf('/') + 1));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			Map<String, byte[]> kept = new HashMap<>();
			Map<String, Long> expiries = new HashMap<>();
			try (Jedis redis = redis()) {
				for (String key : redis.keys("CGR:*")) {
					kept.put(key, redis.dump(key));
					// pttl is -1 for a key without expiry; it is clamped to 0, which restore takes
					// as no expiry.
					expiries.put(key, Math.max(0, redis.pttl(key)));
					redis.del(key);
				}
			}
			// Deletes the keys the tests wrote before restoring, because restore refuses a key
			// that already exists. This only runs on a normal JVM exit.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try (Jedis redis = redis()) {
					redis.keys("CGR:*").forEach(redis::del);
					kept.forEach((key, value) -> redis.restore(key, expiries.get(key), value));
				}
			}));
		}
		// Checked separately, so an MQ_HOME given from outside is kept.
		if (System.getProperty("MQ_HOME") == null) {
			File mqHome = new File("target/test-mq-home").getAbsoluteFile();
			mqHome.mkdirs();
			System.setProperty("MQ_HOME", mqHome.getPath());
		}
		return new File(System.getProperty("MQ_HOME"));
	}

	private static Jedis redis() {
		Properties settings = FOSConfiguratorProperty.getConfigDbProperties();
		return new Jedis(settings.getProperty("adminRedisHost"), Integer.parseInt(settings.getProperty("adminRedisPort")));
	}

	public static synchronized ConfigurableApplicationContext start(String storage) {
		// Each mode string starts once. "Redis" and "Redis secureAPI" are separate programs. The
		// method is synchronized, so two tests cannot start the same mode twice.
		return RUNNING.computeIfAbsent(storage, mode -> {
			homes();
			// Strips the suffix: "Redis secureAPI" becomes "Redis". The finally clears it, so it
			// only affects this fetch.
			System.setProperty("pluggableCache_storage", mode.replace(SECURE_API, ""));
			Properties properties;
			try {
				properties = new FOSConfiguratorProperty().fetchConfigProperties();
			} finally {
				System.clearProperty("pluggableCache_storage");
			}
			// Port 0 lets the server pick a free port; url() reads it back from local.server.port.
			properties.put("server.port", "0");
			if (mode.endsWith(SECURE_API)) {
				properties.put("enableSecureAPI", "true");
			}
			SpringApplication application = new SpringApplication(FOSConfiguratorApp.class,
					FOSConfiguratorInitializer.class, FOSConfiguratorContextBeans.class);
			// Default properties have the lowest precedence, so system properties and other
			// sources Spring finds override them.
			application.setDefaultProperties(properties);
			return application.run();
		});
	}

	/** The store of the test settings, outside Spring. */
	public static ConfigWriter store(String storage) {
		homes();
		// Anything but exactly REDIS, including "Redis secureAPI", gets the relational writer.
		if (!storage.equals(REDIS)) {
			return new DBConfigWriter();
		}
		return new RedisConfigWriter(repository());
	}

	/** The Redis content of the test settings (keys CGR:*), outside Spring. */
	public static ConfiguratorContentRepository repository() {
		Properties settings = FOSConfiguratorProperty.getConfigDbProperties();
		return new ConfiguratorContentRepository(new JedisConnectionProxy(settings.getProperty("adminRedisHost"),
				settings.getProperty("adminRedisPort"), false, null, null), "CGR");
	}

	/** The base URL of the program started in that storage mode. */
	public static String url(String storage) {
		return "http://localhost:" + start(storage).getEnvironment().getProperty("local.server.port");
	}

	/** A client whose session logged in on /ConfiguratorManager.do as a user the sign-in stand-in stored. */
	public static HttpClient loggedIn(String storage, String userName, String role) throws Exception {
		start(storage);
		// The password is "secret-" plus the user name, matching the login below.
		SignInServiceStandIn.addUser(storage, userName, "secret-" + userName, role);
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String reply = post(client, storage, "/ConfiguratorManager.do", "action", "login", "userName", userName,
				"password", "secret-" + userName).body();
		// Success is detected in the reply text; a failed login throws with the whole reply.
		if (!reply.contains("\"success\":true")) {
			throw new IllegalStateException("login failed: " + reply);
		}
		return client;
	}

	/** POSTs form parameters, given as name, value, name, value... */
	public static HttpResponse<String> post(HttpClient client, String storage, String path, String... nameValues)
			throws Exception {
		StringBuilder form = new StringBuilder();
		// Expects an even count; an odd one fails with ArrayIndexOutOfBoundsException on the last
		// name. For example, ("action", "login", "userName", "a b") gives
		// action=login&userName=a+b.
		for (int i = 0; i < nameValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
		}
		return client.send(HttpRequest.newBuilder(URI.create(url(storage) + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}
}
