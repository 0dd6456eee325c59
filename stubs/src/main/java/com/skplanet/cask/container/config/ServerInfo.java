package com.skplanet.cask.container.config;

/**
 * Stand-in for the service container's API: the server's name and HTTP port.
 */
public class ServerInfo {
	private String name;
	private int port;

	public String getName() {
		return name;
	}

	public int getPort() {
		return port;
	}
}
