package com.lc.ibps.cloud.bootstrap;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts a Spring Boot application from its primary class.
 */
public class IbpsApplication {

	public static ConfigurableApplicationContext run(Class<?> primarySource, String[] args) {
		return SpringApplication.run(primarySource, args);
	}
}
