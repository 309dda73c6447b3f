/*
 * Finds a reactive request's client IP by trying the proxy headers before the socket address.
 */
package com.lc.ibps.cloud.utils;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.net.InetSocketAddress;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;

public class RequestUtil {

	/**
	 * The client IP: the first entry of X-Forwarded-For, else X-Real-IP, else the remote address.
	 */
	public static String getIpAddrByServerHttpRequest(ServerHttpRequest request) {
		HttpHeaders headers = request.getHeaders();
		String ip = headers.getFirst("X-Forwarded-For");
		if (StringUtil.isNotBlank(ip)) {
			return ip.split(",")[0].trim();
		}
		ip = headers.getFirst("X-Real-IP");
		if (StringUtil.isNotBlank(ip)) {
			return ip;
		}
		InetSocketAddress remoteAddress = request.getRemoteAddress();
		// Returns null when the request has no remote address.
		return null == remoteAddress ? null : remoteAddress.getAddress().getHostAddress();
	}
}
