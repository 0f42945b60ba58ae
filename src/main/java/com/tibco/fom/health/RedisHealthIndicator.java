/*
 * Turns the string result of a Redis connection check into a Spring Boot health status, and adds
 * whether cluster mode is enabled as a detail.
 */
package com.tibco.fom.health;

import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;

public class RedisHealthIndicator implements HealthIndicator {

	private final JedisConnectionProxy jedisConnectionProxy;

	public RedisHealthIndicator(JedisConnectionProxy jedisConnectionProxy) {
		this.jedisConnectionProxy = jedisConnectionProxy;
	}

	@Override
	public Health health() {

		// The check result must not be null, because the comparisons below call equalsIgnoreCase
		// on it.
		final String connectionStatus = jedisConnectionProxy.validateRedisConnection();
		Status status = null;
		if (connectionStatus.equalsIgnoreCase("UP")) {
			status = Status.UP;
		} else if (connectionStatus.equalsIgnoreCase("DOWN")) {
			status = Status.DOWN;

		} else {
			// Any value other than UP or DOWN (case-insensitive) becomes a custom status with code
			// "Partially UP", and the raw check result becomes its description.
			status = new Status("Partially UP", connectionStatus);
		}
		return new Health.Builder(status).withDetail("clusterEnabled", jedisConnectionProxy.getClusterEnabled())
				.build();
	}

}
