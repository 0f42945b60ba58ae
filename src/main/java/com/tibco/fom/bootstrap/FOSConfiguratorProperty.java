package com.tibco.fom.bootstrap;

import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;
import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;
import com.tibco.om.configtransform.BasicXMLConfigurationTransformer;
import com.tibco.om.configtransform.ConfigWriter;
import com.tibco.om.configtransform.ConfigurationTransformer;
import com.tibco.om.configtransform.DBConfigWriter;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperty;
import com.tibco.om.configtransform.redis.RedisConfigWriter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;

/**
 * The Class FOSConfiguratorProperty to fetch the configurator properties.
 */
public class FOSConfiguratorProperty {

    /**
     * TIBCO OM HOME DIRECTORY.
     */
    private static String AF_CONFIG_HOME;

    /**
     * The config writer to fetch property.
     */
    private ConfigWriter configWriter;

    /**
     * The storage mode worked out at start, and the settings of configDBrepo.properties: both reach Spring, and the
     * settings the store and the cipher (DBConfigWriter, EncrypterDecryptorUtil).
     */
    private String pluggableCacheStorage;
    /**
     * Static, so the last instance built sets it for every caller; getConfigDbProperties returns
     * null until one has been constructed.
     */
    private static Properties configDbProperties;

    /**
     * Instantiates a new FOS Configurator property.
     */
    public FOSConfiguratorProperty() {
        initiate();
    }

    /**
     * Initiate.
     */
    public void initiate() {
        // Must run first: both property file paths are built from AF_CONFIG_HOME.
        setConfigHome();
        Properties propertiesConfigDB = loadConfigDbProperties();
        // Stored before the writer is built so getConfigDbProperties already returns these
        // settings while DBConfigWriter or the Redis connection is set up.
        configDbProperties = propertiesConfigDB;
        initConfigWriter(propertiesConfigDB);
    }

    public static Properties getConfigDbProperties() {
        return configDbProperties;
    }

    /**
     * Sets the config home.
     * Set TIBCO_OM_HOME application configuration directory
     */
    private void setConfigHome() {
        // Read only as a JVM system property, never from the environment; with
        // -DTIBCO_OM_HOME=/opt/om the files come from /opt/om/config/.
        AF_CONFIG_HOME = System.getProperty("TIBCO_OM_HOME");
        if (AF_CONFIG_HOME == null) {
            throw new RuntimeException("Null TIBCO_OM_HOME set ");
        }
    }

    /**
     * Load config db properties.
     *
     * @return the properties
     */
    private Properties loadConfigDbProperties() {
        try (FileInputStream input = readConfigDbRepoFile()) {
            Properties propertiesConfigDB = new Properties();
            propertiesConfigDB.load(input);
            return propertiesConfigDB;
        } catch (IOException e) {

            throw new RuntimeException(e);
        }
    }

    /**
     * Read config db repo file.
     *
     * @return the file input stream
     */
    private FileInputStream readConfigDbRepoFile() {
        try {
            return new FileInputStream(
                    AF_CONFIG_HOME + "/config/configDBrepo.properties");
        } catch (FileNotFoundException ex) {
            throw new RuntimeException("configDBrepo.properties Not found and TIBCO_OM_HOME set to [" + AF_CONFIG_HOME + "]");
        }
    }

    /**
     * Inits the config writer.
     *
     * @param propertiesConfigDB the properties config db
     */
    private void initConfigWriter(Properties propertiesConfigDB) {

        Properties applicationProp = loadApplicationProperties();
        String PLUGGABLE_CACHE = "pluggableCache_storage";
        String sysVal = System.getProperty(PLUGGABLE_CACHE);
        String envVal = System.getenv(PLUGGABLE_CACHE);
        String appVal = applicationProp.getProperty(PLUGGABLE_CACHE);
        String finalValue;
        // Precedence is system property, then environment variable, then application.properties;
        // e.g. environment Redis and file Relational resolve to Redis.
        if (sysVal != null) {
            finalValue = sysVal;
        } else if (envVal != null) {
            finalValue = envVal;
        } else {
            finalValue = appVal;
        }
        pluggableCacheStorage = finalValue;

        // Only "Relational", in any case, selects the database writer; every other value, a
        // misspelling included, selects Redis. If no source sets the key, finalValue is null and
        // this line throws NullPointerException.
        if (finalValue.equalsIgnoreCase("Relational")) {
            configWriter = new DBConfigWriter();
        } else {
            configWriter = new RedisConfigWriter(initConfiguratorContentRepository(propertiesConfigDB));
        }
    }

    /**
     * Load application properties.
     *
     * @return the properties
     */
    private Properties loadApplicationProperties() {
        try {
            FileInputStream input = readApplicationPropertiesFile();
            Properties propertiesConfigDB = new Properties();
            propertiesConfigDB.load(input);
            // a system property or environment variable overrides the properties file
            if (System.getProperty("CONFIGURATOR_DB_FILESLIST") != null) {
                // The system property wins over the environment variable; either is trimmed and
                // replaces only configurator.db.filesList, leaving the file's other keys.
                propertiesConfigDB.setProperty("configurator.db.filesList", System.getProperty("CONFIGURATOR_DB_FILESLIST").trim());
            } else if (System.getenv("CONFIGURATOR_DB_FILESLIST") != null) {
                propertiesConfigDB.setProperty("configurator.db.filesList", System.getenv("CONFIGURATOR_DB_FILESLIST").trim());
            }
            return propertiesConfigDB;
        } catch (IOException e) {

            throw new RuntimeException(e);
        }
    }

