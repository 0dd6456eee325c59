package com.skplanet.postino.msg;

import com.skplanet.cask.container.config.ConfigReader;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One metric for the monitoring host, sent by run() as the line
 * "put metric time value server=... service=... tags" over TCP to the host and port of the
 * monitorHost URI.
 */
public class Msg extends Thread {
	private static final int CONNECT_TIMEOUT_MSEC = 3000;
	private Logger logger = LoggerFactory.getLogger(Msg.class);

	private String host;
	private String metric;
	private long time;
	private long value;
	private String server;
	private String service;
	private String tags;
	private boolean result = false;

	public Msg(String metric, int value, String url, String tags) {
		this(ConfigReader.getInstance().getServerConfig().getPropValue("monitorHost"), metric, System.currentTimeMillis() / 1000,
				value, ConfigReader.getInstance().getServerConfig().getServerInfo().getName(), url, tags);
	}

	public Msg(String host, String metric, long time, long value, String server, String service, String tags) {
		this.host = host;
		this.metric = metric;
		this.time = time;
		this.value = value;
		this.server = server;
		this.service = service;
		this.tags = tags;
	}

	public String getMetric() {
		return metric;
	}

	public String getMsgStr() {
		return String.format("put %s %d %d server=%s service=%s %s", metric, time, value, server, service, tags).trim();
	}

	public boolean getResult() {
		return result;
	}

	@Override
	public void run() {
		try (Socket socket = new Socket()) {
			URI hostUri = new URI(host);
			socket.connect(new InetSocketAddress(hostUri.getHost(), hostUri.getPort()), CONNECT_TIMEOUT_MSEC);
			OutputStream out = socket.getOutputStream();
			out.write((getMsgStr() + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			result = true;
		} catch (Exception e) {
			logger.error("send to {} failed : {}", host, e.toString());
			result = false;
		}
	}
}
