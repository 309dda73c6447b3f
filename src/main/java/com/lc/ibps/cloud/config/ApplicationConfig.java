package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ApplicationConfig {

	/**
	 * Proxy mode: the gateway filters keep the client IP in RequestLocal.
	 */
	@Value("${gateway.proxy}")
	private boolean proxy;

	public boolean isProxy() {
		return proxy;
	}
}
