package com.tibco.fom.spring.config;

import com.tibco.fom.json.interceptors.ConfiguratorInterceptor;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * The Class WebMvcConfig which defines the ConfiguratorInterceptor for Config Rest Services
 */
@Component
public class WebMvcConfig extends WebMvcConfigurerAdapter {

    /** The configurator interceptor. */
    private final ConfiguratorInterceptor configuratorInterceptor;

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        // The pattern covers every path under /v1/ at any depth. Requests outside it skip the
        // interceptor.
        registry.addInterceptor(configuratorInterceptor).addPathPatterns("/v1/**");
    }

    /**
     * Title: Constructor
     *
     * @param configuratorInterceptor the configurator interceptor
     */
    public WebMvcConfig(final ConfiguratorInterceptor configuratorInterceptor) {
        // Spring fills this single constructor with the interceptor bean.
        this.configuratorInterceptor = configuratorInterceptor;
    }

}