    /**
     * Read application properties file.
     *
     * @return the file input stream.
     */
    private FileInputStream readApplicationPropertiesFile() {
        try {
            return new FileInputStream(
                    AF_CONFIG_HOME + "/config/application.properties");
        } catch (FileNotFoundException ex) {
            throw new RuntimeException("application.properties Not found and TIBCO_OM_HOME set to [" + AF_CONFIG_HOME + "]");
        }
    }

    /**
     * Inits the configurator content repository.
     *
     * @param propertiesConfigDB the properties config db
     * @return the configurator content repository
     */
    private ConfiguratorContentRepository initConfiguratorContentRepository(Properties propertiesConfigDB) {
        JedisConnectionProxy jedisConnectionProxy = initJedisConnectionProxy(propertiesConfigDB);
        return new ConfiguratorContentRepository(jedisConnectionProxy, "CGR");
    }

    /**
     * Inits the jedis connection proxy.
     *
     * @param propertiesConfigDB the properties config db
     * @return the jedis connection proxy
     */
    private JedisConnectionProxy initJedisConnectionProxy(Properties propertiesConfigDB) {
        String redisHost = (String) propertiesConfigDB.get("adminRedisHost");
        String redisPort = (String) propertiesConfigDB.get("adminRedisPort");
        String redisClusterEnabled = (String) propertiesConfigDB.get("redisClusterEnabled");
        boolean isClusterEnabled = isRedisClusterEnabled(redisClusterEnabled);
        return new JedisConnectionProxy(redisHost, redisPort, isClusterEnabled, null, null);
    }

    /**
     * Checks if redis cluster enabled.
     *
     * @param redisClusterEnabledDefault the redis cluster enabled default
     * @return true, if redis cluster is enabled
     */
    private boolean isRedisClusterEnabled(String redisClusterEnabledDefault) {
        // The REDIS_CLUSTER_ENABLED system property overrides redisClusterEnabled from
        // configDBrepo.properties. With neither set, cluster mode is on; any value other than
        // "true", ignoring case, turns it off, so "yes" gives false.
        String redisClusterEnabled = System
                .getProperty(JedisConnectionProxy.REDIS_CLUSTER_ENABLED, redisClusterEnabledDefault);
        boolean clusterEnabled = true;
        if (redisClusterEnabled != null) {
            clusterEnabled = Boolean.parseBoolean(redisClusterEnabled);
        }
        return clusterEnabled;
    }

    /**
     * Fetch config properties.
     *
     * @return the properties
     */
    public Properties fetchConfigProperties() {
        ConfiguratorProperties configuratorProperties = getConfiguratorProperties();

        // The check runs after the file fallback, so it fails only when both the store and
        // ConfigValues_Common.xml yield no entries.
        if (configuratorProperties.getConfiguratorPropertySet().isEmpty()) {
            throw new RuntimeException("Unable to fetch Configurator properties from database");
        }
        Properties properties = new Properties();
        // Order sets precedence: stored entries override same-named configDBrepo keys, and the
        // resolved storage mode is written last so no stored entry can replace it. Properties
        // rejects null keys and values with NullPointerException.
        properties.putAll(configDbProperties);

        configuratorProperties.getConfiguratorPropertySet()
                .forEach(configuratorProperty -> properties
                        .put(configuratorProperty.getKey(), configuratorProperty.getValue()));
        properties.put("pluggableCache_storage", pluggableCacheStorage);
        return properties;
    }

    /**
     * Uses {@link ConfigWriter} to get {@link ConfiguratorProperty}.
     * If none are stored, reads the static file.
     *
     * @return the configurator properties
     */
    private ConfiguratorProperties getConfiguratorProperties() {
        ConfiguratorProperties properties = configWriter.getConfiguratorProperties();

        // An empty result falls back to the bundled file; the file's entries are returned but not
        // written to the store here.
        if (properties.getConfiguratorPropertySet().isEmpty()) {
            properties = readConfigPropertiesFromFile();
        }

        return properties;
    }

    /**
     * Reads Configurator common file.
     * This method uses {@link ConfigurationTransformer} to get {@link ConfiguratorProperties}
     *
     * @return the configurator properties
     */
    private ConfiguratorProperties readConfigPropertiesFromFile() {
        String configCommonString = readConfigValuesCommon();
        ConfigurationTransformer configurationTransformer = new BasicXMLConfigurationTransformer(configCommonString);
        return configurationTransformer.transform();
    }

    /**
     * Gets {@link String} from ConfigValues_Common.
     *
     * @return {@link String} file contents.
     */
    private String readConfigValuesCommon() {
        try {
            // Read from the classpath, not from TIBCO_OM_HOME, and decoded with the platform
            // default charset.
            return new String(new ClassPathResource("config/ConfigValues_Common.xml").getInputStream().readAllBytes());
        } catch (IOException e) {
            throw new RuntimeException("Unable to read ConfigValues_Common.xml.", e);
        }
    }

}
