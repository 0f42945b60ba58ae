package com.tibco.om.config.server.relational.model;

import java.util.List;

/**
 * The configuration properties of an application, as GET /v1/configuration/{applicationid} answers them.
 */
public class ApplicationPropertiesList {

    private List<ApplicationProperties> collection;

    public List<ApplicationProperties> getCollection() {
        return collection;
    }

    public void setCollection(final List<ApplicationProperties> collection) {
        this.collection = collection;
    }
}
