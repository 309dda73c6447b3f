package com.lc.ibps.cloud.gateway.task;

import com.lc.ibps.cloud.gateway.utils.SocketRouteUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Every interval, adds routes for the socket provider's instances and removes the dead ones.
 */
@Component
@EnableScheduling
public class SocketRouteTask {
	@Autowired
	private DiscoveryClient discoveryClient;
	@Autowired
	private RouteDefinitionWriter routeDefinitionWriter;
	@Autowired
	private ApplicationEventPublisher publisher;
	@Autowired
	private GatewayProperties properties;
	@Value("${gateway.socket.service-id}")
	private String socketServiceId;
	@Value("${gateway.socket.exception-log-enabled}")
	private boolean exceptionLogEnabled;

	// The first pass waits one interval, so the runner has wrapped the configured routes first.
	@Scheduled(initialDelayString = "${gateway.socket.interval}", fixedDelayString = "${gateway.socket.interval}")
	public void refresh() {
		SocketRouteUtil.addSocketRouter(discoveryClient, socketServiceId, routeDefinitionWriter, publisher, this, properties, exceptionLogEnabled);
	}
}
