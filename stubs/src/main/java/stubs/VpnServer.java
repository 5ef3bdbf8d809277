/*
 * Stand-in for the local VPN service that SocketManager's safe mode asks first: it answers
 * "GETSTATUS" with a connected status. Start: java -cp stubs/target/classes stubs.VpnServer
 * (127.0.0.1:3001, the address SocketManager asks).
 */
package stubs;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class VpnServer extends LoopbackServer {
	public static final int PORT = 3001;

	public VpnServer() throws IOException {
		super(PORT);
	}

	@Override
	protected void handle(Socket socket) throws IOException {
		byte[] buffer = new byte[100];
		int count;
		while ((count = socket.getInputStream().read(buffer)) > 0) {
			String command = new String(buffer, 0, count, StandardCharsets.UTF_8).trim();
			String reply = command.equals("GETSTATUS") ? "OK 100 connected" : "ERR unknown command";
			socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] args) throws IOException {
		new VpnServer().start();
	}
}
