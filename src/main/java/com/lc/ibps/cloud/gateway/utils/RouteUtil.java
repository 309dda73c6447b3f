/*
 * Static helpers that stamp proxied requests with authorization headers and add or remove gateway
 * routes at runtime. addRouteHeader finds the matched route's definition in GatewayProperties,
 * takes the first Path predicate's pattern and strips its wildcard suffix to form the api-prefix
 * header. writeRouter and deleteRouter send the change through RouteDefinitionWriter, subscribe
 * themselves and return at once. Only after the writer's Mono succeeds do they update the
 * GatewayProperties route list and publish a RefreshRoutesEvent. Reads and removals lock on that
 * list, which GatewayApplication wraps as a synchronized list.
 */
package com.lc.ibps.cloud.gateway.utils;

import com.google.common.collect.Maps;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.SecrectConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.filter.FilterDefinition;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.handler.predicate.PredicateDefinition;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.util.Pair;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class RouteUtil {
	private final static Logger logger = LoggerFactory.getLogger(RouteUtil.class);

	/**
	 * The secret bean is looked up on each call; the method header is lower-cased, so GET is sent
	 * as get.
	 */
	public static void addHeaders(ServerHttpRequest request, String ip, ServerHttpRequest.Builder builder) {
		SecrectConfig secrectConfig = EnvUtil.getBean(SecrectConfig.class);
		builder.header("X-Authorization-gateway", secrectConfig.getGatewaySecretValue());
		builder.header("X-Authorization-client", ip);
		builder.header("X-Authorization-method", request.getMethodValue().toLowerCase());
	}

	/**
	 * Returns null and adds no header when the exchange has no matched route, or when no
	 * definition has exactly that id (case-sensitive here, unlike hasRouter). Otherwise it adds
	 * the header and returns the route id with its prefix.
	 */
	public static Pair<String, String> addRouteHeader(GatewayProperties properties, ServerWebExchange exchange, ServerHttpRequest.Builder builder) {
		String attributeName = ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR;
		Route gatewayRoute = exchange.getAttribute(attributeName);
		if (Objects.isNull(gatewayRoute)) {
			return null;
		}
		String routeId = gatewayRoute.getId();
		List<RouteDefinition> routeDefinitions = properties.getRoutes();
		RouteDefinition currentRouteDefinition = null;
		// Held while iterating so a concurrent deleteRouter cannot change the list under the loop.
		synchronized (routeDefinitions) {
			for (RouteDefinition routeDefinition : routeDefinitions) {
				if (routeDefinition.getId().equals(routeId)) {
					currentRouteDefinition = routeDefinition;
					break;
				}
			}
		}
		if (Objects.isNull(currentRouteDefinition)) {
			return null;
		}
		// Stays empty when no Path predicate has a non-blank first argument, and an empty header
		// is then sent.
		String routeValue = "";
		List<PredicateDefinition> predicateDefinitions = currentRouteDefinition.getPredicates();
		for (PredicateDefinition predicateDefinition : predicateDefinitions) {
			if (!predicateDefinition.getName().equals("Path")) {
				continue;
			}
			Map<String, String> args = predicateDefinition.getArgs();
			String routeValue0 = args.get("_genkey_0");
			if (StringUtil.isNotBlank(routeValue0)) {
				routeValue = routeValue0;
				break;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("{}={}", attributeName, routeValue);
		}
		// These are literal String.replace calls, not regular expressions; this one drops the text
		// /\? wherever it appears.
		routeValue = routeValue.replace("/\\?", "");
		if (logger.isDebugEnabled()) {
			logger.debug("{}={}", attributeName, routeValue);
		}
		routeValue = routeValue.replace("/**", "");
		if (logger.isDebugEnabled()) {
			logger.debug("{}={}", attributeName, routeValue);
		}
		routeValue = routeValue.replace("/*", "");
		if (logger.isDebugEnabled()) {
			logger.debug("{}={}", attributeName, routeValue);
		}
		builder.header("X-Authorization-api-prefix", routeValue);
		return Pair.of(routeId, routeValue);
	}

	/**
	 * Does nothing when a route with this id already exists, compared ignoring case.
	 */
	public static void writeRouter(RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source, GatewayProperties properties, String id, String uri, String pattern) {
		if (hasRouter(properties, id)) {
			return;
		}
		RouteDefinition routeDefinition = new RouteDefinition();

		// Deferred so the definition is filled in at subscription; this same object is what
		// doOnSuccess later adds to the properties list.
		Mono<RouteDefinition> route = Mono.defer(() -> {
			routeDefinition.setId(id);
			routeDefinition.setUri(URI.create(uri));
			Map<String, Object> metadata = Maps.newHashMap();
			metadata.put("route", pattern);
			routeDefinition.setMetadata(metadata);
			List<PredicateDefinition> predicates = new ArrayList<>();
			PredicateDefinition predicate = new PredicateDefinition(StringUtil.build("Path=", pattern, "/**"));
			predicates.add(predicate);

			routeDefinition.setPredicates(predicates);

			List<FilterDefinition> filters = new ArrayList<>();
			// Strips one path segment per pattern segment, counting on a leading slash: /api/user
			// splits into "", api, user, giving 2.
			int stripPrefix = pattern.split("/").length - 1;
			FilterDefinition filter = new FilterDefinition(StringUtil.build("StripPrefix=", stripPrefix));
			filters.add(filter);

			routeDefinition.setFilters(filters);

			return Mono.just(routeDefinition);
		});

		routeDefinitionWriter.save(route.map(r -> {
			r.setId(id);
			logger.info("save routeDefinition => {}", r);
			return r;
		})).then(Mono.defer(() -> {
			Mono<ResponseEntity<Object>> m = Mono.just(ResponseEntity.created(URI.create(StringUtil.build("/routes/", id))).build());
			logger.info("created routeDefinition <<<");
			return m;
		})).doOnSuccess(r -> {
			// Reached only after the save and the created response succeed; on error the route is
			// not listed and no refresh event is published.
			properties.getRoutes().add(routeDefinition);
			logger.info("add routeDefinition => {} | {} successed", properties.getRoutes().size(), routeDefinition);
			publisher.publishEvent(new RefreshRoutesEvent(source));
		}).onErrorResume(t -> {
			Mono<ResponseEntity<Object>> m = Mono.just(ResponseEntity.badRequest().build());
			logger.error("error routeDefinition => {}", t.getMessage(), t);
			return m;
		}).subscribe();
	}

	public static void deleteRouter(RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source, GatewayProperties properties, String id) {
		if (hasRouter(properties, id)) {
			// Runs only for a known id. After the writer deletes it, every list entry whose id
			// matches ignoring case is removed and routes are refreshed. A NotFoundException maps
			// to a 404 entity and any other Exception to 500.
			routeDefinitionWriter.delete(Mono.just(id)).doOnSuccess(r -> {
				List<RouteDefinition> routeDefinitions = properties.getRoutes();
				synchronized (routeDefinitions) {
					Iterator<RouteDefinition> it = routeDefinitions.iterator();
					while (it.hasNext()) {
						RouteDefinition rt = it.next();
						if (rt.getId().equalsIgnoreCase(id)) {
							it.remove();
						}
					}
				}
				if (logger.isWarnEnabled()) {
					logger.warn("deleted routeDefinition id => {} | {}", properties.getRoutes().size(), id);
				}
				publisher.publishEvent(new RefreshRoutesEvent(source));
			}).then(Mono.defer(() -> Mono.just(ResponseEntity.ok().build()))).onErrorResume(t -> t instanceof NotFoundException, t -> Mono.just(ResponseEntity.notFound().build())).onErrorResume(Exception.class, ex -> Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build())).subscribe();
		}
	}

	/**
	 * Scans under the list's lock and matches ids ignoring case, so Api and api count as the same
	 * route.
	 */
	public static boolean hasRouter(GatewayProperties properties, String id) {
		synchronized (properties.getRoutes()) {
			for (RouteDefinition r : properties.getRoutes()) {
				if (r.getId().equalsIgnoreCase(id)) {
					if (logger.isDebugEnabled()) {
						logger.debug("routeDefinition id {} has exsit", id);
					}
					return true;
				}
			}
		}
		return false;
	}
}
