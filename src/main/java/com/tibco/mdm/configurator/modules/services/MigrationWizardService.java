package com.tibco.mdm.configurator.modules.services;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface MigrationWizardService {

	public JSONObject getDefaultValues(String threadId);
	public JSONObject startMigration(Map<String, String> migrationProperties);
	public Map<String, String> parseValues(String properties) throws JSONException;
	public String checkGDSNEdition(String productName, String path) throws Exception;

}
