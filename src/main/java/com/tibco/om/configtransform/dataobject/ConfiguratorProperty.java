/*
 * An immutable key-value pair. It defines no equals or hashCode, so two instances with the same
 * key and value stay distinct in a set.
 */
package com.tibco.om.configtransform.dataobject;

/**
 * One property of the configurator's own configuration.
 */
public class ConfiguratorProperty {

    private final String key;
    private final String value;

    public ConfiguratorProperty(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
