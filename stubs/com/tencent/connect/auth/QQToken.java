package com.tencent.connect.auth;

/** Stand-in for the QQ SDK's session token (the QQ SDK is a sign-in service, not rebuilt here). */
public class QQToken {
	private String mOpenId = null;
	private String mAccessToken = null;
	private long mExpireTime = 0;

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	// expiresIn: seconds from now
	public void setAccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
		mExpireTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public boolean isSessionValid() {
		return mOpenId != null && mAccessToken != null && System.currentTimeMillis() < mExpireTime;
	}
}
