/*
 * Carries one configuration property as JSON: its name, description, value, value type, visibility
 * and whether it is tenant specific. Jackson fills it through the setters and reads it through the
 * getters, and Swagger uses the annotations to document the model. ConfigCategory holds a list of
 * these. With NON_NULL, a null string field is left out when serialized, while the primitive
 * tenant flag is always written. The root name ConfValues applies only if root wrapping is turned
 * on in the mapper.
 */
package com.tibco.fom.json.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/** Json model for ConfValues */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName("ConfValues")
@ApiModel(description = "Config values.")
public class ConfValues {

    @JsonProperty(required = true)
    @ApiModelProperty(value = "Property name or key", required = true)
    private String propName;

    @JsonProperty(required = true)
    @ApiModelProperty(value = "Property description", required = true)
    private String description;

    @JsonProperty(required = true)
    @ApiModelProperty(value = "Value of property", required = true)
    private String value;

    /**
     * The allowable values only feed the API documentation; nothing in this class checks the
     * string against them.
     */
    @JsonProperty(required = true)
    @ApiModelProperty(value = "Type of value", required = true, allowableValues = "Number, String, Boolean, Password")
    private String valueType;

    @JsonProperty(required = true)
    @ApiModelProperty(value = "Property visibility", required = true, allowableValues = "Basic, Advanced")
    private String propertyVisibility;

    /**
     * Primitive, so a request without this field leaves it false. Jackson takes the property name
     * from the isTenantProperty and setTenantProperty accessors, which gives tenantProperty in
     * JSON.
     */
    @ApiModelProperty(value = "Is config property a tenant specific property", required = true)
    private boolean isTenantProperty;

    public String getPropName() { return propName; }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

    public String getValueType() {
        return valueType;
    }

    public String getPropertyVisibility() {
        return propertyVisibility;
    }

    public boolean isTenantProperty() {
        return isTenantProperty;
    }

    /** Sets the prop name. */
    @JsonProperty(required = true)
    public void setPropName(final String propName) { this.propName = propName; }

    /** Sets the description. */
    @JsonProperty(required = true)
    public void setDescription(final String description) {
        this.description = description;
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

    /** Sets the property visibility. */
    @JsonProperty(required = true)
    public void setPropertyVisibility(final String propertyVisibility) {
        this.propertyVisibility = propertyVisibility;
    }

    /** Title: Sets the isTenantProperty */
    public void setTenantProperty(final boolean isTenantProperty){
        this.isTenantProperty = isTenantProperty;
    }

}
