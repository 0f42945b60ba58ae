package com.tibco.mdm.configurator.modules.services.serviceImpl.migration;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * The database step (cim.migration.database of MigrationWizard_ng.xml): runs the older wizard's step,
 * com.tibco.mdm.configurator.migration.MigrateDatabase (MQ_HOME/bin/DatabaseMigration.sh, log
 * /log/databaseMigration.log), with this wizard's values.
 */
@Configuration
public class MigrateDatabase implements IMigrate {

	@Resource
	private ApplicationContext applicationContext;

	@Override
	public Result migrate(String fromVersion, String toVersion, Map<String, String> customValues) {
		Map<String, String> values = new HashMap<>(customValues);
		values.put("Tablespace", customValues.get("tablespace"));
		com.tibco.mdm.configurator.migration.IMigrate.Result result = new com.tibco.mdm.configurator.migration.MigrateDatabase()
				.migrate(fromVersion, toVersion, values);
		return applicationContext.getBean(Result.class).setInstalled(result.isInstalled()).setLogFile(result.getLogFile());
	}

	/** The older step writes the log itself. */
	@Override
	public void prepareLogFile(StringBuilder output) {
	}
}
