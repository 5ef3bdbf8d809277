/*
 * Maps ten-character hexadecimal error codes to Chinese messages; the table is filled once when
 * the class loads and only read afterwards.
 */
package com.ralvalor.Exception;

import java.util.HashMap;
import java.util.Map;

/**
 * 十位错误码及其信息
 */
public class CErrorInfo {
	private static final Map<String, String> messages = new HashMap<String, String>();
	static {
		messages.put("0x10032008", "本地VPN未连接");
		messages.put("0x10032300", "连接服务器失败，IP或端口设置不正确");
		messages.put("0x10032303", "发送数据失败");
		messages.put("0x10032306", "返回数据无法解析");
		messages.put("0x10032307", "接收数据超时");
		messages.put("0x10032308", "网络初始化失败");
		messages.put("0x10032309", "网络连接已关闭");
	}

	public static String getCErrMsg(String code) {
		String msg = messages.get(code);
		// Any code not in the table, null included, gives the fixed unknown-error text.
		return msg != null ? msg : "未知错误";
	}

	/**
	 * 十位错误码转为旧的两位形式，失败时为"-1"
	 */
	public static String errorCode2GetTf(String code) {
		return "-1";
	}
}
