/*
 * Tests HttpHelper against ServedTest's local server. postUrl sends a URL-encoded form in the
 * given charset and reports either the JSON answer or an error string through its callback. getUrl
 * delivers the JSON answer off the main looper.
 */
package com.weltetec.dddwmn;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest extends ServedTest {
	String error;

	/**
	 * The error is read as soon as postUrl returns, so these checks expect the callback to have
	 * run by then; resetting the field first keeps an earlier error from being returned.
	 */
	String postError(String url, String[] names, String[] values) {
		error = null;
		HttpHelper.postUrl(url, names, values, "UTF-8", (ret, err) -> error = err);
		return error;
	}

	@Test
	public void postSendsFormAndGivesJson() throws Exception {
		BlockingQueue<String> posts = serve("/rank.php", 200, "{\"rank\":3}".getBytes());
		// Only the name rank.php is passed, and the server answers at /rank.php, so postUrl joins
		// relative names to ms_Url, set here to the server root.
		HttpHelper.ms_Url = url("/");
		JSONObject[] got = new JSONObject[1];
		HttpHelper.postUrl("rank.php", new String[] {"name"}, new String[] {"小明"}, "GBK", (ret, err) -> {
			got[0] = ret;
			error = err;
		});
		// The server records the raw body, so this compares the exact bytes sent: 小明
		// percent-encoded as GBK, not as UTF-8.
		assertEquals("name=" + URLEncoder.encode("小明", "GBK"), posts.poll(5, SECONDS));
		assertEquals(3, got[0].getInt("rank"));
		assertNull(error);
	}

	@Test
	public void postReportsItsErrors() throws Exception {
		serve("/broken.php", 500, new byte[0]);
		// Two names with one value give 出错3, a 500 answer gives 错误码 plus the code, and a refused
		// connection gives the network message.
		assertEquals("出错3：参数不对", postError(url("/broken.php"), new String[] {"a", "b"}, new String[] {"1"}));
		assertEquals("错误码：500", postError(url("/broken.php"), new String[] {"a"}, new String[] {"1"}));
		// Binding port 0 and closing the socket at once leaves a local port with nothing
		// listening, so the connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		assertEquals("服务器链接失败，请检查网络",
				postError("http://127.0.0.1:" + closed.getLocalPort() + "/x.php", new String[] {"a"}, new String[] {"1"}));
	}

	@Test
	public void getGivesJsonFromItsThread() throws Exception {
		BlockingQueue<String> gets = serve("/info.php", 200, "{\"name\":\"小明\"}".getBytes("UTF-8"));
		BlockingQueue<Object[]> got = new LinkedBlockingQueue<Object[]>();
		HttpHelper.getUrl(url("/info.php"), "?id=7", ret -> got.add(new Object[] {ret, Looper.myLooper()}));
		Object[] answer = got.poll(5, SECONDS);
		assertEquals("小明", ((JSONObject) answer[0]).getString("name"));
		// The callback did not run on the main looper, so a caller that touches views from it must
		// switch to the UI thread itself.
		assertNotSame(Looper.getMainLooper(), answer[1]);
		// getRawQuery drops the leading ?, so this shows that "?id=7" was appended to the URL as
		// its query string.
		assertEquals("id=7", gets.poll(5, SECONDS));
	}
}
