/*
 * Registers the configurator's web pieces with Spring: actuator readiness and health beans, a
 * DispatcherServlet for *.do requests built from its own XML files, a listener that drops ended
 * sessions from ConfiguratorManager's authenticated sessions, and one registration per
 * configurator servlet on a single exact path. The Redis health check depends on the
 * pluggableCache_storage value that FOSConfiguratorApp puts into the default properties.
 */
package com.tibco.fom.bootstrap;

import com.tibco.fom.health.FOSConfiguratorReadinessEndpoint;
import com.tibco.fom.health.RedisHealthIndicator;
import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;
import com.tibco.mdm.configurator.AddonPluginServlet;
import com.tibco.mdm.configurator.BrowseServerFileSystem;
import com.tibco.mdm.configurator.ConfiguratorManager;
import com.tibco.mdm.configurator.DB2DBSetupServlet;
import com.tibco.mdm.configurator.DBSetupServlet;
import com.tibco.mdm.configurator.MigrationWizardServlet;
import com.tibco.mdm.configurator.SqlServerSetupServlet;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.DispatcherServlet;

@Configuration
public class FOSConfiguratorInitializer {

    /**
     * Application readiness endpoint.
     */
    @Bean
    public FOSConfiguratorReadinessEndpoint apodReadinessEndpoint()
    {
        return new FOSConfiguratorReadinessEndpoint(true);
    }

    /**
     * DB Health indicator
     */
    @Bean
    public HealthIndicator dbHealthIndicator() {

        // The status is always UP with fixed details; no database connection is opened, so this
        // indicator reports UP whatever the database's state.
        return new HealthIndicator() {
            @Override
            public Health health() {
                return Health.status(Status.UP)
                        .withDetail("name", "Configurator")
                        .withDetail("status", "RUNNING")
                        .withDetail("database", "PostgreSQL").build();
            }
        };
    }

    /**
     * Pluggable Cache Health indicator
     */
    @Bean
    @ConditionalOnProperty(name = "pluggableCache_storage", havingValue = "Redis")
    public RedisHealthIndicator redisHealthIndicator(final JedisConnectionProxy jedisConnectionProxy) {
        // Created only when pluggableCache_storage is Redis, while FOSConfiguratorProperty picks
        // its Redis writer for any value other than Relational, so such a value reads from Redis
        // yet gets no indicator. Spring supplies the JedisConnectionProxy from the context.
        return new RedisHealthIndicator(jedisConnectionProxy);
    }


    @Bean
    public ServletRegistrationBean dispatcherServletRegistrationBean() {
        // Only URLs ending in .do reach this servlet, and it builds its own web context from the
        // XML files listed below.
        final org.springframework.boot.web.servlet.ServletRegistrationBean registration = new org.springframework.boot.web.servlet.ServletRegistrationBean(
                new org.springframework.web.servlet.DispatcherServlet(), "*.do");
        final Map<String, String> initParameters = new HashMap<>();
        // The two locations are separated by a space; the wildcard entry loads every file in the
        // spring directory whose name ends in ApplicationContext.xml.
        initParameters.put("contextConfigLocation",
                "classpath:spring/applicationContext.xml classpath:spring/*ApplicationContext.xml");
        registration.setInitParameters(initParameters);
        registration.setName("dispatcher");
        // Load-on-startup 0 initialises the servlet and its XML context when the container starts,
        // so errors in those files surface at startup instead of on the first request.
        registration.setLoadOnStartup(0);
        return registration;
    }

    /**
     * Forgets a session that logged in on the configuration manager when it ends, e.g. when it times out.
     */
    @Bean
    public HttpSessionListener authenticatedSessionListener() {
        return new HttpSessionListener() {
            @Override
            public void sessionDestroyed(final HttpSessionEvent event) {
                // Keyed by the session id; without this, entries for expired sessions would stay
                // in the shared static collection.
                ConfiguratorManager.authenticatedSession.remove(event.getSession().getId());
            }
        };
    }

    @Bean
    public ServletRegistrationBean configuratorManagerServletRegistration() {
        // The servlet is created with new rather than taken from the context, so Spring injects
        // nothing into it; the same holds for each registration below.
        final ServletRegistrationBean registration = new ServletRegistrationBean(new ConfiguratorManager());
        registration.addUrlMappings("/ConfiguratorManager");
        registration.setName("ConfiguratorManager");
        return registration;
    }

    @Bean
    public ServletRegistrationBean dbSetupServletServletRegistration() {
        final ServletRegistrationBean registration = new ServletRegistrationBean(new DBSetupServlet());
        registration.addUrlMappings("/DBSetupServlet");
        registration.setName("DBSetupServlet");
        return registration;
    }

  @Bean
    public ServletRegistrationBean db2DBSetupServletServletRegistration() {
        final ServletRegistrationBean registration = new ServletRegistrationBean(new DB2DBSetupServlet());
        // Mapped to /DB2SetupServlet while the class is DB2DBSetupServlet; callers must use the
        // mapped path.
        registration.addUrlMappings("/DB2SetupServlet");
        registration.setName("DB2SetupServlet");
        return registration;
    }

    @Bean
    public ServletRegistrationBean browseServerFileSystemServletRegistration() {
        final ServletRegistrationBean registration = new ServletRegistrationBean(new BrowseServerFileSystem());
        registration.addUrlMappings("/FileOpen");
        registration.setName("FileOpen");
        return registration;
    }

    @Bean
    public ServletRegistrationBean migrationWizardServletRegistration() {
        final ServletRegistrationBean registration = new ServletRegistrationBean(new MigrationWizardServlet());
        registration.addUrlMappings("/MigrationWizard");
        registration.setName("MigrationWizard");
        return registration;
    }

    @Bean
    public ServletRegistrationBean addonPluginServletRegistration() {
        final ServletRegistrationBean registration = new ServletRegistrationBean(new AddonPluginServlet());
        registration.addUrlMappings("/AddonPluginInstaller");
        registration.setName("AddonPluginInstaller");
        return registration;
    }

      @Bean
    public ServletRegistrationBean sqlServerSetupServletServletRegistration() {
        final ServletRegistrationBean registration = new ServletRegistrationBean(new SqlServerSetupServlet());
        // Servlet paths match case-sensitively, so requests must use this exact Sqlserver
        // spelling.
        registration.addUrlMappings("/SqlserverSetupServlet");
        registration.setName("SqlserverSetupServlet");
        return registration;
    }

}
