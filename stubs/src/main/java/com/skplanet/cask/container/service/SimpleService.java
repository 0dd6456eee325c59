package com.skplanet.cask.container.service;

import com.skplanet.cask.container.ServiceRuntimeInfo;
import com.skplanet.cask.container.model.SimpleParams;

/**
 * Stand-in for the service container's API: a service the container calls with each request.
 */
public interface SimpleService {
	void handle(SimpleParams request, SimpleParams response, ServiceRuntimeInfo runtimeInfo) throws Exception;
}
