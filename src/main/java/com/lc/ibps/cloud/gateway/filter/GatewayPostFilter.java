/*
 * Global filter placed last among global filters; it only logs the resolved client IP at debug
 * level and forwards the exchange unchanged. In proxy mode its finally block clears RequestLocal
 * when this method returns, as GatewayFilter also does.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.utils.RequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class GatewayPostFilter implements GlobalFilter, Ordered {
    private final static Logger logger = LoggerFactory.getLogger(GatewayPostFilter.class);

	private ApplicationConfig applicationConfig;

	@Autowired
	public void setApplicationConfig(ApplicationConfig applicationConfig) {
		this.applicationConfig = applicationConfig;
	}

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		try {
			final ServerHttpRequest request = exchange.getRequest();
			// The IP is resolved on every request, even when debug logging is off.
			final String ip = RequestUtil.getIpAddrByServerHttpRequest(request);

			if (logger.isDebugEnabled()) {
				logger.debug("running gateway post filter.");
				logger.debug("request ip {}.", ip);
			}

			return chain.filter(exchange);
		} catch (Exception e) {
			throw e;
		} finally {
			// finally fires as soon as the chain's Mono is returned, not when the downstream work
			// completes.
			if (applicationConfig.isProxy()) {
				RequestLocal.remove();
			}
		}
	}

	@Override
	public int getOrder() {
		// LOWEST_PRECEDENCE sorts this after GatewayFilter, which uses HIGHEST_PRECEDENCE.
		return Ordered.LOWEST_PRECEDENCE;
	}
}
