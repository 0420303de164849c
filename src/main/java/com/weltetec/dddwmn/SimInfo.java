/*
 * Reads the device's ANDROID_ID secure setting through the stored context, giving an empty string
 * instead of null when none is stored.
 */
package com.weltetec.dddwmn;

import android.content.Context;
import android.provider.Settings;

/** 设备信息
 *
 */
public class SimInfo {
	private Context mContext;

	public SimInfo(Context context) {
		mContext = context;
	}

	// 设备Id，取不到时为空串
	public String getDeviceId() {
		String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
