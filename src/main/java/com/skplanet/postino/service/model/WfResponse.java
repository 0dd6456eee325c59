package com.skplanet.postino.service.model;

import java.util.Map;

/**
 * A service's reply to a workflow's request.
 */
public class WfResponse {
	private String id;
	private String runId;
	private boolean returnCode;
	private String returnMessage;
	private Map<String, Object> results;

	public WfResponse(WfRequest request) {
		this.id = request.getId();
		this.runId = request.getRunId();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRunId() {
		return runId;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	public boolean getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(boolean returnCode) {
		this.returnCode = returnCode;
	}

	public String getReturnMessage() {
		return returnMessage;
	}

	public void setReturnMessage(String returnMessage) {
		this.returnMessage = returnMessage;
	}

	public Map<String, Object> getResults() {
		return results;
	}

	public void setResults(Map<String, Object> results) {
		this.results = results;
	}
}
