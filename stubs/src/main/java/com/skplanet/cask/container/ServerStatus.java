package com.skplanet.cask.container;

/**
 * Stand-in for the service container's API: the status of a server, a service or a work.
 */
public enum ServerStatus {
	RUNNING, END, ABNORMAL, ALL;

	public String getLowerStr() {
		return name().toLowerCase();
	}
}
