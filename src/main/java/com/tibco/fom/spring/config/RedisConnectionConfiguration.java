/*
 * Spring fills each field from the program's properties when the context starts, using the text
 * after the colon when a property is missing. Callers then read the values through the getters.
 * The port and the cluster flag stay as text, while the pool settings are converted to boolean,
 * int or long as they are bound. A pool value that cannot be converted fails the context at
 * startup rather than at first use.
 */
package com.tibco.fom.spring.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * The Redis connection settings, from the program's properties (adminRedisHost, adminRedisPort and
 * redisClusterEnabled as in configDBrepo.properties; redis.pool.* for the pool), with defaults.
 * Only Redis mode reads them.
 */
@Configuration
public class RedisConnectionConfiguration {

    @Value("${adminRedisHost:}")
    private String adminHost;

    /**
     * Kept as a String, so a non-numeric value binds without error here and only fails where a
     * caller parses it.
     */
    @Value("${adminRedisPort:6379}")
    private String adminPort;

    /**
     * Also kept as text; whoever reads it decides what counts as enabled.
     */
    @Value("${redisClusterEnabled:false}")
    private String redisClusterEnabled;

    @Value("${redis.pool.lifo:true}")
    private boolean lifo;

    @Value("${redis.pool.testOnBorrow:false}")
    private boolean testOnBorrow;

    @Value("${redis.pool.testOnReturn:false}")
    private boolean testOnReturn;

    /**
     * The field and getter say "blocked" while the property key says "block"; the configuration
     * file must use the key spelling.
     */
    @Value("${redis.pool.blockWhenExhausted:true}")
    private boolean blockedWhenExhausted;

    /**
     * The defaults give maxIdle 8, minIdle 0 and maxTotal 8. Nothing in this class checks that
     * minIdle ≤ maxIdle ≤ maxTotal when they are overridden.
     */
    @Value("${redis.pool.maxIdle:8}")
    private int maxIdle;

    @Value("${redis.pool.minIdle:0}")
    private int minIdle;

    @Value("${redis.pool.maxTotal:8}")
    private int maxTotal;

    @Value("${redis.pool.testWhileIdle:true}")
    private boolean testWhileIdle;

    @Value("${redis.pool.numTestsPerEvictionRun:-1}")
    private int numTestsPerEvictionRun;

    @Value("${redis.pool.jmxEnabled:false}")
    private boolean jmxEnabled;

    /**
     * 60000 ms is one minute.
     */
    @Value("${redis.pool.minEvictableIdleTimeMillis:60000}")
    private long minEvictableIdleTimeMillis;

    @Value("${redis.pool.softMinEvictableIdleTimeMillis:-1}")
    private long softMinEvictableIdleTimeMillis;

    /**
     * 30000 ms is half a minute.
     */
    @Value("${redis.pool.timeBetweenEvictionRunsMillis:30000}")
    private long timeBetweenEvictionRunsMillis;

    public String getAdminHost() {
        return adminHost;
    }

    public String getAdminPort() {
        return adminPort;
    }

    public String getRedisClusterEnabled() {
        return redisClusterEnabled;
    }

    public boolean isLifo() {
        return lifo;
    }

    public boolean isTestOnBorrow() {
        return testOnBorrow;
    }

    public boolean isTestOnReturn() {
        return testOnReturn;
    }

    public boolean isBlockedWhenExhausted() {
        return blockedWhenExhausted;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public int getMinIdle() {
        return minIdle;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public boolean isTestWhileIdle() {
        return testWhileIdle;
    }

    public int getNumTestsPerEvictionRun() {
        return numTestsPerEvictionRun;
    }

    public boolean isJmxEnabled() {
        return jmxEnabled;
    }

    public long getMinEvictableIdleTimeMillis() {
        return minEvictableIdleTimeMillis;
    }

    public long getSoftMinEvictableIdleTimeMillis() {
        return softMinEvictableIdleTimeMillis;
    }

    public long getTimeBetweenEvictionRunsMillis() {
        return timeBetweenEvictionRunsMillis;
    }
}
