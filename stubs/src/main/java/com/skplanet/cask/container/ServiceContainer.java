package com.skplanet.cask.container;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.skplanet.cask.container.config.ConfigReader;
import com.skplanet.cask.container.config.ServerConfig;
import com.skplanet.cask.container.config.ServerInfo;
import com.skplanet.cask.container.model.SimpleParams;
import com.skplanet.cask.container.service.SimpleService;
import com.skplanet.cask.util.DbUtil;
import com.skplanet.cask.util.StringUtil;
import com.sun.net.httpserver.HttpServer;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the service container's start: loads the settings, opens the pools, registers the
 * server and its services in tb_server_runtime and tb_service_runtime, registers each service's
 * monitor as an MBean, starts the batch services on their own threads and serves the others over
 * HTTP, a new service object a request. A JSON body becomes the model object (or the params), a
 * query string the params; the reply is the response's model object (or params) as JSON.
 */
public class ServiceContainer {
	private static final Logger logger = LoggerFactory.getLogger(ServiceContainer.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final Map<String, Map<String, Object>> services = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, ServiceRuntimeInfo> runtimes = new LinkedHashMap<String, ServiceRuntimeInfo>();

	public ServiceContainer() throws Exception {
		ServerConfig config = ConfigReader.getInstance().getServerConfig();
		ServerInfo server = config.getServerInfo();
		DBConnectionPool pool = ConnectionPoolRegistry.getInstance().getConnnectionPool(config.getPropValue("runtimeDb"));
		MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
		try (Connection conn = pool.getConnection()) {
			int serverId = insert(conn, "insert into tb_server_runtime (server, port, status, begin_time) values (?, ?, ?, now())",
					server.getName(), server.getPort(), ServerStatus.RUNNING.getLowerStr());
			for (Map<String, Object> service : config.getServices()) {
				String url = (String) service.get("url");
				int id = insert(conn, "insert into tb_service_runtime (server_runtime_id, url, class_name, begin_time) values (?, ?, ?, now())",
						serverId, url, service.get("class"));
				Object monitor = Class.forName((String) service.get("monitor")).getDeclaredConstructor().newInstance();
				ObjectName name = new ObjectName("com.skplanet.cask:type=ServiceMonitor,url=" + ObjectName.quote(url));
				if (mbeans.isRegistered(name)) {
					mbeans.unregisterMBean(name);
				}
				mbeans.registerMBean(monitor, name);
				services.put(url, service);
				runtimes.put(url, new ServiceRuntimeInfo(url, monitor, id));
			}
			conn.commit();
		}
	}

	private static int insert(Connection conn, String sql, Object... values) throws SQLException {
		try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				DbUtil.setValue2Pstmt(pstmt, logger, i + 1, values[i]);
			}
			pstmt.executeUpdate();
			ResultSet keys = pstmt.getGeneratedKeys();
			keys.next();
			return keys.getInt(1);
		}
	}

	public ServiceRuntimeInfo getRuntimeInfo(String url) {
		return runtimes.get(url);
	}

	private SimpleService newService(String url) throws Exception {
		return (SimpleService) Class.forName((String) services.get(url).get("class")).getDeclaredConstructor().newInstance();
	}

	/** Starts each batch service on its own thread with the request values of its settings. */
	@SuppressWarnings("unchecked")
	public void startBatch() throws Exception {
		for (String url : services.keySet()) {
			Map<String, Object> batch = (Map<String, Object>) services.get(url).get("batch");
			if (batch == null) {
				continue;
			}
			SimpleService service = newService(url);
			SimpleParams request = new SimpleParams();
			request.setParams(new HashMap<String, Object>(batch));
			new Thread(() -> {
				try {
					service.handle(request, new SimpleParams(), runtimes.get(url));
				} catch (Exception e) {
					logger.error(StringUtil.exception2Str(e));
				}
			}, url).start();
			logger.info("batch service started : {}", url);
		}
	}

	/** Hands one request to a new object of the url's service, which fills response. */
	@SuppressWarnings("unchecked")
	public void call(String url, String body, String query, SimpleParams response) throws Exception {
		Map<String, Object> service = services.get(url);
		SimpleParams request = new SimpleParams();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				request.getParams().put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		if (body != null && !body.isBlank()) {
			if (service.get("model") != null) {
				request.setModelObject(MAPPER.readValue(body, Class.forName((String) service.get("model"))));
			} else {
				request.getParams().putAll(MAPPER.readValue(body, Map.class));
			}
		}
		newService(url).handle(request, response, runtimes.get(url));
	}

	public HttpServer serve(int port) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", exchange -> {
			String url = exchange.getRequestURI().getPath();
			SimpleParams response = new SimpleParams();
			int status = 200;
			try {
				if (!services.containsKey(url)) {
					status = 404;
					response.getParams().put("error", "no service : " + url);
				} else {
					call(url, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
							exchange.getRequestURI().getRawQuery(), response);
				}
			} catch (Exception e) {
				logger.error(StringUtil.exception2Str(e));
				status = 500;
				if (response.getModelObject() == null) {
					response.getParams().put("error", String.valueOf(e));
				}
			}
			byte[] reply = MAPPER.writeValueAsBytes(response.getModelObject() != null ? response.getModelObject() : response.getParams());
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		return http;
	}

	public static void main(String[] args) throws Exception {
		ServiceContainer container = new ServiceContainer();
		container.startBatch();
		int port = ConfigReader.getInstance().getServerConfig().getServerInfo().getPort();
		container.serve(port);
		logger.info("serving on port {}", port);
	}
}
