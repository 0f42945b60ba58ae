/*
 * Checks the redis health component in two ways. Through the actuator of the program started in
 * Redis mode it must be UP. Called directly on a RedisHealthIndicator whose connection points at a
 * port with no listener, it must be DOWN. In both cases the details hold only clusterEnabled
 * false.
 */
package com.tibco.fom.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tibco.fom.bootstrap.TestApp;
import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;

class RedisHealthIndicatorTest {

	@Test
	void redisIsUpWithoutClusterAndDownWhereNothingListens() throws Exception {
		String health = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestApp.url(TestApp.REDIS)
				+ "/actuator/health")).build(), HttpResponse.BodyHandlers.ofString()).body();
		JSONObject redis = new JSONObject(health).getJSONObject("components").getJSONObject("redis");
		assertEquals("{\"details\":{\"clusterEnabled\":false},\"status\":\"UP\"}", redis.toString());

		int nothingListens;
		// Binding port 0 takes a free port, and closing the socket at once leaves nothing
		// listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			nothingListens = socket.getLocalPort();
		}
		Health down = new RedisHealthIndicator(new JedisConnectionProxy("127.0.0.1", String.valueOf(nothingListens),
				false, null, null)).health();
		assertEquals(Status.DOWN, down.getStatus());
		assertEquals(Map.of("clusterEnabled", false), down.getDetails());
	}
}
