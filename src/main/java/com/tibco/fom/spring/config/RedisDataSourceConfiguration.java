/*
 * Creates the Redis connection bean when pluggableCache_storage equals Redis, using settings held
 * in the injected RedisConnectionConfiguration. jedisCluster resolves the host, port and cluster
 * flag, then hands the proxy two pool configurations that the two private helpers build from the
 * same settings. Each helper makes a new object on every call, so the two configurations share no
 * state.
 */
package com.tibco.fom.spring.config;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;

/**
 * The Class RedisDataSourceConfiguration which defines the bean for Jedis Cluster.
 */
@Configuration
@ConditionalOnProperty(name = "pluggableCache_storage", havingValue = "Redis")
public class RedisDataSourceConfiguration {

    /**
     * getClass() gives the runtime class. For a Spring-enhanced configuration class this may be a
     * generated subclass, so the logger name can differ from this class name.
     */
    private final AFFLogger logger = AFFLoggerFactory
            .getLogger(getClass());

    @Autowired
    private RedisConnectionConfiguration redisConnectionConfiguration;

    /**
     * Redis connection bean.
     *
     * @return the Jedis connection proxy
     */
    @Bean
    public JedisConnectionProxy jedisCluster() {
        final String redisHost = redisConnectionConfiguration.getAdminHost();
        final String redisPort = redisConnectionConfiguration.getAdminPort();
        final String redisClusterEnabledDefault = redisConnectionConfiguration.getRedisClusterEnabled();

        // A JVM system property under the proxy's REDIS_CLUSTER_ENABLED key overrides the
        // configured value. When neither is set, the result is null.
        final String redisClusterEnabled = System.getProperty(JedisConnectionProxy.REDIS_CLUSTER_ENABLED, redisClusterEnabledDefault);
        // Cluster mode is the default when nothing is set. Otherwise parseBoolean gives true only
        // for "true" in any case, so "yes", "1" or an empty string all turn cluster mode off.
        boolean clusterEnabled = true;
        if (redisClusterEnabled != null) {
            clusterEnabled = Boolean.parseBoolean(redisClusterEnabled);
        }

        logger.info(null, "jedisCluster", null, " Redis ClusterEnabled : [{}] ",
                new Object[]{Boolean.valueOf(clusterEnabled)});
        return new JedisConnectionProxy(redisHost, redisPort, clusterEnabled,
                initPoolConfiguration(), buildPoolConfig());
    }

    /**
     * Title : Method to initialize the Generic Object pool configuration properties
     *
     * @return Jedis Pool Generic Configuration.
     */
    private GenericObjectPoolConfig<Jedis> initPoolConfiguration() {

        // Copies every pool setting here, including LIFO order, JMX registration and the soft idle
        // eviction time, which buildPoolConfig does not set.
        final GenericObjectPoolConfig<Jedis> config = new GenericObjectPoolConfig<>();
        config.setLifo(redisConnectionConfiguration.isLifo());
        config.setTestOnBorrow(redisConnectionConfiguration.isTestOnBorrow());
        config.setTestOnReturn(redisConnectionConfiguration.isTestOnReturn());
        // In commons-pool a negative maxTotal means no limit on connections. With
        // blockWhenExhausted true, a borrower waits once the limit is reached instead of failing
        // at once.
        config.setBlockWhenExhausted(redisConnectionConfiguration.isBlockedWhenExhausted());
        config.setMaxIdle(redisConnectionConfiguration.getMaxIdle());
        config.setMinIdle(redisConnectionConfiguration.getMinIdle());
        config.setMaxTotal(redisConnectionConfiguration.getMaxTotal());
        config.setTestWhileIdle(redisConnectionConfiguration.isTestWhileIdle());
        config.setNumTestsPerEvictionRun(redisConnectionConfiguration.getNumTestsPerEvictionRun());
        config.setJmxEnabled(redisConnectionConfiguration.isJmxEnabled());
        config.setMinEvictableIdleTimeMillis(redisConnectionConfiguration.getMinEvictableIdleTimeMillis());
        config.setSoftMinEvictableIdleTimeMillis(redisConnectionConfiguration.getSoftMinEvictableIdleTimeMillis());
        config.setTimeBetweenEvictionRunsMillis(redisConnectionConfiguration.getTimeBetweenEvictionRunsMillis());
        return config;
    }

    /**
     * Title : Method to initialize the JedisPool configuration properties
     *
     * @return Jedis Pool Configuration.
     */
    private JedisPoolConfig buildPoolConfig() {

        // JedisPoolConfig starts from its own defaults. The setters below overwrite the shared
        // settings, while LIFO, JMX and soft idle eviction keep those defaults.
        final JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(redisConnectionConfiguration.getMaxTotal());
        poolConfig.setMaxIdle(redisConnectionConfiguration.getMaxIdle());
        poolConfig.setMinIdle(redisConnectionConfiguration.getMinIdle());
        poolConfig.setTestOnBorrow(redisConnectionConfiguration.isTestOnBorrow());
        poolConfig.setTestOnReturn(redisConnectionConfiguration.isTestOnReturn());
        poolConfig.setTestWhileIdle(redisConnectionConfiguration.isTestWhileIdle());
        poolConfig.setMinEvictableIdleTimeMillis(redisConnectionConfiguration.getMinEvictableIdleTimeMillis());
        poolConfig.setTimeBetweenEvictionRunsMillis(redisConnectionConfiguration.getTimeBetweenEvictionRunsMillis());
        poolConfig.setNumTestsPerEvictionRun(redisConnectionConfiguration.getNumTestsPerEvictionRun());
        poolConfig.setBlockWhenExhausted(redisConnectionConfiguration.isBlockedWhenExhausted());

        return poolConfig;
    }
}
