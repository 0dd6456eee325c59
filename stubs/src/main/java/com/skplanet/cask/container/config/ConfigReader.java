package com.skplanet.cask.container.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;

/**
 * Stand-in for the service container's API: reads the server settings once, from the JSON file
 * that the system property server.config names, else from server.json on the class path.
 */
public class ConfigReader {
	private static ConfigReader instance;
	private final ServerConfig serverConfig;

	private ConfigReader() throws Exception {
		ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
		String file = System.getProperty("server.config");
		if (file != null) {
			serverConfig = mapper.readValue(new File(file), ServerConfig.class);
		} else {
			try (InputStream in = ConfigReader.class.getResourceAsStream("/server.json")) {
				serverConfig = mapper.readValue(in, ServerConfig.class);
			}
		}
	}

	public static synchronized ConfigReader getInstance() {
		if (instance == null) {
			try {
				instance = new ConfigReader();
			} catch (Exception e) {
				throw new IllegalStateException("server settings not readable", e);
			}
		}
		return instance;
	}

	public ServerConfig getServerConfig() {
		return serverConfig;
	}
}
