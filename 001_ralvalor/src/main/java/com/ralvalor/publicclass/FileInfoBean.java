/*
 * Carries one upload's file path, name, server-given id and integer message id to the UI, and can
 * be cloned into a separate object.
 */
package com.ralvalor.publicclass;

/**
 * 文件上传状态，传给UI
 */
public class FileInfoBean implements Cloneable {
	private String filepath;
	private String filename;
	private String fileid;
	private int messageid;

	public String getFilepath() {
		return filepath;
	}
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getFileid() {
		return fileid;
	}
	public void setFileid(String fileid) {
		this.fileid = fileid;
	}
	public int getMessageid() {
		return messageid;
	}
	public void setMessageid(int messageid) {
		this.messageid = messageid;
	}
	@Override
	public FileInfoBean clone() {
		try {
			// The fields are Strings and an int, so this shallow copy shares nothing mutable with
			// the original.
			return (FileInfoBean) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
