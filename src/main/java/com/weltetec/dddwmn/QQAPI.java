/*
 * Wraps the QQ SDK and the Unipay plugin in static state shared across the app, covering login,
 * profile loading, sharing to QQ and Qzone, saving images to the gallery and buying game coins.
 * init must run first, because every other method uses mActivity and mTencent. A login result goes
 * into setParams, and updateUserInfo then fetches the profile. mHandler stores that profile,
 * reports it to the game server and writes qq_info.dat, which LoadUserInfo reads back at the next
 * start to restore the session without a new login. Payment and share results go back to the
 * script side through CallCppFunc.sendMessageLua.
 */
package com.weltetec.dddwmn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.weltetec.dddfzqy.CallCppFunc;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBack;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** QQ 登录、分享、支付API
 *
 */
public class QQAPI {
	/**
	 * The app id is passed to Tencent.createInstance and also, as the offer id, to Unipay.
	 */
	public static String mQQAppId = "YOUR_QQ_APP_ID";	// QQ AppId
	public static Tencent mTencent = null;		// Tencent对象
	
	// QQ 属性 
	public static String mOpenKey = "";			// openkey
	/**
	 * After setParams this holds an absolute expiry time in milliseconds rather than the seconds
	 * count the login returned, and it is saved and restored in that form.
	 */
	public static String mExpiresIn = "";		// 授权有效期
	public static String mUserId = "";			// 用户Id
	public static String mPayToken = "";		// pay token
	
	/**
	 * These three values are passed unchanged to every Unipay coin purchase.
	 */
	public static String mSessionId = "openid";
	public static String mSessionType = "kp_actoken";
	public static String mZoneId	= "1";
	public static String mPf = "";
	public static String mPfKey = "";
	public static String mAcctType ="";
	public static String tokenUrl = "";
	/**
	 * PNG bytes of the coin image, built once in init and passed to both purchase calls as the
	 * item picture.
	 */
	public static byte[] mAppResData = null;
	
	private static UserInfo mInfo = null;
	private static String discounttype = "InGame";
	private static String discountUrl = "http://imgcache.qq.com/bossweb/midas/unipay/test/act/actTip.html?_t=1&mpwidth=420&mpheight=250";

	public static String nickname = "";
	public static String picUrl = "";
	public static String sex = "";
	
	/**
	 * Coin amount as a string; Pay overwrites it before each purchase, so Pay(60) sets "60".
	 */
	public static String mSaveValue = "60";		// 充值的游戏币
	
	static Activity mActivity = null;
	
	static UnipayPlugAPI mUnipayAPI = null;
	/**
	 * Last Unipay result code, written by the service callback and read by mHandler; the initial
	 * -100 matches none of the codes the handler acts on.
	 */
	static int mRetCode = -100;
	
	public static String mShareTargetUrl = "http://share-page.example/main_pages/index.html";
	public static String mQQInfoUrl = "http://game-api.example/qq_info.php";	// 游戏API：上报QQ用户信息
	
	/**
	 * Message code for payment results, distinct from 0, which mHandler uses for profile data.
	 */
	static int PAY_RESULT = 200;
	
