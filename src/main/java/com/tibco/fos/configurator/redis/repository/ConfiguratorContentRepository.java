/*
 * Runs single Redis commands for the configurator through a JedisConnectionProxy. Each method
 * hands execute one lambda whose key is the prefix plus the caller's key, so callers never see the
 * prefix. Hashes, sets and plain string values are all reachable. The expiring set method returns
 * a boolean so that lock-style callers can tell whether their write won.
 */
package com.tibco.fos.configurator.redis.repository;

import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.params.SetParams;

/**
 * The configurator's content in Redis: every key starts with the prefix and ":".
 */
public class ConfiguratorContentRepository {

    private final JedisConnectionProxy connection;
    private final String prefix;

    public ConfiguratorContentRepository(final JedisConnectionProxy connection, final String prefix) {
        this.connection = connection;
        // The colon is added once here, so callers pass bare keys. A prefix "cfg" and key "APPS"
        // become "cfg:APPS". A prefix that already ends in ":" would produce "cfg::APPS".
        this.prefix = prefix + ":";
    }

    public Map<String, String> getHash(final String key) {
        return connection.execute(redis -> redis.hgetAll(prefix + key));
    }

    public void putHash(final String key, final Map<String, String> fields) {
        // Redis rejects HSET without any field-value pair, so an empty map is skipped rather than
        // sent.
        if (!fields.isEmpty()) {
            connection.execute(redis -> redis.hset(prefix + key, fields));
        }
    }

    public void deleteHashFields(final String key, final String... fields) {
        connection.execute(redis -> redis.hdel(prefix + key, fields));
    }

    public void delete(final String key) {
        connection.execute(redis -> redis.del(prefix + key));
    }

    public Set<String> getMembers(final String key) {
        return connection.execute(redis -> redis.smembers(prefix + key));
    }

    public void addMember(final String key, final String member) {
        connection.execute(redis -> redis.sadd(prefix + key, member));
    }

    public void removeMember(final String key, final String member) {
        connection.execute(redis -> redis.srem(prefix + key, member));
    }

    public String get(final String key) {
        return connection.execute(redis -> redis.get(prefix + key));
    }

    /** Sets a value that expires; only when the key is absent if onlyIfAbsent. True when it was set. */
    public boolean set(final String key, final String value, final long expiryMillis, final boolean onlyIfAbsent) {
        // px sets the expiry in milliseconds.
        final SetParams params = SetParams.setParams().px(expiryMillis);
        // Redis answers "OK" when it stores the value and null when NX finds the key present.
        // Putting the constant first turns that null into false.
        return "OK".equals(connection.execute(redis -> redis.set(prefix + key, value,
                onlyIfAbsent ? params.nx() : params)));
    }
}
