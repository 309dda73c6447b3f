/*
 * Starts the gateway service through IbpsApplication with JDBC, transaction-manager and JPA
 * auto-configuration switched off, and extends AbstractCommandLineRunner with startup steps.
 * printLog emits JVM details ahead of the base class log. ext logs the HTTP client pool settings,
 * then swaps the gateway's configured route list for a synchronized wrapper and stores it back in
 * GatewayProperties. RouteUtil locks on that same list when it reads or edits routes, so its
 * locking shares the wrapper's monitor only once ext has run.
 */
package com.lc.ibps;

import com.lc.ibps.base.core.util.JvmUtil;
import com.lc.ibps.cloud.bootstrap.AbstractCommandLineRunner;
import com.lc.ibps.cloud.bootstrap.IbpsApplication;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.config.HttpClientProperties;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;

/**
 * Excluding these three auto-configurations lets the gateway start without any DataSource,
 * transaction manager or JPA setup.
 */
@EnableDiscoveryClient
@EnableHystrix
@SpringBootApplication
@EnableAutoConfiguration(exclude = {DataSourceAutoConfiguration.class, HibernateJpaAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
public class GatewayApplication extends AbstractCommandLineRunner {
    private final static Logger LOGGER = LoggerFactory.getLogger(GatewayApplication.class);
    @Autowired
    private HttpClientProperties httpClientProperties;
	@Autowired
	private GatewayProperties properties;

    public static void main(String[] args) throws IOException {
        try {
            // Startup failures are logged and printed but not rethrown, so main itself ends
            // normally.
            IbpsApplication.run(GatewayApplication.class, args);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void run(String... args) throws Exception {
        super.run(args);
    }

    protected void init() {
    }

    @Override
    protected void printLog() {
        JvmUtil.jvmInfo();
        super.printLog();
    }

    protected void ext() {
        if (LOGGER.isInfoEnabled()) {
            // Idle and life times may be unset; null durations are logged as 0 ms instead of
            // throwing on toMillis.
            LOGGER.info("HttpClient ==> MaxConnections:{}, AcquireTimeout:{}'ms, MaxIdleTime:{}'ms, MaxLifeTime:{}'ms.",
                httpClientProperties.getPool().getMaxConnections(),
                httpClientProperties.getPool().getAcquireTimeout(),
                Optional.ofNullable(httpClientProperties.getPool().getMaxIdleTime()).orElse(Duration.ZERO).toMillis(),
                Optional.ofNullable(httpClientProperties.getPool().getMaxLifeTime()).orElse(Duration.ZERO).toMillis()
            );
        }

        // 将路由列表包装为线程安全的列表
		List<RouteDefinition> routes = Collections.synchronizedList(properties.getRoutes());
		// Stored back so every later getRoutes call returns the wrapper. A synchronized list uses
		// itself as its lock, which is what the synchronized blocks on the route list in RouteUtil
		// depend on.
		properties.setRoutes(routes);
		if (null != routes && routes.size() > 0 && LOGGER.isInfoEnabled()) {
			LOGGER.info("Routes supplied from Gateway Properties: {}", routes);
		}
    }


}
