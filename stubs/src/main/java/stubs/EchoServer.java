/*
 * Stand-in for the server that ClientSocket and SocketManager talk to: it answers every frame with
 * the request's own text. A gzip frame is unzipped and its answer gzipped; any other frame is
 * answered with its bytes as they came. Start: java -cp stubs/target/classes stubs.EchoServer PORT
 */
package stubs;

import de.enough.polish.util.ZipUtil;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EchoServer extends LoopbackServer {
	/** The text of every request, in the order they came. */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	public EchoServer(int port) throws IOException {
		super(port);
	}

	@Override
	protected void handle(Socket socket) throws IOException {
		while (true) {
			byte[] frame;
			try {
				frame = readFrame(socket.getInputStream());
			} catch (EOFException e) {
				return;
			}
			boolean zipped = frame.length > 1 && frame[0] == (byte) 0x1f && frame[1] == (byte) 0x8b;
			byte[] text = zipped ? ZipUtil.decompress(frame, 1) : frame;
			received.add(new String(text, StandardCharsets.UTF_8));
			writeFrame(socket.getOutputStream(), zipped ? ZipUtil.compress(text, 1) : text);
		}
	}

	public static void main(String[] args) throws IOException {
		new EchoServer(Integer.parseInt(args[0])).start();
	}
}
