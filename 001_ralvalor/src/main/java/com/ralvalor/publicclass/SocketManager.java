/*
 * Sends one text request per TCP connection and returns the reply as text: execute connects,
 * sends, reads and then always disconnects in finally. Outgoing data is framed by Functions
 * helpers, with or without compression according to isZip, and replies are a 4-byte length then a
 * body passed through Gzip.unzip when isZip is set. Failures become an error code string followed
 * by CErrorInfo text, in ten-character form when isNew is set and converted by errorCode2GetTf
 * otherwise. The static timeout is shared by all instances.
 */
package com.ralvalor.publicclass;

import com.ralvalor.Exception.CErrorInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketManager{

	private String ip = null;
	private String port = null;
	private Socket conn = null;
	private InputStream is = null;
	private OutputStream os = null;
	private boolean connected = false;

	public static final String tag = "SocketManager";

	/**
	 * Static, so setTimeout changes it for every instance until resetTimeout; it is both the
	 * connect timeout and the read deadline in readLength and readFully.
	 */
	private static long timeout = 40 * 1000;
	/**
	 * Per-read socket timeout; a read blocked this long throws SocketTimeoutException, an
	 * InterruptedIOException, which receiveMsg reports as 0x10032307.
	 */
	private static int readTimeout = 60 * 1000;

	/**
	 * When 1, connect first checks the local status service before opening the server socket.
	 */
	private int  isSafe = 0;
	/**
	 * 是否是十位错误码
	 */
	private boolean isNew = true;
	
	private boolean isZip = true;
	
	private int errorCode;

	public SocketManager(){
	}

	//根据设置的超时时间重置全局变量
	public static void setTimeout(long time) {
		timeout = time;
	}

	public static void resetTimeout() {
		timeout = 40 * 1000;
	}

	public void setIsZip(boolean _isZip){
		isZip = _isZip;
	}
	
	public SocketManager(int safe, String ip, String port){
		this.isSafe = safe;
		this.ip = ip;
		this.port = port;
	}

	public SocketManager(int safe, String ip, String port,boolean isNew){
		this.isSafe = safe;
		this.ip = ip;
		this.port = port;
		this.isNew = isNew;
	}

	/**
	 * Returns 0 on success or an int error code; execute turns it into "0x" plus hex, so
	 * 0x10032300 becomes "0x10032300".
	 */
	private int connect()  {
		if(this.isSafe == 1){
			byte[] vpnstate = new byte[100];
			int vpnstatelen = 0;
			String state = "";
			VPNSocket vpnCS = new VPNSocket("127.0.0.1", 3001);
			//判断VPN是否连接，没连接显示连接已关闭
			if (vpnCS.connect() == -1) {
				return 0x10032008;
			}
			vpnCS.sendData("GETSTATUS");
			vpnstatelen = vpnCS.recvData(vpnstate);
			state = new String(vpnstate,0,vpnstatelen);
			vpnCS.close();
			if (!state.startsWith("OK 100")) {
				return 0x10032008;
			}			
		}
		// Cleared before the attempt so sendMsg refuses to write if this connect fails.
		setConnected(false);

		if (ip == null || port == null
				|| ip.equals("") || port.equals("")){
			return 0x10032300;
		}

		try {
			conn = new Socket();
			conn.setSoTimeout(readTimeout);
			SocketAddress address = new InetSocketAddress(ip, Integer.parseInt(port));
			// The long timeout goes through a string to an int; a value outside the int range
			// makes parseInt throw, which is reported as 0x10032300.
			conn.connect(address,Integer.parseInt(SocketManager.timeout+""));
			is = conn.getInputStream();
			os = conn.getOutputStream();
			setConnected(true);
			System.out.println("connect ok："+ip+" "+port);
			return 0;
		} catch (Exception ex) {
			setConnected(false);
			System.out.println("connect error："+ip+" "+port);
			ex.printStackTrace();
			return 0x10032300;
		}
	}

	/**
	 * Requires a successful connect; returns 0 on success or an error code that execute formats.
	 */
	private int sendMsg(String msg)  {
		if (!connected){
			return 0x10032300;
		}

		if (os == null){
			return 0x10032308;
		}

		byte[] sendbyte = null;
		
		if(isZip)
			sendbyte = Functions.formatSocketSendData(msg);
		else 
			sendbyte = Functions.formatSocketSendDataNoZip(msg);

		try {
			os.write(sendbyte);
			os.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
			return 0x10032303;
		}
		return 0;
	}
	
	

	/**
	 * Codes thrown by readFully and readLength as IOException messages reach the last catch and
	 * are reported under that same code; exceptions with other or null messages map to 0x10032306.
	 */
	private String receiveMsg()  {
		if (is == null){
			if(isNew)
				return "0x10032309"+CErrorInfo.getCErrMsg("0x10032309");
			else
				return CErrorInfo.errorCode2GetTf("0x10032309")+CErrorInfo.getCErrMsg("0x10032309");
		}

		try {
			
			byte[] lengthBuf = new byte[4];
			readFully(is, lengthBuf);

			int length = Functions.bytes4ToInt(lengthBuf);
			if (length < 0) {
				// A negative length is thrown with its own code, so it is reported as 0x10032306
				// through the message branch below.
				throw new IOException("0x10032306");
			}
			byte[] temp = readLength(is, length);

			//解压返回来的数据
			byte[] unzipdata;
			// Gzip.unzip returns null on failure, and new String then throws a
			// NullPointerException with no message, which is reported as 0x10032306.
			if(isZip)
				unzipdata = Gzip.unzip(temp);
			else 
				unzipdata = temp;
			
			return new String(unzipdata, "UTF-8");
		}catch (InterruptedIOException iioe) {
			if(isNew)
				return "0x10032307"+CErrorInfo.getCErrMsg("0x10032307");
			else
				return CErrorInfo.errorCode2GetTf("0x10032307")+CErrorInfo.getCErrMsg("0x10032307");

		}catch (Exception ex) {
			String msg = ex.getMessage();
            ex.printStackTrace();
			 if(msg != null && msg.startsWith("0x1003")){
			    if(isNew)
				    return msg  + CErrorInfo.getCErrMsg(msg);
			    else
			    	return CErrorInfo.errorCode2GetTf(msg)+CErrorInfo.getCErrMsg(msg);	
		     }else{
				if(isNew)
				return "0x10032306"+CErrorInfo.getCErrMsg("0x10032306");
				else
				return CErrorInfo.errorCode2GetTf("0x10032306")+CErrorInfo.getCErrMsg("0x10032306");	
			 }
		}
	}

	/**
	 * Each stream and the socket is closed in its own try, so one failing close does not skip the
	 * rest.
	 */
	public void disConnect(){
		try {
			if (is != null){
				is.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		try {
			if (os != null){
				os.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		try {
			if (conn != null){
				conn.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		setConnected(false);
	}

	/**
	 * Returns either the reply text or a formatted error string; the finally block disconnects
	 * even on the early error returns.
	 */
	public String execute(String msg)  {
		String resMsg = "";
		try {
			int renum = connect();
			XdjaLog.e("==================", ""+renum);
			if (renum != 0) {
				String errorcode = "0x"+Integer.toHexString(renum);
				if(isNew)
					resMsg = errorcode + CErrorInfo.getCErrMsg(errorcode);
				else
					resMsg = CErrorInfo.errorCode2GetTf(errorcode)+CErrorInfo.getCErrMsg(errorcode);	
				return resMsg;
			}

			renum = sendMsg(msg);
			if (renum != 0) {
				String errorcode = "0x" + Integer.toHexString(renum);
				if(isNew)
					resMsg = errorcode + CErrorInfo.getCErrMsg(errorcode);
				else
					resMsg = CErrorInfo.errorCode2GetTf(errorcode)+CErrorInfo.getCErrMsg(errorcode);
				return resMsg;
			}

			resMsg = receiveMsg();

		} finally{
			disConnect();
		}
		return resMsg;
	}

	private synchronized void setConnected(boolean state){
		connected = state;
	}

	/**
	 * EOF before length bytes arrive throws 0x10032309. The deadline starts when this call begins,
	 * and readFully keeps its own, so a whole reply can take close to twice timeout.
	 */
	private static byte[] readLength(InputStream in, int length)
	throws IOException,InterruptedIOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remain = length;
		long currentTime= System.currentTimeMillis();
		while (remain > 0) {
			// The deadline is checked only between reads. A single blocked read can still last up
			// to readTimeout.
			if((System.currentTimeMillis()-currentTime)>=SocketManager.timeout){
				System.out.println("timeout,0x10032307");
				throw new IOException("0x10032307");
			}
			int count = in.read(chunk, 0, Math.min(remain, chunk.length));
			if(count == -1) {
				System.out.println("timeout,0x10032309");
				throw new IOException("0x10032309");
			}
			out.write(chunk, 0, count);
			remain -= count;
		}
		return out.toByteArray();
	}

	/**
	 * Like readLength but fills a caller's buffer; a stream that ends early throws 0x10032309
	 * instead of returning a short read.
	 */
	private static void readFully(InputStream in, byte[] buffer)
	throws IOException,InterruptedIOException{
		int bytesRead = 0;
		long currentTime= System.currentTimeMillis();
		while (bytesRead < buffer.length) {
			if((System.currentTimeMillis()-currentTime)>=SocketManager.timeout){
				System.out.println("timeout,0x10032307");
				throw new IOException("0x10032307");
			}
			int count = in.read(buffer, bytesRead, buffer.length - bytesRead);
			if(count == -1) {
				System.out.println("timeout,0x10032309");
				throw new IOException("0x10032309");
			}
			bytesRead += count;
		}
	}
}
