package com.tibco.mdm.configurator;

/**
 * Runs the database setup of the older servlets: Oracle through sqlplus, DB2 through the product's scripts.
 */
public class SeedDataSetupDAO {

	private static SeedDataSetupDAO instance;

	private SeedDataSetupDAO() {
	}

	public static synchronized SeedDataSetupDAO getInstance() {
		if (instance == null) {
			instance = new SeedDataSetupDAO();
		}
		return instance;
	}

	public static void copyFiles(String inputFile, String outputFile, boolean append) {
		ConfigUtil.copyFiles(inputFile, outputFile, append);
	}

	public void deleteTempFile() {
		throw new UnsupportedOperationException("deleteTempFile");
	}

	public String testConnection(DBSetupServlet.DBConfigValues values) {
		throw new UnsupportedOperationException("testConnection");
	}

	public String createUser(DBSetupServlet.DBConfigValues values) {
		throw new UnsupportedOperationException("createUser");
	}

	public String installSeedDataForOracle(DBSetupServlet.DBConfigValues values) {
		throw new UnsupportedOperationException("installSeedDataForOracle");
	}

	public void db2deleteTempFile() {
		throw new UnsupportedOperationException("db2deleteTempFile");
	}

	public String createDatabaseForDb2(DB2DBSetupServlet.Db2configValue values) {
		throw new UnsupportedOperationException("createDatabaseForDb2");
	}

	public String testConnectionDb2(DB2DBSetupServlet.Db2configValue values) {
		throw new UnsupportedOperationException("testConnectionDb2");
	}

	public String installSeeddataDb2(DB2DBSetupServlet.Db2configValue values) {
		throw new UnsupportedOperationException("installSeeddataDb2");
	}
}
