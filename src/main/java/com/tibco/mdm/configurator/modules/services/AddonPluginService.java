/*
 * Declares plugin operations that return JSON: listing installed plugins, reading one plugin's
 * defaults, and starting an installation from a string-to-string map like the one parseValues
 * returns.
 */
package com.tibco.mdm.configurator.modules.services;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface AddonPluginService {
	JSONObject getPluginsInstalled() throws JSONException;

	JSONObject getPluginDefaults(String pluginName) throws JSONException;

	JSONObject startInstallation(Map<String, String> installProperties);

	Map<String, String> parseValues(String properties);
}
