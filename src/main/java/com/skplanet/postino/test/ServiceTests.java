package com.skplanet.postino.test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.skplanet.cask.container.ServiceContainer;
import com.skplanet.cask.container.model.SimpleParams;
import com.skplanet.cask.container.service.SimpleService;

import java.util.HashMap;
import java.util.Map;

/**
 * Test helpers: calls the services through the container as an HTTP request would.
 */
public class ServiceTests {
	public static final String FTP = System.getProperty("ftp.uri", "ftp://postino:postino@127.0.0.1");
	private static ServiceContainer container;

	public static synchronized ServiceContainer container() throws Exception {
		if (container == null) {
			container = new ServiceContainer();
		}
		return container;
	}

	/** Params from key, value pairs. */
	public static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	/** Posts a WfRequest with these params to url; the response's model object, also when handle throws. */
	@SuppressWarnings("unchecked")
	public static <T> T call(String url, String reqId, Map<String, Object> params) throws Exception {
		String body = new ObjectMapper().writeValueAsString(params("id", reqId, "runId", "run-1", "params", params));
		SimpleParams response = new SimpleParams();
		try {
			container().call(url, body, null, response);
		} catch (Exception e) {
			// the reply carries returnCode false and the message
		}
		return (T) (response.getModelObject() != null ? response.getModelObject() : response.getParams());
	}

	/** Calls url with a query string, as a GET would. */
	public static Map<String, Object> get(String url, String query) throws Exception {
		SimpleParams response = new SimpleParams();
		container().call(url, null, query, response);
		return response.getParams();
	}

	/** Starts a batch service on its own thread, as the container does; interrupt it to stop it. */
	public static Thread startBatch(SimpleService service, String url, int sleepMSec) {
		SimpleParams request = new SimpleParams();
		request.getParams().put("sleepMSec", sleepMSec);
		Thread batch = new Thread(() -> {
			try {
				service.handle(request, new SimpleParams(), container().getRuntimeInfo(url));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		batch.start();
		return batch;
	}
}
