/*
 * Deletes files according to request parameters and reports what was removed. handle copies dest,
 * name, moreThan, remove and nameFormat as strings into a FileRemover, validates it, and then runs
 * remove. The list it returns is placed under "target" in the response results. Each run enqueues
 * one monitoring Msg into the shared MsgQueue, with 1 on success or 0 on failure, for MsgSender to
 * deliver. Failures are still rethrown to the caller.
 */
package com.skplanet.postino.service;

import com.skplanet.cask.container.ServiceRuntimeInfo;
import com.skplanet.cask.container.model.SimpleParams;
import com.skplanet.cask.container.service.SimpleService;
import com.skplanet.postino.file.FileRemover;
import com.skplanet.postino.msg.Msg;
import com.skplanet.postino.msg.MsgQueue;
import com.skplanet.postino.service.model.WfRequest;
import com.skplanet.postino.service.model.WfResponse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveFiles implements SimpleService {
	private Logger logger = LoggerFactory.getLogger(RemoveFiles.class);

	public void handle(SimpleParams request, SimpleParams response, ServiceRuntimeInfo runtimeInfo) throws Exception {
		WfRequest wReq = request.getModelObjectByType();
		WfResponse wResp = new WfResponse(wReq);
		// The request's id and runId are copied onto the response explicitly, in addition to what
		// the WfResponse constructor receives.
		wResp.setId(wReq.getId());
		wResp.setRunId(wReq.getRunId());

		logger.info("Start : Remove started \n request : {}", wReq);
		long start = System.currentTimeMillis();		

		try {
			FileRemover remover = new FileRemover();
			remover.setDest((String)wReq.getParams().get("dest"));
			remover.setName((String)wReq.getParams().get("name"));
			remover.setMoreThan((String)wReq.getParams().get("moreThan"));
			remover.setRemove((String)wReq.getParams().get("remove"));
			remover.setNameFormat((String)wReq.getParams().get("nameFormat"));

			// A validation failure skips the removal and goes straight to the catch, which reports
			// 0.
			remover.validate();

			List<String> removed = remover.remove();

			logger.info("Remove complete");
			// A LinkedHashMap keeps the result keys in insertion order.
			HashMap<String, Object> resultMap = new LinkedHashMap<String, Object>();
			resultMap.put("target",removed);

			wResp.setReturnCode(true);
			wResp.setReturnMessage(null);
			wResp.setResults(resultMap);	
		
			sendMonitorMsg(runtimeInfo.getUrl(), 1);
		} catch (Exception e) {
			wResp.setReturnCode(false);
			wResp.setReturnMessage(e.getMessage());
			// The failure message is enqueued before the exception is rethrown, so monitoring
			// records every failed run.
			sendMonitorMsg(runtimeInfo.getUrl(), 0);
			throw e;
		} finally {
			response.setModelObject(wResp);
		}
		logger.info("End : ReplaceTable : elapsed : {} sec", (System.currentTimeMillis()-start)/1000);

	}


	/**
	 *  모니터링 결과 메시지를 MsgQueue에 Insert 
	 * @param url
	 * @param success 성공 1, 실패 0
	 */
	public void sendMonitorMsg(String url, int success) {

		// Both outcomes use the same message key; only the success flag tells them apart.
		Msg msg = new Msg("smartrelay.removeTables.error",   
				success, url, "");
		MsgQueue.getInstance().enqMsg(msg);
	}

}
