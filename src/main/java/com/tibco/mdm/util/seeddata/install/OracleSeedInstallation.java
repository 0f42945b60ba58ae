package com.tibco.mdm.util.seeddata.install;

import com.tibco.mdm.util.seeddata.util.JDBCConnectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

/**
 * This class handles the Oracle DB specific implementations of ISeedInstallation to install the seed data.
 */
public class OracleSeedInstallation implements ISeedInstallation
{
	/**
	 * Where this class opens these paths itself, it prefixes them with
	 * JDBCConnectionUtil.getMqHome().
	 */
	public static final String					DROP_USER_FILE						= "/db/oracle/configure/dropuser.sql";
	public static final String					DROP_TABLESPACE_FILE				= "/db/oracle/configure/droptablespace.sql";
	public static final String					JDBC_STRING							= "jdbc:oracle:thin:@";
	public static final String					SUBPATH								= "/db/oracle/install/";
	public static final String					CREATE_USER_FILE					= "/db/oracle/configure/createuser.sql";
	public static final String					CREATE_TABLESPACE_FILE				= "/db/oracle/configure/createtablespace.sql";
	public static final String					CONSTANT_FILE						= "/db/oracle/configure/constantForJDBC.prop";
	public static final String					MDM_INSTANCE_FILE					= "/db/oracle/install/MDMInstance.sql";
	/**
	 * Holds the placeholder text found in the template scripts. Each placeholder is swapped for
	 * the matching input property before a script runs.
	 */
	public Properties							namingConstants						= new Properties();
	public static final String					logsToSave							= "/db/oracle/install/logs/db_install_jdbc.log";
	public static final String					tableSpaceLogsToSave				= "/db/oracle/install/logs/db_install_tablespace_jdbc.log";

	/** constructor
	 */
	public OracleSeedInstallation()
	{
		InputStream file = null;
		try
		{
			// If this file cannot be read, the error is only printed and namingConstants stays
			// empty, so later placeholder lookups return null.
			file = new FileInputStream(JDBCConnectionUtil.getMqHome() + CONSTANT_FILE);
			namingConstants.load(file);
		}
		catch (final IOException ioe)
		{
			JDBCConnectionUtil.printException(ioe);
		}
		finally
		{
			if (null != file)
			{
				try
				{
					file.close();
				}
				catch (final Exception exc)
				{
					JDBCConnectionUtil.printException(exc);
				}
			}
		}
	}
	
	/**
	 *  this method Sets the Oracle driver and tests the connection for DBA credentials in the given properties.
	 * @param namingParams
	 * @param testingDatabaseConnection
	 * @return true in case connection was successful
	 */
	@Override
	public boolean initialization(final Properties namingParams,boolean testingDatabaseConnection)
	{
		/*
		 * Set Oracle driver in input properties.
		 */
		JDBCConnectionUtil.setOracleDriverInProp(namingParams);
		// The driver is still set on the properties when no connection test is asked for.
		if(!testingDatabaseConnection){
			return true;
		}
		Connection connection = null;
		try
		{
			/*
			 * check for connection.
			 */
			JDBCConnectionUtil.print("[OracleSeedInstallation]:- get connection for DBA credentials.");
			// A null connection and an exception both give false. The finally closes whatever was
			// opened in every case.
			connection = JDBCConnectionUtil.getConnectionForDBA(namingParams);

			if (null == connection)
			{
				return false;
			}
			else
			{
				JDBCConnectionUtil.print("[OracleSeedInstallation]:- Connection established successfully.");
				return true;
			}
		}
		catch (final Exception exc)
		{
			JDBCConnectionUtil.printException(exc);
		}
		finally
		{
			JDBCConnectionUtil.closeConnection(connection);
		}
		return false;

	}
	
