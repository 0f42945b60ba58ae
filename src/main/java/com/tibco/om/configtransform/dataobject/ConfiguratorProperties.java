/*
 * Holds the properties in an insertion-ordered set. Callers add through the returned live set.
 */
package com.tibco.om.configtransform.dataobject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The configurator's own configuration properties.
 */
public class ConfiguratorProperties {

    /**
     * ConfiguratorProperty keeps identity equality, so equal key-value pairs are not merged.
     */
    private final Set<ConfiguratorProperty> configuratorPropertySet = new LinkedHashSet<>();

    public Set<ConfiguratorProperty> getConfiguratorPropertySet() {
        return configuratorPropertySet;
    }
}
