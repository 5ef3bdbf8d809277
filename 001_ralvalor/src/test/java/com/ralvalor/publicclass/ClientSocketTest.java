/*
 * Tests ClientSocket against a local EchoServer that answers each frame with its own text.
 * Requests go either through run on a thread, where a listener gets the tag and result, or through
 * direct calls after connect; every failure is expected as text starting with -1.
 */
package com.ralvalor.publicclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.EchoServer;

public class ClientSocketTest {
	private static final String LOCALHOST = "127.0.0.1";

	private EchoServer server;
	private String port;

	@Before
	public void startServer() throws IOException {
		// Port 0 picks a free port, passed as text because ClientSocket takes a String.
		server = new EchoServer(0);
		server.start();
		port = String.valueOf(server.getPort());
	}

	@After
	public void stopServer() throws IOException {
		server.close();
	}

	/** Runs the socket on a thread of its own, as a caller does, and gives what the listener got. */
	private static List<String> send(ClientSocket socket, String reqtag, String text) throws InterruptedException {
		List<String> results = new ArrayList<String>();
		socket.setListener((tag, result) -> results.add(tag + " " + result));
		socket.setReqtag(reqtag);
		socket.setSendStr(text);
		Thread thread = new Thread(socket);
		thread.start();
		// join returns when run has ended, so the list is read only after the listener's last
		// call.
		thread.join();
		return results;
	}

	@Test
	public void listenerGetsTheReplyOfEachRequest() throws Exception {
		assertEquals(Arrays.asList("first 第一个请求"), send(new ClientSocket(LOCALHOST, port), "first", "第一个请求"));
		assertEquals(Arrays.asList("second 第二个请求"), send(new ClientSocket(LOCALHOST, port), "second", "第二个请求"));
	}

	@Test
	public void listenerGetsFailuresStartingWithMinusOne() throws Exception {
		assertEquals(Arrays.asList("tag -1 发送数据不能为空"), send(new ClientSocket(LOCALHOST, port), "tag", ""));
		// With the server closed the connect is refused; only the tag and the -1 prefix of that
		// reply are checked.
		server.close();
		List<String> refused = send(new ClientSocket(LOCALHOST, port), "tag", "文本");
		assertTrue(refused.toString(), refused.get(0).startsWith("tag -1"));
	}

	@Test
	public void receiveDataReturnsTheReplyOnlyAfterConnect() {
		ClientSocket socket = new ClientSocket(LOCALHOST, port);
		// Without connect first, the reply is expected to be the connect-failure text.
		assertEquals("-1 连接网络失败", socket.receiveData("你好"));
		assertEquals(0, socket.connect());
		assertEquals("你好", socket.receiveData("你好"));
	}

	@Test
	public void bigDataModeReturnsATextLongerThanOnePackage() {
		StringBuilder text = new StringBuilder();
		// The text grows past five times PACKAGE_SIZE characters, so its echo spans several
		// packages.
		while (text.length() <= 5 * ClientSocket.PACKAGE_SIZE) {
			text.append("0123456789");
		}
		ClientSocket socket = new ClientSocket(LOCALHOST, port, true);
		assertEquals(0, socket.connect());
		assertEquals(text.toString(), socket.receiveData(text.toString()));
	}

	@Test
	public void sendDataLongSendsWithoutReadingAReply() throws Exception {
		ClientSocket socket = new ClientSocket(LOCALHOST, port);
		assertEquals("-1 连接网络失败", socket.sendDataLong("长连接"));
		assertEquals(0, socket.connect());
		assertEquals("0", socket.sendDataLong("长连接"));
		// sendDataLong answers 0 without reading a reply, so the echo server's received queue
		// shows that the text arrived.
		assertEquals("长连接", server.received.poll(10, TimeUnit.SECONDS));
		socket.disConnect();
	}
}