	/**
	 * This method creates the user tablespace, user for the input properties based on the input schema sql files. 
	 * @param namingParams
	 * @return error count i.e. number of errors occurred during DB operation
	 */
	@Override
	public long createSchema(final Properties namingParams)
	{
		long errorCount = 0;
		try
		{
			boolean skipUserCreation = false;
			
			final String skipUser = namingParams.getProperty("SkipUser");
			// Only the value "true", ignoring case, skips user creation. An absent or other value
			// creates the user.
			if ("true".equalsIgnoreCase(skipUser))
			{
				skipUserCreation = true;
			}
			
			/*
			 * Replace Table Space Location.
			 */
			replaceTablespaceLocInFile(namingParams);
		
			// The tablespace script has already been rewritten in place with a backup taken. It
			// must be restored after running, or the placeholders are gone for the next run.
			final String fileName = JDBCConnectionUtil.getMqHome() + CREATE_TABLESPACE_FILE;
			/*
			 * Unless SkipUser=true, create the tablespace with DBA credentials
			 */
			if (!skipUserCreation)
			{
				errorCount += JDBCConnectionUtil.executeScriptForDBA(namingParams, fileName, ";");
			}
			else
			{
				// With SkipUser=true the same script runs without the DBA connection.
				errorCount += JDBCConnectionUtil.executeScript(namingParams, fileName, ";");
			}
			revertBackCreateUserFile(CREATE_TABLESPACE_FILE);

			if (!skipUserCreation)
			{
				/*
				 * Replace User Name and Password in File.
				 */
				replaceUserNameInFile(namingParams);
				/*
				 * create MDM user
				 */
				final String fileNameUsercreate = JDBCConnectionUtil.getMqHome() + CREATE_USER_FILE;
				errorCount += JDBCConnectionUtil.executeScriptForDBA(namingParams, fileNameUsercreate, ";");
				revertBackCreateUserFile(CREATE_USER_FILE);
			}
			// Runs whether or not the user was created. installSeedData later executes this same
			// file.
			JDBCConnectionUtil.createMDMInstanceScript(namingParams, MDM_INSTANCE_FILE);
		}
		catch (final Exception exc)
		{
			JDBCConnectionUtil.printException(exc);
			// An exception adds one to the errors already counted and skips the remaining steps,
			// including the restore of any edited script.
			++errorCount;
		}
		return errorCount;

	}

	/**
	 * This method installs the seed data in MDM schema for properties in the given input properties.
	 * @param namingParams
	 * @return error count i.e. number of errors occurred during DB operation
	 */
	@Override
	public long installSeedData(final Properties namingParams)
	{
		long errorCount = 0;
		try
		{
			final Properties slashDelimiterFiles = getSlashFiles();
			final String parentScriptRel = SUBPATH + "install.sql";
			final String basePath = SUBPATH;
			errorCount = JDBCConnectionUtil.runParentScriptForOracle(namingParams, slashDelimiterFiles, parentScriptRel, basePath, SUBPATH);
			errorCount += JDBCConnectionUtil.executeScript(namingParams, MDM_INSTANCE_FILE, ";", SUBPATH);
		}
		catch (final Exception exc)
		{
			JDBCConnectionUtil.printException(exc);
			++errorCount;
			// Rollback happens only on an exception and when the shared flag is set. A nonzero
			// error count alone does not trigger it.
			if (JDBCConnectionUtil.rollback)
			{
				rollbackTransaction(namingParams);
			}
		}
		return errorCount;
	}

    /**
     * This method should be used only in case of failure of seed data installation.
     * This method deletes the MDM schema and table space which are created for input properties.
     * @param namingParams
     */
	@Override
	public void rollbackTransaction(final Properties namingParams)
	{
		// The user is dropped before the tablespace. Error counts from both scripts are discarded;
		// only exceptions are printed.
		try
		{
			/*
			 * Drop MDM user
			 */
			replaceUserNameDropFile(namingParams);
			final String fileNameUserdrop = JDBCConnectionUtil.getMqHome() + DROP_USER_FILE;
			JDBCConnectionUtil.executeScriptForDBA(namingParams, fileNameUserdrop, ";");
			revertBackCreateUserFile(DROP_USER_FILE);
			/*
			 * Drop Tablespace
			 */
			final String fileNameDrop = JDBCConnectionUtil.getMqHome() + DROP_TABLESPACE_FILE;
			JDBCConnectionUtil.executeScriptForDBA(namingParams, fileNameDrop, ";");
		}
		catch (final Exception exc)
		{
			JDBCConnectionUtil.printException(exc);
		}

	}
	
	
	@Override
	public void saveLogs()
	{
		JDBCConnectionUtil.saveLogs(logsToSave);
	}
	
	@Override
	public void saveSchemaLogs()
	{
		JDBCConnectionUtil.saveLogs(tableSpaceLogsToSave);
	}

