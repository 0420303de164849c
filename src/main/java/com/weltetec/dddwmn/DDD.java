/*
 * Main game activity: onCreate fills SysApiManager's static state with this activity, then sets up
 * the QQ interface and loads the saved QQ user. download fetches a file on a background thread and
 * then asks the system to install it.
 */
package com.weltetec.dddwmn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** 游戏主界面：启动时初始化系统接口和QQ接口
 *
 */
public class DDD extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SysApiManager.init runs before the QQ calls, so mMainContext and mSiminfo are already
		// set when those calls run.
		SysApiManager.init(this);
		QQAPI.init(this);
		QQAPI.LoadUserInfo();
	}

	// 下载文件到SD卡，完成后打开安装界面
	public void download(final String url, final String saveName) {
		new Thread() {
			public void run() {
				final File file = new File(Environment.getExternalStorageDirectory(), saveName);
				try {
					InputStream is = new URL(url).openStream();
					FileOutputStream outputStream = new FileOutputStream(file);
					byte[] bt = new byte[1024];
					int n;
					while ((n = is.read(bt)) > 0) {
						outputStream.write(bt, 0, n);
					}
					outputStream.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					// Any read or write failure stops here, so the installer is opened only for a
					// file copied to the end of the stream.
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						startActivity(intent);
					}
				});
			}
		}.start();
	}
}
