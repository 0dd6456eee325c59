/*
 * Replaces a Hive table through a ReplaceQuery configured from the request parameters hiveServer,
 * replace, leftTable, rightTable, joinCond and where. Validation runs per request without locking.
 * replaceTable itself runs under a static mutex shared by every instance in the JVM. As in
 * RemoveFiles, each run enqueues a monitoring Msg with 1 or 0 into MsgQueue, sets the response in
 * finally, and rethrows failures.
 */
package com.skplanet.postino.service;

import com.skplanet.cask.container.ServiceRuntimeInfo;
import com.skplanet.cask.container.model.SimpleParams;
import com.skplanet.cask.container.service.SimpleService;
import com.skplanet.postino.hive.ReplaceQuery;
import com.skplanet.postino.msg.Msg;
import com.skplanet.postino.msg.MsgQueue;
import com.skplanet.postino.service.model.WfRequest;
import com.skplanet.postino.service.model.WfResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplaceTable implements SimpleService {
	private Logger logger = LoggerFactory.getLogger(ReplaceTable.class);
	/**
	 * The lock is static, so requests handled by different instances and threads still serialize
	 * on the same object.
	 */
	private static Object mutex = new Object();

	public void handle(SimpleParams request, SimpleParams response, ServiceRuntimeInfo runtimeInfo) throws Exception {
		WfRequest wReq = request.getModelObjectByType();
		WfResponse wResp = new WfResponse(wReq);
		wResp.setId(wReq.getId());
		wResp.setRunId(wReq.getRunId());

		logger.info("Start : ReplaceTable started \n request : {}", wReq);
		long start = System.currentTimeMillis();		

		try {
			ReplaceQuery rq = new ReplaceQuery();
			rq.setHiveServer((String)wReq.getParams().get("hiveServer"));
			rq.setReplace((String)wReq.getParams().get("replace"));
			rq.setLeftTable((String)wReq.getParams().get("leftTable"));
			rq.setRightTable((String)wReq.getParams().get("rightTable"));
			rq.setJoinCond((String)wReq.getParams().get("joinCond"));
			rq.setWhere((String)wReq.getParams().get("where"));

			// Validation runs outside the lock. A request with bad parameters fails without
			// waiting behind a running replacement.
			rq.validate();

			// 테이블 교체는 한 번에 하나씩만 수행
			synchronized(mutex) {
				rq.replaceTable();
			}
			logger.info("replace table complete");

			wResp.setReturnCode(true);
			wResp.setReturnMessage(null);
			
			sendMonitorMsg(runtimeInfo.getUrl(), 1);

		} catch (Exception e) {
			wResp.setReturnCode(false);
			wResp.setReturnMessage(e.getMessage());
			// The 0 result is enqueued before the rethrow, covering both validation and
			// replacement failures.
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

		// Success and failure share this message key, with the success argument carrying 1 or 0.
		Msg msg = new Msg("smartrelay.replace.error",   
				success, url, "");
		MsgQueue.getInstance().enqMsg(msg);
	}

}
