package com.skplanet.cask.container.config;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the service container's API: the server settings. A system property of the same
 * name overrides a value of props.
 */
public class ServerConfig {
	private ServerInfo server;
	private Map<String, String> props;
	private Map<String, Map<String, String>> pools;
	private List<Map<String, Object>> services;

	public String getPropValue(String key) {
		return System.getProperty(key, props.get(key));
	}

	public ServerInfo getServerInfo() {
		return server;
	}

	public Map<String, Map<String, String>> getPools() {
		return pools;
	}

	/** url, class, model (request model class), monitor (monitor class), batch (request values of a batch service) */
	public List<Map<String, Object>> getServices() {
		return services;
	}
}
