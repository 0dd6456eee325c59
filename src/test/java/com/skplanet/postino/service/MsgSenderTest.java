package com.skplanet.postino.service;

import static com.skplanet.postino.test.ServiceTests.call;
import static com.skplanet.postino.test.ServiceTests.params;
import static com.skplanet.postino.test.ServiceTests.startBatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.skplanet.postino.msg.Msg;
import com.skplanet.postino.msg.MsgQueue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MsgSenderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	@After
	public void emptyQueue() {
		while (MsgQueue.getInstance().deqMsg() != null) {
			// messages of other tests
		}
		System.clearProperty("monitorHost");
		System.clearProperty("sendMonitor");
	}

	/** The first line the monitor gets; then the sender is stopped, interrupted until it ends. */
	private static String firstLine(ServerSocket monitor, Thread sender) throws Exception {
		monitor.setSoTimeout(10000);
		try (Socket socket = monitor.accept()) {
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		} finally {
			while (sender.isAlive()) {
				sender.interrupt();
				sender.join(100);
			}
		}
	}

	private void removeFiles() throws Exception {
		call("/removefiles", "msg", params("dest", tmp.getRoot().toURI().toString(), "name", "none", "remove", "true"));
	}

	@Test
	public void sendsQueuedMessagesAndGoesOnPastARefusingHost() throws Exception {
		int closedPort;
		try (ServerSocket closed = new ServerSocket(0)) {
			closedPort = closed.getLocalPort();
		}
		Msg refused = new Msg("tcp://127.0.0.1:" + closedPort, "postino.refused", 1, 1, "postino", "test", "");
		MsgQueue.getInstance().enqMsg(refused);
		try (ServerSocket monitor = new ServerSocket(0)) {
			System.setProperty("monitorHost", "tcp://127.0.0.1:" + monitor.getLocalPort());
			removeFiles();
			String line = firstLine(monitor, startBatch(new MsgSender(), "/msgsender", 10));
			assertTrue(line, line.matches("put smartrelay\\.removeTables\\.error \\d+ 1 server=postino service=/removefiles"));
		}
		assertFalse(refused.getResult());
	}

	@Test
	public void aHangingSendDoesNotHoldUpTheNext() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		MsgQueue.getInstance().enqMsg(new Msg("tcp://127.0.0.1:4242", "postino.hangs", 1, 1, "postino", "test", "") {
			@Override
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
					// released
				}
			}
		});
		try (ServerSocket monitor = new ServerSocket(0)) {
			MsgQueue.getInstance().enqMsg(new Msg("tcp://127.0.0.1:" + monitor.getLocalPort(), "postino.next", 1, 1, "postino", "test", ""));
			String line = firstLine(monitor, startBatch(new MsgSender(), "/msgsender", 10));
			assertTrue(line, line.startsWith("put postino.next 1 1 "));
		} finally {
			release.countDown();
		}
	}

	@Test
	public void queuesNothingWhenSendMonitorIsFalse() throws Exception {
		System.setProperty("sendMonitor", "false");
		removeFiles();
		assertNull(MsgQueue.getInstance().deqMsg());
		System.setProperty("sendMonitor", "true");
		removeFiles();
		assertEquals("smartrelay.removeTables.error", MsgQueue.getInstance().deqMsg().getMetric());
	}
}
