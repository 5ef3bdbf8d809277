/*
 * Base of the stand-in servers in this folder: a TCP listener on 127.0.0.1 at the port its caller
 * gives (0 picks a free one), serving each connection on a thread of its own, and the 4-byte
 * big-endian length frames that the library's clients send and read.
 */
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class LoopbackServer implements Closeable {
	private final ServerSocket server;

	protected LoopbackServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** Answers one connection; it is closed afterwards. */
	protected abstract void handle(Socket socket) throws IOException;

	public LoopbackServer start() {
		new Thread(this::acceptLoop, getClass().getSimpleName()).start();
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread connection = new Thread(() -> serve(socket));
				connection.setDaemon(true);
				connection.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			handle(s);
		} catch (IOException e) {
			// the client went away
		}
	}

	protected static byte[] readFrame(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] frame = new byte[data.readInt()];
		data.readFully(frame);
		return frame;
	}

	protected static void writeFrame(OutputStream out, byte[] payload) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(payload.length);
		data.write(payload);
		data.flush();
	}
}
