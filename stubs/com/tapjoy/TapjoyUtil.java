package com.tapjoy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Tapjoy SDK's utilities: a device id made once and kept in the app's
 * preferences, so that it stays the same for this install.
 */
public class TapjoyUtil {

	public static synchronized String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("tapjoy", Context.MODE_PRIVATE);
		String id = prefs.getString("device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("device_id", id).commit();
		}
		return id;
	}
}
