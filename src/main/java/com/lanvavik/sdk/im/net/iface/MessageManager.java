/*
 * Client for the message API. Each send, mark and query call validates its arguments and, on bad
 * input, reports an InvalidParamException or parse error through the callback and stops. Otherwise
 * it takes the callback's Volley listeners and adds a request to the shared GlobalRequestQueue.
 * queryMessageExcluded narrows its bounds by one and then delegates to queryMessage, so both share
 * the same checks.
 */
package com.lanvavik.sdk.im.net.iface;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Response;
import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.GlobalRequestQueue;
import com.lanvavik.sdk.im.exception.InvalidParamException;
import com.lanvavik.sdk.im.requests.message.MarkMessageRequest;
import com.lanvavik.sdk.im.requests.message.QueryMessageRequest;
import com.lanvavik.sdk.im.requests.message.SendMessageRequest;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.responses.message.MarkMessageResponse;
import com.lanvavik.sdk.im.responses.message.QueryMessageResponse;
import com.lanvavik.sdk.im.responses.message.SendMessageResponse;

import java.util.Iterator;
import java.util.List;

public class MessageManager {
    private Context mContext = null;

    public MessageManager(Context context) {
        mContext = context;
    }

    /**
     * The receiver must be numeric, and the message limit counts UTF-8 bytes rather than
     * characters: 700 three-byte characters are 2100 bytes and fail, while 2048 ASCII characters
     * pass.
     */
    public void sendMessage(String receiverId, String message, SendMessageResponse messageListener) {
        //check  params
        // 2048 utf8长度
        if (TextUtils.isEmpty(receiverId) || TextUtils.isEmpty(message)
                || SdkUtils.getUtf8Length(message) > 2048 || !SdkUtils.isNumeric(receiverId)) {
            if (messageListener != null) {
                messageListener.onError(new InvalidParamException("Invalid params : to=" + receiverId + ",message=" + message));
            }
            return;
        }

        ResponseListener responseListener = null;
        Response.ErrorListener errorListener = null;

        if (messageListener != null) {
            responseListener = messageListener.getResponseListener();
            errorListener = messageListener.getErrorListener();
        }

        String encodePart = null;
        // NO_WRAP keeps the encoded text on one line, and the body grows by 4/3: "hi" becomes
        // "aGk=" and 2048 bytes become 2732 characters.
        encodePart = new String(Base64.encode(message.getBytes(), Base64.NO_WRAP));

        if (TextUtils.isEmpty(encodePart) && messageListener != null) {
            messageListener.onError(new InvalidParamException("Invalid params :encoded message=" + encodePart));
            return;
        }

        SendMessageRequest request = new SendMessageRequest(mContext, receiverId, encodePart, responseListener, errorListener);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * Rejects a null or empty list and stops at the first non-numeric id, so nothing is sent
     * unless every id is numeric.
     */
    public void markMessage(List<String> msgIds, MarkMessageResponse callback) {
        if (msgIds == null || msgIds.size() == 0) {
            if (callback != null) {
                callback.onError(new InvalidParamException("Invalid params :  no message to mark"));
            }
            return;
        }

        for (String id : msgIds) {
            if (!SdkUtils.isNumeric(id)) {
                if (callback != null) {
                    callback.onError(new InvalidParamException("Invalid params :  invalid msgid " + id));
                }
                return;
            }
        }

        ResponseListener responseListener = null;
        Response.ErrorListener errorListener = null;

        if (callback != null) {
            responseListener = callback.getResponseListener();
            errorListener = callback.getErrorListener();
        }

        MarkMessageRequest request = new MarkMessageRequest(mContext, msgIds, responseListener, errorListener);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * minId and maxId may be null to leave that bound open. A non-numeric bound, or a limit of 0
     * or less, gives the callback a single InvalidParamException and no request is sent.
     */
    public void queryMessage(String minId, String maxId, int limit, QueryMessageResponse callback) {

        boolean error = false;
        //check params

        if (minId != null && !SdkUtils.isNumeric(minId)) {
            error = true;
        }

        if (maxId != null && !SdkUtils.isNumeric(maxId)) {
            error = true;
        }
        if (limit <= 0) {
            error = true;
        }

        if (error) {
            if (callback != null) {
                callback.onError(new InvalidParamException("Invalid params minMsgId=" + minId + ", maxMsgId=" + maxId + ",limit=" + limit));
            }
            return;
        }

        ResponseListener responseListener = null;
        Response.ErrorListener errorListener = null;

        if (callback != null) {
            responseListener = callback.getResponseListener();
            errorListener = callback.getErrorListener();
        }

        QueryMessageRequest request = new QueryMessageRequest(mContext, minId, maxId, limit, responseListener, errorListener);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * Shifts each bound one step inward before delegating: minId "100" becomes "101" and maxId
     * "200" becomes "199", so the given ids themselves are not in the range passed on. A bound
     * that is not a long, e.g. "abc", sends the NumberFormatException to the callback and stops.
     */
    public void queryMessageExcluded(String minId, String maxId, int limit, QueryMessageResponse callback) {
        //check params

        if (minId != null) {
            try {
                long min = Long.parseLong(minId) + 1;
                minId = String.valueOf(min);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
                return;
            }
        }

        if (maxId != null) {
            try {
                long max = Long.parseLong(maxId) - 1;
                maxId = String.valueOf(max);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
                return;
            }
        }

        queryMessage(minId, maxId, limit, callback);
    }

}
