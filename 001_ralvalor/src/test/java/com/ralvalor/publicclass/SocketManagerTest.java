/*
 * Tests SocketManager's execute against a local EchoServer and VpnServer: a reply comes back as
 * sent, zipped or not; a refused connection gives a code followed by its message, or text starting
 * with -1 in the old form; and first argument 1 works only while a local VPN service answers.
 */
package com.ralvalor.publicclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.EchoServer;
import stubs.VpnServer;

@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {
	private static final String LOCALHOST = "127.0.0.1";

	@Test
	public void executeReturnsTheReplyZippedOrNot() throws Exception {
		try (EchoServer server = new EchoServer(0)) {
			server.start();
			SocketManager manager = new SocketManager(0, LOCALHOST, String.valueOf(server.getPort()));
			assertEquals("查询 query", manager.execute("查询 query"));
			manager.setIsZip(false);
			assertEquals("原文 raw", manager.execute("原文 raw"));
		}
	}

	@Test
	public void connectFailureGivesTheCodeOrTheOldForm() throws Exception {
		EchoServer closed = new EchoServer(0);
		// An unstarted, closed server leaves a port nothing listens on.
		closed.close();
		String port = String.valueOf(closed.getPort());
		assertEquals("0x10032300连接服务器失败，IP或端口设置不正确", new SocketManager(0, LOCALHOST, port).execute("x"));
		String old = new SocketManager(0, LOCALHOST, port, false).execute("x");
		assertTrue(old, old.startsWith("-1连接服务器失败"));
	}

	@Test
	public void safeModeNeedsTheLocalVpnService() throws Exception {
		try (EchoServer server = new EchoServer(0)) {
			server.start();
			SocketManager manager = new SocketManager(1, LOCALHOST, String.valueOf(server.getPort()));
			assertEquals("0x10032008本地VPN未连接", manager.execute("安全"));
			// VpnServer binds the fixed port 3001, so this part fails if that port is taken.
			try (VpnServer vpn = new VpnServer()) {
				vpn.start();
				assertEquals("安全", manager.execute("安全"));
			}
		}
	}
}
