/*
 * Checks the order in which RequestUtil falls back between client IP sources, using mock requests
 * that all share the same remote address.
 */
package com.lc.ibps.cloud.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;

class RequestUtilTest {

	@Test
	void clientIpIsFirstForwardedForThenRealIpThenRemoteAddress() {
		InetSocketAddress remote = new InetSocketAddress("10.5.5.5", 40000);
		// With all three sources present, the first X-Forwarded-For entry wins over X-Real-IP and
		// the socket address.
		assertThat(RequestUtil.getIpAddrByServerHttpRequest(MockServerHttpRequest.get("/").remoteAddress(remote)
			.header("X-Forwarded-For", "10.1.2.3, 10.0.0.9").header("X-Real-IP", "10.9.9.9").build())).isEqualTo("10.1.2.3");
		// Without X-Forwarded-For, X-Real-IP is returned as it stands.
		assertThat(RequestUtil.getIpAddrByServerHttpRequest(MockServerHttpRequest.get("/").remoteAddress(remote)
			.header("X-Real-IP", "10.9.9.9").build())).isEqualTo("10.9.9.9");
		// With no headers, the host of the remote socket address is returned.
		assertThat(RequestUtil.getIpAddrByServerHttpRequest(MockServerHttpRequest.get("/").remoteAddress(remote).build())).isEqualTo("10.5.5.5");
	}
}
