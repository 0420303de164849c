package com.weltetec.dddwmn;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.Tencent;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QQAPITest extends ServedTest {
	/**
	 * Served as head.png and compared byte for byte with the avatar file saved after sign-in.
	 */
	static final byte[] AVATAR = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

	BlockingQueue<String> reports;

	@Before
	public void setUp() {
		// Only qq_info.php's queue is kept, since it records the profile report QQAPI sends after
		// a sign-in or restore.
		reports = serve("/qq_info.php", 200, new byte[0]);
		serve("/head.png", 200, AVATAR);
		QQAPI.mQQInfoUrl = url("/qq_info.php");
		// The space in "dev 9" comes back as + in the report, which checks the form encoding of
		// the device id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev 9");
		SysApiManager.mName = "";
		SysApiManager.mHeader = "";
		QQAPI.mUnipayAPI = null;
		Tencent.setAccount(null);
		UnipayPlugAPI.setResultCode(-1);
	}

	@Test
	public void qqLoginKeepsProfileReportsAndSaves() throws Exception {
		// An expires_in of 7200 seconds keeps the session valid for every check below.
		Tencent.setAccount(new JSONObject("{openid:'OID1',access_token:'tok',expires_in:'7200',pay_token:'pt',pf:'qq_m',pfkey:'pk'}"));
		UserInfo.setProfile(new JSONObject().put("nickname", "小明").put("figureurl_qq_2", url("/head.png")).put("gender", "男"));
		DDD ddd = launch();

		SysApiManager.qqLogin();
		shadowOf(getMainLooper()).idle();
		assertEquals("小明", QQAPI.nickname);
		assertEquals(url("/head.png"), QQAPI.picUrl);
		assertEquals("男", QQAPI.sex);
		// The report is a form with fields in the order qqId, header, name and id; the URL is
		// percent-encoded, the nickname is UTF-8 percent-encoded and the device id's space becomes
		// +.
		assertEquals("qqId=OID1&header=" + url("/head.png").replace(":", "%3A").replace("/", "%2F") + "&name=%E5%B0%8F%E6%98%8E&id=dev+9",
				reports.poll(5, SECONDS));
		// mName and mHeader are set by work finishing later, so the test polls with waitFor
		// instead of checking after one idle.
		waitFor(() -> "小明".equals(SysApiManager.mName));
		assertEquals("欢迎小明", ShadowToast.getTextOfLatestToast());

		File avatar = new File(ddd.getFilesDir(), "OID1.png");
		waitFor(() -> avatar.getPath().equals(SysApiManager.mHeader));
		assertArrayEquals(AVATAR, Files.readAllBytes(avatar.toPath()));
		List<String> lines = Files.readAllLines(new File(ddd.getFilesDir(), "qq_info.dat").toPath());
		// qq_info.dat holds nine lines: open id, token, expiry, pay token, pf, pfkey, gender,
		// nickname and avatar URL. The expiry line is QQAPI.mExpiresIn, not the 7200 sent, because
		// the restore test below writes an absolute time in milliseconds there.
		assertEquals(List.of("OID1", "tok", QQAPI.mExpiresIn, "pt", "qq_m", "pk", "男", "小明", url("/head.png")), lines);
		assertTrue(QQAPI.isSessionValid());
	}

	@Test
	public void qqLoginWithoutAccountSignsNobodyIn() {
		DDD ddd = launch();
		SysApiManager.qqLogin();
		shadowOf(getMainLooper()).idle();
		assertEquals("取消登录", ShadowToast.getTextOfLatestToast());
		assertFalse(QQAPI.isSessionValid());
		assertFalse(new File(ddd.getFilesDir(), "qq_info.dat").exists());
	}

	@Test
	public void savedSignInIsRestoredAtStart() throws Exception {
		// The expiry is an absolute time in milliseconds one hour ahead, so the restored session
		// counts as valid.
		String expires = String.valueOf(System.currentTimeMillis() + 3600000);
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("qq_info.dat", 0)) {
			out.write(("OID2\ntok2\n" + expires + "\npt2\npf2\npk2\n女\n小红\n" + url("/head.png") + "\n").getBytes("UTF-8"));
		}
		launch();

		assertEquals("OID2", QQAPI.mUserId);
		assertEquals("tok2", QQAPI.mOpenKey);
		assertEquals(expires, QQAPI.mExpiresIn);
		assertEquals("pt2", QQAPI.mPayToken);
		assertEquals("pf2", QQAPI.mPf);
		assertEquals("pk2", QQAPI.mPfKey);
		assertEquals("女", QQAPI.sex);
		assertEquals("小红", QQAPI.nickname);
		assertTrue(QQAPI.isSessionValid());
		// Restoring a session also creates the Unipay client and sends the profile report again
		// for the saved open id.
		assertNotNull(QQAPI.mUnipayAPI);
		assertTrue(reports.poll(5, SECONDS).startsWith("qqId=OID2&"));
		waitFor(() -> "小红".equals(SysApiManager.mName));
	}

	@Test
	public void logoutEndsTheSessionForGood() throws Exception {
		// expires_in of 60 seconds keeps the session valid until logout, so only logout can end it
		// here.
		Tencent.setAccount(new JSONObject("{openid:'OID3',access_token:'tok3',expires_in:'60',pay_token:'pt',pf:'qq_m',pfkey:'pk'}"));
		UserInfo.setProfile(new JSONObject().put("nickname", "小刚").put("figureurl_qq_2", url("/head.png")).put("gender", "男"));
		DDD ddd = launch();
		SysApiManager.qqLogin();
		shadowOf(getMainLooper()).idle();
		assertTrue(new File(ddd.getFilesDir(), "qq_info.dat").exists());
		QQAPI.logout();
		assertFalse(QQAPI.isSessionValid());
		// Relaunching reloads from qq_info.dat, so an invalid session here shows that logout also
		// cleared or outdated the saved sign-in.
		launch();
		assertFalse(QQAPI.isSessionValid());
	}

	@Test
	public void payResultsAreHandled() {
		launch();
		QQAPI.InitUnipayAPI();
		ShadowLog.clear();

		QQAPI.Pay(60);
		shadowOf(getMainLooper()).idle();
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("CallCppFunc").isEmpty());

		UnipayPlugAPI.setResultCode(2);
		QQAPI.PayWithoutNum();
		shadowOf(getMainLooper()).idle();
		assertEquals("取消支付", ShadowToast.getTextOfLatestToast());

		UnipayPlugAPI.setResultCode(0);
		QQAPI.Pay(60);
		shadowOf(getMainLooper()).idle();
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals("OnPaySuccess: 60", ShadowLog.getLogsForTag("CallCppFunc").get(0).msg);

		// Result -2 makes QQAPI bind the Unipay service again, so exactly one more bound
		// connection is counted.
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		UnipayPlugAPI.setResultCode(-2);
		QQAPI.Pay(60);
		shadowOf(getMainLooper()).idle();
		assertEquals(bound + 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void sharesReachTheSdkAndTheEngine() {
		launch();
		ShadowLog.clear();
		QQAPI.shareToQQ("标题", "摘要", "http://img.example/a.png");
		shadowOf(getMainLooper()).idle();
		Bundle qq = Tencent.sLastShare;
		assertEquals("标题", qq.getString("title"));
		assertEquals("摘要", qq.getString("summary"));
		assertEquals(QQAPI.mShareTargetUrl, qq.getString("targetUrl"));
		assertEquals("http://img.example/a.png", qq.getString("imageUrl"));
		assertEquals("成功分享到QQ", ShadowToast.getTextOfLatestToast());

		QQAPI.shareToQZone("标题2", "摘要2", "http://img.example/b.png");
		shadowOf(getMainLooper()).idle();
		Bundle qzone = Tencent.sLastShare;
		assertEquals("标题2", qzone.getString("title"));
		assertEquals("摘要2", qzone.getString("summary"));
		assertEquals(List.of("http://img.example/b.png"), qzone.getStringArrayList("imageUrl"));
		assertEquals("成功分享到QQ空间", ShadowToast.getTextOfLatestToast());
		// Each successful share also sends ShareSuccessed to the engine, naming QQ or QZone, in
		// the order the shares were made.
		assertEquals("ShareSuccessed: QQ", ShadowLog.getLogsForTag("CallCppFunc").get(0).msg);
		assertEquals("ShareSuccessed: QZone", ShadowLog.getLogsForTag("CallCppFunc").get(1).msg);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void picturesAreSavedAndScanned() throws Exception {
		DDD ddd = launch();
		File picture = new File(ddd.getCacheDir(), "shot.png");
		Files.write(picture.toPath(), AVATAR);

		// The picture is both saved to the media store and scanned: the scanner connection records
		// its path, and the last broadcast asks the media scanner to scan the same file.
		QQAPI.saveToMediaImage("t", "s", picture.getPath());
		QQAPI.scanFile(picture.getPath());
		shadowOf(getMainLooper()).idle();

		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getPath()));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
		assertEquals(picture.getPath(), sent.get(sent.size() - 1).getData().getPath());
	}
}
