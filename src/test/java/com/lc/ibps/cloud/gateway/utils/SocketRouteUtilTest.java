/*
 * Exercises the socket route refresh against live HTTP servers in a full gateway context, with a
 * 200 ms refresh interval. A JDK server acts as the socket provider and is registered for
 * discovery as socket-provider. It answers the signed local-url lookup with the route path,
 * instance id, uri and health uri, reports health from a volatile field, and echoes any other
 * path. The tests cover adding and then removing the route as health changes, waiting on the route
 * list's lock, and backing off from a provider whose lookup fails.
 */
package com.lc.ibps.cloud.gateway.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryClient;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryProperties;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "gateway.socket.interval=200")
class SocketRouteUtilTest {
	/** The inner secret in application.yml. */
	private static final String INNER_SECRET = "change-me-inner";
	/**
	 * volatile because the provider's handler thread reads it while the test thread changes it.
	 */
	private static volatile String health = "UP";
	private static HttpServer provider;

	@Autowired
	private WebTestClient client;
	@Autowired
	private RouteDefinitionWriter routeDefinitionWriter;
	@Autowired
	private ApplicationEventPublisher publisher;
	@Autowired
	private GatewayProperties properties;

	@DynamicPropertySource
	static void socketProvider(DynamicPropertyRegistry registry) throws IOException {
		// Created in the property source method so its port is known before the context starts and
		// can be put into discovery.
		provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + provider.getAddress().getPort();
		provider.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if ("/socket/ws/url/local".equals(path)) {
				// Only a request carrying the expected X-Authorization-inner value gets the 200
				// lookup answer; any other request gets 403.
				boolean signed = INNER_SECRET.equals(exchange.getRequestHeaders().getFirst("X-Authorization-inner"));
				reply(exchange, signed ? 200 : 403, "{\"data\":\"/ws/chat\",\"variables\":{\"id\":\"ws-chat-1\",\"uri\":\"" + base
					+ "\",\"healthUri\":\"" + base + "/health\"}}");
			} else {
				// Any other path is echoed back as the body. The test expects /hello for
				// /ws/chat/hello, so the route must strip /ws/chat before forwarding.
				reply(exchange, 200, "/health".equals(path) ? "{\"status\":\"" + health + "\"}" : path);
			}
		});
		provider.start();
		registry.add("spring.cloud.discovery.client.simple.instances.socket-provider[0].uri", () -> base);
	}

	/**
	 * Sends the exact byte length, then closes the exchange to finish the response.
	 */
	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@AfterAll
	static void stop() {
		provider.stop(0);
	}

	@Test
	void providerRouteIsAddedThenRemovedWhenHealthIsDown() throws InterruptedException {
		health = "UP";
		// Polls until a refresh has added the route while health is UP; the echoed body shows the
		// request reached the provider.
		assertThat(awaitStatus(HttpStatus.OK)).isEqualTo("/hello");
		health = "DOWN";
		// Once health reads DOWN, a later refresh must remove the route, so the same path turns to
		// 404.
		awaitStatus(HttpStatus.NOT_FOUND);
	}

	private String awaitStatus(HttpStatus expected) throws InterruptedException {
		// Up to 100 tries 100 ms apart, about 10 seconds, which covers many 200 ms refresh
		// intervals.
		for (int i = 0; i < 100; i++) {
			WebTestClient.ResponseSpec response = client.get().uri("/ws/chat/hello").exchange();
			if (response.returnResult(String.class).getStatus() == expected) {
				return response.expectBody(String.class).returnResult().getResponseBody();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("/ws/chat/hello never answered " + expected);
	}

	@Test
	void routeLookupWaitsWhileAnotherThreadHoldsTheRouteList() throws InterruptedException {
		// The lookup thread should block on the route list's monitor while this thread holds that
		// lock.
		Thread lookup = new Thread(() -> RouteUtil.hasRouter(properties, "ws-none"));
		synchronized (properties.getRoutes()) {
			lookup.start();
			// Spins until the thread blocks or ends; if it ends first, the next assertion fails.
			while (lookup.isAlive() && lookup.getState() != Thread.State.BLOCKED) {
				Thread.sleep(1);
			}
			assertThat(lookup.getState()).isEqualTo(Thread.State.BLOCKED);
		}
		// Leaving the synchronized block releases the lock, so the lookup can finish and join
		// returns.
		lookup.join();
	}

	@Test
	void failingProviderIsAskedThreeTimesSkipped57PassesThenAskedAgain() throws IOException {
		AtomicInteger asked = new AtomicInteger();
		// A second server that counts every request and answers each one with 500.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			asked.incrementAndGet();
			reply(exchange, 500, "");
		});
		failing.start();
		try {
			SimpleDiscoveryProperties discovery = new SimpleDiscoveryProperties();
			discovery.setInstances(Collections.singletonMap("failing-socket", Collections.singletonList(
				new DefaultServiceInstance("failing-1", "failing-socket", "127.0.0.1", failing.getAddress().getPort(), false))));
			SimpleDiscoveryClient discoveryClient = new SimpleDiscoveryClient(discovery);
			for (int pass = 1; pass <= 61; pass++) {
				SocketRouteUtil.addSocketRouter(discoveryClient, "failing-socket", routeDefinitionWriter, publisher, this, properties, false);
				// Passes 1 to 3 ask once each, giving 1, 2, 3. Passes 4 to 60, which are 57
				// passes, skip the provider and stay at 3. Pass 61 asks again, giving 4.
				assertThat(asked.get()).as("asks after pass %d", pass).isEqualTo(pass <= 3 ? pass : pass <= 60 ? 3 : 4);
			}
		} finally {
			failing.stop(0);
		}
	}
}
