/*
 * Keeps the Spring application context in a static field when Spring hands it to this component,
 * so static code can look up beans and the configured protocol.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the running application context.
 */
@Component
public class EnvUtil implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static <T> T getBean(Class<T> type) {
		// Throws NullPointerException if called before Spring has set the context, since the field
		// is still null then.
		return context.getBean(type);
	}

	/**
	 * https:// when server.ssl.enabled is true, else http://.
	 */
	public static String getProtocol() {
		return context.getEnvironment().getProperty("server.ssl.enabled", Boolean.class, false) ? "https://" : "http://";
	}
}
