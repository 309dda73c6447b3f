/*
 * Runs the full gateway on a random port against a small JDK HTTP server that serves as the
 * downstream of one route, then checks what that server received. The @DynamicPropertySource
 * method starts the server and points the route at it before the context is built. The server's
 * handler stores the last exchange it handled in a static reference, which the test reads after
 * sending its request.
 */
package com.lc.ibps.cloud.gateway.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.cloud.config.SecrectConfig;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayFilterTest {
	/**
	 * Static because the static property method creates the handler, and the handler runs on the
	 * server's own threads.
	 */
	private static final AtomicReference<HttpExchange> received = new AtomicReference<>();
	private static HttpServer downstream;

	@Autowired
	private WebTestClient client;
	@Autowired
	private SecrectConfig secrectConfig;

	@DynamicPropertySource
	static void route(DynamicPropertyRegistry registry) throws IOException {
		// Port 0 picks a free port, and the route uri is built from the port actually bound.
		downstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		downstream.createContext("/", exchange -> {
			received.set(exchange);
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		downstream.start();
		registry.add("spring.cloud.gateway.routes[0].id", () -> "demo");
		registry.add("spring.cloud.gateway.routes[0].uri", () -> "http://127.0.0.1:" + downstream.getAddress().getPort());
		registry.add("spring.cloud.gateway.routes[0].predicates[0]", () -> "Path=/api/demo/**");
		// StripPrefix=2 drops the two segments /api/demo, so /api/demo/x arrives downstream as /x.
		registry.add("spring.cloud.gateway.routes[0].filters[0]", () -> "StripPrefix=2");
	}

	@AfterAll
	static void stop() {
		downstream.stop(0);
	}

	@Test
	void matchedRouteIsForwardedWithGatewayHeadersAndUnmatchedPathIs404() {
		// No route matches this path, so it gets 404 and never reaches the downstream server.
		client.get().uri("/nothing").exchange().expectStatus().isNotFound();
		client.post().uri("/api/demo/x").header("X-Forwarded-For", "10.1.2.3, 10.0.0.9").exchange().expectStatus().isOk();

		HttpExchange request = received.get();
		assertThat(request.getRequestMethod()).isEqualTo("POST");
		assertThat(request.getRequestURI().getPath()).isEqualTo("/x");
		Headers headers = request.getRequestHeaders();
		assertThat(headers.getFirst("X-Authorization-gateway")).isEqualTo(secrectConfig.getGatewaySecretValue());
		assertThat(headers.getFirst("X-Authorization-client")).isEqualTo("10.1.2.3");
		// The method header is expected in lower case even though the request used POST.
		assertThat(headers.getFirst("X-Authorization-method")).isEqualTo("post");
		// The prefix header is expected to hold the two segments that StripPrefix removed from the
		// path.
		assertThat(headers.getFirst("X-Authorization-api-prefix")).isEqualTo("/api/demo");
	}
}
