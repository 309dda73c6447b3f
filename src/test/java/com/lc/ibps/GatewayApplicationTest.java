/*
 * Boots the gateway application on a random port, with one route given as command-line arguments,
 * and checks the startup log captured from standard output.
 */
package com.lc.ibps;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.cloud.bootstrap.IbpsApplication;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

@ExtendWith(OutputCaptureExtension.class)
class GatewayApplicationTest {

	@Test
	void startLogsJvmStartedLineHttpClientAndRoutes(CapturedOutput output) {
		// server.port=0 lets the server pick a free port, and the expected started line reads that
		// port back from local.server.port.
		String[] args = {"--server.port=0", "--spring.cloud.gateway.routes[0].id=demo",
			"--spring.cloud.gateway.routes[0].uri=http://localhost", "--spring.cloud.gateway.routes[0].predicates[0]=Path=/api/demo/**"};
		try (ConfigurableApplicationContext context = IbpsApplication.run(GatewayApplication.class, args)) {
			// Each expected text comes from a different startup step: JvmUtil's line, the runner's
			// started line, the HttpClient line and the gateway's route listing. Closing the
			// context ends the server.
			assertThat(output).contains("JVM ==> Version:" + System.getProperty("java.version"),
				"Application 'gateway' started on port " + context.getEnvironment().getProperty("local.server.port") + ".",
				"HttpClient ==> MaxConnections:",
				"Routes supplied from Gateway Properties: [RouteDefinition{id='demo'");
		}
	}
}
