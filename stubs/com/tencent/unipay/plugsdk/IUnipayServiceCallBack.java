package com.tencent.unipay.plugsdk;

import android.os.RemoteException;

/** Stand-in for Unipay's payment callback (billing, not rebuilt here). */
public interface IUnipayServiceCallBack {
	void UnipayNeedLogin() throws RemoteException;

	void UnipayCallBack(int resultCode, int payChannel, int payState, int providerState, int saveNum,
			String resultMsg, String extendInfo) throws RemoteException;

	public static abstract class Stub implements IUnipayServiceCallBack {
	}
}
