/*
 * Spring repository that passes each call to the ConfigWriter bean named by the qualifier. Reads
 * wrap the writer's list in an Optional, so an empty result reaches callers as Optional.empty().
 * Writes go straight through, only reordering arguments where the writer expects the application
 * first.
 */
package com.tibco.om.config.server.dao;

import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.config.server.relational.model.ConfigurationFile;
import com.tibco.om.configtransform.ConfigWriter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * The REST configuration API's access to the store, through the "configWriter" bean.
 */
@Repository
public class DbConfigServerDao {

    private final ConfigWriter configWriter;

    public DbConfigServerDao(@Qualifier("configWriter") final ConfigWriter configWriter) {
        this.configWriter = configWriter;
    }

    /**
     * An empty list becomes Optional.empty(), so "nothing stored" and "nothing matched" look the
     * same to callers. A null list would throw a NullPointerException here.
     */
    private static <T> Optional<List<T>> nonEmpty(final List<T> list) {
        return list.isEmpty() ? Optional.empty() : Optional.of(list);
    }

    public Optional<List<ApplicationProperties>> getAppConfigByApplication(final String application) {
        return nonEmpty(configWriter.getApplicationProperties(application));
    }

    public Optional<List<ConfigurationFile>> getConfigFilesByApplication(final String application) {
        return nonEmpty(configWriter.getConfigurationFiles(application));
    }

    public void addAppConfig(final List<ApplicationProperties> properties) {
        configWriter.addApplicationProperties(properties);
    }

    /**
     * The caller passes values first and then the application; the writer takes them the other way
     * round.
     */
    public void updateAppConfig(final Map<String, String> values, final String application) {
        configWriter.updateApplicationProperties(application, values);
    }

    /**
     * The List is handed over as the writer's Collection parameter. Keys the application does not
     * hold are simply absent from the store afterwards.
     */
    public void deleteAppConfig(final List<String> keys, final String application) {
        configWriter.deleteApplicationProperties(application, keys);
    }

    public void uploadConfigFile(final ConfigurationFile file) {
        configWriter.saveConfigurationFile(file);
    }

    public Optional<List<ApplicationProperties>> fetchTenantProperties(final String tenantId) {
        return nonEmpty(configWriter.getTenantProperties(tenantId));
    }
}
