/*
 * Plain stand-in for FOM's sign-in service, which is not rebuilt here. That service keeps the users and the
 * tokens it issues in the configuration store, where the configurator reads them; this stand-in only puts a user
 * or a token there, for tries and tests:
 *   PostgreSQL: tables fom_user (user_name, password, role) and fom_token (token, tenant_id, expires_at);
 *   Redis: hashes CGR:USER:<name> (password, role) and CGR:TOKEN:<token> (tenantId, expiresAt).
 * A password is kept as the hex SHA-256 of its text; expires_at is in epoch milliseconds.
 * The store is the one $TIBCO_OM_HOME/config/configDBrepo.properties names. From the command line:
 *   java -DTIBCO_OM_HOME=... -cp <classpath> com.tibco.fom.signin.SignInServiceStandIn Relational|Redis user NAME PASSWORD ROLE
 *   java -DTIBCO_OM_HOME=... -cp <classpath> com.tibco.fom.signin.SignInServiceStandIn Relational|Redis token TOKEN TENANT SECONDS
 */
package com.tibco.fom.signin;

import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;
import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

public final class SignInServiceStandIn {

	private SignInServiceStandIn() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 5 && args[1].equals("user")) {
			addUser(args[0], args[2], args[3], args[4]);
		} else if (args.length == 5 && args[1].equals("token")) {
			addToken(args[0], args[2], args[3], System.currentTimeMillis() + Long.parseLong(args[4]) * 1000);
		} else {
			System.err.println("usage: Relational|Redis user NAME PASSWORD ROLE | Relational|Redis token TOKEN TENANT SECONDS");
			System.exit(2);
		}
	}

	public static String hash(String password) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public static void addUser(String storage, String name, String password, String role) throws Exception {
		store(storage, "INSERT INTO fom_user (user_name, password, role) VALUES (?, ?, ?) ON CONFLICT (user_name)"
				+ " DO UPDATE SET password = EXCLUDED.password, role = EXCLUDED.role", "USER:" + name,
				new String[] {name, hash(password), role}, Map.of("password", hash(password), "role", role));
	}

	public static void addToken(String storage, String token, String tenantId, long expiresAt) throws Exception {
		store(storage, "INSERT INTO fom_token (token, tenant_id, expires_at) VALUES (?, ?, ?) ON CONFLICT (token)"
				+ " DO UPDATE SET tenant_id = EXCLUDED.tenant_id, expires_at = EXCLUDED.expires_at", "TOKEN:" + token,
				new Object[] {token, tenantId, expiresAt}, Map.of("tenantId", tenantId, "expiresAt", String.valueOf(expiresAt)));
	}

	private static void store(String storage, String sql, String redisKey, Object[] row, Map<String, String> hash)
			throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("TIBCO_OM_HOME") + "/config/configDBrepo.properties")) {
			settings.load(in);
		}
		if (storage.equalsIgnoreCase("Redis")) {
			new ConfiguratorContentRepository(new JedisConnectionProxy(settings.getProperty("adminRedisHost"),
					settings.getProperty("adminRedisPort"), false, null, null), "CGR").putHash(redisKey, hash);
			return;
		}
		try (Connection connection = DriverManager.getConnection(settings.getProperty("configDBUrl"),
				settings.getProperty("configDBUser"), settings.getProperty("configDBPassword", ""));
				Statement ddl = connection.createStatement();
				PreparedStatement insert = connection.prepareStatement(sql)) {
			ddl.execute("CREATE TABLE IF NOT EXISTS fom_user (user_name VARCHAR(255) PRIMARY KEY, password TEXT, role VARCHAR(64))");
			ddl.execute("CREATE TABLE IF NOT EXISTS fom_token (token VARCHAR(2048) PRIMARY KEY, tenant_id VARCHAR(255),"
					+ " expires_at BIGINT)");
			for (int i = 0; i < row.length; i++) {
				insert.setObject(i + 1, row[i]);
			}
			insert.executeUpdate();
		}
	}
}
