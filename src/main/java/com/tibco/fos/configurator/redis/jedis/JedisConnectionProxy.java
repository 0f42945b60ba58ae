package com.tibco.fos.configurator.redis.jedis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.commands.JedisCommands;

/**
 * Connection to Redis, a single node through a pool or a cluster. Commands run through {@link #execute(Function)}.
 */
public class JedisConnectionProxy {

    /** The system property that switches the Redis cluster mode on or off. */
    public static String REDIS_CLUSTER_ENABLED = "REDIS_CLUSTER_ENABLED";

    private final boolean clusterEnabled;
    private JedisPool jedisPool;
    private JedisCluster jedisCluster;
    private JedisCommands clusterCommands;

    public JedisConnectionProxy(final String host, final String port, final boolean clusterEnabled,
            final GenericObjectPoolConfig<Jedis> clusterPoolConfig, final JedisPoolConfig poolConfig) {
        this.clusterEnabled = clusterEnabled;
        // A port that is not a number, or null, throws NumberFormatException here, before any
        // connection is made.
        final HostAndPort node = new HostAndPort(host, Integer.parseInt(port));
        if (clusterEnabled) {
            jedisCluster = new JedisCluster(Collections.singleton(node),
                    clusterPoolConfig != null ? clusterPoolConfig : new GenericObjectPoolConfig<>());
            // JedisCluster has the commands of JedisCommands without implementing it: hand each call on by name
            clusterCommands = (JedisCommands) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {JedisCommands.class}, (proxy, method, args) -> {
                        try {
                            // Only a public JedisCluster method with the same name and exact
                            // parameter types is found. If none exists, the NoSuchMethodException
                            // is not declared by JedisCommands, so the caller gets an
                            // UndeclaredThrowableException.
                            return JedisCluster.class.getMethod(method.getName(), method.getParameterTypes())
                                    .invoke(jedisCluster, args);
                        } catch (final InvocationTargetException e) {
                            // Throws the exception the Jedis call itself threw, not the reflective
                            // wrapper, so callers can catch Jedis exceptions as with a plain
                            // connection.
                            throw e.getCause();
                        }
                    });
        } else {
            jedisPool = new JedisPool(poolConfig != null ? poolConfig : new JedisPoolConfig(), node.getHost(),
                    node.getPort());
        }
    }

    public boolean getClusterEnabled() {
        return clusterEnabled;
    }

    /** Runs Redis commands on the cluster or on a connection of the pool. */
    public <T> T execute(final Function<JedisCommands, T> commands) {
        if (clusterEnabled) {
            return commands.apply(clusterCommands);
        }
        // Closing the Jedis returns the connection to the pool; without the try block every call
        // would keep one and the pool would run dry.
        try (Jedis jedis = jedisPool.getResource()) {
            return commands.apply(jedis);
        }
    }

    /**
     * @return "UP" when every node answers, "DOWN" when none does, else how many of the cluster's nodes answer
     */
    public String validateRedisConnection() {
        final Map<String, JedisPool> nodes = clusterEnabled ? jedisCluster.getClusterNodes()
                : Collections.singletonMap("node", jedisPool);
        int up = 0;
        for (final JedisPool pool : nodes.values()) {
            // A failing getResource or ping counts this node as down and moves on to the next one
            // instead of ending the check.
            try (Jedis jedis = pool.getResource()) {
                if ("PONG".equals(jedis.ping())) {
                    up++;
                }
            } catch (final RuntimeException e) {
                // the node does not answer
            }
        }
        // With no known nodes, size and count are both 0; the up > 0 test makes that "DOWN". For
        // example, 2 of 3 answering gives "2 of 3 nodes UP".
        if (up > 0 && up == nodes.size()) {
            return "UP";
        }
        return up == 0 ? "DOWN" : up + " of " + nodes.size() + " nodes UP";
    }
}
