/*
 * Groups the configuration properties of one named category with the category's description and
 * visibility, as read from and written to JSON. AddConfigRequest holds a list of these, and each
 * entry of this category's list is a ConfValues. Null fields are left out when serialized.
 */
package com.tibco.fom.json.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "Application Configuration for a particular category")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigCategory {

    /**
     * The JSON key is ConfValues with a capital C, set both here and on the setter. The field is
     * also public, so keep both annotations in step or Jackson may see two properties.
     */
    @JsonProperty(value = "ConfValues", required = true)
    @ApiModelProperty(value = "Config values for a category", required = true)
    public List<ConfValues> confValues;

    @JsonProperty(required = true)
    @ApiModelProperty(value = "Category name", required = true)
    private String categoryName;

    @JsonProperty(required = true)
    @ApiModelProperty(value = "Category description", required = true)
    private String description;

    /**
     * As with ConfValues, the allowable values only feed the documentation and are not checked
     * here.
     */
    @JsonProperty(required = true)
    @ApiModelProperty(value = "Category visibility", required = true, allowableValues = "Basic, Advanced")
    private String visibility;

    public List<ConfValues> getConfValues() {
        return confValues;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getDescription() {
        return description;
    }

    public String getVisibility() {
        return visibility;
    }

    /** Sets the conf values. */
    @JsonProperty(value = "ConfValues", required = true)
    public void setConfValues(final List<ConfValues> confValues) {
        this.confValues = confValues;
    }

    /** Sets the category name. */
    @JsonProperty(required = true)
    public void setCategoryName(final String categoryName) {
        this.categoryName = categoryName;
    }

    /** Sets the description. */
    @JsonProperty(required = true)
    public void setDescription(final String description) {
        this.description = description;
    }

    /** Sets the visibility. */
    @JsonProperty(required = true)
    public void setVisibility(final String visibility) {
        this.visibility = visibility;
    }
}
