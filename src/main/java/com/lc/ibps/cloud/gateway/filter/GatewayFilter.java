/*
 * Global filter that runs at the head of the chain and stamps each request with authorization
 * headers before passing it on. It resolves the client IP, and records it in RequestLocal when
 * proxy mode is on. It then sets the response status to 200 and rebuilds the request through
 * RouteUtil. RouteUtil adds the gateway secret, the client IP and the lower-case method, plus the
 * route's path prefix when a matched route is found in GatewayProperties. The RequestLocal entry
 * is removed in finally, which fires as soon as the chain's Mono is returned, so it exists only
 * while this method runs.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.gateway.utils.RouteUtil;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.utils.RequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class GatewayFilter implements GlobalFilter, Ordered {
    private final static Logger logger = LoggerFactory.getLogger(GatewayFilter.class);

	private ApplicationConfig applicationConfig;
	private GatewayProperties properties;

	public GatewayFilter(Environment environment) {
	}

	@Autowired
	public void setApplicationConfig(ApplicationConfig applicationConfig) {
		this.applicationConfig = applicationConfig;
	}
	@Autowired
	public void setProperties(GatewayProperties properties) {
		this.properties = properties;
	}

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		try {
			final ServerHttpRequest request = exchange.getRequest();
			final String uri = request.getURI().getPath();
			final String ip = RequestUtil.getIpAddrByServerHttpRequest(request);

			if (logger.isDebugEnabled()) {
				logger.debug("running gateway filter.");
				logger.debug("request uri {}.", uri);
				logger.debug("request ip {}.", ip);
			}

			// Only in proxy mode is the IP put in RequestLocal; the matching remove in finally
			// checks the same flag.
			if (applicationConfig.isProxy()) {
				// request local thread.
				RequestLocalModel currentModel = new RequestLocalModel();
				currentModel.setIp(ip);
				RequestLocal.setCurrent(currentModel);
			}

			// 设置响应状态
			exchange.getResponse().setStatusCode(HttpStatus.OK);

			// 重写request
			ServerHttpRequest.Builder builder = exchange.getRequest().mutate();

			// Headers go on the builder before build(). Without a matched route attribute on the
			// exchange, only the three base headers are added.
			addHeaders(exchange, request, ip, builder);

			// Requests are immutable, so the exchange is rebuilt around the mutated request for
			// downstream filters to see.
			ServerWebExchange serverWebExchange = exchange.mutate().request(builder.build()).build();

			// 继续传播
			return chain.filter(serverWebExchange);
		} catch (Exception e) {
			throw e;
		} finally {
			if (applicationConfig.isProxy()) {
				RequestLocal.remove();
			}
		}
	}

	private void addHeaders(ServerWebExchange exchange, ServerHttpRequest request, String ip, ServerHttpRequest.Builder builder) {
		RouteUtil.addHeaders(request, ip, builder);
		RouteUtil.addRouteHeader(properties, exchange, builder);
	}

	@Override
	public int getOrder() {
		return Ordered.HIGHEST_PRECEDENCE;
	}
}
