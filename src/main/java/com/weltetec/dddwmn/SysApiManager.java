/*
 * Static bridge the game engine calls into. init stores the main activity and a SimInfo, and every
 * other method uses that stored activity, so init must run first. sendWxReqImage shares an image
 * to the WeChat timeline. showAppWall builds one full-screen WebView on first use and afterwards
 * only reloads and shows or hides it. qqLogin starts QQ sign-in and hands a successful result to
 * QQAPI, while mName, mHeader and mNumber are left for other code to fill.
 */
package com.weltetec.dddwmn;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/** 游戏引擎调用的系统接口
 *
 */
public class SysApiManager {
	public static String mWxAppId = "YOUR_WX_APP_ID";	// 微信 AppId

	public static Activity mMainContext = null;
	public static SimInfo mSiminfo = null;
	public static String mName = "";			// 玩家昵称
	public static String mHeader = "";			// 头像文件
	public static int mNumber = 0;				// 排名，由引擎设置

	static WebView mAppWall = null;

	// 初始化
	public static void init(Activity activity) {
		mMainContext = activity;
		mSiminfo = new SimInfo(activity);
		// Resetting mAppWall makes the next showAppWall build a WebView in this activity instead
		// of reusing one attached to an earlier activity.
		mAppWall = null;
	}

	public static String getPackageName() {
		return mMainContext.getPackageName();
	}

	// 分享图片到微信朋友圈
	public static void sendWxReqImage(String path, String text) {
		IWXAPI api = WXAPIFactory.createWXAPI(mMainContext, mWxAppId);
		api.registerApp(mWxAppId);

		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(path);
		WXMediaMessage msg = new WXMediaMessage(imgObj);
		msg.title = text;
		msg.description = text;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "img" + System.currentTimeMillis();
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		// sendReq's result is only logged, so a share that WeChat refuses is not reported to the
		// caller; tests read this log line.
		boolean sent = api.sendReq(req);
		Log.i("sendWxReqImage", text + " sent: " + sent);
	}

	// 显示或隐藏应用墙
	public static void showAppWall(final boolean show) {
		mMainContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The WebView is built and added to the activity only once, so the JsObject bridge
				// is also registered only once and later calls reuse both.
				if (mAppWall == null) {
					mAppWall = new WebView(mMainContext);
					mAppWall.getSettings().setJavaScriptEnabled(true);
					mAppWall.addJavascriptInterface(new JsObject(), "JsObject");
					mMainContext.addContentView(mAppWall, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
				if (show)
					mAppWall.loadUrl(HttpHelper.ms_Url + "appwall.html");
				mAppWall.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	// QQ登录，成功后取用户信息
	public static void qqLogin() {
		// Login is always started from the UI thread, whichever thread qqLogin is called on.
		mMainContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				QQAPI.login(new IUiListener() {
					@Override
					public void onComplete(Object response) {
						// The response is cast to JSONObject, so any other response type throws a
						// ClassCastException here.
						QQAPI.setParams((JSONObject) response);
						QQAPI.updateUserInfo();
					}
					@Override
					public void onError(UiError e) {
						Util.toastMessage(mMainContext, "onError: " + e.errorMessage, "e");
					}
					@Override
					public void onCancel() {
						Util.toastMessage(mMainContext, "取消登录");
					}
				});
			}
		});
	}
}
