package com.skplanet.cask.container;

/**
 * Stand-in for the service container's API: what the container knows of one running service.
 */
public class ServiceRuntimeInfo {
	private final String url;
	private final Object mBeanObj;
	private final int serviceRuntimeId;

	public ServiceRuntimeInfo(String url, Object mBeanObj, int serviceRuntimeId) {
		this.url = url;
		this.mBeanObj = mBeanObj;
		this.serviceRuntimeId = serviceRuntimeId;
	}

	public String getUrl() {
		return url;
	}

	public Object getMBeanObj() {
		return mBeanObj;
	}

	public int getServiceRuntimeId() {
		return serviceRuntimeId;
	}
}
