package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

/** Stand-in for the QQ SDK's entry point: a sign-in service, not rebuilt here. It signs nobody in by itself:
 * login answers onCancel unless a test's own call to setAccount gave the login JSON to answer with.
 * The session is kept for real; shares keep the last Bundle and answer onComplete. */
public class Tencent {
	private static JSONObject sAccount = null;
	public static Bundle sLastShare = null;
	private final QQToken mToken = new QQToken();

	public static void setAccount(JSONObject login) {
		sAccount = login;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		if (sAccount == null) {
			listener.onCancel();
			return;
		}
		mToken.setOpenId(sAccount.optString("openid"));
		mToken.setAccessToken(sAccount.optString("access_token"), sAccount.optString("expires_in"));
		listener.onComplete(sAccount);
	}

	public void logout(Context context) {
		mToken.setOpenId(null);
		mToken.setAccessToken(null, "0");
	}

	public void setOpenId(String openId) {
		mToken.setOpenId(openId);
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		mToken.setAccessToken(accessToken, expiresIn);
	}

	public boolean isSessionValid() {
		return mToken.isSessionValid();
	}

	public QQToken getQQToken() {
		return mToken;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		sLastShare = params;
		listener.onComplete(new JSONObject());
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		shareToQQ(activity, params, listener);
	}
}
