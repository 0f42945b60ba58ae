/*
 * Builds the Redis-backed configuration beans, active only when pluggableCache_storage equals
 * Redis: a content repository over the injected Jedis connection, a config writer on top of that
 * repository, and a Redis login helper. FOSConfiguratorContextBeans defines the Relational writer
 * under the same bean name configWriter, so the property value decides which writer its manager
 * service receives.
 */
package com.tibco.fom.spring.config;

import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;
import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;
import com.tibco.om.configtransform.ConfigWriter;
import com.tibco.om.configtransform.redis.RedisConfigWriter;
import com.tibco.om.configtransform.redis.UserRedisLogin;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Class ConfiguratorRedisContextBeans which defines the bean
 * ConfigWriter.
 */

@Configuration
@ConditionalOnProperty(name = "pluggableCache_storage", havingValue = "Redis")
public class ConfiguratorRedisContextBeans {

    @Autowired
    private JedisConnectionProxy jedisCluster;

    @Bean
    public ConfiguratorContentRepository configuratorContentRepository() {
        // The second argument is passed as given. Spring supplies this singleton repository to
        // redisConfigWriter by type.
        return new ConfiguratorContentRepository(jedisCluster, "CGR");
    }

    /**
     * Config writer.
     *
     * @param repositoryReader the repository reader
     * @return the config writer
     */
    @Bean(name = "configWriter")
    public ConfigWriter redisConfigWriter(final ConfiguratorContentRepository repositoryReader) {
        return new RedisConfigWriter(repositoryReader);
    }

    /**
     * Title: Bean for UserRedisLogin to perform the redis login
     */
    @Bean
    public UserRedisLogin userRedisLogin() {
        return new UserRedisLogin();
    }

}
