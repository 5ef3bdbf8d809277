/*
 * Builds a DeviceInfo from TelephonyManager's device and subscriber IDs plus Build.VERSION.RELEASE
 * and Build.MODEL, with the system fixed to "Android".
 */
package com.ralvalor.publicclass;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 设备管理
 * 
 */
public class DeviceManager {

	/**
	 * 获取设备信息
	 * 
	 * @param _context
	 *            非空
	 * @return 设备信息
	 */
	public static DeviceInfo getDeviceInfo(Context _context) {
		DeviceInfo deviceInfo = new DeviceInfo();
		TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		// Both TelephonyManager calls need the READ_PHONE_STATE permission.
		deviceInfo.setImei(telephonyManager.getDeviceId());
		deviceInfo.setImsi(telephonyManager.getSubscriberId());
		deviceInfo.setSystem("Android");
		deviceInfo.setVersion(Build.VERSION.RELEASE);
		deviceInfo.setModel(Build.MODEL);
		return deviceInfo;
	}

}
