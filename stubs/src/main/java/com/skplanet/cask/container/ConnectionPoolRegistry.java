package com.skplanet.cask.container;

import com.skplanet.cask.container.config.ConfigReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the service container's API: the pools named in the settings, opened on first use.
 */
public class ConnectionPoolRegistry {
	private static ConnectionPoolRegistry instance;
	private final Map<String, DBConnectionPool> pools = new HashMap<String, DBConnectionPool>();

	public static synchronized ConnectionPoolRegistry getInstance() {
		if (instance == null) {
			instance = new ConnectionPoolRegistry();
			for (Map.Entry<String, Map<String, String>> pool : ConfigReader.getInstance().getServerConfig().getPools().entrySet()) {
				Map<String, String> p = pool.getValue();
				instance.pools.put(pool.getKey(), new DBConnectionPool(p.get("url"), p.get("user"), p.get("password")));
			}
		}
		return instance;
	}

	public DBConnectionPool getConnnectionPool(String name) {
		return pools.get(name);
	}
}
