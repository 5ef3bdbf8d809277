/*
 * Runs one request and reply over a TCP socket, doing each stage (connect, send, receive) on its
 * own worker thread (Connecter, Sender, Receiver). Meanwhile the calling thread spins on the
 * volatile connected, sended and recstr flags until they change or TIMEOUT passes. Workers and
 * caller share conn, sin, sou and these flags, which are written through synchronized setters. A
 * reply is a 4-byte length read through Functions.bytes4ToInt followed by that many bytes; normal
 * mode passes the body through Gzip.unzip and UTF-8, and big-data mode decodes it directly. The
 * listener form (receiveData() or run()) connects by itself, while receiveData(String) and
 * sendDataLong need a successful connect() first.
 */
package com.ralvalor.publicclass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * socket
 * 
 */
public class ClientSocket  implements Runnable{

	//ServerSocket的ip和端口
	private String sip=null;
	private String sport=null;
	private Socket conn=null;
	//与服务器端通信的输入流
	public InputStream sin=null;
	//与服务器端通信的输出流
	public OutputStream sou=null;
	public String errmsg = "";
	//需要发送给服务端的字符串
	public String sendstr = null;
	//socket返回字符串
	public volatile String recstr = null;
	//是否连接成功
	public volatile boolean connected = false;
	//是否发送成功
	public volatile boolean sended = false;
	//socket字节包大小
	final public static int PACKAGE_SIZE = 1024;
	//socket连接、接收返回数据超时时间（毫秒），默认为1分钟
	public long TIMEOUT = 60000;
	/**
	 * Gets every outcome through passResult(reqtag, message), where failures start with "-1"; if
	 * it is null, receiveData() returns at once and does nothing.
	 */
	public SocketListener sl = null;
	//客户端请求tag
	public String reqtag="";
	//申请大数据传输，提高连接、发送、接收超时时间
	public boolean isBigData = false;
	
	/**
	 * Constructors without ip and port need setSip and setSport before connecting, or Connecter
	 * reports the IP/port error.
	 */
	public ClientSocket(SocketListener _sl,String _reqtag) {
		sl=_sl;
		reqtag=_reqtag;
	}
	public ClientSocket(String _sendstr) {
		sendstr=_sendstr;
	}
	public ClientSocket(SocketListener _sl,String _reqtag,String _sendstr) {
		sl=_sl;
		sendstr=_sendstr;
		reqtag=_reqtag;
	}
	public ClientSocket(String ip, String port) {
		this.sip = ip;
		this.sport = port;
	}

	/**
	 * @param ip: 服务器IP地址
	 * @param port: 服务器端口
	 * @param isBigData: true/false
	 */
	public ClientSocket(String ip, String port, boolean isBigData) {
		this.sip = ip;
		this.sport = port;
		this.isBigData = isBigData;
		if (isBigData) {
			// Ten minutes (600000 ms) instead of one, applied to each separate connect, send and
			// receive wait.
			this.TIMEOUT = 600000;
		}
	}
	/**
	 * 进行连接
	 * 
	 * @return 0 连接成功，-1 连接失败
	 */
	public int connect() {
		//连接前先重置连接标识
		setConnected(false);
		// The spin loop ends when Connecter sets connected, when the thread dies after a failed
		// attempt, or when TIMEOUT passes.
		Thread connThread = new Thread(new Connecter());
		connThread.start();
		long ctime = System.currentTimeMillis();
		while (!connected) {
			if ((System.currentTimeMillis() - ctime) > TIMEOUT) {
				errmsg = "连接网络超时";
				connThread = null;
				notifyListener();
				break;
			}
			if (!connThread.isAlive()) { //线程挂掉后立即退出
				break;
			}
		}
		return connected ? 0 : -1;
	}

