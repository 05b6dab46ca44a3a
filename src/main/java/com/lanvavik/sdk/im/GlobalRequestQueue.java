/*
 * Keeps one lazily built Volley RequestQueue per process, cancels all of its pending requests, and
 * turns a reply's header map into Apache Header objects. The queue runs on CookieStack, a
 * HurlStack subclass. Its createConnection stores each new HttpURLConnection in a ThreadLocal, and
 * performRequest reads it back on the same network thread to merge every Set-Cookie value into one
 * header. Both static methods synchronize on the class, so creating the queue and cancelling its
 * requests never interleave.
 */
package com.lanvavik.sdk.im;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

/**
 * The one Volley queue every account, message and relation request goes through.
 */
public class GlobalRequestQueue {
    private static final String SET_COOKIE = "Set-Cookie";

    private static RequestQueue sQueue = null;

    public static synchronized RequestQueue getInstance(Context context) {
        if (sQueue == null) {
            // The application context keeps the process-long queue from holding on to an Activity.
            sQueue = Volley.newRequestQueue(context.getApplicationContext(), new CookieStack());
        }
        return sQueue;
    }

    /**
     * Cancels every request still pending in the queue; they all belong to the signed-in user.
     */
    public static synchronized void destoryAllUserRequest() {
        // Does nothing before the first getInstance call, and never creates the queue.
        if (sQueue != null) {
            sQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    /**
     * The reply's headers as the response classes read them.
     */
    public static Header[] apacheHeaders(NetworkResponse response) {
        // An empty array rather than null, so callers can loop over the result without a check.
        if (response.headers == null) {
            return new Header[0];
        }
        // One Header per map entry, in the map's iteration order.
        Header[] headers = new Header[response.headers.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : response.headers.entrySet()) {
            headers[i++] = new BasicHeader(entry.getKey(), entry.getValue());
        }
        return headers;
    }

    /**
     * Volley keeps one value per header name, but the session comes in two Set-Cookie headers
     * (psu and pms): they are joined into one "a=1;b=2" value as SdkUtils.parseKeyValues reads it.
     */
    private static class CookieStack extends HurlStack {
        /**
         * Per-thread slot, so requests running on parallel network threads each see only their own
         * connection.
         */
        private final ThreadLocal<HttpURLConnection> mConnection = new ThreadLocal<HttpURLConnection>();

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection connection = super.createConnection(url);
            mConnection.set(connection);
            return connection;
        }

        @Override
        public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            // super opens the connection through createConnection on this thread, so the slot is
            // filled once this returns.
            HttpResponse response = super.performRequest(request, additionalHeaders);
            HttpURLConnection connection = mConnection.get();
            // Cleared at once so a later request on this thread cannot read a stale connection.
            mConnection.remove();
            if (connection != null) {
                StringBuilder cookies = new StringBuilder();
                // getHeaderFields keeps every value of a repeated header; e.g. values psu=1 and
                // pms=2 end up as psu=1;pms=2. The status line's null key just fails the name
                // test.
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    if (SET_COOKIE.equalsIgnoreCase(field.getKey())) {
                        for (String value : field.getValue()) {
                            if (cookies.length() > 0) {
                                cookies.append(';');
                            }
                            cookies.append(value);
                        }
                    }
                }
                if (cookies.length() > 0) {
                    // Drops the Set-Cookie entries super copied, so the merged value is the only
                    // one.
                    response.removeHeaders(SET_COOKIE);
                    response.addHeader(SET_COOKIE, cookies.toString());
                }
            }
            return response;
        }
    }
}
