package com.tibco.om.configtransform;

import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;

/**
 * Turns a configuration document into configurator properties.
 */
public interface ConfigurationTransformer {

    ConfiguratorProperties transform();
}
