/*
 * Draws a view into an ARGB_8888 bitmap of the view's current size and writes it to the given file
 * as a JPEG at quality 90. A write error is only logged, so the caller is not told the file is
 * missing.
 */
package com.weltetec.dddwmn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShot {
	// 把View画到图片里，存成JPEG文件
	public static void shoot(View view, File file) {
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		try {
			FileOutputStream outputStream = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
			outputStream.close();
		} catch (IOException e) {
			Log.e("ScreenShot", e.toString());
		}
	}
}
