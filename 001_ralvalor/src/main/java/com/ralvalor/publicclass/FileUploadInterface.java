/*
 * Callback that receives each upload status report as a FileInfoBean.
 */
package com.ralvalor.publicclass;

/**
 * 文件上传状态的接收者，在创建FileUpLoadOperation的线程上调用
 */
public interface FileUploadInterface {
	void sendMsg(FileInfoBean fib);
}
