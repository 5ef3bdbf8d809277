/*
 * Stand-in for the file server that FileUpLoadOperation uploads to. It keeps each upload as a file
 * named by its id in the folder given at its start, and answers the two frames that the operation
 * sends: a binary_file_query for the bytes held under an id, and a binaryFileUpload chunk.
 * Start: java -cp stubs/target/classes stubs.FileServer PORT FOLDER
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class FileServer extends LoopbackServer {
	private static final String UPLOAD_TAG = "binaryFileUpload";
	private static final int XML_START = 16;
	private static final int DATA_START = XML_START + 512;

	private final File folder;

	public FileServer(int port, File folder) throws IOException {
		super(port);
		this.folder = folder;
		folder.mkdirs();
	}

	@Override
	protected void handle(Socket socket) throws IOException {
		byte[] frame = readFrame(socket.getInputStream());
		boolean upload = frame.length >= DATA_START
				&& new String(frame, 0, XML_START, StandardCharsets.US_ASCII).equals(UPLOAD_TAG);
		String answer = upload ? upload(frame) : query(new String(frame, StandardCharsets.UTF_8));
		writeFrame(socket.getOutputStream(), answer.getBytes(StandardCharsets.UTF_8));
	}

	/** The file held under an id, or null. */
	private File stored(String id) {
		File file = new File(folder, id);
		return !id.isEmpty() && file.isFile() ? file : null;
	}

	private String query(String xml) {
		if (!xml.contains("<ReqType>binary_file_query</ReqType>")) {
			return "-1 unknown request";
		}
		String id = element(xml, "c_id");
		File file = stored(id);
		if (file == null) {
			return "0x00000000";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root><Row>" + id + "</Row><Row>" + file.getName()
				+ "</Row><Row>" + file.length() + "</Row></Root>";
	}

	private synchronized String upload(byte[] frame) throws IOException {
		int xmlEnd = XML_START;
		while (xmlEnd < DATA_START && frame[xmlEnd] != 0) {
			xmlEnd++;
		}
		String xml = new String(frame, XML_START, xmlEnd - XML_START, StandardCharsets.UTF_8);
		String id = element(xml, "file_id");
		boolean first = id.isEmpty();
		if (first) {
			id = UUID.randomUUID().toString().replace("-", "");
		}
		File file = first ? new File(folder, id) : stored(id);
		if (file == null) {
			return "-1 文件ID不存在";
		}
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(frame, DATA_START, frame.length - DATA_START);
		}
		if (first) {
			return "0#" + id;
		}
		if (file.length() < Long.parseLong(element(xml, "file_length"))) {
			return "0#本段数据传输完毕";
		}
		return md5(file).equals(element(xml, "md5")) ? "0#文件保存成功" : "-1 文件MD5校验失败";
	}

	private static String element(String xml, String name) {
		int start = xml.indexOf("<" + name + ">");
		int end = xml.indexOf("</" + name + ">");
		return start < 0 || end < start ? "" : xml.substring(start + name.length() + 2, end);
	}

	private static String md5(File file) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		new FileServer(Integer.parseInt(args[0]), new File(args[1])).start();
	}
}
