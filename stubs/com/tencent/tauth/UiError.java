package com.tencent.tauth;

/** Stand-in for the QQ SDK's error (the QQ SDK is a sign-in service, not rebuilt here). */
public class UiError {
	public String errorMessage;

	public UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
