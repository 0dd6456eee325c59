package com.skplanet.postino.service.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A workflow's request to a service: its ids, run limit, command and the service's params.
 */
public class WfRequest {
	private String id;
	private String runId;
	private Integer runLimitSec;
	private String command;
	private Map<String, Object> params = new HashMap<String, Object>();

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

	public Integer getRunLimitSec() {
		return runLimitSec;
	}

	public void setRunLimitSec(Integer runLimitSec) {
		this.runLimitSec = runLimitSec;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	@Override
	public String toString() {
		return String.format("WfRequest [id=%s, runId=%s, runLimitSec=%s, command=%s, params=%s]", id, runId, runLimitSec, command, params);
	}
}
