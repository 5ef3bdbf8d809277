/*
 * Blocking TCP client: connect opens the socket and keeps its streams for sendData and recvData,
 * and close ends it. No method throws; errors become return codes or a printed trace.
 */
package com.ralvalor.publicclass;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 本地VPN服务的TCP客户端
 */
public class VPNSocket {
	private String ip;
	private int port;
	private Socket socket = null;
	private InputStream in = null;
	private OutputStream out = null;

	public VPNSocket(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * @return 0 连接成功，-1 连接失败
	 */
	public int connect() {
		try {
			socket = new Socket(ip, port);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public void sendData(String data) {
		try {
			out.write(data.getBytes("UTF-8"));
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return 读入buffer的字节数，失败时为0
	 */
	public int recvData(byte[] buffer) {
		try {
			// read gives -1 at end of stream and max turns that into 0, so 0 covers closed and
			// failed alike.
			return Math.max(0, in.read(buffer));
		} catch (IOException e) {
			return 0;
		}
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
