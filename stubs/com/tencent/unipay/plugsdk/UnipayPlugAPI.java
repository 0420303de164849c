package com.tencent.unipay.plugsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/** Stand-in for Unipay (billing, not rebuilt here): it binds its service and answers every payment unpaid
 * (result -1) with the amount asked for, unless a test's own call to setResultCode chose another result. */
public class UnipayPlugAPI {
	private static int sResultCode = -1;
	private final Context mContext;
	private IUnipayServiceCallBack mCallBack = null;
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public static void setResultCode(int resultCode) {
		sResultCode = resultCode;
	}

	public UnipayPlugAPI(Context context) {
		mContext = context;
	}

	public void setCallBack(IUnipayServiceCallBack callBack) {
		mCallBack = callBack;
	}

	public void bindUnipayService() {
		mContext.bindService(new Intent().setClassName(mContext, "com.tencent.unipay.plugsdk.UnipayService"),
				mConnection, Context.BIND_AUTO_CREATE);
	}

	public void unbindUnipayService() {
		mContext.unbindService(mConnection);
	}

	public void setEnv(String env) {
	}

	public void setOfferId(String offerId) {
	}

	public void setLogEnable(boolean enable) {
	}

	public void SaveGameCoinsWithoutNum(String userId, String userKey, String sessionId, String sessionType,
			String zoneId, String pf, String pfKey, String acctType, byte[] resData) throws RemoteException {
		mCallBack.UnipayCallBack(sResultCode, 0, 0, 0, 0, "", "");
	}

	public void SaveGameCoinsWithNum(String userId, String userKey, String sessionId, String sessionType,
			String zoneId, String pf, String pfKey, String acctType, String saveValue, boolean isCanChange,
			byte[] resData) throws RemoteException {
		mCallBack.UnipayCallBack(sResultCode, 0, 0, 0, Integer.parseInt(saveValue), "", "");
	}
}
