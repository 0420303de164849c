/*
 * Shows short toasts from any thread by posting them to the activity's UI thread. The
 * three-argument form first logs under tag Util: "e" logs an error, "w" a warning, and any other
 * level, null included, a debug line.
 */
package com.weltetec.dddwmn;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class Util {
	// 在UI线程显示提示
	public static void toastMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 显示提示，并按级别("e"、"w"、其他)写日志
	public static void toastMessage(Activity activity, String message, String logLevel) {
		if ("e".equals(logLevel))
			Log.e("Util", message);
		else if ("w".equals(logLevel))
			Log.w("Util", message);
		else
			Log.d("Util", message);
		toastMessage(activity, message);
	}
}
