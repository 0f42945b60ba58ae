/*
 * A mutable bean with a no-argument constructor and setters. RedisConfigWriter writes it to JSON
 * with Jackson and reads it back, so these getter and setter names are the stored field names;
 * isTenantProperty maps to "tenantProperty". One instance is one hash entry, and key is the hash
 * field within its application.
 */
package com.tibco.om.config.server.relational.model;

/**
 * One configuration property of an application, as the store keeps it.
 */
public class ApplicationProperties {

    /**
     * It must be unique within an application; the Redis writer skips an added property whose key
     * is already stored. For tenant properties, the part before the first "##" is the tenant id,
     * so "t1##timeout" belongs to tenant "t1".
     */
    private String key;
    private String value;
    private String description;
    /**
     * This decides which application's hash the property is added to.
     */
    private String application;
    /**
     * getAvailableApps reports the description of the application's first property after sorting.
     */
    private String appDescription;
    /**
     * This is the first sort key when properties are read back; a null name sorts as the text
     * "null".
     */
    private String categoryName;
    private String categoryDescription;
    private String categoryVisibility;
    private String propertyVisibility;
    /**
     * Defaults to false, so a property counts for a tenant only when this is set.
     */
    private boolean tenantProperty;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(final String application) {
        this.application = application;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(final String appDescription) {
        this.appDescription = appDescription;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(final String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryDescription() {
        return categoryDescription;
    }

    public void setCategoryDescription(final String categoryDescription) {
        this.categoryDescription = categoryDescription;
    }

    public String getCategoryVisibility() {
        return categoryVisibility;
    }

    public void setCategoryVisibility(final String categoryVisibility) {
        this.categoryVisibility = categoryVisibility;
    }

    public String getPropertyVisibility() {
        return propertyVisibility;
    }

    public void setPropertyVisibility(final String propertyVisibility) {
        this.propertyVisibility = propertyVisibility;
    }

    public boolean isTenantProperty() {
        return tenantProperty;
    }

    public void setTenantProperty(final boolean tenantProperty) {
        this.tenantProperty = tenantProperty;
    }
}
