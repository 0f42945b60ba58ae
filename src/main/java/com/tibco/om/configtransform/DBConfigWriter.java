/*
 * Keeps application properties, uploaded files, a single edit lock, and sign-in users and tokens
 * in five tables. Each public method gets its own connection from connect and runs its statements
 * through inTransaction, which commits when the work returns and rolls back on SQLException.
 * connect creates the schema the first time it succeeds for this instance. queryProperties,
 * insert, batch, update and queryRow are shared helpers that bind parameters by position and map
 * rows to objects. Reads run in a transaction too, and any SQL failure is logged and rethrown as
 * IllegalStateException.
 */
package com.tibco.om.configtransform;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.fom.bootstrap.FOSConfiguratorProperty;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.config.server.relational.model.ConfigurationFile;
import com.tibco.om.configtransform.dataobject.GetAvailableAppResponse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The configuration store on PostgreSQL, over plain JDBC. The connection settings are the keys configDBUrl,
 * configDBUser and configDBPassword of $TIBCO_OM_HOME/config/configDBrepo.properties, as FOSConfiguratorProperty read
 * them. The tables are created on first use.
 */
public class DBConfigWriter implements ConfigWriter {

    /**
     * Shared by all instances and used only for store failures in inTransaction.
     */
    private static final AFFLogger logger = AFFLoggerFactory.getLogger(DBConfigWriter.class);

    /**
     * Each statement is CREATE ... IF NOT EXISTS, so running it against a database that already
     * has the tables changes nothing. The primary keys (application, prop_key), (app_name,
     * file_name) and lock_id are the conflict targets of the ON CONFLICT clauses below. The edit
     * lock is the row with lock_id 1.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS configurator_app_config (application VARCHAR(255) NOT NULL,"
            + " prop_key VARCHAR(1024) NOT NULL, prop_value TEXT, description TEXT, app_description TEXT,"
            + " category_name VARCHAR(255), category_description TEXT, category_visibility VARCHAR(64),"
            + " property_visibility VARCHAR(64), tenant_property BOOLEAN NOT NULL DEFAULT FALSE,"
            + " PRIMARY KEY (application, prop_key))",
        "CREATE TABLE IF NOT EXISTS configurator_config_file (app_name VARCHAR(255) NOT NULL,"
            + " file_name VARCHAR(1024) NOT NULL, content BYTEA, PRIMARY KEY (app_name, file_name))",
        "CREATE TABLE IF NOT EXISTS configurator_edit_lock (lock_id INT PRIMARY KEY, session_id VARCHAR(255),"
            + " acquired_at BIGINT)",
        "CREATE TABLE IF NOT EXISTS fom_user (user_name VARCHAR(255) PRIMARY KEY, password TEXT, role VARCHAR(64))",
        "CREATE TABLE IF NOT EXISTS fom_token (token VARCHAR(2048) PRIMARY KEY, tenant_id VARCHAR(255),"
            + " expires_at BIGINT)"};

    /**
     * One column order serves two places: the SELECT in queryProperties, which reads columns by
     * index 1 to 10, and the parameter arrays that insert builds. Changing one without the others
     * puts values into the wrong fields.
     */
    private static final String PROPERTY_COLUMNS = "prop_key, prop_value, description, application, app_description,"
            + " category_name, category_description, category_visibility, property_visibility, tenant_property";

    /**
     * These are read once, in the constructor, so a change to the settings takes effect only for a
     * new instance.
     */
    private final String url;
    private final String user;
    private final String password;
    /**
     * Set per instance, and only after every DDL statement has succeeded. It is read and written
     * only inside the synchronized connect.
     */
    private boolean schemaReady;

    /**
     * No connection is opened here. Missing or wrong settings show up only when a method first
     * calls connect.
     */
    public DBConfigWriter() {
        final Properties settings = FOSConfiguratorProperty.getConfigDbProperties();
        url = settings.getProperty("configDBUrl");
        user = settings.getProperty("configDBUser");
        password = settings.getProperty("configDBPassword");
    }

