/*
 * Builds gateway routes for every discovered instance of the socket provider service, then
 * health-checks every route whose id starts with "ws-" and deletes the ones that fail. For each
 * matching instance it asks the instance over HTTP for its local socket path, route id, target uri
 * and health URI, and writes a route from them. Two static concurrent maps persist across calls:
 * failureMap backs off instances whose lookup keeps failing, and socketHealthUriMap links route
 * ids to health URIs. addSocketRouter fills socketHealthUriMap, and hasNotHeart reads and prunes
 * it. Deletion runs at the end of every add pass, so a route stays only while its health URI is
 * recorded and reports UP.
 */
package com.lc.ibps.cloud.gateway.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.SecrectConfig;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;

public class SocketRouteUtil {

    private static final Logger logger = LoggerFactory.getLogger(SocketRouteUtil.class);
    /**
     * Only routes whose id begins with this prefix are health-checked, and possibly deleted, in
     * deleteSocketRouter.
     */
    private static final String SOCKET_ROUTER_PREFIX = "ws-";
    /**
     * Counts failed lookups, keyed by the full lookup URL of each instance, so the count outlives
     * a single call and drives the back-off in addSocketRouter.
     */
    private static final Map<String, Integer> failureMap = Maps.newConcurrentMap();

    /**
     * 针对socket应用，其注册到注册中心包含有多服务ID，每个服务中含有多实例
     * 需要对实例创建路由并维护
     *
     * @param socketProviderId socket服务ID
     */
    @SuppressWarnings("DuplicatedCode")
    public static void addSocketRouter(DiscoveryClient discoveryClient, String socketProviderId, RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source, GatewayProperties properties, boolean dynamicSocketRouteExceptionEnabled) {
        List<String> socketRouterIds = new ArrayList<>();
        //获取所有服务
        List<String> services = discoveryClient.getServices();
        StringBuilder urlBuilder = new StringBuilder();
        //对于连接http获取数据，需要对请求进行签名
        SecrectConfig secrectConfig = EnvUtil.getBean(SecrectConfig.class);
        // Built once per pass and sent with every lookup request, carrying the inner secret value
        // from SecrectConfig.
        Header header = new BasicHeader("X-Authorization-inner", secrectConfig.getInnerSecretValue());
        String scheme = EnvUtil.getProtocol();
        //遍历所有服务
        for (String service : services) {
            //获取每个服务下server-id为socket应用的实例列表
            List<ServiceInstance> instances = discoveryClient.getInstances(service);
            //针对每个实例创建路由
            for (ServiceInstance instance : instances) {
                // Instances of every service are scanned, and only those whose serviceId equals
                // socketProviderId get a route.
                if (socketProviderId.equals(instance.getServiceId())) {
                    urlBuilder.setLength(0);
                    urlBuilder.append(scheme).append(instance.getHost()).append(":").append(instance.getPort()).append("/socket/ws/url/local");
                    // Locking keeps the read, test and update of a failure count together across
                    // concurrent passes. The HTTP call sits inside the lock, so those passes run
                    // one at a time.
                    synchronized (failureMap) {
                        int failureCount = failureMap.getOrDefault(urlBuilder.toString(), 0);
                        // Back-off trace: counts 0 to 2 still try the request. A count of 3 to 59
                        // is raised by one and the instance is skipped, which is 57 skipped
                        // passes. At 60 the entry is removed and the request is tried again in the
                        // same pass.
                        if (failureCount >= 60) {
                            //移除该访问内容
                            failureMap.remove(urlBuilder.toString());
                        } else if (failureCount >= 3 && failureCount < 60) {
                            //每个元素累计请求，当超出某个值没必要再拼装URL
                            failureMap.put(urlBuilder.toString(), failureMap.getOrDefault(urlBuilder.toString(), 0) + 1);
                            continue;
                        }
                        try {
                            // Any exception from the request, parsing or casting below lands in
                            // the catch and counts as one failure.
                            String data = ApacheHttpClient.doGet(urlBuilder.toString(), null, 1, 3, header);
                            Map<String, Object> urlData = JacksonUtil.getDTO(data, Map.class);
                            //data值为请求socket服务中获取本地socket服务
                            if (BeanUtils.isNotEmpty(urlData) && BeanUtils.isNotEmpty(urlData.get("data"))) {
                                String path = (String) urlData.get("data");
                                // A missing "variables" map throws on the next line, and that is
                                // counted as a failure.
                                Map<String, Object> variables = (Map<String, Object>) urlData.get("variables");
                                String id = (String) variables.get("id");
                                socketRouterIds.add(id);
                                String uri = (String) variables.get("uri");
                                //记录healtUri
                                String healthUri = (String) variables.get("healthUri");
                                // Without a non-blank health URI, hasNotHeart finds no entry, so a
                                // route written here with a "ws-" id is deleted again at the end
                                // of this same pass.
                                if (StringUtil.isNotBlank(healthUri)) {
                                    socketHealthUriMap.put(id, healthUri);
                                }
                                RouteUtil.writeRouter(routeDefinitionWriter, publisher, source, properties, id, uri, path);
                                //请求结束，移除该访问内容
                                failureMap.remove(urlBuilder.toString());
                            }
                        } catch (Exception e) {
                            // A failed lookup raises the count by one. The third consecutive
                            // failure reaches the back-off threshold checked above.
                            failureMap.put(urlBuilder.toString(), failureMap.getOrDefault(urlBuilder.toString(), 0) + 1);
                            if (dynamicSocketRouteExceptionEnabled && logger.isErrorEnabled()) {
                                logger.error("{}", e.getMessage(), e);
                            }
                        }
                    }
                }
            }
        }
        //删除废弃路由
        deleteSocketRouter(routeDefinitionWriter, publisher, source, properties);
    }

