/*
 * Sends HTTP requests to a game server and turns JSON replies into JSONObject values for
 * callbacks. postUrl pairs up parallel name and value arrays into a form-encoded POST. It runs
 * that POST on the calling thread and reports either a parsed object or an error string through
 * PostListener. getUrl starts its own thread for a GET and calls GetListener only when a 200 reply
 * parses as JSON. Both methods resolve relative paths against the shared static ms_Url, and
 * postUrl reads its reply through convertStreamToString.
 */
package com.weltetec.dddwmn;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * Base prefix for relative paths; it is public and static, so changing it repoints both
     * request methods at once.
     */
    public static String ms_Url = "http://game-server.example/";

    /**
     * Receives either a parsed reply with a null error, or a null reply with an error message;
     * postUrl never passes both non-null.
     */
    public interface PostListener{
        public void callback(JSONObject ret, String error);
    }
    /**
     * Called only with a successfully parsed reply; failed GETs produce no call at all.
     */
    public interface GetListener{
        public void callback(JSONObject ret);
    }
    /**
     * Blocks the caller for the whole exchange, unlike getUrl, and the listener runs on that same
     * calling thread.
     */
    public static void postUrl(String strUrl, String[] paramsArray ,String[] values, String charSet, PostListener listener){
        Map<String,String> params = new HashMap<String,String>();

        int paramsArrayLength = paramsArray.length;
        int valuesLength = values.length;
        // Mismatched lengths, e.g. two names with three values, report an error to the listener
        // and send nothing.
        if(paramsArrayLength != valuesLength){
            listener.callback(null, "出错3：参数不对");

            Log.e("http post", "出错3：参数不对");
            return;
        }
        // Because names go into a HashMap, a repeated name keeps only its last value and the form
        // fields go out in no guaranteed order.
        for(int i =0; i < paramsArrayLength; i++){
            params.put(paramsArray[i], values[i]);
        }


        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = null;
        // The test is contains, not startsWith: any string holding a scheme is used as is,
        // otherwise e.g. "user/login" becomes ms_Url followed by "user/login".
        if(strUrl.contains("http://") || strUrl.contains("https://"))
            httpPost = new HttpPost(strUrl);
        else
            httpPost = new HttpPost(ms_Url + strUrl);

        // Both the connect timeout and the socket read timeout are 10000 ms, so a stalled server
        // fails after about ten seconds per phase and lands in a catch below.
        httpClient.getParams().setParameter(
                HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
        // 设置请求超时
        httpClient.getParams().setParameter(
                HttpConnectionParams.SO_TIMEOUT, 10000);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // params is always a fresh map here, so this branch always runs.
        if (params != null) {
            Set<String> keys = params.keySet();
            for (Iterator<String> i = keys.iterator(); i.hasNext();) {
                String key = i.next();
                nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
            }
            try {

                // charSet only governs how the form body is encoded; the reply is always decoded
                // as UTF-8 by convertStreamToString.
                UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nameValuePairs, charSet);

                httpPost.setEntity(p_entity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                int statusCode = httpResponse.getStatusLine().getStatusCode();

                // Only 200 counts as success; any other status reaches the listener as an error
                // carrying the numeric code.
                if (statusCode == HttpStatus.SC_OK) {
                        HttpEntity resEntity = httpResponse.getEntity();
                        InputStream is = resEntity.getContent();

                        // A 200 body that is not a JSON object makes the JSONObject constructor
                        // throw, and the generic catch then reports the connection-failure message
                        // instead.
                        String returnConnection = convertStreamToString(is);

                        //获取json对象
                        JSONObject jsonObj = new JSONObject(returnConnection);
                        listener.callback(jsonObj, null);
                }
                else{
                    listener.callback(null, "错误码：" + statusCode);
                }
            }catch (IllegalStateException e) {
                // Both catch blocks report the same message, so the listener cannot tell a parse
                // failure from a network failure.
                e.printStackTrace();
                listener.callback(null, "服务器链接失败，请检查网络");
                Log.e("http post", "服务器链接失败，请检查网络");
                return;
            } catch (Exception e) {
                e.printStackTrace();
                listener.callback(null, "服务器链接失败，请检查网络");
                Log.e("http post", "服务器链接失败，请检查网络");
                return;
            }
        }
    }
    /**
     * Joins all lines of the stream as UTF-8 with the line breaks dropped, e.g. "{\"a\":" then
     * "1}" yields "{\"a\":1}". On a read error it logs and returns whatever was collected so far,
     * possibly an empty string.
     */
    public static String convertStreamToString(InputStream is) {

        StringBuilder strBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String line = reader.readLine();
            while(line != null){
                strBuilder.append(line);
                line = reader.readLine();
            }
            reader.close();
        } catch (Exception e) {
            Log.i("post", e.toString());
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return strBuilder.toString();
    }

    /**
     * params is appended to the URL verbatim, so callers supply any "?" and encoding themselves,
     * e.g. strUrl "rank" with params "?id=7" requests ms_Url + "rank?id=7". Each call starts a new
     * thread, and the listener runs on that thread, not on the UI thread.
     */
    public static void getUrl(String strUrl, String params, GetListener listener){
        new Thread(){
            public void run(){
                URL url;
                HttpURLConnection httpconn = null;
                try {
                    if(strUrl.contains("http://") || strUrl.contains("https://"))
                        url = new URL(strUrl + params);
                    else
                        url = new URL(ms_Url + strUrl + params);
                    // A malformed URL or a failure to open the connection ends the thread after
                    // printing the stack trace, without calling the listener.
                    httpconn = (HttpURLConnection) url
                            .openConnection();
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    return;
                }

                StringBuilder strBuilder = new StringBuilder();
                BufferedReader reader = null;
                try
                {
                    // getResponseCode performs the actual request; no timeouts are set here, so
                    // the HttpURLConnection defaults apply.
                    int retCode = httpconn.getResponseCode();

                    if (retCode == HttpURLConnection.HTTP_OK)
                    {
                        reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream(), Charset.forName("UTF-8")));
                        String line = reader.readLine();
                        while(line != null){
                            strBuilder.append(line);
                            line = reader.readLine();
                        }
                        reader.close();

                        JSONObject jsonObj = new JSONObject(strBuilder.toString());

                        listener.callback(jsonObj);
                    }
                    else{
                        // Non-200 replies are only logged; the listener is not called.
                        Log.i("get", "HttpGet Error:" + retCode);
                    }
                }
                catch (Exception e)
                {
                    Log.i("get", e.toString());
                    if(reader != null){
                        try {
                            reader.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

}
