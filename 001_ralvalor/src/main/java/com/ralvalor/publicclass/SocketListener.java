package com.ralvalor.publicclass;

/**
 * 接收ClientSocket返回结果的监听者
 */
public interface SocketListener {
	/**
	 * @param reqtag 客户端请求tag
	 * @param result 服务器返回的字符串，失败时以"-1"开头
	 */
	void passResult(String reqtag, String result);
}