    /**
     * 删除已存在的socket路由中已失效的路由
     *
     */
    private static void deleteSocketRouter(RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source, GatewayProperties properties) {
        List<RouteDefinition> routes = properties.getRoutes();
        // Iterating a copy means routes removed through RouteUtil.deleteRouter during the loop do
        // not disturb this iteration.
        List<RouteDefinition> routeDefinitions = Lists.newArrayList(routes);
        Iterator<RouteDefinition> it = routeDefinitions.iterator();
        while (it.hasNext()) {
            RouteDefinition r = it.next();
            //如果是socket类型路由，则进行测试连通性
            if (r.getId().startsWith(SOCKET_ROUTER_PREFIX)) {
                if (hasNotHeart(r)) {
                    //移除已失效的路由
                    RouteUtil.deleteRouter(routeDefinitionWriter, publisher, source, properties, r.getId());
                }
            }
        }
    }

    /**
     * Maps a route id to the health URI reported by its instance. An entry is added on a
     * successful lookup and removed when any health check fails.
     */
    private static Map<String, String> socketHealthUriMap = Maps.newConcurrentMap();


    /**
     * 返回true则说明由该路由服务发生异常或请求不通
     */
    private static boolean hasNotHeart(RouteDefinition r) {
        String healthUri = socketHealthUriMap.get(r.getId());
        // A "ws-" route with no recorded health URI is treated as dead right away. This includes
        // routes that were never registered through addSocketRouter.
        if (StringUtil.isBlank(healthUri)) {
            if (logger.isWarnEnabled()) {
                logger.warn("delete routeDefinition id => {} of service uri is null!", r.getId());
            }
            return true;
        }
        SecrectConfig secrectConfig = EnvUtil.getBean(SecrectConfig.class);
        Header header = new BasicHeader("X-Authorization-inner", secrectConfig.getInnerSecretValue());
        String data = null;
        try {
            // If the request throws, the health URI is forgotten and the route is reported dead.
            data = ApacheHttpClient.doGet(healthUri, null, null, null, header);
        } catch (Exception e) {
            socketHealthUriMap.remove(r.getId());
            if (logger.isWarnEnabled()) {
                logger.warn("delete routeDefinition id => {} of service not up!", r.getId());
            }
            return true;
        }
        Map<String, Object> dataMap = JacksonUtil.getDTO(data, Map.class);
        //请求返回为空，说明此请求URL为不可用URL（即服务不可用或则该实例不可用）
        if (BeanUtils.isEmpty(dataMap)) {
            socketHealthUriMap.remove(r.getId());
            if (logger.isWarnEnabled()) {
                logger.warn("delete routeDefinition id => {} of service connecnt fail!", r.getId());
            }
            return true;
        }
        String status = (String) dataMap.get("status");
        // The comparison ignores case, and a missing status is null and fails the check. For
        // example, {"status":"DOWN"} or {} both lead to deletion.
        if (!"UP".equalsIgnoreCase(status)) {
            socketHealthUriMap.remove(r.getId());
            if (logger.isWarnEnabled()) {
                logger.warn("delete routeDefinition id => {} of service not up!", r.getId());
            }
            return true;
        }
        // A route is kept only when its health URI is known, answers without error, returns a
        // non-empty body and reports status UP.
        return false;
    }

}
