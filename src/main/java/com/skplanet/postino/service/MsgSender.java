/*
 * Runs a long-lived sender loop. It initializes the shared MsgQueue singleton, then repeatedly
 * dequeues one Msg, starts it, logs its result, records the elapsed time with the service monitor
 * and sleeps. RemoveFiles and ReplaceTable enqueue their monitoring messages into this same queue.
 * The loop repeats while stop is false. The result map is written to the response in the finally
 * block.
 */
package com.skplanet.postino.service;

import com.skplanet.cask.container.ServiceRuntimeInfo;
import com.skplanet.cask.container.model.SimpleParams;
import com.skplanet.cask.container.monitor.SimpleServiceMonitor;
import com.skplanet.cask.container.service.SimpleService;
import com.skplanet.cask.util.StringUtil;
import com.skplanet.postino.msg.Msg;
import com.skplanet.postino.msg.MsgQueue;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgSender implements SimpleService {
	private Logger logger = LoggerFactory.getLogger(FileTransfer.class);
	private final static int waitTime = 1000;
	private static final int SLEEP_DEFAULT_MSEC = 100;
	private boolean stop = false;

	public void handle(SimpleParams request, SimpleParams response, ServiceRuntimeInfo runtimeInfo) throws Exception {

		Map<String, Object> resultMap = new HashMap<String, Object>();
		try{

			SimpleServiceMonitor mon = (SimpleServiceMonitor)runtimeInfo.getMBeanObj();
			MsgQueue.getInstance().init();

			// The optional "sleepMSec" parameter must be an Integer. When it is absent, the pause
			// between passes is 100 ms.
			Integer sleepMSec = (Integer)request.get("sleepMSec");

			if (sleepMSec==null) sleepMSec = SLEEP_DEFAULT_MSEC;

			do {
				try{

					//deqeue된 메시지를 send 한다. 
					Msg msg = MsgQueue.getInstance().deqMsg();
					
					if( msg != null) { 
						logger.info("send to cis : {}", msg.getMsgStr());
						long start = System.currentTimeMillis();	
				
						msg.start();
						// The wait for the message is bounded by waitTime, at most 1000 ms per
						// message.
						msg.join(waitTime);
				
						logger.info("send to cis result ({})",msg.getResult());
						// Only passes that dequeued a message are counted, timed from before start
						// to after join.
						mon.incOneWork(System.currentTimeMillis()-start);				
					}
				}catch( Exception e ){
					// A failure on one message is logged and the loop moves on to the next pass.
					logger.error( StringUtil.exception2Str(e) );
				}
				// The sleep runs after every pass, even one that sent a message. It sits outside
				// the inner try, so an InterruptedException ends the loop through the outer catch,
				// which reports returnCode false.
				Thread.sleep(sleepMSec);
			}while(!this.stop);

			resultMap.put("returnCode", true);
			resultMap.put("returnDesc", "success");

		}catch(Exception e){
			resultMap.put("returnCode", false);
			resultMap.put("returnDesc", StringUtil.exception2Str(e));
			return;
		}finally{
			response.setParams(resultMap);
			logger.info("simple service response : {} ", response.getParams());
		}

	}
}
