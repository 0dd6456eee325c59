package com.skplanet.cask.container.monitor;

/**
 * Stand-in for the service container's API: the monitor attributes of a service.
 */
public interface SimpleServiceMonitorMBean {
	long getWorkCount();

	long getWorkMSec();

	void reset();
}
