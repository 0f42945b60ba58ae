/*
 * Starts the configurator as a Spring Boot application whose settings are gathered before any
 * Spring context exists. FOSConfiguratorProperty reads TIBCO_OM_HOME, the configDBrepo.properties
 * file and the stored configurator properties, and main hands the merged result to Spring as
 * default properties. The class annotations import the XML service context, scan the listed
 * packages and turn off the data source, JPA, JMS, transaction, AOP and security
 * auto-configurations.
 */
package com.tibco.fom.bootstrap;

import com.tibco.fom.spring.config.FOSConfiguratorContextBeans;

import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.actuate.autoconfigure.security.servlet.ManagementWebSecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.jms.JmsAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.autoconfigure.security.oauth2.OAuth2AutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityFilterAutoConfiguration;
import org.springframework.boot.autoconfigure.transaction.TransactionAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportResource;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * Configurator application bootstrap.
 */
@ImportResource({ "classpath:/spring/serviceApplicationContext.xml" })
@ComponentScan(basePackages = { "com.tibco.fom.spring.config", "com.tibco.om.cc.redis.repository",
        "com.tibco.fom.configShare", "com.tibco.om.config.server","com.tibco.om.config.server.restapi.v1",
        "com.tibco.om.config.server.spring","com.tibco.af.authentication","com.tibco.fom.json","com.tibco.fom.swagger.rest" })
@SpringBootApplication(exclude = { AopAutoConfiguration.class, TransactionAutoConfiguration.class,
        DataSourceTransactionManagerAutoConfiguration.class, DataSourceAutoConfiguration.class, JmsAutoConfiguration.class,
        SecurityAutoConfiguration.class,
        ManagementWebSecurityAutoConfiguration.class, SecurityFilterAutoConfiguration.class, OAuth2AutoConfiguration.class,
        HibernateJpaAutoConfiguration.class })
@EnableSwagger2
public class FOSConfiguratorApp {

    public static void main(final String[] args) {
        try {
            // Construction already reads the TIBCO_OM_HOME system property and both config files
            // and picks the store to read from, so a missing setting fails here, before Spring
            // starts.
            FOSConfiguratorProperty property = new FOSConfiguratorProperty();
            // Holds the configDBrepo.properties entries, then the stored configurator properties,
            // then pluggableCache_storage, with later keys replacing earlier ones; an empty store
            // result falls back to the bundled ConfigValues_Common.xml, and an empty result after
            // that throws.
            Properties propertyArgs = property.fetchConfigProperties();

            SpringApplication application = new SpringApplication(
                    FOSConfiguratorApp.class, FOSConfiguratorInitializer.class, FOSConfiguratorContextBeans.class);

            application.setLogStartupInfo(true);
            application.setDefaultProperties(propertyArgs);
            // An empty array is passed instead of args, so command-line arguments never reach the
            // Spring environment.
            application.run(new String[0]);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
