/*
 * Tests the leaderboard popup on a launched DDD. show() adds one row to its list, shows it centred
 * and runs the main looper so that layout is done before sizes are read. The tests check the title
 * and that a tap below the list closes the popup. They also check that share writes share.jpg as a
 * JPEG and hands a text with the rank to the WeChat share. Finally, the chat button must open the
 * app wall, whose JavaScript bridge downloads and installs an APK, opens a plain link and reports
 * the package name.
 */
package com.weltetec.dddwmn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Native graphics mode makes drawing and JPEG compression produce real bytes, which the share test
 * reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaiHangWindowTest extends ServedTest {
	DDD ddd;

	PaiHangWindow show() {
		ddd = launch();
		PaiHangWindow window = new PaiHangWindow(ddd);
		TextView row = new TextView(ddd);
		row.setText("1. 小明  9999");
		window.getListView().addView(row);
		window.showAtLocation(ddd.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		// Idling the main looper runs the posted layout pass, so the list's width and bottom are
		// known afterwards.
		shadowOf(getMainLooper()).idle();
		return window;
	}

	/**
	 * Only an ACTION_UP is sent, at the given point in the scroll view's coordinates; the result
	 * says whether the view handled it.
	 */
	static boolean tap(PaiHangWindow window, int x, int y) {
		return window.getContentView().findViewById(R.id.paihang_scroll)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void leaderboardHasTheAppTitleAndClosesOnTapOutside() {
		PaiHangWindow window = show();
		assertEquals("DDD", ((TextView) window.getContentView().findViewById(R.id.gameTitle)).getText().toString());
		View list = window.getListView();
		// Half the list's bottom lies on the list and keeps the window open, while 5 pixels past
		// the bottom lies outside it and closes the window.
		tap(window, list.getWidth() / 2, list.getBottom() / 2);
		assertTrue(window.isShowing());
		tap(window, list.getWidth() / 2, list.getBottom() + 5);
		assertFalse(window.isShowing());
	}

	@Test
	public void shareSendsTheScreenshotToWeChat() throws Exception {
		PaiHangWindow window = show();
		SysApiManager.mNumber = 7;
		ShadowLog.clear();
		window.getContentView().findViewById(R.id.share).performClick();

		byte[] jpeg = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "share.jpg").toPath());
		// Every JPEG file starts with the bytes FF D8, so this checks the format without decoding
		// the image.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
		// The rank 7 stored in mNumber appears in the share text, and the log line is read because
		// sendReq's result goes nowhere else.
		assertEquals("我是全世界第7名，你能打败我吗？ sent: false", ShadowLog.getLogsForTag("sendWxReqImage").get(0).msg);
	}

	@Test
	public void appWallShowsThePageAndItsCallsWork() throws Exception {
		serve("/game.apk", 200, new byte[] {'P', 'K', 3, 4});
		HttpHelper.ms_Url = url("/");
		show().getContentView().findViewById(R.id.chat).performClick();
		assertEquals(url("/appwall.html"), shadowOf(SysApiManager.mAppWall).getLastLoadedUrl());
		assertEquals(View.VISIBLE, SysApiManager.mAppWall.getVisibility());
		// The WebView's root is the activity's decor view, so it was added to the activity's own
		// window rather than to the popup.
		assertEquals(ddd.getWindow().getDecorView(), SysApiManager.mAppWall.getRootView());
		JsObject js = (JsObject) shadowOf(SysApiManager.mAppWall).getJavascriptInterface("JsObject");
		SysApiManager.showAppWall(false);
		assertEquals(View.GONE, SysApiManager.mAppWall.getVisibility());

		// The download runs on its own thread and posts the installer intent afterwards, so the
		// test polls with waitFor instead of checking at once.
		js.downloadWithInstall(url("/game.apk"), "game.apk");
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(ddd).getNextStartedActivity()) != null);
		File apk = new File(Environment.getExternalStorageDirectory(), "game.apk");
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		assertEquals(Uri.fromFile(apk), started[0].getData());
		assertArrayEquals(new byte[] {'P', 'K', 3, 4}, Files.readAllBytes(apk.toPath()));

		// The plain link is opened as the data of a started activity, which appears only after the
		// main looper runs.
		js.downloadWithNoInstall("http://games.example/more");
		shadowOf(getMainLooper()).idle();
		assertEquals(Uri.parse("http://games.example/more"), shadowOf(ddd).getNextStartedActivity().getData());
		assertEquals("com.weltetec.dddwmn", js.getAppName());
	}
}