	/**
	 * 断开连接
	 */
	public void disConnect() {
		try {
			if (sin != null) {
				sin.close();
			}
			if (sou != null) {
				sou.close();
			}
			if (conn != null) {
				conn.close();
			}
			// Reached only if every close succeeds; an IOException skips resetting the flag.
			setConnected(false);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}
	/**
	 * 通知监听者
	 */
	public void notifyListener(){
		// notify() must be called while holding this object's monitor, or it throws
		// IllegalMonitorStateException; it wakes one thread waiting on this ClientSocket.
		synchronized (this) {
			try {
				this.notify();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(e.getMessage());
			}
		}
	}
	/**
	 * 发送字符串并接收字符串
	 */
	public void receiveData() {
		if (sl == null) {
			return;
		}
		// Each exit path reports through the listener and then calls notifyListener, so a thread
		// waiting on this object is released.
		if (connect() != 0) {//判断当前网络是否连接成功
			sl.passResult(reqtag, "-1 连接网络失败");
			notifyListener();
			return;
		}
		if(sendstr==null||sendstr.equals("")){
			disConnect();
			sl.passResult(reqtag, "-1 发送数据不能为空");
			notifyListener();
			return;
		}
		//开始发送数据
		setSended(false);
		Sender sender = new Sender();
		Thread sendthread = new Thread(sender);
		sendthread.start();
		
		long ctime = System.currentTimeMillis();
		System.out.println("begin to send： "+sip+ sport);
		// If the Sender thread ends without setting sended, the loop breaks and the check below
		// reports failure along with any reason Sender left in recstr.
		while (!sended) {
			if ((System.currentTimeMillis() - ctime) >= TIMEOUT) {
				sendthread = null;
				setSended(false);
				disConnect();
				sl.passResult(reqtag, "-1 发送数据超时");
				notifyListener();
				return;
			}
			if (!sendthread.isAlive()) {
				break;
			}
		}

		if (!sended) {
			disConnect();
			sl.passResult(reqtag, "-1 发送数据失败："+recstr);
			notifyListener();
			return;
		}
		// The wait below treats null as "no reply yet", so a value left over from the send step
		// would end it at once.
		setRecstr(null);
		Thread recthread = new Thread(new Receiver());
		recthread.start();
		
		ctime = System.currentTimeMillis();
		System.out.println("begin to receive："+sip+sport);
		// Receiver sets recstr on every path (reply, invalid stream or IOException), so this ends
		// once it finishes or TIMEOUT passes.
		while (recstr == null) {
			if ((System.currentTimeMillis() - ctime) >= TIMEOUT) {
				recthread = null;
				sl.passResult(reqtag, "-1 接收数据超时");
				notifyListener();
				return;
			}
		}
		sl.passResult(reqtag, recstr);
		disConnect();
		notifyListener();
	}
	/**
	 * 发送字符串并接收字符串
	 */
	public String receiveData(String _senddata) {
		// Returns the reply or a "-1" string instead of using the listener, and closes the
		// connection before returning.
		if (!connected) {
			return "-1 连接网络失败";
		}
		//开始发送数据
		setSended(false);
		sendstr=_senddata;
		Thread sendthread = new Thread(new Sender());
		sendthread.start();

		long ctime = System.currentTimeMillis();
		while (!sended) {
			if ((System.currentTimeMillis() - ctime) >= TIMEOUT) {
				sendthread = null;
				setSended(false);
				setRecstr("-1 发送数据超时");
				break;
			}
			if (!sendthread.isAlive()) { //线程挂掉后立即退出
				break;
			}
		}

		if (!sended) {
			disConnect();
			return "-1 发送数据失败";
		} else {
			setRecstr(null);
			Thread recthread = new Thread(new Receiver());
			recthread.start();

			ctime = System.currentTimeMillis();
			while (recstr == null) {
				if ((System.currentTimeMillis() - ctime) >= TIMEOUT) {
					recthread = null;
					setRecstr("-1 接收数据超时");
					break;
				}
			}
			disConnect();
			return recstr;
		}
	}
	

	/**
	 * 连接的类
	 */
	class Connecter implements Runnable {

		public void run() {
			connectNetwork();
		}
		/**
		 * 连接网络
		 */
		private void connectNetwork() {
			try {
				// Both values must be non-empty; a non-numeric port throws from Integer.parseInt
				// and is handled like a failed connect.
				if (sip!=null&&sport!=null&&!sip.equals("") && !sport.equals("")) {
					conn = new Socket(sip, Integer.parseInt(sport));
					sin = conn.getInputStream();
					sou = conn.getOutputStream();
					setConnected(true);
					System.out.println("connect ok："+sip+sport);
				} else {
					if(sl!=null){
						sl.passResult(reqtag, "-1 连接服务器失败，IP或端口设置不正确");
						notifyListener();
					}
					setConnected(false);
				}
			} catch (Exception e) {
				errmsg = e.getMessage();
				setConnected(false);
				System.out.println("connect error："+sip+sport);
				System.out.println(errmsg);
			}
		}
	}
	/**
	 * 发送类
	 */
	class Sender implements Runnable {

		public void run() {
			if(isBigData)
				sendBigData();
			else 
				sendData();
		}

		private void sendData() {
			if (!connected) {
				setRecstr("-1 网络未连接");
				setSended(false);
				return;
			}
			if (sou == null) {
				setRecstr("-1 网络初始化失败");
				setSended(false);
			} else {
				// Normal-mode framing is left to Functions.formatSocketSendData.
				byte[] sendbyte = Functions.formatSocketSendData(sendstr);
				try {
					sou.write(sendbyte);
					sou.flush();
					setSended(true);
				} catch (IOException ex) {
					ex.printStackTrace();
					setSended(false);
				}
			}
		}
		private void sendBigData() {
			if (!connected) {
				setRecstr("-1 网络未连接");
				setSended(false);
				return;
			}
			if (sou == null) {
				setRecstr("-1 网络初始化失败");
				setSended(false);
				return;
			}
			// Big-data framing: a 4-byte length from Functions.intToBytes4, then the bytes in the
			// platform default charset; "abc" goes out as a length of 3 and then 3 bytes.
			byte[] sendbyte = sendstr.getBytes();
			byte[] lenbyte = Functions.intToBytes4(sendbyte.length);
			try {
				sou.write(lenbyte);
				sou.write(sendbyte);
				sou.flush();
				setSended(true);
			} catch (IOException ex) {
				ex.printStackTrace();
				setSended(false);
			}
		}
	}
	/**
	 * 接收类
	 * 
	 */
	class Receiver implements Runnable {
		public void run() {
			if(isBigData)
				receiveBigData();
			else 
				receiveData();
		}

		private void receiveData() {
			if (sin == null) {
				setRecstr("-1 网络连接无效");
				return;
			}
			try {
				byte[] lengthBuf = new byte[4];
				readFully(sin, lengthBuf);//读取接受字节的前四位
				int length = Functions.bytes4ToInt(lengthBuf);
				byte[] temp = readLength(sin, length);
				// The declared length counts the compressed bytes; only after unzipping is the
				// text decoded as UTF-8.
				byte[] unzipdata = Gzip.unzip(temp);
				String result = new String(unzipdata, "UTF-8");
				setRecstr(result);
			} catch (IOException ex) {
				System.out.println("************"+ex.getMessage());
				setRecstr("-1 请检查网络连接是否正常, 请稍后重试!");
			}
			// The Receiver closes the connection itself after storing its result.
			disConnect();
		}
		private void receiveBigData() {
			if (sin == null) {
				setRecstr("-1 网络连接无效");
				return;
			}
			try {
				byte[] lengthBuf = new byte[4];
				readFully(sin, lengthBuf);//读取接受字节的前四位
				int length = Functions.bytes4ToInt(lengthBuf);
				byte[] temp = readLength(sin, length);
				// Not unzipped; new String uses the platform default charset.
				setRecstr(new String(temp));
			} catch (IOException ex) {
				ex.printStackTrace();
				setRecstr("-1 请检查网络连接是否正常, 请稍后重试!");
			}
			disConnect();
		}
	}
	/**
	 * 读取接受字节的辅助函数
	 * 
	 * @param in
	 * @param buffer
	 * @throws IOException
	 */
	private static void readFully(InputStream in, byte[] buffer) throws IOException {
		// read may return fewer bytes than requested, so it loops until the buffer is full; end of
		// stream becomes an IOException, which the Receiver turns into a "-1" message.
		for (int bytesRead = 0; bytesRead < buffer.length;) {
			int count = in.read(buffer, bytesRead, buffer.length - bytesRead);
			if (count == -1) {
				throw new IOException("Input stream closed");
			}
			bytesRead += count;
		}
	}
	/**
	 * 按长度读取字节，随数据到达逐步分配缓冲区
	 * 
	 * @param in
	 * @param length
	 * @return 读取到的字节
	 * @throws IOException
	 */
	private static byte[] readLength(InputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid data length: " + length);
		}
		// Capacity starts at min(length, 1024) and the buffer grows as data arrives, so a large
		// declared length does not allocate in advance; for 2500 the reads ask for 1024, 1024 and
		// then 452 bytes (fewer if less is available), and 0 returns an empty array.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, PACKAGE_SIZE));
		byte[] buf = new byte[PACKAGE_SIZE];
		int remaining = length;
		while (remaining > 0) {
			int count = in.read(buf, 0, Math.min(buf.length, remaining));
			if (count == -1) {
				throw new IOException("Input stream closed");
			}
			out.write(buf, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}
	public void setSip(String _sip) {
		sip = _sip;
	}
	public void setSport(String _sport) {
		sport = _sport;
	}
	/**
	 * Together with the volatile fields, these setters make worker-thread updates visible to the
	 * spinning caller.
	 */
	synchronized public void setRecstr(String _rec) {
		recstr = _rec;
	}

	synchronized public void setSendStr(String _sendstr) {
		sendstr = _sendstr;
	}
	synchronized public void setListener(SocketListener _sl) {
		sl = _sl;
	}
	synchronized public void setReqtag(String _reqtag){
		reqtag=_reqtag;
	}
	synchronized public void setSended(boolean state){
		sended=state;
	}
	synchronized public void setConnected(boolean state){
		connected=state;
	}
	@Override
	public void run() {
		receiveData();
	}
	
	/**
	 * Only closes the streams and socket; running worker threads are not interrupted.
	 */
	public void shutDownThread(){
		disConnect();
	}
	/**
	 * Same send step as receiveData(String), but it starts no Receiver and leaves the connection
	 * open on success, returning "0".
	 */
	public String sendDataLong(String _senddata) {
		if (!connected) {
			return "-1 连接网络失败";
		}
		//开始发送数据
		setSended(false);
		sendstr=_senddata;
		Thread sendthread = new Thread(new Sender());
		sendthread.start();

		long ctime = System.currentTimeMillis();
		while (!sended) {
			if ((System.currentTimeMillis() - ctime) >= TIMEOUT) {
				sendthread = null;
				setSended(false);
				setRecstr("-1 发送数据超时");
				break;
			}
			if (!sendthread.isAlive()) { //线程挂掉后立即退出
				break;
			}
		}

		if (!sended) {
			disConnect();
			return "-1 发送数据失败";
		}
		return "0";
	}
}
