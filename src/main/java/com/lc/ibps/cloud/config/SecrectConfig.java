/*
 * Binds the two gateway secret values from configuration so other beans can read them through
 * getters; neither @Value has a default, so startup fails if either property is missing.
 */
package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SecrectConfig {

	/**
	 * Sent downstream in X-Authorization-gateway.
	 */
	@Value("${gateway.secret.gateway}")
	private String gatewaySecretValue;

	/**
	 * Sent to inner services in X-Authorization-inner.
	 */
	@Value("${gateway.secret.inner}")
	private String innerSecretValue;

	public String getGatewaySecretValue() {
		return gatewaySecretValue;
	}

	public String getInnerSecretValue() {
		return innerSecretValue;
	}
}
