/*
 * Declares the migration wizard's steps: reading default values from an XML file, parsing a
 * properties string into a map, and starting a migration from that map.
 */
package com.tibco.mdm.configurator.modules.services;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface MigrationWizardService {

	public JSONObject getDefaultValues(String xmlFilename);
	public JSONObject startMigration(Map<String, String> migrationProperties);
	public Map<String, String> parseValues(String properties) throws JSONException;
	public String checkGDSNEdition(String fileLoc, String mqHome) throws Exception;

}
