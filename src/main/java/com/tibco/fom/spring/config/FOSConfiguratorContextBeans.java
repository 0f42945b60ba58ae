package com.tibco.fom.spring.config;

import com.tibco.af.configurator.modules.services.serviceImpl.FOMConfiguratorMngrServiceImpl;
import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.services.ConfiguratorMngrService;
import com.tibco.om.configtransform.ConfigWriter;
import com.tibco.om.configtransform.DBConfigWriter;
import com.tibco.om.th.TenantStore;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.web.context.WebApplicationContext;

/**
 * <p>
 * Represents the application context to use to wire instances.
 */
@Configuration
public class FOSConfiguratorContextBeans {

    /** : Logger. */
    private static final AFFLogger logger = AFFLoggerFactory
            .getLogger(FOSConfiguratorContextBeans.class);

    /** The default tenant id. */
    @Value("${default.tenant.id}")
    private String defaultTenantId;

    /**
     * Relational config writer.
     *
     * @return a ConfigWriter instance.
     */
    @ConditionalOnExpression("'${pluggableCache_storage}'=='Relational'")
    @Bean(name = "configWriter")
    public ConfigWriter dBConfigWriter() {
        // This SpEL check is an exact, case-sensitive match, unlike the Redis condition. If
        // neither condition matches, no configWriter exists and configuratorMngrService cannot be
        // wired.
        return new DBConfigWriter();
    }

    /**
     * Title: Tenant Store bean
     *
     * @return the tenant store
     */
    @Bean
    public TenantStore tenantStore() {
        // A singleton that every session-scoped manager service shares.
        return new TenantStore();
    }

    /**
     * Configurator manager service.
     *
     * @param configWriter the config writer
     * @param tenantStore the tenant store
     * @return the configurator mngr service
     */
    @Bean(name = "configuratorMngrServiceImp")
    @Scope(value = WebApplicationContext.SCOPE_SESSION, proxyMode = ScopedProxyMode.INTERFACES)
    public ConfiguratorMngrService configuratorMngrService(
            @Qualifier("configWriter") final ConfigWriter configWriter, final TenantStore tenantStore) {
        // A new service instance is built for each HTTP session. The interface proxy lets
        // singletons hold it, but it only resolves inside a request with a session.
        // default.tenant.id has no default, so startup fails without it.
        return new FOMConfiguratorMngrServiceImpl(configWriter, defaultTenantId, tenantStore);
    }
}
