package com.tibco.om.configtransform.redis;

import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Redis side of login: reads the users ("USER:&lt;name&gt;": password, role) and tokens
 * ("TOKEN:&lt;token&gt;": tenantId, expiresAt) that FOM's sign-in service leaves in Redis.
 */
public class UserRedisLogin {

    @Autowired
    private ConfiguratorContentRepository repository;

    /** The user's fields; null when unknown. */
    public Map<String, String> getUser(final String userName) {
        return emptyToNull(repository.getHash("USER:" + userName));
    }

    /** The token's fields; null when unknown. */
    public Map<String, String> getToken(final String token) {
        return emptyToNull(repository.getHash("TOKEN:" + token));
    }

    private static Map<String, String> emptyToNull(final Map<String, String> fields) {
        return fields.isEmpty() ? null : fields;
    }
}
