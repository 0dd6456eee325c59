package com.skplanet.cask.container.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the service container's API: the params or the model object of a request or a
 * response.
 */
public class SimpleParams {
	private Map<String, Object> params = new HashMap<String, Object>();
	private Object modelObject;

	public Object get(String key) {
		return params.get(key);
	}

	public String getString(String key) {
		Object value = params.get(key);
		return value == null ? null : value.toString();
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	@SuppressWarnings("unchecked")
	public <T> T getModelObjectByType() {
		return (T) modelObject;
	}

	public Object getModelObject() {
		return modelObject;
	}

	public void setModelObject(Object modelObject) {
		this.modelObject = modelObject;
	}
}
