package com.tibco.mdm.configurator;

import com.tibco.fom.bootstrap.TestApp;

import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * One add-on plugin "addonTestF" 1.0 under the test MQ_HOME, with shell scripts standing in for the product's tools
 * (MQ_HOME/bin/XMLconfigPluginMerge.sh, fileWatcherMergeUtil.sh, the plugin's db scripts, ORACLE_HOME/bin/sqlplus).
 * Each stand-in appends its component to {@code outside/trace}; the database ones print an error marker, sqlplus
 * writes its logon and the first line of its input to {@code outside/login}; the merge tools exit with status 1 while
 * {@code outside/fail} exists.
 * The test classes of the add-on installer extend it: it makes the tree before them and restores MQ_HOME after them.
 */
public abstract class AddonPluginTree {

	/**
	 * Fixed when the class loads, so every subclass works on the same home.
	 */
	public static final Path MQ_HOME = TestApp.homes().toPath();

	@TempDir
	protected static Path outside;
	protected static HttpClient client;
	private static Map<Path, byte[]> before;

	@BeforeAll
	protected static void build() throws Exception {
		// Snapshot of every path under MQ_HOME taken before anything is written. restore() deletes
		// whatever is not in it and writes back the bytes it holds.
		before = new HashMap<>();
		try (Stream<Path> paths = Files.walk(MQ_HOME)) {
			for (Path path : paths.toList()) {
				// Directories and other non-regular files are recorded as null. They are kept but
				// never rewritten.
				before.put(path, Files.isRegularFile(path) ? Files.readAllBytes(path) : null);
			}
		}
		Path plugin = MQ_HOME.resolve("plugins/addonTestF/1.0");
		// %s takes the component name. Each run appends one line, so trace() lists the runs in
		// order. The trace path is single-quoted for the shell.
		String trace = "#!/bin/sh\necho %s >> '" + outside.resolve("trace") + "'\n";
		String descriptor = """
				<Plugin>
					<Name version="1.0">addonTestF</Name>
					<Description>Add-on test plugin</Description>
					<migration>
						<CurrentVersion>2.0</CurrentVersion>
						<DatabaseFile>db/migrate</DatabaseFile>
						<PreviousVersion><value>1.0</value></PreviousVersion>
					</migration>
					<CommonDirectory>common</CommonDirectory>
					<ConfigValues order="3">config/ConfigValues.plugin.xml</ConfigValues>
					<Database order="1">install.sql</Database>
					<Database>install_db2</Database>
					<Database>install_sqlserver</Database>
					<DatabaseClass>com.tibco.mdm.configurator.addonPlugins.InstallDatabase</DatabaseClass>
					<AddonComponents order="2">
						<Class>com.tibco.mdm.configurator.addonPlugins.CopyPluginCommonDirFiles</Class>
						<Class>com.tibco.mdm.configurator.addonPlugins.UpgradeGdsnFileWatcher</Class>
					</AddonComponents>
					<jarFileLocation>lib/none.jar</jarFileLocation>
					<CustomInput><FieldName>datapool</FieldName><FieldLabel>Data pool</FieldLabel><FieldDefaultLabel>1SYNC</FieldDefaultLabel></CustomInput>
				</Plugin>
				""";
		write(plugin.resolve("config/CIMplugin.xml"), descriptor);
		// beside it a plain file, and a plugin "addonTestG" whose migration names no previous versions
		write(MQ_HOME.resolve("plugins/readme.txt"), "plugins\n");
		// Without DOTALL, ".*" stays on one line. That removes only the single-line
		// PreviousVersion element and leaves the migration with no previous versions.
		write(MQ_HOME.resolve("plugins/addonTestG/1.0/config/CIMplugin.xml"), descriptor.replace("addonTestF", "addonTestG")
				.replaceAll("<PreviousVersion>.*</PreviousVersion>", ""));
		write(plugin.resolve("config/ConfigValues.plugin.xml"), "<ConfigValues/>\n");
		write(plugin.resolve("config/FileWatcher.gdsn.xml"), "<FileWatcher/>\n");
		write(plugin.resolve("common/datapool/pool.txt"), "pool\n");
		write(plugin.resolve("db/oracle/install/install.sql"), "create table t (c int) tablespace VELODBDATA1;\n");
		write(plugin.resolve("db/migrate.sh"), trace.formatted("database") + "echo \"migrate $*\"\necho SQLSTATE=42704\n");
		// ${3#@} strips the leading "@" from the script argument before printing that file.
		// timeout keeps a caller that never closes stdin from holding the script past 5 seconds.
		write(outside.resolve("oracle/bin/sqlplus"), trace.formatted("database")
				+ "cat \"${3#@}\"\necho 'ORA-00942: table or view does not exist'\n"
				+ "echo \"$2 $(timeout 5 head -n 1)\" > '" + outside.resolve("login") + "'\n");
		// The script's exit status is that of the final test: 1 while outside/fail exists, 0
		// otherwise. The fifth argument is copied to the seventh.
		String merge = "cat \"$5\" > \"$7\"\n[ ! -e '" + outside.resolve("fail") + "' ]\n";
		write(MQ_HOME.resolve("bin/XMLconfigPluginMerge.sh"), trace.formatted("configvalues") + merge);
		write(MQ_HOME.resolve("bin/fileWatcherMergeUtil.sh"), trace.formatted("addonComponents") + merge);
		Files.createDirectories(MQ_HOME.resolve("log"));
		Files.createDirectories(MQ_HOME.resolve("config"));
		Files.createDirectories(outside.resolve("common"));
		// Logged in only after the tree exists.
		client = TestApp.loggedIn(TestApp.RELATIONAL, "addonF", "ADMIN");
	}

	private static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
		// Every file is made executable; the shell scripts need it, and the other files are
		// unaffected.
		file.toFile().setExecutable(true);
	}

	@AfterAll
	protected static void restore() throws IOException {
		try (Stream<Path> paths = Files.walk(MQ_HOME)) {
			// Reverse order puts children before their directory, because Files.delete fails on a
			// non-empty directory.
			for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
				if (!before.containsKey(path)) {
					Files.delete(path);
				}
			}
		}
		// Rewrites each recorded file, undoing changes and deletions. Only parent directories of
		// files are recreated, so an empty recorded directory deleted by a test stays gone.
		for (Map.Entry<Path, byte[]> file : before.entrySet()) {
			if (file.getValue() != null) {
				Files.createDirectories(file.getKey().getParent());
				Files.write(file.getKey(), file.getValue());
			}
		}
	}

	/** The components in the order their stand-ins ran. */
	protected static List<String> trace() throws IOException {
		// Throws NoSuchFileException when no component has run yet.
		return Files.readAllLines(outside.resolve("trace"));
	}
}
