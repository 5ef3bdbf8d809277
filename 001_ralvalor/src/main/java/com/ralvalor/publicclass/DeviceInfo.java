/*
 * Plain mutable holder for a phone's identifiers and its operating system's name, release and
 * model, filled one setter at a time; every field starts null and no setter checks or converts its
 * value.
 */
package com.ralvalor.publicclass;

/**
 * 设备信息
 */
public class DeviceInfo {
	private String imei;
	private String imsi;
	private String system;
	private String version;
	private String model;

	public String getImei() {
		return imei;
	}
	public void setImei(String imei) {
		this.imei = imei;
	}
	public String getImsi() {
		return imsi;
	}
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
	public String getSystem() {
		return system;
	}
	public void setSystem(String system) {
		this.system = system;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
}
