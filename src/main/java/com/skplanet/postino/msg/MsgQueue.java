/*
 * Process-wide FIFO of monitoring messages: services enqueue through the eagerly created singleton
 * and a consumer takes messages from the head. Both queue operations synchronize on the instance,
 * so producers and the consumer can run on different threads.
 */
package com.skplanet.postino.msg;

import com.skplanet.cask.container.config.ConfigReader;

import java.net.URI;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgQueue 
{
	private String host;
	
	private URI hostUri;
	
	private Logger logger = LoggerFactory.getLogger(MsgQueue.class);
	
	private static MsgQueue instance = new MsgQueue();
	
	private LinkedList<Msg> msgQueue = new LinkedList<Msg>(); 
	
	public static MsgQueue getInstance()
	{
		if(instance == null) instance = new MsgQueue();
		
		return instance;
	}
	
	public void init() throws Exception
	{
		host = ConfigReader.getInstance().getServerConfig().getPropValue("monitorHost");
		// Fails with URISyntaxException when monitorHost is not valid URI text.
		hostUri = new URI(host);
	}

	public synchronized void enqMsg(Msg e) 
	{
		// Read on every call; when the setting is absent or not true the message is dropped
		// silently.
		String sendMonitor = ConfigReader.getInstance().getServerConfig().getPropValue("sendMonitor");
		if(sendMonitor != null)
		{
			if(Boolean.parseBoolean(sendMonitor) == true)
			{
				msgQueue.addLast(e);
				logger.info("enqueue msg : {}", e.getMetric());
			}
		}
	}

	/**
	 * Returns null rather than blocking when empty, so the consumer must poll.
	 */
	public synchronized Msg deqMsg() 
	{
		if(msgQueue.size() > 0)
		{
			return msgQueue.removeFirst();
		}else
		{
			return null;
		}
	}
}
