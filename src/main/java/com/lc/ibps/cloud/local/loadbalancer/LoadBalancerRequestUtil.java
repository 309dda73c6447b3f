package com.lc.ibps.cloud.local.loadbalancer;

import com.lc.ibps.cloud.utils.RequestUtil;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * The client IP and path of the request that the local load balancer is serving on this thread.
 */
public class LoadBalancerRequestUtil {
	public static final ThreadLocal<String> LOCAL_CLIENT_IP = new ThreadLocal<>();
	public static final ThreadLocal<String> LOCAL_URL = new ThreadLocal<>();

	public static String getIpAddrByServerHttpRequest(ServerHttpRequest request) {
		return RequestUtil.getIpAddrByServerHttpRequest(request);
	}
}
