package com.tibco.mdm.configurator;

import com.tibco.fom.bootstrap.TestApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.springframework.util.FileSystemUtils;

/**
 * The managed product's files the migration wizards read: the wizard XML in MQ_HOME/bin (MQ_HOME of TestApp.homes()),
 * a new installation NEW under MQ_HOME whose bin/*.sh stand in for the product's tools (they print their arguments and
 * write their -xmlout file; ConfigValuesMergeUtil.sh fails with CIM_Migration_Exception), an older installation OLD
 * beside MQ_HOME, and a GDSN add-on. remove() takes them away again.
 */
public final class MigrationWizardTree {

	public static final File MQ_HOME = TestApp.homes();
	public static final File NEW = new File(MQ_HOME, "e-migration-new");
	/**
	 * OLD lies outside MQ_HOME, so remove() deletes it explicitly.
	 */
	public static final File OLD = new File(MQ_HOME.getParentFile(), "e-migration-old");
	public static final String GDSN = "plugins/GDSN/e-gdsn";
	static final List<String> TOOLS = List.of("ConfigValuesMergeUtil", "CacheConfigMergeUtil", "CopyCommonDirFiles",
			"MigrateRulesFromWizard", "DatabaseMigration", "replacerules", "fileWatcherMergeUtil");
	/** The values a migration step reads, for the GDSN edition. */
	public static final Map<String, String> VALUES = Map.of("MQ_HOME", NEW.getPath(), "MQ_CONFIG_FILE",
			NEW + "/config/ConfigValues.xml", "oldConfigValues", OLD + "/config/ConfigValues.xml", "MQ_COMMON_DIR",
			NEW + "/common", "oldMQ_Common", OLD + "/common", "OLD_MQ_HOME", OLD.getPath(), "softwareEdition", "GDSN");

	private MigrationWizardTree() {
	}

	/** wizardXml: MigrationWizard.xml or MigrationWizard_ng.xml, naming the step classes of stepPackage. */
	public static void create(String wizardXml, String stepPackage) throws IOException {
		write(new File(MQ_HOME, "bin/" + wizardXml), "<MigrationWizard>" + category("cim.latest.version", "9.0")
				+ category("cim.support.version", "8.3", "8.2")
				+ category("cim.migration.database", stepPackage + ".MigrateDatabase")
				+ category("cim.migration.configValues", stepPackage + ".MigrateConfigValues")
				+ category("cim.migration.components", "cim.migration.cacheConfig", "cim.migration.commonDir")
				+ category("cim.migration.cacheConfig", stepPackage + ".MigrateCacheConfig")
				+ category("cim.migration.commonDir", stepPackage + ".UpgradeMqCommonDir")
				+ category("cim.migration.GDSN", stepPackage + ".GdsnAddOnMigration")
				+ category("cim.migration.migrateRules", stepPackage + ".MigrateRulesFromWizard") + "</MigrationWizard>");
		for (File home : List.of(NEW, OLD)) {
			write(new File(home, "config/ConfigValues.xml"), "<ConfValues/>");
			write(new File(home, "config/CacheConfig.xml"), "<CacheConfig/>");
			new File(home, "common").mkdirs();
			new File(home, "log").mkdirs();
		}
		// Major version 8 of the older installation.
		write(new File(OLD, "venus_version.properties"), "MAJOR_VERSION=8");
		// the GDSN add-on, found through MQ_HOME's plugins (the highest version wins)
		write(new File(MQ_HOME, GDSN + "/venus_gdsn_version.properties"), "MAJOR_VERSION=99");
		write(new File(NEW, GDSN + "/common/gdsn.txt"), "gdsn");
		for (String tool : TOOLS) {
			File script = new File(NEW, "bin/" + tool + ".sh");
			// ConfigValuesMergeUtil prints the marker but exits 0. The others print their
			// arguments and write <merged/> to the path after -xmlout. One shift per pass tests
			// every argument.
			write(script, tool.equals("ConfigValuesMergeUtil") ? "echo CIM_Migration_Exception: no merge\n"
					: "echo \"$0 $*\"\nwhile [ $# -gt 0 ]; do [ \"$1\" = -xmlout ] && echo '<merged/>' > \"$2\"; shift; done\n");
			// write() leaves permissions alone, so the bit is set here.
			script.setExecutable(true);
		}
	}

	/** Makes each tool of NEW print its arguments and exit with status 3, with no error marker (create() mends them). */
	public static void failTools() throws IOException {
		for (String tool : TOOLS) {
			// Overwriting an existing file keeps the executable bit from create(), so create()
			// must have run first.
			write(new File(NEW, "bin/" + tool + ".sh"), "echo \"$0 $*\"\nexit 3\n");
		}
	}

	/** Makes copies of NEW's common folders into OLD's fail: a file stands where their folder "sub" would go. */
	public static File blockCopies() throws IOException {
		write(new File(NEW, "common/sub/a.txt"), "a");
		write(new File(NEW, GDSN + "/common/sub/b.txt"), "b");
		File blocking = new File(OLD, "common/sub");
		// An empty file where OLD's folder "sub" would go.
		write(blocking, "");
		return blocking;
	}

	public static void remove(String wizardXml) {
		// File.delete removes bin and plugins only when they are empty, so other entries of
		// MQ_HOME survive.
		new File(MQ_HOME, "bin/" + wizardXml).delete();
		new File(MQ_HOME, "bin").delete();
		FileSystemUtils.deleteRecursively(NEW);
		FileSystemUtils.deleteRecursively(OLD);
		FileSystemUtils.deleteRecursively(new File(MQ_HOME, GDSN));
		new File(MQ_HOME, "plugins/GDSN").delete();
		new File(MQ_HOME, "plugins").delete();
	}

	private static String category(String name, String... values) {
		// For example, category("a", "x", "y") gives <Category
		// name="a"><value>x</value><value>y</value></Category>.
		return "<Category name=\"" + name + "\"><value>" + String.join("</value><value>", values) + "</value></Category>";
	}

	static void write(File file, String content) throws IOException {
		// The result of mkdirs is not checked; Files.writeString fails if the folder is still
		// missing.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}
}
