/*
 * Carries an update for one configuration property, identified by its name, with the new value and
 * value type. Unlike ConfValues it has no description, visibility or tenant flag. There is no
 * NON_NULL setting, so null fields are written as null when serialized.
 */
package com.tibco.fom.json.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * This class is use for updating the Config Value for partuclar propName
 * natural identifier.
 */
@ApiModel(description = "Request to update the Config Value")
public class UpdateConfigProperty {


    @JsonProperty(required = true)
    @ApiModelProperty(value = "Property name or key")
    private String propName;

    @JsonProperty(required = true)
    @ApiModelProperty(value = "Value of property")
    private String value;

    /**
     * Allowable values are documentation only and no check is made here. Unlike in ConfValues, the
     * Swagger annotations on these fields do not mark them required.
     */
    @JsonProperty(required = true)
    @ApiModelProperty(value = "Type of value", allowableValues = "Number, String, Boolean, Password")
    private String valueType;

    public String getPropName() {
        return propName;
    }

    public String getValue() {
        return value;
    }

    public String getValueType() {
        return valueType;
    }


    /** Sets the prop name. */
    @JsonProperty(required = true)
    public void setPropName(final String propName) {
        this.propName = propName;
    }

    /** Sets the value. */
    @JsonProperty(required = true)
    public void setValue(final String value) {
        this.value = value;
    }

    /** Sets the value type. */
    @JsonProperty(required = true)
    public void setValueType(final String valueType) {
        this.valueType = valueType;
    }

}
