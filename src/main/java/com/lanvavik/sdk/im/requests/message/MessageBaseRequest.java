package com.lanvavik.sdk.im.requests.message;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.request.BaseJsonRequestWithFilter;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the message-server requests: a signed JSON body sent to the message host + the
 * Constants.MessageSystem path, with the app id and platform every request carries.
 */
public abstract class MessageBaseRequest extends BaseJsonRequestWithFilter {
    /**
     * The request's own fields, added to the common ones.
     */
    protected abstract void putFields(JSONObject json) throws JSONException;

    public MessageBaseRequest(Context context, String path,
                              ResponseListener<ResponseObject> listener,
                              Response.ErrorListener errorListener) {
        super(context, Request.Method.POST,
                ImSdkProp.getInstance(context).getMessageServerHost() + path,
                listener, errorListener);
    }

    @Override
    public byte[] composeJsonData() {
        try {
            JSONObject json = new JSONObject();
            json.put("app_id", Constants.MessageSystem.getAppId());
            json.put("platform", Constants.MessageSystem.PLATFORM_ANDROID);
            putFields(json);
            json.put("timestamp", initTimeStamp());
            return json.toString().getBytes(getEncodeingCharset());
        } catch (Exception e) {
            return null;
        }
    }
}
