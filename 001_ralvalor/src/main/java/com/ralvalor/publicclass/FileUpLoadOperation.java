/*
 * Uploads one local file to a server in chunks on a background thread and reports each step's
 * status to a FileUploadInterface through an Android Handler. The thread checks that the file
 * exists, then reads any server file id saved earlier in a per-file info text file. If an id is
 * found it asks the server how many bytes it already holds, and upLoadData skips that many bytes
 * before sending the rest. Each chunk goes on its own socket as a length-prefixed frame holding
 * XML metadata and raw bytes. The reply sets the status, and the info file is deleted while chunks
 * succeed or rewritten with the id when they stop, so a later run can resume.
 */
package com.ralvalor.publicclass;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileUpLoadOperation {
	//------------------------默认变量，请勿改动------------------------
	// 0: 	待上传的文件不存在或文件异常
	// 666:	指令发送正常
	// 999:	该文件指令发送成功
	// -110:该文件被拒绝
	// 121：其他未知异常
	private static final int UPLOAD_FILENOTFOUND = 0;
	/**
	 * These are the messageid values put on fib; only UPLOAD_ING and UPLOAD_SUCCESS let the upload
	 * loop go on to the next chunk.
	 */
	private static final int UPLOAD_ING = 666;
	private static final int UPLOAD_SUCCESS = 999;
	private static final int UPLOAD_FAILURE = -110;
	private static final int UPLOAD_SERVER_NO_RESPONSE = 121;
	
	private String serverIP;				// 服务器地址
	private int serverPort;					// 服务器端口
	private String req_type;				// 业务命令
	private String fileid;					// 文件ID
	
	private File file;						// 待上传的文件
	private String filename;				// 被上传的文件名
	private String filepath;				// 上传文件的路径
	/**
	 * Filled in by the worker thread and read on the Handler's thread; the chunk loop sends
	 * clones, while the file-not-found and exception paths send this object itself.
	 */
	private FileInfoBean fib;				// 传给UI的辅助文件
	private long uploadedLength = 0;		// 断点续传时已上传的文件长度，默认为0

	private FileUploadInterface fileUploadInterface;
	private File fileinfo;					// 创建或删除文件info路径
	private String fileinfopath;			// 文件info路径
	
	/**
	 * 构造方法
	 * @param filepath
	 * @param req_type
	 * @param serverIP
	 * @param serverPort
	 * @param fileUploadInterface
	 */
	public FileUpLoadOperation(String filepath,String req_type,String serverIP,int serverPort,FileUploadInterface fileUploadInterface) {
		this.filepath = filepath;
		this.req_type = req_type;
		this.serverIP = serverIP;
		this.serverPort = serverPort;
		this.fileUploadInterface = fileUploadInterface;
	}
	
	/**
	 * Each call starts a new FileUploadThread; every thread of one instance works on the same
	 * fields, such as fileid, fib and uploadedLength.
	 */
	public void startUpLoad(){
		FileUploadThread fileuploadthread = new FileUploadThread();
		fileuploadthread.start();
	}
	
	/**
	 * run keeps a fixed order: check the file, load the saved id, query the resume offset, then
	 * upload, because upLoadData relies on file, fileid and uploadedLength being set first.
	 */
	class FileUploadThread extends Thread{
		public void run(){
			//设设置相关的信息
			fib = new FileInfoBean();
			fib.setFilepath(filepath);
			// The filename is what follows the last '/', or the whole path if there is none. The
			// info path cuts it at the last dot, if any. For example, /a/report.pdf gives
			// report.pdf and the info file report.txt; /a/notes gives notes.txt.
			filename = filepath.substring(filepath.lastIndexOf("/")+1);
			fib.setFilename(filename);
			//判断上传的文件是否存在
			file = new File(filepath);
			// A missing file ends the run after one message; no info file is read or written.
			if (!file.exists()) {
				fib.setMessageid(UPLOAD_FILENOTFOUND);				
				Message message = new Message();
				message.obj = fib;
				mHandler.sendMessage(message);
				return;
				}			
			
			//文件info路径/mnt/sdcard/fileinfo/<文件名>.txt中保存着已有的file_id
			fileinfopath = "/mnt/sdcard/fileinfo/"+(filename.contains(".") ? filename.substring(0,filename.lastIndexOf(".")) : filename)+".txt";			
			fileinfo = new File(fileinfopath);
			// With no info file the upload starts with an empty id, so the server's first reply
			// assigns one.
			if (!fileinfo.exists()) {
		        fileid = "";
			}
			else{
				try {
					//打开存放fileid的文件指令状态(id.txt)文件中的file_id名称
					String content = "";
			        // Lines are joined with no separator, so an info file holding "ab" and "cd" on
			        // two lines yields the id "abcd".
			        InputStream instream = new FileInputStream(fileinfo);        	
			        if (instream != null) {           	
			            //创建一个InputStreamReader对象
			            InputStreamReader  inputreader = new InputStreamReader(instream);          	
			            BufferedReader buffreader = new BufferedReader(inputreader);          	
			            String line = "";
			            //分行读取 
			            while (( line = buffreader.readLine()) != null) {
			            	content += line;
			            } 
			            //关闭输入流
			            instream.close();
			            fileid = content;
						// With no saved id, uploadedLength stays 0 and the upload starts at byte 0.
						if (!fileid.equals("")) {
							//上传文件之前先查询一下文件是否已在（断点项目列表里面）存在
							uploadedLength = queryData(fileid);
						}
			            }
					} catch (IOException e) {
						e.printStackTrace();
						// An unreadable info file falls back to a new upload with an empty id.
						fileid = "";
					}
			}
			//上传文件
			upLoadData();
		}
	}
	
	/**
	 * 断热点查询文件
	 * @param fileid
	 * @return long返回0  文件下载失败，如果大于零，则返回断点上一次已上传的数据长度
	 */
	private Long queryData(String fileid){
       // Request for how much of the file the server already holds; inquire frames and sends it.
       StringBuilder sb = new StringBuilder();
       sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
       sb.append("<Root>");
       sb.append("<ReqType>binary_file_query</ReqType>");
       sb.append("<SessionID>YOUR_SESSION_ID</SessionID>");
       sb.append("<Condition><c_id>"+fileid+"</c_id></Condition>");   
       sb.append("</Root>");
       // inquire gives "00" if sending fails and "" if the reply cannot be read, so both cases end
       // in a resume offset of 0.
       String retXml = inquire(sb.toString());
       // Both the two-character and ten-character forms of each reply code are checked, and an
       // empty reply (no answer) counts as a network failure. Any other reply is parsed as XML.
       if ((retXml.startsWith("00"))||(retXml.startsWith("0x00000000"))) {
    	   //因为不存在所以下载失败
    	   return 0L;
       }
       else if ((retXml.equals(""))||(retXml.startsWith("-1"))||(retXml.startsWith("0x13014090"))) {
    	   //因为网络原因或其他原因导致不能下载文件
    	   return 0L;
       }
       //解析xml,开始获取下载文件暂存文件长度
       //返回上一次已上传的存储单位大小
       return QueryAnalyseXML(retXml);
	}
	
	/**
	 * 发送查询请求
	 * @return String
	 */
	private String inquire(String reqXml){
		// Frame is a 4-byte length of the UTF-8 XML followed by the XML itself; for a 100-byte
		// XML, data is 104 bytes and the prefix encodes 100.
		String retXml = null;	
		byte[] data;
		byte[] lengthBytes;	
		byte[] req;
		Socket socket = null;
		try{
			req = reqXml.getBytes("UTF-8");
			int dataLength = 4  + req.length;
			data =  new byte[dataLength];
			lengthBytes = Functions.intToBytes4(data.length-4);
			System.arraycopy(lengthBytes, 0, data, 0, 4);
			System.arraycopy(req, 0, data, 4, req.length);	
			socket = new Socket(serverIP,serverPort);
			socket.setSoLinger(true, 10);
			socket.setSoTimeout(20 * 1000);
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
			BufferedInputStream bis= new BufferedInputStream(socket.getInputStream());
			bos.write(data);
			bos.flush();
			retXml = getResultData(bis);
		}catch(Exception e){
			e.printStackTrace();
			// Any failure while encoding, connecting or writing is reported as "00", which
			// queryData treats as file not present.
			return "00";
		}finally{
			try {
				if(socket != null){
					socket.close();
					socket = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A return in finally replaces the normal result, so if close throws, the reply
				// already read is dropped and "00" is returned.
				return "00";
			}
		}
		return retXml;
	}
	
	/**
	 * 获取从服务端发送回来的数据
	 * @param input
	 * @return String
	 */
	private String getResultData(BufferedInputStream input) {

		// Reads a 4-byte length header and then that many bytes as UTF-8; any exception makes the
		// reply "", which the callers treat as no answer.
		try {
			byte[] lengthBuf = new byte[4];
			// readyInput stops quietly at end of stream, so a short header leaves its remaining
			// bytes at 0 before it is decoded.
			readyInput(input, lengthBuf);
			int length = Functions.bytes4ToInt(lengthBuf);
			if (length < 0) {
				throw new IOException("invalid length: " + length);
			}
			byte[] savedata = readLength(input, length);
			return new String(savedata, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 按长度分块读取服务端数据
	 * @param input
	 * @param length
	 * @return byte[]
	 */
	private byte[] readLength(BufferedInputStream input, int length) {
		// Capacity is capped at 8192 so a large claimed length does not allocate up front; for a
		// length of 20000 the reads ask for 8192, 8192 and 3616 bytes. End of stream or an
		// IOException returns only the bytes read so far.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remain = length;
		try {
			while (remain > 0) {
				int count = input.read(chunk, 0, Math.min(remain, chunk.length));
				if (count == -1) {
					break;
				}
				out.write(chunk, 0, count);
				remain = remain - count;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/**
	 * 从服务端获取数据
	 * @param input
	 * @param buff
	 */
	private void readyInput(BufferedInputStream input, byte[] buff) {
		// Fills buff until it is full, the stream ends or a read throws; the caller gets no signal
		// of a short read.
		int readLen = 0;
		int remain = buff.length;
		try {
			while (readLen < buff.length) {
				int count = input.read(buff, readLen, remain);
				if (count == -1) {
					break;
				}
				readLen = readLen + count;
				remain = remain - count;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析查询接口的XML
	 * @param xmldata
	 * @return Long 已上传文件PDU的累积长度
	 */
	private Long QueryAnalyseXML(String xmldata){
		// Takes the third Row element and parses its first child's text as the byte count; with
		// fewer than three rows item returns null and the next line throws, and non-numeric text
		// makes parseLong throw.
		XMLParser xp = new XMLParser(xmldata);
		NodeList values = xp.getDoc().getElementsByTagName("Row");
		Node node = values.item(2);	
		NodeList data = node.getChildNodes();		
		Node element = data.item(0);
		String length =  element.getTextContent();
		//Long类型解析
		return Long.parseLong(length);
	}
	
	/**
	 * 文件上传
	 */
	@SuppressWarnings("resource")
	private void upLoadData(){
		//XML报文的前面一部分
		String xmlStr;
		// 文件长度
		String datalength;
		// md5码
		String c_md5;
		//要上传的文件数组
		byte[] fileData = new byte[20480];
		//服务器返回结果
		String retXml = "";
		//每一次上传的文件长度
		int count = 0;
		FileInputStream fin = null;
		try {
			// Length and MD5 are of the whole file, computed once and repeated in every chunk's
			// XML; getFileMd5 gives null for a non-file, which is written as the text "null".
			datalength = String.valueOf(file.length());
			c_md5 = getFileMd5(file);
			fin = new FileInputStream(file);
			//skip()从输入流跳过并丢弃n个字节的数据。注意，由于一些原因该方法可能跳过丢弃了少于n个字节的数据，也可能什么都没有丢弃。
			//从输入流跳过已经上传过的文件长度
			if (uploadedLength!=0) {
				fin.skip(uploadedLength);
			}
			while(true){
				/**
				 * 从流中读取一个数组数据。
				 * 尝试着将数据填充到提供的byte类型的数组。读取一个数据块。
				 * 返回读取数据的个数，或-1，文件已经被读取完毕,0。
				 */
				count = fin.read(fileData);
				// The loop ends at end of file or at the first reply that is not progress or
				// success.
				if(count == -1){
					break;
				}	
				StringBuffer reqstr = new StringBuffer();
				reqstr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				reqstr.append("<root>");
				reqstr.append("<sid>" + "YOUR_SESSION_ID" + "</sid>");
				reqstr.append("<req_type>" + req_type + "</req_type>");
				//fileid为空时由服务器返回新的fileid
				reqstr.append("<file_id>" + fileid + "</file_id>");
				// Only the filename is escaped for XML; the other values are inserted as they are.
				reqstr.append("<file_name>" + filename.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</file_name>");
				reqstr.append("<file_length>" + datalength + "</file_length>");
				reqstr.append("<md5>" + c_md5 + "</md5>");
				reqstr.append("<data_length>" + count + "</data_length>");
				reqstr.append("</root>");
				xmlStr = reqstr.toString();
				retXml = send(xmlStr,fileData,count);
				// The first reply to an upload with no id carries the server-assigned id after the
				// "0#" prefix. For example, "0#abc" gives "abc"; an error reply leaves the id empty.
				if ((fileid.equals("")&&(retXml.startsWith("0#")))) {
					fileid = retXml.substring(2);
					//获取到服务器分配的fileid
					fib.setMessageid(UPLOAD_ING);
				}
				fib.setFileid(fileid);
				// A reply matching none of these branches leaves messageid as the previous chunk
				// or the id branch above set it.
				if (retXml.equals("")) {
					//超时或连接异常
					fib.setMessageid(UPLOAD_SERVER_NO_RESPONSE);
				}
				else if ((retXml.substring(0, 2).equals("-1"))) {
					fib.setMessageid(UPLOAD_FAILURE);
				}
				else if (retXml.equals("0#本段数据传输完毕")) {
					fib.setMessageid(UPLOAD_ING);
				}
				else if (retXml.equals("0#文件保存成功")) {
					fib.setMessageid(UPLOAD_SUCCESS);
				}
				Message message = new Message();
				// The loop goes on changing fib, so each message carries a copy of this chunk's status.
				message.obj = fib.clone();
				mHandler.sendMessage(message);
				//当messageid为999或666的时候删除保存fileid的文件信息(.txt)文件
				if ((fib.getMessageid()==UPLOAD_SUCCESS)||(fib.getMessageid()==UPLOAD_ING)) {
					deletelog(fileid);
					}
				else{
					//其他情况下保存fileid，以便断点续传
					makelog(fileid);
					break;
				}
			}
			fin.close();
			} catch (Exception e) {
				// Any exception, including from the MD5 or stream setup, reports no response,
				// sends fib itself and saves the current id for a later resume.
				e.printStackTrace();
				fib.setMessageid(UPLOAD_SERVER_NO_RESPONSE);			
				Message message = new Message();
				message.obj = fib;
				mHandler.sendMessage(message);
				makelog(fileid);
				try {
					if (fin != null) {
						fin.close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
	}
	
	/**
	 * 计算文件的MD5值
	 * @param file
	 * @return String
	 */
	private String getFileMd5(File file){
		// Returns null for anything that is not a regular file, or if reading or the MD5 lookup
		// fails.
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try{
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while((len = in.read(buffer,0,1024)) != -1){
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
		// Signum 1 keeps the hex non-negative, but toString drops leading zeros, so the loop pads
		// to 32 characters; a digest whose first byte is 0x0a gives 31 hex digits and gets one '0'
		// in front.
		BigInteger bigitems = new BigInteger(1, digest.digest());
		if(bigitems.toString(16).length()<32){
			String s = "";
			for(int i=0;i<(32-bigitems.toString(16).length());i++){
				s = s + "0";
			}
			return s + bigitems.toString(16);
		}
		else {
			return bigitems.toString(16);
		}
	}
	
	/**
	 * 发送文件接口
	 * @param reqXml
	 * @param fileData
	 * @param count(长度)
	 * @return String
	 */
	private String send(String reqXml,byte[] fileData,int count){
		// Frame layout is a 4-byte length, the 16-byte ASCII tag "binaryFileUpload", a 512-byte
		// XML area and the chunk bytes. For a count of 20480, data is 21012 bytes and the prefix
		// encodes 21008.
		byte[] data;
		byte[] lengthBytes;
		byte[] tag;
		byte[] req;
		String retXml = "";	
		Socket socket = null;
		try{
			//4字节长度+16字节标识+512字节XML+文件数据
			int dataLength = 4 + 16 + 512 + count;
			data =  new byte[dataLength];
			lengthBytes = Functions.intToBytes4(data.length-4);
			tag = "binaryFileUpload".getBytes();
			req = reqXml.getBytes("UTF-8");
			System.arraycopy(lengthBytes, 0, data, 0,4);
			System.arraycopy(tag, 0, data, 4, 16);
			// The XML must fit in 512 UTF-8 bytes. Longer XML would overrun the chunk, so it is not
			// sent, and send returns "".
			if (req.length > 512) {
				throw new IOException("request XML longer than 512 bytes");
			}
			// The new array is zero-filled, so XML shorter than 512 bytes leaves zero bytes after
			// it up to the data.
			System.arraycopy(req, 0, data, 20, req.length);
			// Offset 532 is 4 + 16 + 512, the start of the data area.
			System.arraycopy(fileData, 0, data, 532, count);
			socket = new Socket(serverIP,serverPort);
			socket.setSoLinger(true, 10);
			socket.setSoTimeout(10 * 1000);
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
			BufferedInputStream bis= new BufferedInputStream(socket.getInputStream());
			bos.write(data);
			bos.flush();
			retXml = getResultData(bis);
		}catch(Exception e){
			e.printStackTrace();
			// Every failure here returns "", which upLoadData reports as
			// UPLOAD_SERVER_NO_RESPONSE.
			return "";
		}finally{
			try {
				if(socket != null){
					socket.close();
					socket = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return retXml;
	}
	
	/**
	 * 创建保存fileid的文件信息(.txt)文件
	 * @param fileid
	 */
	private void makelog(String fileid){
		// Removes any old info file, makes sure the folder exists, then writes the id as the whole
		// content. An empty id is also written, and a later run reads it back as "" and starts
		// over.
		fileinfo = new File(fileinfopath);
		fileinfo.delete();
		fileinfo = new File("/mnt/sdcard/fileinfo/");
		if (!fileinfo.exists()) {
			fileinfo.mkdirs();
		}
		try {
			OutputStream outstream = new FileOutputStream(fileinfopath);
		    OutputStreamWriter out = new OutputStreamWriter(outstream);
		    out.write(fileid);
		    out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 删除保存fileid的文件信息(.txt)文件
	 * @param fileid
	 */
	private void deletelog(String fileid)
	{
		// Removes the info file, so a later run starts a new upload with no id.
		fileinfo = new File(fileinfopath);
		fileinfo.delete();
	}
	
	/**
	 * Built without a Looper argument, so it binds to the Looper of the thread that creates this
	 * object, and sendMsg runs on that thread rather than on the upload thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			FileInfoBean fib = (FileInfoBean)msg.obj;
			fileUploadInterface.sendMsg(fib);
		}
	};
}
