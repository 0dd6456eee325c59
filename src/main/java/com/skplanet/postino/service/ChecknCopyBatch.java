/*
 * Runs FileCopier.checknCopy in an endless loop with a pause between runs, configured once from
 * cnc-prefixed server properties rather than from the request. A failed run is logged and reported
 * as a monitor message, and the loop goes on. Only setup failures or an interrupted sleep end the
 * call, and they set returnCode false in the result map instead of throwing.
 */
package com.skplanet.postino.service;

import com.skplanet.cask.container.ServiceRuntimeInfo;
import com.skplanet.cask.container.config.ConfigReader;
import com.skplanet.cask.container.config.ServerConfig;
import com.skplanet.cask.container.model.SimpleParams;
import com.skplanet.cask.container.monitor.SimpleServiceMonitor;
import com.skplanet.cask.container.service.SimpleService;
import com.skplanet.cask.util.StringUtil;
import com.skplanet.postino.file.FileCopier;
import com.skplanet.postino.msg.Msg;
import com.skplanet.postino.msg.MsgQueue;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChecknCopyBatch implements SimpleService
{
	private Logger logger = LoggerFactory.getLogger(FileTransfer.class);
	/**
	 * 600,000 ms, or ten minutes, used when the request has no sleepMSec.
	 */
	private static final int SLEEP_DEFAULT_MSEC = 600000;
	
	private boolean stop = false;

	public void handle(SimpleParams request, SimpleParams response,
			ServiceRuntimeInfo runtimeInfo) throws Exception 
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		try
		{
			SimpleServiceMonitor mon = (SimpleServiceMonitor)runtimeInfo.getMBeanObj();
			
			// A sleepMSec that is not an Integer throws ClassCastException, which the outer catch
			// turns into a false returnCode.
			Integer sleepMSec = (Integer)request.get("sleepMSec");
			if(sleepMSec == null) sleepMSec = SLEEP_DEFAULT_MSEC;

			ServerConfig config = ConfigReader.getInstance().getServerConfig();
			FileCopier copier = new FileCopier();
			
			copier.setSource(config.getPropValue("cncSource"));
			copier.setDest(config.getPropValue("cncDest"));
			copier.setCheckFile(config.getPropValue("cncCheckFile"));
			copier.setRemoveSource(config.getPropValue("cncRemoveSource"));
			copier.setCopyCheckFile(config.getPropValue("cncCopyCheckFile"));
			copier.setBackup(config.getPropValue("cncBackup"));
			copier.setPermission(config.getPropValue("cncPermission"));
			
			// Validated once before the loop, so a bad configuration ends the call before any copy
			// runs.
			copier.validate();
			
			while(true)
			{
				try
				{
					logger.info("ChecknCopy batch service start");
					long start = System.currentTimeMillis();
					copier.checknCopy();
					// Only successful runs are counted in the monitor, with their elapsed
					// milliseconds.
					mon.incOneWork(System.currentTimeMillis() - start);
					

				}catch(Exception e)
				{
					logger.error(StringUtil.exception2Str(e));
					sendMonitorMsg(runtimeInfo.getUrl(), 0);
				}finally
				{
					logger.info("batch service sleep {} msec", request.get("sleepMSec"));
					// Sleeping in finally makes every iteration pause, failed ones included, so
					// repeated errors cannot spin the loop.
					Thread.sleep(sleepMSec);
				}
				
				// stop is checked only after the sleep, so a stop ends the loop no sooner than the
				// end of the current pause.
				if(stop == true) break;
			}

			resultMap.put("returnCode", true);
			resultMap.put("returnDesc", "success");
		}catch(Exception e)
		{
			resultMap.put("returnCode", false);
			resultMap.put("returnDesc", StringUtil.exception2Str(e));
			return;
		}finally
		{
			response.setParams(resultMap);
			logger.info("simple service response : {} ", response.getParams());
		}
		
	}
	
	public void sendMonitorMsg(String url, int success)
	{
		Msg msg = new Msg("smartrelay.checkncopybatch.error", success, url, "");
		MsgQueue.getInstance().enqMsg(msg);

	}

}
