/*
 * Handles one workflow request by running FileCopier with settings taken from the request params,
 * then reports the outcome as a monitor message and a WfResponse carrying the request's id and run
 * id. The response is attached in finally, so it is present even when the copy fails and the
 * exception is rethrown to the container.
 */
package com.skplanet.postino.service;

import com.skplanet.cask.container.ServiceRuntimeInfo;
import com.skplanet.cask.container.model.SimpleParams;
import com.skplanet.cask.container.service.SimpleService;
import com.skplanet.postino.file.FileCopier;
import com.skplanet.postino.msg.Msg;
import com.skplanet.postino.msg.MsgQueue;
import com.skplanet.postino.service.model.WfRequest;
import com.skplanet.postino.service.model.WfResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChecknCopy implements SimpleService
{
	private Logger logger = LoggerFactory.getLogger(ChecknCopy.class);
	
	public void handle(SimpleParams request, SimpleParams response,
			ServiceRuntimeInfo runtimeInfo) throws Exception 
	{
		WfRequest wReq = request.getModelObjectByType();
		WfResponse wResp = new WfResponse(wReq);
	
		wResp.setId(wReq.getId());
		wResp.setRunId(wReq.getRunId());
		
		logger.info("Start : copy a file started \n request : {}", wReq);
		
		long start = System.currentTimeMillis();
		

		try
		{
			FileCopier copier = new FileCopier();
			// Each param is cast to String; a non-String value raises ClassCastException inside
			// the try and is reported as a failed copy.
			copier.setSource((String)wReq.getParams().get("source"));
			copier.setDest((String)wReq.getParams().get("dest"));
			copier.setCheckFile((String)wReq.getParams().get("checkFile"));
			copier.setRemoveSource((String)wReq.getParams().get("removeSource"));
			copier.setCopyCheckFile((String)wReq.getParams().get("copyCheckFile"));
			copier.setBackup((String)wReq.getParams().get("backup"));
			copier.setPermission((String)wReq.getParams().get("permission"));
			
			copier.validate();
			copier.checknCopy();
			
			logger.info("copy a file complete");
			wResp.setReturnCode(true);
			wResp.setReturnMessage(null);	
			
			// success is 1 here and 0 on failure, both under the same metric name.
			sendMonitorMsg(runtimeInfo.getUrl(), 1);
		}catch(Exception e)
		{
			wResp.setReturnCode(false);
			wResp.setReturnMessage(e.getMessage());
			
			sendMonitorMsg(runtimeInfo.getUrl(), 0);
			throw e;
		}finally
		{
			response.setModelObject(wResp);
		}
		
		// Reached only on success, because the catch rethrows; elapsed seconds are truncated by
		// integer division.
		logger.info("End : copy a file " + " : elapsed : {} sec", (System.currentTimeMillis() - start) / 1000);
	}
	
	public void sendMonitorMsg(String url, int success)
	{
		Msg msg = new Msg("smartrelay.checkncopy.error", success, url, "");
		MsgQueue.getInstance().enqMsg(msg);

	}
}
