package com.tencent.tauth;

/** Stand-in for the QQ SDK's listener (the QQ SDK is a sign-in service, not rebuilt here). */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
