/*
 * Checks a gateway filter that puts the client IP and path into LoadBalancerRequestUtil's
 * thread-locals. An ApplicationContextRunner registers only that filter class, so whether the bean
 * exists depends on gateway.load-balancer.local.
 */
package com.lc.ibps.cloud.gateway.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.cloud.local.loadbalancer.LoadBalancerRequestUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Mono;

class LoadBalancerClientIpFilterTest {
	/**
	 * Each test starts a fresh small context from this runner and adds its own properties.
	 */
	private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(LoadBalancerClientIpFilter.class);

	@Test
	void settingOnPublishesClientIpAndPathForTheFilterSpan() {
		runner.withPropertyValues("gateway.load-balancer.local=true").run(context -> {
			MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/api/demo/x").header("X-Forwarded-For", "10.1.2.3"));
			List<String> seen = new ArrayList<>();
			// Like the gateway's own chain, the rest of the chain runs only when subscribed.
			context.getBean(LoadBalancerClientIpFilter.class).filter(exchange, e -> Mono.defer(() -> {
				// This read happens inside the deferred chain, so it sees the values while the
				// filter's span is active rather than after it.
				seen.add(LoadBalancerRequestUtil.LOCAL_CLIENT_IP.get());
				seen.add(LoadBalancerRequestUtil.LOCAL_URL.get());
				return Mono.empty();
			})).block();
			assertThat(seen).containsExactly("10.1.2.3", "/api/demo/x");
			// After block returns, both thread-locals must be empty again, so no IP or path
			// carries over to later work on this thread.
			assertThat(LoadBalancerRequestUtil.LOCAL_CLIENT_IP.get()).isNull();
			assertThat(LoadBalancerRequestUtil.LOCAL_URL.get()).isNull();
		});
	}

	@Test
	void settingOffLeavesTheFilterOut() {
		// With no property set, the context must hold no filter bean.
		runner.run(context -> assertThat(context).doesNotHaveBean(LoadBalancerClientIpFilter.class));
	}
}
