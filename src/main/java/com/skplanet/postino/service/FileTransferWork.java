/*
 * Answers queries over recorded file transfers: it reads optional filters from the request, runs
 * either the summary or the detailed select on FileTransferDao, and returns the resulting map as
 * the response params.
 */
package com.skplanet.postino.service;

import com.skplanet.cask.container.ServerStatus;
import com.skplanet.cask.container.ServiceRuntimeInfo;
import com.skplanet.cask.container.model.SimpleParams;
import com.skplanet.cask.container.service.SimpleService;
import com.skplanet.postino.service.dao.FileTransferDao;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferWork implements SimpleService
{
	private Logger logger = LoggerFactory.getLogger(FileTransferWork.class);
	
	@Override
	public void handle(SimpleParams request, SimpleParams response,
			ServiceRuntimeInfo runtimeInfo) throws Exception 
	{
		logger.info("Start : file tranfer work \n request : {}", request.getParams());
		long start = System.currentTimeMillis();
		
		String server = request.getString("server");
		String id = request.getString("id");
		String reqId = request.getString("reqid");
		String reqRunId = request.getString("reqrunid");
		String begin = request.getString("begin");
		String end = request.getString("end");
		String detailStr = request.getString("detail");
		String status = request.getString("status");
		
		// Without a status filter the query uses the lower-case running status.
		if(status == null) status = ServerStatus.RUNNING.getLowerStr();
		
		boolean detail = false;
		if(detailStr != null)
		{
			// Only true or false, in any letter case, is parsed; other text such as yes leaves
			// detail false and selects the summary.
			if(detailStr.toLowerCase().equals("true") || detailStr.toLowerCase().equals("false"))
				detail = Boolean.parseBoolean(detailStr);
		}

		
		//select
		Map<String, Object> resultMap = null;
		FileTransferDao transferDao = new FileTransferDao();
		if(detail == true)
		{
			resultMap = transferDao.selectDetail(server, id, reqId, reqRunId, begin, end, status);
		}else
		{
			resultMap = transferDao.select(server, id, reqId, reqRunId, begin, end, status);
		}
		response.setParams(resultMap);
		// elapsed is whole seconds from integer division.
		logger.info("End : file tranfer work, elapsed : {}, response : {}", (System.currentTimeMillis() - start) / 1000, resultMap);
	}

}
