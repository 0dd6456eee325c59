package com.skplanet.cask.container.monitor;

/**
 * Stand-in for the service container's API: counts a service's works and their time.
 */
public class SimpleServiceMonitor implements SimpleServiceMonitorMBean {
	private long workCount = 0;
	private long workMSec = 0;

	public synchronized void incOneWork(long elapsedMSec) {
		workCount++;
		workMSec += elapsedMSec;
	}

	@Override
	public synchronized long getWorkCount() {
		return workCount;
	}

	@Override
	public synchronized long getWorkMSec() {
		return workMSec;
	}

	@Override
	public synchronized void reset() {
		workCount = 0;
		workMSec = 0;
	}
}
