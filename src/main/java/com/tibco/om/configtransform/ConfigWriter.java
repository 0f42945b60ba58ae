package com.tibco.om.configtransform;

import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.config.server.relational.model.ConfigurationFile;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperty;
import com.tibco.om.configtransform.dataobject.GetAvailableAppResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The configuration store: each application's configuration properties, the configuration files uploaded for it,
 * the one edit lock, and the users and tokens that FOM's sign-in service leaves there.
 */
public interface ConfigWriter {

    /** The application whose properties configure the configurator itself. */
    String CONFIGURATOR_APPLICATION = "common";

    /** How long the edit lock is held without being taken again. */
    long EDIT_LOCK_MILLIS = 10 * 60 * 1000L;

    /** The properties stored for the configurator's own application; empty when the store holds none. */
    default ConfiguratorProperties getConfiguratorProperties() {
        final ConfiguratorProperties configuratorProperties = new ConfiguratorProperties();
        for (final ApplicationProperties property : getApplicationProperties(CONFIGURATOR_APPLICATION)) {
            configuratorProperties.getConfiguratorPropertySet()
                    .add(new ConfiguratorProperty(property.getKey(), property.getValue()));
        }
        return configuratorProperties;
    }

    /** The applications the store holds, with their descriptions. */
    List<GetAvailableAppResponse> getAvailableApps();

    /** The properties of an application; empty when it has none. */
    List<ApplicationProperties> getApplicationProperties(String application);

    /** The tenant properties ("tenant##name") of one tenant, across the applications. */
    List<ApplicationProperties> getTenantProperties(String tenantId);

    /** Adds properties; a key the application holds already is left as it is. */
    void addApplicationProperties(List<ApplicationProperties> properties);

    /** Sets new values for keys the application holds. */
    void updateApplicationProperties(String application, Map<String, String> values);

    /** Removes keys from an application. */
    void deleteApplicationProperties(String application, Collection<String> keys);

    /** Replaces all properties of an application; no properties removes the application. */
    void saveApplication(String application, List<ApplicationProperties> properties);

    List<ConfigurationFile> getConfigurationFiles(String application);

    /** Stores a file, replacing one of the same name for the application. */
    void saveConfigurationFile(ConfigurationFile file);

    /**
     * Takes the edit lock for a session: true when it was free, expired or held by that session already.
     */
    boolean acquireEditLock(String sessionId);

    /** Frees the edit lock when the session holds it; true when it did. */
    boolean releaseEditLock(String sessionId);

    /** The user the sign-in service stored ("password", "role"); null when unknown. */
    Map<String, String> getUser(String userName);

    /** The token the sign-in service stored ("tenantId", "expiresAt" in epoch milliseconds); null when unknown. */
    Map<String, String> getToken(String token);
}
