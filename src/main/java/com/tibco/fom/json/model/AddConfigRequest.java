package com.tibco.fom.json.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * This class is used to accept request body for Add Application Config 'json'
 * request
 */
@ApiModel(description = "Request to add config values")
public class AddConfigRequest {

    /** json field to indicate application description */
    private String appDescription;

    /** List of config categories */
    @JsonProperty(required = true)
    @ApiModelProperty(value = "List of config categories", required = true)
    private List<ConfigCategory> categories;

    /**
     * appDescription has no required marker, so a body without it leaves this null.
     */
    public String getAppDescription() {
        return appDescription;
    }

    public List<ConfigCategory> getCategories() {
        return categories;
    }

    public void setAppDescription(final String appDescription) {
        this.appDescription = appDescription;
    }

    /**
     * Repeats the field's required marker on the setter, so the property keeps the same rule
     * whether it is read from the field or the setter.
     */
    @JsonProperty(required = true)
    public void setCategories(final List<ConfigCategory> categories) {
        this.categories = categories;
    }

}
