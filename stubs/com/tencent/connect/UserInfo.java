package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/** Stand-in for the QQ SDK's profile request (a sign-in service, not rebuilt here): it answers, for a valid
 * session, the profile JSON that a test's own call to setProfile gave, and an error otherwise. */
public class UserInfo {
	private static JSONObject sProfile = null;
	private final QQToken mToken;

	public static void setProfile(JSONObject profile) {
		sProfile = profile;
	}

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	public void getUserInfo(IUiListener listener) {
		if (sProfile != null && mToken.isSessionValid())
			listener.onComplete(sProfile);
		else
			listener.onError(new UiError("not signed in"));
	}
}
