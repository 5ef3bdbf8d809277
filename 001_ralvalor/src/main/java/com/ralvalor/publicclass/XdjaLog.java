/*
 * Writes error-level messages to the Android log under a tag.
 */
package com.ralvalor.publicclass;

import android.util.Log;

/**
 * 日志
 */
public class XdjaLog {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
