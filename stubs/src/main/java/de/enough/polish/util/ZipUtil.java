/*
 * Stand-in for the ZipUtil of an outside library that no registry serves: only the two calls
 * that Gzip makes, handed on to java.util.zip. Gzip passes mode 1, gzip, the only mode here.
 */
package de.enough.polish.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {

	public static byte[] compress(byte[] data, int mode) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		out.close();
		return bytes.toByteArray();
	}

	public static byte[] decompress(byte[] data, int mode) throws IOException {
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		InputStream in = new GZIPInputStream(bytes);
		return in.readAllBytes();
	}
}
