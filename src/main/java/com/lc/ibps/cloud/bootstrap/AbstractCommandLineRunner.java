/*
 * Base for startup runners: Spring Boot calls run once the context is up, and run calls the
 * subclass's init, logs the application name and port from the environment, then calls the
 * subclass's ext.
 */
package com.lc.ibps.cloud.bootstrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.env.Environment;

/**
 * Runs once the application has started: init, then printLog, then ext.
 */
public abstract class AbstractCommandLineRunner implements CommandLineRunner {
	private final static Logger LOGGER = LoggerFactory.getLogger(AbstractCommandLineRunner.class);

	@Autowired
	private Environment environment;

	@Override
	public void run(String... args) throws Exception {
		init();
		printLog();
		ext();
	}

	protected abstract void init();

	protected void printLog() {
		// local.server.port holds the port actually bound, so a server configured with port 0 logs
		// its real number.
		LOGGER.info("Application '{}' started on port {}.", environment.getProperty("spring.application.name"),
			environment.getProperty("local.server.port"));
	}

	protected abstract void ext();
}