    /**
     * The method is synchronized, so concurrent first callers open connections one at a time. Only
     * the first caller runs the DDL, and later callers see schemaReady already true.
     */
    private synchronized Connection connect() throws SQLException {
        final Connection connection = DriverManager.getConnection(url, user, password);
        if (!schemaReady) {
            try (Statement statement = connection.createStatement()) {
                for (final String ddl : SCHEMA) {
                    statement.execute(ddl);
                }
            } catch (final SQLException e) {
                // The new connection never reaches the caller, so it is closed here before
                // rethrowing. schemaReady stays false, so the next call runs the DDL again.
                connection.close();
                throw e;
            }
            // This is reached only when all five statements ran without error.
            schemaReady = true;
        }
        return connection;
    }

    /**
     * The body of one transaction. It receives the open connection and may throw SQLException,
     * which inTransaction turns into a rollback.
     */
    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private <T> T inTransaction(final Work<T> work) {
        try (Connection connection = connect()) {
            // With auto-commit off, every statement of one Work commits or rolls back together.
            // For example, saveApplication's delete and insert either both take effect or neither
            // does.
            connection.setAutoCommit(false);
            try {
                final T result = work.run(connection);
                connection.commit();
                return result;
            } catch (final SQLException e) {
                // Rolls back the partial work before rethrowing, so the outer catch logs it.
                // Try-with-resources then closes the connection.
                connection.rollback();
                throw e;
            }
        } catch (final SQLException e) {
            // Failures in opening the connection, running the DDL, the work, the commit and the
            // rollback all end here. Only the url is logged, not the user or password.
            logger.error("Configuration store on " + url + " failed: " + e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The caller owns the returned statement and must close it. Every caller here does so with
     * try-with-resources.
     */
    private static PreparedStatement prepare(final Connection connection, final String sql, final Object... args)
            throws SQLException {
        final PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, args);
        return statement;
    }

    /** Runs one statement; answers the number of rows it changed. */
    private static int update(final Connection connection, final String sql, final Object... args)
            throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, args)) {
            return statement.executeUpdate();
        }
    }

    /**
     * JDBC parameters are numbered from 1, so args[0] binds to parameter 1. setObject lets the
     * driver choose the SQL type from the Java value (String, Long, Boolean, byte[]).
     */
    private static void bind(final PreparedStatement statement, final Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
    }

    /**
     * The where text is joined into the SQL and args are bound to its placeholders, in order.
     * Sorting by category_name and then prop_key hands callers the rows grouped by category.
     */
    private List<ApplicationProperties> queryProperties(final String where, final Object... args) {
        return inTransaction(connection -> {
            final List<ApplicationProperties> properties = new ArrayList<>();
            // This is one SELECT per call, and the whole result is read into the list before the
            // transaction commits.
            try (PreparedStatement statement = prepare(connection, "SELECT " + PROPERTY_COLUMNS
                    + " FROM configurator_app_config WHERE " + where + " ORDER BY category_name, prop_key", args);
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    final ApplicationProperties property = new ApplicationProperties();
                    property.setKey(rs.getString(1));
                    property.setValue(rs.getString(2));
                    property.setDescription(rs.getString(3));
                    property.setApplication(rs.getString(4));
                    property.setAppDescription(rs.getString(5));
                    property.setCategoryName(rs.getString(6));
                    property.setCategoryDescription(rs.getString(7));
                    property.setCategoryVisibility(rs.getString(8));
                    property.setPropertyVisibility(rs.getString(9));
                    // Reads the tenant_property column, which the schema declares NOT NULL DEFAULT
                    // FALSE.
                    property.setTenantProperty(rs.getBoolean(10));
                    properties.add(property);
                }
            }
            return properties;
        });
    }

    /**
     * Builds one parameter array per property in PROPERTY_COLUMNS order. The properties may belong
     * to different applications, because each row carries its own.
     */
    private static void insert(final Connection connection, final List<ApplicationProperties> properties)
            throws SQLException {
        final List<Object[]> rows = new ArrayList<>();
        for (final ApplicationProperties p : properties) {
            rows.add(new Object[] {p.getKey(), p.getValue(), p.getDescription(), p.getApplication(),
                p.getAppDescription(), p.getCategoryName(), p.getCategoryDescription(), p.getCategoryVisibility(),
                p.getPropertyVisibility(), p.isTenantProperty()});
        }
        // ON CONFLICT DO NOTHING skips any row whose (application, prop_key) already exists, so an
        // existing key keeps its old value, as addApplicationProperties promises.
        batch(connection, "INSERT INTO configurator_app_config (" + PROPERTY_COLUMNS
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT DO NOTHING", rows);
    }

    /** Runs one statement for each row of parameters, sent as one batch. */
    private static void batch(final Connection connection, final String sql, final List<Object[]> rows)
            throws SQLException {
        // One prepared statement is reused for every row: bind overwrites the previous row's
        // parameters, addBatch queues them, and executeBatch sends them together. Row counts are
        // not checked, so an update or delete that matches no row passes silently.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (final Object[] row : rows) {
                bind(statement, row);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    @Override
    public List<GetAvailableAppResponse> getAvailableApps() {
        return inTransaction(connection -> {
            final List<GetAvailableAppResponse> apps = new ArrayList<>();
            // Groups by application, and MAX picks one description per application even when its
            // rows differ. MAX skips nulls, so the result is null only when every row has none. An
            // application with no rows never appears here.
            try (PreparedStatement statement = connection.prepareStatement("SELECT application, MAX(app_description)"
                    + " FROM configurator_app_config GROUP BY application ORDER BY application");
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    apps.add(new GetAvailableAppResponse(rs.getString(1), rs.getString(2)));
                }
            }
            return apps;
        });
    }

    @Override
    public List<ApplicationProperties> getApplicationProperties(final String application) {
        // Rows come back ordered by category and key, so the list is empty when the application
        // has no rows.
        return queryProperties("application = ?", application);
    }

    @Override
    public List<ApplicationProperties> getTenantProperties(final String tenantId) {
        // Tenant keys look like "tenant##name", and split_part takes the text before the first
        // "##". So key "t1##timeout" matches tenantId "t1". A key without "##" is compared whole.
        // Only rows flagged tenant_property are considered, in any application.
        return queryProperties("tenant_property AND split_part(prop_key, '##', 1) = ?", tenantId);
    }

    @Override
    public void addApplicationProperties(final List<ApplicationProperties> properties) {
        inTransaction(connection -> {
            // The whole list is inserted in one transaction, so either all non-conflicting rows
            // are added or none are.
            insert(connection, properties);
            return null;
        });
    }

    @Override
    public void updateApplicationProperties(final String application, final Map<String, String> values) {
        final List<Object[]> rows = new ArrayList<>();
        // Each parameter array follows the statement's order: value, application, key. A key that
        // the application does not hold updates no row and is not added.
        values.forEach((key, value) -> rows.add(new Object[] {value, application, key}));
        inTransaction(connection -> {
            // Every changed key is sent as one batch in one transaction.
            batch(connection, "UPDATE configurator_app_config SET prop_value = ? WHERE application = ? AND prop_key = ?",
                rows);
            return null;
        });
    }

    @Override
    public void deleteApplicationProperties(final String application, final Collection<String> keys) {
        final List<Object[]> rows = new ArrayList<>();
        // A key the application does not hold deletes nothing.
        keys.forEach(key -> rows.add(new Object[] {application, key}));
        inTransaction(connection -> {
            batch(connection, "DELETE FROM configurator_app_config WHERE application = ? AND prop_key = ?", rows);
            return null;
        });
    }

    @Override
    public void saveApplication(final String application, final List<ApplicationProperties> properties) {
        inTransaction(connection -> {
            // Removes the application's rows and inserts the new list in the same transaction, so
            // a failure keeps every old row. With an empty list the application is simply gone,
            // which is how the tests' cleanup removes applications.
            update(connection, "DELETE FROM configurator_app_config WHERE application = ?", application);
            insert(connection, properties);
            return null;
        });
    }

    @Override
    public List<ConfigurationFile> getConfigurationFiles(final String application) {
        return inTransaction(connection -> {
            final List<ConfigurationFile> files = new ArrayList<>();
            try (PreparedStatement statement = prepare(connection, "SELECT file_name, content FROM"
                    + " configurator_config_file WHERE app_name = ? ORDER BY file_name", application);
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    final ConfigurationFile file = new ConfigurationFile();
                    // app_name is taken from the argument rather than the row, because the WHERE
                    // clause makes them equal.
                    file.setAppName(application);
                    file.setFileName(rs.getString(1));
                    // Content is read as raw bytes from the BYTEA column, and it is null when none
                    // was stored.
                    file.setContent(rs.getBytes(2));
                    files.add(file);
                }
            }
            return files;
        });
    }

    @Override
    public void saveConfigurationFile(final ConfigurationFile file) {
        // An upsert on (app_name, file_name): saving a name a second time replaces its content.
        // The row count that inTransaction returns is discarded.
        inTransaction(connection -> update(connection, "INSERT INTO configurator_config_file"
                + " (app_name, file_name, content) VALUES (?, ?, ?) ON CONFLICT (app_name, file_name)"
                + " DO UPDATE SET content = EXCLUDED.content", file.getAppName(), file.getFileName(), file.getContent()));
    }

    @Override
    public boolean acquireEditLock(final String sessionId) {
        // The time is read once and used twice: as the new acquired_at, and minus EDIT_LOCK_MILLIS
        // as the expiry cutoff.
        final long now = System.currentTimeMillis();
        // If row 1 is missing, the insert takes the lock. Otherwise the update runs only when the
        // same session already holds it, or when it was taken before the cutoff. A success changes
        // one row and answers true. For example, if s1 takes the lock at t=0 and s2 asks at 5 min,
        // the cutoff is -5 min, so the update is filtered out: 0 rows, false. At 11 min the cutoff
        // is 1 min, 0 < 1 min, and s2 gets it. When the holder asks again, it refreshes
        // acquired_at.
        return inTransaction(connection -> update(connection, "INSERT INTO configurator_edit_lock"
                + " (lock_id, session_id, acquired_at) VALUES (1, ?, ?) ON CONFLICT (lock_id) DO UPDATE"
                + " SET session_id = EXCLUDED.session_id, acquired_at = EXCLUDED.acquired_at"
                + " WHERE configurator_edit_lock.session_id = EXCLUDED.session_id"
                + " OR configurator_edit_lock.acquired_at < ?", sessionId, now, now - EDIT_LOCK_MILLIS)) == 1;
    }

    @Override
    public boolean releaseEditLock(final String sessionId) {
        // Deletes only when this session holds the row. A call from another session or for an
        // unknown session changes 0 rows and answers false.
        return inTransaction(connection -> update(connection,
                "DELETE FROM configurator_edit_lock WHERE session_id = ?", sessionId)) == 1;
    }

    @Override
    public Map<String, String> getUser(final String userName) {
        // The names label the selected columns in order, here password and role.
        return queryRow("SELECT password, role FROM fom_user WHERE user_name = ?", userName, "password", "role");
    }

    @Override
    public Map<String, String> getToken(final String token) {
        // expires_at is a BIGINT read with getString, so the map holds its decimal text.
        return queryRow("SELECT tenant_id, expires_at FROM fom_token WHERE token = ?", token, "tenantId", "expiresAt");
    }

    /**
     * Looks up one row by id, and the names give the map keys for the selected columns, in order.
     */
    private Map<String, String> queryRow(final String sql, final String id, final String... names) {
        return inTransaction(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, id);
                 ResultSet rs = statement.executeQuery()) {
                // An unknown id answers null rather than an empty map, as the ConfigWriter
                // contract states.
                if (!rs.next()) {
                    return null;
                }
                final Map<String, String> row = new HashMap<>();
                // Only the first row is read, and the primary key on the looked-up column allows
                // no second one.
                for (int i = 0; i < names.length; i++) {
                    row.put(names[i], rs.getString(i + 1));
                }
                return row;
            }
        });
    }
}
