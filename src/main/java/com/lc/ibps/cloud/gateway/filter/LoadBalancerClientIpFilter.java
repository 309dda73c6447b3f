/*
 * Global filter, registered only when ConditionalOnLoadBalancerLocal allows, that copies the
 * client IP and the request path into the LOCAL_CLIENT_IP and LOCAL_URL holders of
 * LoadBalancerRequestUtil at the start of each request. The IP comes from
 * LoadBalancerRequestUtil's own resolver rather than RequestUtil. Both holders are cleared when
 * the chain's Mono terminates, or straight away if building the chain throws. The Finish log line
 * reuses the values captured at the start.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.cloud.local.loadbalancer.ConditionalOnLoadBalancerLocal;
import com.lc.ibps.cloud.local.loadbalancer.LoadBalancerRequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
@ConditionalOnLoadBalancerLocal
public class LoadBalancerClientIpFilter implements GlobalFilter, Ordered {
    private final static Logger logger = LoggerFactory.getLogger(LoadBalancerClientIpFilter.class);

	@Override
	public int getOrder() {
		return Ordered.HIGHEST_PRECEDENCE;
	}

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		try {
			final ServerHttpRequest request = exchange.getRequest();
			final String clientIp = LoadBalancerRequestUtil.getIpAddrByServerHttpRequest(request);
			final String url = request.getURI().getPath();

			// Set before chain.filter is called, so anything run on this thread while the chain is
			// assembled can read them.
			LoadBalancerRequestUtil.LOCAL_CLIENT_IP.set(clientIp);
			LoadBalancerRequestUtil.LOCAL_URL.set(url);

			if (logger.isDebugEnabled()) {
				logger.debug("Start clientIp -> '{}' for '{}'", clientIp, url);
			}

			// 继续传播
			return chain.filter(exchange).doFinally(signalType -> {
				LoadBalancerRequestUtil.LOCAL_CLIENT_IP.remove();
				LoadBalancerRequestUtil.LOCAL_URL.remove();
				if (logger.isDebugEnabled()) {
					logger.debug("Finish clientIp -> '{}' for '{}'", clientIp, url);
				}
			});
		} catch (Exception e) {
			// The chain runs only when subscribed, so they are cleared here only when building
			// the chain throws.
			LoadBalancerRequestUtil.LOCAL_CLIENT_IP.remove();
			LoadBalancerRequestUtil.LOCAL_URL.remove();
			throw e;
		}
	}
}
