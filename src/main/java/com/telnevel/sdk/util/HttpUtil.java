/*
 * HTTP helpers in two styles: Apache HttpClient methods that take a client from getHttpClient, and
 * HttpURLConnection methods that open their own connection. Map or Bundle parameters become a
 * string through Utility.buildParameters. GET appends that string to the URL, while POST drops its
 * first character and sends the rest as a form body. Both styles read the body only on HTTP 200.
 * Otherwise the client methods return an "Error Response: " string and the connection methods
 * return "".
 */
package com.telnevel.sdk.util;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

    final static String LOG_TAG = "TelneVelSDK.HttpUtil";
    /**
     * Milliseconds, used for both the connect and the read timeout in both styles.
     */
    private static final int NET_TIMEOUT = 20000;

    /**
     * Appends the built parameter string to the URL with no separator added here; an empty string
     * leaves the URL unchanged.
     */
    public static String doGet(HttpClient client, String url, Map params) throws Exception {

        String pString = Utility.buildParameters(params);
        if (!pString.equals("")) url += pString;

        HttpGet get = new HttpGet(url);
        HttpResponse response = client.execute(get);
        // Non-200 replies come back as text rather than an exception, so callers must check for
        // the "Error Response: " prefix.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            return EntityUtils.toString(response.getEntity());
        } else {
            return "Error Response: " + response.getStatusLine().toString();
        }
    }

    /**
     * Converts each value by string concatenation, so a null value becomes "null". A null Bundle
     * throws NullPointerException at keySet.
     */
    public static List<NameValuePair> getNameValuePairs(Bundle params) {
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        for (String key : params.keySet()) {
            Object _value = params.get(key);
            String value = "" + _value;
            postParameters.add(new BasicNameValuePair(key, value));
        }

        return postParameters;
    }

    public static String doPost(HttpClient client, String url, Bundle params) throws Exception {
        return doPost(client, url, getNameValuePairs(params));
    }

    public static String doPost(HttpClient client, String url, List<NameValuePair> params) throws Exception {
        HttpPost post = new HttpPost(url);
        // The form body is encoded as UTF-8.
        UrlEncodedFormEntity paramEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
        post.setEntity(paramEntity);
        HttpResponse response = client.execute(post);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            return EntityUtils.toString(response.getEntity());
        } else {
            return "Error Response: " + response.getStatusLine().toString();
        }
    }

    /**
     * Each call builds a new client that follows redirects and uses an 8192-byte socket buffer.
     */
    public static HttpClient getHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, NET_TIMEOUT);  //Here is the timeout for the request
        HttpConnectionParams.setSoTimeout(params, NET_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, true);
        HttpProtocolParams.setUserAgent(params,
                "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6"
        );

        return new DefaultHttpClient(params);
    }

    /**
     * Only configures the connection; the request is sent when the caller opens the output stream
     * or asks for the response code.
     */
    private static HttpURLConnection getHttpURLConnection(String urlStr) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setReadTimeout(NET_TIMEOUT);
        con.setConnectTimeout(NET_TIMEOUT);
        con.setRequestProperty("Connection", "keep-alive");
        con.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");

        return con;
    }

    /**
     * Appends the built query to the URL in the same way as the client-based doGet.
     */
    public static String doGet(String strUrl, Bundle b) throws Exception {
        return doGet(strUrl + formParamKeyValues(b));
    }

    public static String doGet(String strUrl, Map mParams) throws Exception {
        return doGet(strUrl + formParamKeyValues(mParams));
    }

    public static String doGet(String strUrl) throws Exception {
        HttpURLConnection con = getHttpURLConnection(strUrl);
        con.setRequestMethod("GET");

        String result = "";
        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = con.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
            while (true) {
                len = is.read(buffer);
                if (len == -1) break;
                bos.write(buffer, 0, len);
            }
            is.close();
            bos.close();

            // Decodes the body with the platform default charset.
            result = new String(bos.toByteArray());
        }

        return result;
    }

    public static String doPost(String strUrl, Bundle b) throws Exception {
        return doPost(strUrl, getPostData(b));
    }

    public static String doPost(String strUrl, Map mParams) throws Exception {
        return doPost(strUrl, getPostData(mParams));
    }

    public static String doPost(String strUrl, String p) throws Exception {
        HttpURLConnection con = getHttpURLConnection(strUrl);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The length comes from the same default-charset bytes that are written below, so
        // multi-byte characters are counted correctly.
        con.setRequestProperty("Content-Length", String.valueOf(p.getBytes().length));
        con.setDoOutput(true);
        con.setDoInput(true);

        // The body must be written before getResponseCode, which sends the request and waits for
        // the reply.
        OutputStream os = con.getOutputStream();
        os.write(p.getBytes());
        os.flush();
        os.close();

        String result = "";
        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = con.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while (true) {
                len = is.read(buffer);
                if (len == -1) break;
                bos.write(buffer, 0, len);
            }
            is.close();
            bos.close();

            result = new String(bos.toByteArray());
        }
        con.disconnect();

        return result;
    }

    /**
     * Drops the first character of the built parameter string, and what remains is the form body.
     * An empty string is returned unchanged.
     */
    public static String getPostData(Map mParams) {
        String s = formParamKeyValues(mParams);
        return s.length() > 0 ? s.substring(1) : s;
    }

    public static String getPostData(Bundle b) {
        String s = formParamKeyValues(b);
        return s.length() > 0 ? s.substring(1) : s;
    }

    /**
     * Both overloads delegate to Utility.buildParameters. The result is used as-is for GET URLs
     * and, minus its first character, for POST bodies.
     */
    public static String formParamKeyValues(Bundle params) {
        return Utility.buildParameters(params);

    }

    public static String formParamKeyValues(Map mParams) {
        return Utility.buildParameters(mParams);
    }

}