	@Override
	public String getSchemaLogs()
	{
		return tableSpaceLogsToSave;
	}

	/**
	 * The Properties file /db/oracle/install/slashDelimiterFiles.prop contains List of prop values which are slash
	 * separated file names
	 * 
	 * @return list of sql file names.
	 */
	private Properties getSlashFiles()
	{
		final String propFileName = JDBCConnectionUtil.getMqHome() + SUBPATH + "slashDelimiterFiles.prop";
		return JDBCConnectionUtil.getPropsFromFile(propFileName);
	}
    

	/**
	 * This method replaced the userName and password in the createuser.sql file.
	 * @param namingParams
	 * @throws Exception
	 */
	private void replaceUserNameInFile(final Properties namingParams) throws Exception
	{
		// revertBackCreateUserFile restores from this path plus ".bak", which this backup is
		// expected to supply.
		JDBCConnectionUtil.createBackUpFile(JDBCConnectionUtil.getMqHome() + CREATE_USER_FILE, null);
		// The password is substituted before the user name, each replacing its placeholder from
		// namingConstants.
		final String oldStringPass = (String) namingConstants.get("PASSWORD");
		final String newStringPass = (String) namingParams.get("PASSWORD");
		JDBCConnectionUtil.replaceStringInFile(oldStringPass, newStringPass, JDBCConnectionUtil.getMqHome() + CREATE_USER_FILE);
		/*
		 * replace user name
		 */
		final String oldString = (String) namingConstants.get("USERNAME");
		final String newString = (String) namingParams.get("USERNAME");
		JDBCConnectionUtil.replaceStringInFile(oldString, newString, JDBCConnectionUtil.getMqHome() + CREATE_USER_FILE);

	}
	
	/**
	 * This method reverts back the changes made the given file (createuser.sql, createtablespace.sql, dropuser.sql) after executing the script.
	 */
	private void revertBackCreateUserFile(final String fileName)
	{
		// The edited file is deleted first. If no .bak exists, nothing replaces it.
		final File createUser = new File(JDBCConnectionUtil.getMqHome() + fileName);
		if (createUser.exists())
		{
			final boolean isDeleted = createUser.delete();
			if (isDeleted)
			{
				final File backUpFile = new File(JDBCConnectionUtil.getMqHome() + fileName + ".bak");
				if (backUpFile.exists())
				{
					backUpFile.renameTo(createUser);
				}
			}
		}
	}

	/**
	 * This method replaced the tablespace location in the createtablespace.sql file.
	 * @param namingParams
	 * @throws Exception
	 */
	private void replaceTablespaceLocInFile(final Properties namingParams) throws Exception
	{
		JDBCConnectionUtil.createBackUpFile(JDBCConnectionUtil.getMqHome() + CREATE_TABLESPACE_FILE, null);
		final String oldString = (String) namingConstants.get("TABLESPACELOCATION");
		String newString = (String) namingParams.get("TABLESPACELOCATION");
		// A value such as /u01/oradata becomes /u01/oradata/. Null or empty removes the
		// placeholder text entirely.
		if (JDBCConnectionUtil.isEmptyOrNull(newString))
		{
			newString = "";
		}
		else
		{
			newString = new String(newString + "/");
		}
		JDBCConnectionUtil.replaceStringInFile(oldString, newString, JDBCConnectionUtil.getMqHome() + CREATE_TABLESPACE_FILE);

	}

	/**
	 * This method replaced the userName in the dropuser.sql file.
	 * @param namingParams
	 * @throws Exception
	 */
	private void replaceUserNameDropFile(final Properties namingParams) throws Exception
	{
		JDBCConnectionUtil.createBackUpFile(JDBCConnectionUtil.getMqHome() + DROP_USER_FILE, null);
		/*
		 * replace user name
		 */
		final String oldString = (String) namingConstants.get("USERNAME");
		// Only the user name is substituted here. The drop script gets no password.
		final String newString = (String) namingParams.get("USERNAME");
		JDBCConnectionUtil.replaceStringInFile(oldString, newString, JDBCConnectionUtil.getMqHome() + DROP_USER_FILE);
	}

	@Override
	public String getLogFilePath()	
	{
		return logsToSave;
	}

}