	// 初始化
	public static void init(Activity activity)
	{
		// The activity is kept in a static field and used for files, UI-thread posts and all SDK
		// calls.
		mActivity = activity;
		mTencent = Tencent.createInstance(mQQAppId, mActivity);
		
		// Because of the null check, a second init reuses the existing bytes instead of decoding
		// the drawable again.
		if (mAppResData == null){
			Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.sample_yuanbao);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
			mAppResData = baos.toByteArray();
		}
	}
	
	// 加载用户信息
	public static void LoadUserInfo()
	{
		String openid = null;
		String openKey = null;
		String expiresIn = null;
		String payToken = null;
		String pf = null;
		String pfKey = null;
		String sex = null;
		String userName = null;
		String picUrl = null;
		
		try
		{
			// Lines are read in the same order mHandler writes them. A missing file throws, the
			// exception is caught, and openid stays null, so nothing is restored. A short file
			// leaves the later fields null.
			FileInputStream fis = mActivity.openFileInput("qq_info.dat");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			openid = reader.readLine();
			openKey = reader.readLine();
			expiresIn = reader.readLine();
			payToken = reader.readLine();
			pf = reader.readLine();
			pfKey = reader.readLine();
			sex = reader.readLine();
			userName = reader.readLine();
			picUrl = reader.readLine();
			reader.close();
			fis.close();
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Restoring only when an id was read keeps a first start from overwriting the defaults
		// with nulls.
		if (openid != null)
		{
			mTencent.setOpenId(openid);
			mTencent.setAccessToken(openKey,expiresIn);
			
			mUserId = openid;
			mOpenKey = openKey;
			mExpiresIn = expiresIn;
			mPayToken = payToken;
			mPf = pf;
			mPfKey = pfKey;
			QQAPI.sex = sex;
			QQAPI.nickname = userName;
			QQAPI.picUrl = picUrl;
			// Must come after the assignments above, since getHeaderPath names the cache file
			// after mUserId and downloads from picUrl.
			getHeaderPath();
			mAcctType = "common";
			
			// The network call runs off the calling thread; on HTTP 200 the nickname becomes
			// SysApiManager's displayed name and a welcome toast is shown.
			new Thread(new Runnable()
			{
				@Override
				public void run() {
					try {
						URL url = new URL(mQQInfoUrl+"?qqId="+URLEncoder.encode(mUserId,"utf-8")+
								 "&header="+URLEncoder.encode(QQAPI.picUrl,"utf-8")+"&name="+URLEncoder.encode(nickname,"utf-8")+
								 "&id="+URLEncoder.encode(SysApiManager.mSiminfo.getDeviceId(),"utf-8"));
						HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
						if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK)
						{	
							Util.toastMessage(mActivity, "欢迎"+nickname);
							SysApiManager.mName=nickname;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		
		// Unipay is bound only when the SDK still considers the restored token valid.
		if (isSessionValid())
		{
			InitUnipayAPI();
		}
	}
	
	public static QQToken getQQToken()
	{
		return mTencent.getQQToken();
	}
	
	public static void setParams(JSONObject jsonObject)
	{
		// Binds Unipay before parsing; InitUnipayAPI does nothing when an instance already exists.
		InitUnipayAPI();
		
		try {
			// If a key is missing, getString throws and the catch ends parsing. Fields set before
			// the missing key keep their new values, and the rest keep their old ones.
			mUserId = jsonObject.getString("openid");
			mOpenKey = jsonObject.getString("access_token");
			mExpiresIn = jsonObject.getString("expires_in");
			// Converts seconds into an absolute time: expires_in "7200" at a clock of 1000000 ms
			// gives "8200000".
			mExpiresIn = String.valueOf(System.currentTimeMillis() + Long.parseLong(mExpiresIn) * 1000);
			mPayToken = jsonObject.getString("pay_token");
			mPf = jsonObject.getString("pf");
			mPfKey = jsonObject.getString("pfkey");
			mAcctType = "common";
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Session是否有效
	public static boolean isSessionValid()
	{
		return mTencent.isSessionValid();
	}
	
	// 注销登录
	public static void logout()
	{
		// Only a valid session is logged out, and the cache file is removed so LoadUserInfo
		// restores nothing at the next start.
		if (mTencent.isSessionValid())
		{
			mTencent.logout(mActivity);
			mActivity.deleteFile("qq_info.dat");
			updateUserInfo();
		}
	}
	public static void	getHeaderPath()
	{
		// The avatar is cached per user as <userId>.png in app storage, so an existing file is
		// used at once without a download.
		final String pathname=mActivity.getFilesDir()+"/"+mUserId+".png";
		File file=new File(pathname);
		if(file.exists())
		{
			SysApiManager.mHeader=pathname;
		}
		else
		{
			new Thread(new Runnable()
			{
				@Override
				public void run() {
					try
					{
						URL picUrl=new URL(QQAPI.picUrl);
						HttpURLConnection conn=(HttpURLConnection)picUrl.openConnection();
						conn.setDoInput(true);
						conn.connect();	
						InputStream is=conn.getInputStream();
						//保存到文件
						FileOutputStream outputStream=mActivity.openFileOutput(mUserId+".png", Context.MODE_PRIVATE);
						byte[] bt = new byte[1024];   
				        //读取文件内容  
				        int n;
				        // read returns -1 at end of stream, which ends the loop; each chunk is at
				        // most 1024 bytes.
				        while ((n = is.read(bt)) > 0) {  
				        	outputStream.write(bt, 0, n);  
				        }
						outputStream.close();
						is.close();
						// mHeader changes to the cached path only after the file has been fully
						// written and closed.
						SysApiManager.mHeader=pathname;
					}catch(Exception ex)
					{
						// On any failure a default icon name is used, and the partial file is
						// deleted so the exists check above will not accept it later.
						SysApiManager.mHeader="icon.png";
						mActivity.deleteFile(mUserId+".png");
						ex.printStackTrace();
					}
				}
				
			}).start();
		}
		
	}
	//登录
	public static void login(IUiListener listener)
	{
		// "all" requests every permission scope, and the listener receives the login result.
		mTencent.login(mActivity, "all", listener);
	}
	
	// 更新用户信息
	public static void updateUserInfo() 
	{
		if (mTencent != null && mTencent.isSessionValid()) 
		{
			// Profile data arrives in onComplete and is posted to mHandler as message 0; errors
			// and cancels are ignored.
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onComplete(final Object response) {
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					mHandler.sendMessage(msg);
				}

				@Override
				public void onCancel() {

				}
			};
			Log.i("updateUserInfo", "updateUserInfo ... ");
			mInfo = new UserInfo(mActivity, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		} 
		
	}
	
	// 初始化Unipay API
	public static void InitUnipayAPI()
	{
		// The null check turns repeated calls into no-ops, so LoadUserInfo and setParams can both
		// call this.
		if (mUnipayAPI == null)
		{
			mUnipayAPI = new UnipayPlugAPI(mActivity);
			mUnipayAPI.setCallBack(mUnipayStubCallBack);
			mUnipayAPI.bindUnipayService();
			// The plugin is configured for the test environment with logging on, and the app id is
			// its offer id.
			mUnipayAPI.setEnv("test");
			mUnipayAPI.setOfferId(mQQAppId);
			mUnipayAPI.setLogEnable(true);
		}
	}
	
	// 释放 Unipay API
	public static void UnInitUnipayAPI()
	{
		if (mUnipayAPI != null)
		{
			mUnipayAPI.unbindUnipayService();
			// Clearing the field lets a later InitUnipayAPI build and bind a new instance.
			mUnipayAPI = null;
		}
	}
	
	// 不带数量的充值
	public static void PayWithoutNum() 
	{
		// mUnipayAPI must already exist, since it is used here without a null check; no amount is
		// passed to this call.
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					
					/*@a 用户账号Id、用户鉴权信息、平台类型 、应用分区ID、道具展示图片内容（可为空）*/
					mUnipayAPI.SaveGameCoinsWithoutNum(mUserId, mPayToken, 
							mSessionId, mSessionType, mZoneId, mPf, mPfKey, mAcctType,mAppResData);
					Log.i("pay debug", mUserId);
					Log.i("pay debug", mSessionId);
					Log.i("pay debug", mSessionType);
					Log.i("pay debug", mZoneId);
					Log.i("pay debug", mPf);
					Log.i("pay debug", mAcctType);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	// 支付
	public static void Pay(int money)
	{
		// The amount is stored before posting so the UI-thread runnable reads it; the true
		// argument is fixed, as the plugin comment below requires.
		mSaveValue = String.valueOf(money);
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					/*@a 用户账号Id、用户鉴权信息、平台类型 、应用分区ID、需要充值的sz量、判断是否mp支付的标志（固定写true）、道具展示图片内容（可为空）*/
					mUnipayAPI.SaveGameCoinsWithNum(mUserId, mPayToken, mSessionId, mSessionType, mZoneId, 
							mPf, mPfKey, mAcctType, mSaveValue, true, mAppResData);
					
				} catch (RemoteException e) {
					
					e.printStackTrace();
				}
			}
		});
	}
	
	// QQ空间分享
	public static void shareToQZone(String title, String summary, String imageUrl)
	{
		final Bundle params = new Bundle();
		// Both share methods use req_type 1; Qzone takes the image urls as a list, while QQ takes
		// a single string.
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", summary);
		params.putString("targetUrl", mShareTargetUrl);
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(imageUrl);
		params.putStringArrayList("imageUrl", imageUrls);
		
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mTencent.shareToQzone(mActivity, params, new IUiListener(){

					@Override
					public void onCancel() {
						Util.toastMessage(mActivity, "取消分享");
					}
					@Override
					public void onComplete(Object response) {
						Util.toastMessage(mActivity, "成功分享到QQ空间");
						// Success is reported to the script side with the target name, so game
						// code can tell a Qzone share from a QQ one.
						CallCppFunc.sendMessageLua("ShareSuccessed", "QZone");
					}
					@Override
					public void onError(UiError e) {
						Util.toastMessage(mActivity, "onError: " + e.errorMessage, "e");
					}
				});
			}
		});
		
	}
	
	// 分享到QQ
	public static void shareToQQ(String title, String summary, String imageUrl)
	{
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", summary);
		params.putString("targetUrl", mShareTargetUrl);
		params.putString("imageUrl", imageUrl);
		params.putString("appName", "全城热跑");
		params.putInt("cflag", 0);
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mTencent.shareToQQ(mActivity, params, new IUiListener(){
					@Override
					public void onCancel() {
						Util.toastMessage(mActivity, "取消分享");
					}
					@Override
					public void onComplete(Object response) {
						Util.toastMessage(mActivity, "成功分享到QQ");
						CallCppFunc.sendMessageLua("ShareSuccessed", "QQ");
					}
					@Override
					public void onError(UiError e) {
						Util.toastMessage(mActivity, "onError: " + e.errorMessage, "e");
					}
				});
			}
		});
		
	}
	public static  void saveToMediaImage(String title, String summary,String imageUrl)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
			
				try {
					// hh is the 12-hour field, so a morning save and an afternoon save at the same
					// clock time produce the same name.
					final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");    
					 Date date=new Date();      
					  
					    // imageUrl is read here as a local file path; a missing file throws
					    // FileNotFoundException, which skips both the scan and the toast.
					    String picPath=MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), imageUrl, "全城热跑"+dateFormat.format(date)+".png", "全城热跑游戏截图");
					    // The toast appears only after the scanner has processed the inserted
					    // image's path.
					    MediaScannerConnection.scanFile(mActivity, new String[] {picPath}, null,
					              new MediaScannerConnection.OnScanCompletedListener() {
						                  public void onScanCompleted(String path, Uri uri) {
						                      Log.i("SaveToMediaImage", path);
						                      Util.toastMessage(mActivity, "已保存到相册");
						                  }
						                });
					 
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}  
			}
			
		});
	   
	}
	
	public static void 	scanFile(String filePath)
	{
	    // From API 19 the file is scanned by path, and two new-picture broadcasts carry the
	    // resulting uri. Older versions get a media-mounted broadcast instead.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	    {
		    MediaScannerConnection.scanFile(mActivity, new String[] { filePath}, null, 
		      new MediaScannerConnection.OnScanCompletedListener() {
		            public void onScanCompleted(String path, Uri uri) {
		                mActivity.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", uri));
		                mActivity.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
		                Util.toastMessage(mActivity, "已保存到相册");
		            }
		      });
		     // Also sends a scan-file broadcast for the same path, in addition to the direct scan
		     // above.
		     scanPhotos(filePath,mActivity);
	    }
	    else
	    {
	    	mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()+filePath)));
	    }
	 }
	
	public static void scanPhotos(String filePath, Context context) {
		 
	    // Asks the media scanner to index one file by broadcasting a file uri built from the path.
	    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri uri = Uri.fromFile(new File(filePath));
	    intent.setData(uri);
	    context.sendBroadcast(intent);
	}
	/**
	 * The Handler is created without a Looper, so it delivers on the thread whose looper was
	 * current when QQAPI was first loaded. Both the profile and payment callbacks post here, so
	 * their handling runs on that thread.
	 */
	static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if ( msg.what == 0) // 用户信息
			{
				JSONObject response = (JSONObject) msg.obj;
				if (response.has("nickname")) {
					try {
						nickname = response.getString("nickname");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The larger figureurl_qq_2 is preferred and also refreshes the cached head image.
				// When it is absent, figureurl_qq_1 is taken; if that is also missing, getString
				// throws and picUrl stays unchanged.
				if (response.has("figureurl_qq_2")) {
					try {
						picUrl = response.getString("figureurl_qq_2");
						QQAPI.getHeaderPath();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						picUrl = response.getString("figureurl_qq_1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if (response.has("gender")) {
					try {
						sex = response.getString("gender");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Sends the same report as LoadUserInfo, this time after each profile refresh.
				new Thread(new Runnable()
				{
					@Override
					public void run() {
						try {
							URL url = new URL(mQQInfoUrl+"?qqId="+URLEncoder.encode(mUserId,"utf-8")+
									 "&header="+URLEncoder.encode(picUrl,"utf-8")+"&name="+URLEncoder.encode(nickname,"utf-8")+
									 "&id="+URLEncoder.encode(SysApiManager.mSiminfo.getDeviceId(),"utf-8"));
							HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
							if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK)
							{	
								Util.toastMessage(mActivity, "欢迎"+nickname);
								SysApiManager.mName=nickname;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
				
				Log.i("login finished ", "login finished ...");
				
				try
				{
					// Writes nine lines in the order LoadUserInfo reads them. A null field is
					// written as the text "null" by string concatenation and is read back as that
					// text.
					FileOutputStream outputStream = mActivity.openFileOutput("qq_info.dat",Activity.MODE_PRIVATE);
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));
					bw.write(mUserId + "\n");
					bw.write(mOpenKey + "\n");
					bw.write(mExpiresIn + "\n");
					bw.write(mPayToken + "\n");
					bw.write(mPf + "\n");
					bw.write(mPfKey + "\n");
					bw.write(sex + "\n");
					
					bw.write(nickname + "\n");
									
					bw.write(picUrl + "\n");
					bw.flush();
					
					outputStream.flush();
					bw.close();
					outputStream.close();
				}catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			

			// 支付回调Handler
			else if ( msg.what == PAY_RESULT)
			{
				// -2 rebinds the service, 2 shows a cancel toast, -1 shows a failure toast, and 0
				// sends the saved amount to the script side; any other code does nothing.
				if (mRetCode == -2)
					mUnipayAPI.bindUnipayService();
				else if (mRetCode == 2)
					Util.toastMessage(mActivity, "取消支付");
				else if (mRetCode == -1)
					Util.toastMessage(mActivity, "支付失败");
				else if(mRetCode == 0)
				{
					// msg.obj is the boxed saveNum from the callback, so the script side receives
					// it as a decimal string, such as "60".
					CallCppFunc.sendMessageLua("OnPaySuccess",msg.obj.toString());
					Util.toastMessage(mActivity, "支付成功");
				}
			}
		}
	};
	
	// 支付回调
	static IUnipayServiceCallBack.Stub mUnipayStubCallBack = new IUnipayServiceCallBack.Stub(){
		@Override
		public void UnipayNeedLogin() throws RemoteException {
			Log.i("UnipayPlugAPI", "UnipayNeedLogin");
		}

		@Override
		public void UnipayCallBack(int resultCode, int payChannel,
				int payState, int providerState, int saveNum, String resultMsg,
				String extendInfo) throws RemoteException {
			Log.i("UnipayPlugAPI", "UnipayCallBack " + "\n\nresultCode = " + resultCode + "\n" + "payChannel = "
				    + payChannel + "\n" + "payState = " + payState + "\n" + "providerState = " + providerState );
			
			// This callback runs on a binder thread, so the code is stored in a static field and
			// the handling is posted to mHandler, with saveNum carried as msg.obj.
			mRetCode = resultCode;
			Message msg = new Message();
			msg.obj = saveNum;
			msg.what = PAY_RESULT;
			mHandler.sendMessage(msg);
		}
    };
}
