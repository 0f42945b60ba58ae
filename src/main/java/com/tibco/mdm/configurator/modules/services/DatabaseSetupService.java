/*
 * Declares database setup operations: parsing input into Properties, testing a connection and
 * installing seed data as either a DBA or a normal user, counting errors per database type, and a
 * group of Object-typed handlers that take a post body.
 */
package com.tibco.mdm.configurator.modules.services;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.util.Map;
import java.util.Properties;

import org.json.JSONException;

public interface DatabaseSetupService {
	/**
	 * Fields declared in an interface are implicitly public static final, so every implementation
	 * shares this one logger.
	 */
	public final static AFFLogger logger = AFFLoggerFactory.getLogger(DatabaseSetupService.class);
	public Properties parseValues(String inputParams) throws JSONException;

	public String testConnection(Properties props, boolean dbaUser);

	public String downloadFiles(String dbTypeName);

	public long installSeedData(Properties props, String tableSpaceJson, boolean dbaUser) throws JSONException;

	public Map<String, String> getErrorCount(String dbType);

	public Object validateValues(Object inputParams);

	public Object msgConfig(Object inputParams);

	public String getLogFilePath(boolean inst);

	public Object installSeedDataFOM(Object postBody) throws JSONException;

	public Object createUser(Object postBody);

	public Object testConnectionFOM(Object postBody);

	public Object changeLogLevel(Object postBody);

	public Object getEnvVariable(Object postBody) throws JSONException;
}
