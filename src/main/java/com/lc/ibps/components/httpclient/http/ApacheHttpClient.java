/*
 * Sends blocking HTTP GET requests through one shared Apache HttpClient built when the class
 * loads. Each call builds the query from a map, applies optional per-request timeouts and headers,
 * and reads the response body as UTF-8.
 */
package com.lc.ibps.components.httpclient.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ApacheHttpClient {
	private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

	/**
	 * GET with params in the query. The timeouts are in seconds, null for the client's default.
	 * Returns the body of a 2xx answer and throws for any other.
	 */
	public static String doGet(String url, Map<String, ?> params, Integer connectTimeout, Integer readTimeout, Header... headers) throws IOException, URISyntaxException {
		URIBuilder uriBuilder = new URIBuilder(url);
		if (null != params) {
			// Each value goes through String.valueOf, so a null value is sent as the text "null".
			// addParameter adds to any query the url already has.
			params.forEach((name, value) -> uriBuilder.addParameter(name, String.valueOf(value)));
		}
		HttpGet get = new HttpGet(uriBuilder.build());
		RequestConfig.Builder config = RequestConfig.custom();
		if (null != connectTimeout) {
			// Seconds become the milliseconds RequestConfig expects, so 5 becomes 5000.
			config.setConnectTimeout(connectTimeout * 1000);
		}
		if (null != readTimeout) {
			config.setSocketTimeout(readTimeout * 1000);
		}
		get.setConfig(config.build());
		get.setHeaders(headers);
		try (CloseableHttpResponse response = CLIENT.execute(get)) {
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check and inside try-with-resources, so the
			// response is consumed and closed even when the error is thrown.
			String body = null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (status < 200 || status >= 300) {
				throw new IOException(url + " answered " + status);
			}
			return body;
		}
	}
}
