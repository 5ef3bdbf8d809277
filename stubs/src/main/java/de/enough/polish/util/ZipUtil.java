/*
 * Stand-in for the ZipUtil of an outside library that no registry serves: only the two calls
 * that Gzip makes, handed on to java.util.zip. Mode 1 is gzip; any other mode is zlib deflate.
 */
package de.enough.polish.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class ZipUtil {

	public static byte[] compress(byte[] data, int mode) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = mode == 1 ? new GZIPOutputStream(bytes) : new DeflaterOutputStream(bytes);
		out.write(data);
		out.close();
		return bytes.toByteArray();
	}

	public static byte[] decompress(byte[] data, int mode) throws IOException {
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		InputStream in = mode == 1 ? new GZIPInputStream(bytes) : new InflaterInputStream(bytes);
		return in.readAllBytes();
	}
}
