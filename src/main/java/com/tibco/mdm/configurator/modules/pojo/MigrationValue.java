/*
 * Holds one Category read from the migration wizard's XML. Prototype scope makes the container
 * create a new object on each request, so each category gets its own. The name and attributes can
 * only be set; the values can also be read.
 */
package com.tibco.mdm.configurator.modules.pojo;

import java.util.List;
import java.util.Properties;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * One Category of the migration wizard's XML: its name, attributes and values.
 */
@Component
@Scope("prototype")
public class MigrationValue {

	private String name;
	private Properties attributes;
	private List<String> values;

	public void setName(String name) {
		this.name = name;
	}

	public void setAttributes(Properties attributes) {
		this.attributes = attributes;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}
}
