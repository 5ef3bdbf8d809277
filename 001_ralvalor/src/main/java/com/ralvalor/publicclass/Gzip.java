/*
 * Wraps ZipUtil compress and decompress, passing 1 as the second argument, and returns null after
 * printing the stack trace when either throws IOException.
 */
package com.ralvalor.publicclass;

import de.enough.polish.util.ZipUtil;

import java.io.IOException;

public class  Gzip {
	public static byte[] zip(byte[] data){
		try {
			return ZipUtil.compress(data, 1);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public static byte[] unzip(byte[] zipdata){
		try {
			return ZipUtil.decompress(zipdata, 1);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	Gzip() {
	}

}
