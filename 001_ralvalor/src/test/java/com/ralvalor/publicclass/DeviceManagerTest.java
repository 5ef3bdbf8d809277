/*
 * Under Robolectric, sets a device id and subscriber id on the shadow TelephonyManager and expects
 * getDeviceInfo to report them as IMEI and IMSI, beside the system name Android and this build's
 * release and model.
 */
package com.ralvalor.publicclass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

	@Test
	public void deviceInfoHoldsThePhoneAndTheSystem() {
		Application context = RuntimeEnvironment.getApplication();
		// Android requires READ_PHONE_STATE to read these identifiers, so it is granted first.
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("860000000000001");
		shadowOf(telephony).setSubscriberId("460000000000001");

		DeviceInfo info = DeviceManager.getDeviceInfo(context);
		assertEquals("860000000000001", info.getImei());
		assertEquals("460000000000001", info.getImsi());
		assertEquals("Android", info.getSystem());
		assertEquals(Build.VERSION.RELEASE, info.getVersion());
		assertEquals(Build.MODEL, info.getModel());
	}
}
