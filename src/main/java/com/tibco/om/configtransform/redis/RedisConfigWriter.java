/*
 * Implements ConfigWriter on ConfiguratorContentRepository. Every property of an application is a
 * JSON value in one hash, while the "APPS" set records which applications exist. Writes keep the
 * two in step: adding properties registers the application, and deleting its last key removes it
 * from the set. Reads go through getApplicationProperties, which deserializes and sorts the
 * properties. Files are base64 in a separate hash. The edit lock is one expiring key written with
 * NX. Users and tokens go to UserRedisLogin.
 */
package com.tibco.om.configtransform.redis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.config.server.relational.model.ConfigurationFile;
import com.tibco.om.configtransform.ConfigWriter;
import com.tibco.om.configtransform.dataobject.GetAvailableAppResponse;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The configuration store on Redis. Keys (after the repository's prefix): "APPS", the set of applications;
 * "APP:&lt;application&gt;", a hash of property key to the property as JSON; "FILES:&lt;application&gt;", a hash of
 * file name to base64 content; "EDITLOCK", the session holding the edit lock. Users and tokens are read through
 * {@link UserRedisLogin}.
 */
public class RedisConfigWriter implements ConfigWriter {

    private static final String APPS = "APPS";
    private static final String APP = "APP:";
    private static final String FILES = "FILES:";
    private static final String EDIT_LOCK = "EDITLOCK";

    private final ConfiguratorContentRepository repository;
    /**
     * Default mapper; the JSON field names come from the ApplicationProperties getters and
     * setters.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * The field stays null when the context has no UserRedisLogin bean; getUser and getToken need
     * it to be set.
     */
    @Autowired(required = false)
    private UserRedisLogin userRedisLogin;

    public RedisConfigWriter(final ConfiguratorContentRepository repository) {
        this.repository = repository;
    }

    private String toJson(final ApplicationProperties property) {
        try {
            return mapper.writeValueAsString(property);
        } catch (final JsonProcessingException e) {
            // Jackson errors are rethrown unchecked, so the interface methods need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    private ApplicationProperties fromJson(final String json) {
        try {
            return mapper.readValue(json, ApplicationProperties.class);
        } catch (final JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<GetAvailableAppResponse> getAvailableApps() {
        final List<GetAvailableAppResponse> apps = new ArrayList<>();
        // The TreeSet lists applications alphabetically. An application in the set whose hash is
        // empty is left out.
        for (final String application : new TreeSet<>(repository.getMembers(APPS))) {
            final List<ApplicationProperties> properties = getApplicationProperties(application);
            if (!properties.isEmpty()) {
                apps.add(new GetAvailableAppResponse(application, properties.get(0).getAppDescription()));
            }
        }
        return apps;
    }

    @Override
    public List<ApplicationProperties> getApplicationProperties(final String application) {
        final List<ApplicationProperties> properties = new ArrayList<>();
        repository.getHash(APP + application).values().forEach(json -> properties.add(fromJson(json)));
        // String.valueOf turns a null category into "null" so the comparison does not throw.
        // Example: (b, x), (a, z), (a, y) sort to (a, y), (a, z), (b, x).
        properties.sort(Comparator.comparing((ApplicationProperties p) -> String.valueOf(p.getCategoryName()))
                .thenComparing(ApplicationProperties::getKey));
        return properties;
    }

    @Override
    public List<ApplicationProperties> getTenantProperties(final String tenantId) {
        final List<ApplicationProperties> properties = new ArrayList<>();
        // Every application is scanned, in the set's unspecified order.
        for (final String application : repository.getMembers(APPS)) {
            for (final ApplicationProperties property : getApplicationProperties(application)) {
                // split keeps the text before the first "##". Key "t1##timeout" matches tenant
                // "t1"; a key without "##" is compared whole.
                if (property.isTenantProperty() && property.getKey().split("##")[0].equals(tenantId)) {
                    properties.add(property);
                }
            }
        }
        return properties;
    }

    @Override
    public void addApplicationProperties(final List<ApplicationProperties> properties) {
        final Map<String, Map<String, String>> stored = new HashMap<>();
        final Map<String, Map<String, String>> added = new HashMap<>();
        for (final ApplicationProperties property : properties) {
            final String application = property.getApplication();
            // Each application's stored hash is fetched once and cached in stored. A key already
            // stored is skipped rather than overwritten.
            if (!stored.computeIfAbsent(application, app -> repository.getHash(APP + app)).containsKey(property.getKey())) {
                // putIfAbsent keeps the first occurrence when the input list repeats a key.
                added.computeIfAbsent(application, app -> new HashMap<>()).putIfAbsent(property.getKey(), toJson(property));
            }
        }
        added.forEach((application, fields) -> {
            // Each application with something new gets one HSET and is then registered.
            // Applications whose keys all existed are not touched.
            repository.putHash(APP + application, fields);
            repository.addMember(APPS, application);
        });
    }

    @Override
    public void updateApplicationProperties(final String application, final Map<String, String> values) {
        final Map<String, String> stored = repository.getHash(APP + application);
        final Map<String, String> updated = new HashMap<>();
        values.forEach((key, value) -> {
            // Keys the application does not hold are ignored. Only the value changes; the JSON
            // round trip keeps the other fields.
            if (stored.containsKey(key)) {
                final ApplicationProperties property = fromJson(stored.get(key));
                property.setValue(value);
                updated.put(key, toJson(property));
            }
        });
        // When no key matched, updated is empty and putHash sends nothing.
        repository.putHash(APP + application, updated);
    }

    @Override
    public void deleteApplicationProperties(final String application, final Collection<String> keys) {
        // Redis HDEL needs at least one field. The emptiness check below still runs for an empty
        // key list.
        if (!keys.isEmpty()) {
            repository.deleteHashFields(APP + application, keys.toArray(new String[0]));
        }
        // Redis drops an empty hash, so HGETALL returns an empty map. The application then leaves
        // APPS and stops being listed.
        if (repository.getHash(APP + application).isEmpty()) {
            repository.removeMember(APPS, application);
        }
    }

    @Override
    public void saveApplication(final String application, final List<ApplicationProperties> properties) {
        // Clearing and deregistering first makes addApplicationProperties find no stored keys and
        // write every property. With an empty list, the application stays removed.
        repository.delete(APP + application);
        repository.removeMember(APPS, application);
        addApplicationProperties(properties);
    }

    @Override
    public List<ConfigurationFile> getConfigurationFiles(final String application) {
        final List<ConfigurationFile> files = new ArrayList<>();
        // The TreeMap returns the files sorted by name.
        new TreeMap<>(repository.getHash(FILES + application)).forEach((name, content) -> {
            final ConfigurationFile file = new ConfigurationFile();
            file.setAppName(application);
            file.setFileName(name);
            file.setContent(Base64.getDecoder().decode(content));
            files.add(file);
        });
        return files;
    }

    @Override
    public void saveConfigurationFile(final ConfigurationFile file) {
        // A one-field HSET replaces a file of the same name and leaves the application's other
        // files in place.
        repository.putHash(FILES + file.getAppName(),
                Map.of(file.getFileName(), Base64.getEncoder().encodeToString(file.getContent())));
    }

    @Override
    public boolean acquireEditLock(final String sessionId) {
        // NX succeeds only when no lock key exists, meaning the lock is free or has expired.
        if (repository.set(EDIT_LOCK, sessionId, EDIT_LOCK_MILLIS, true)) {
            return true;
        }
        // When this session already holds the lock, it is rewritten with a fresh 600000 ms
        // (10-minute) expiry. Another session's lock gives false and is left untouched.
        return sessionId.equals(repository.get(EDIT_LOCK)) && repository.set(EDIT_LOCK, sessionId, EDIT_LOCK_MILLIS, false);
    }

    @Override
    public boolean releaseEditLock(final String sessionId) {
        // Only the holder deletes the key. Any other session, or an absent lock, gives false.
        if (sessionId.equals(repository.get(EDIT_LOCK))) {
            repository.delete(EDIT_LOCK);
            return true;
        }
        return false;
    }

    @Override
    public Map<String, String> getUser(final String userName) {
        return userRedisLogin.getUser(userName);
    }

    @Override
    public Map<String, String> getToken(final String token) {
        return userRedisLogin.getToken(token);
    }
}
