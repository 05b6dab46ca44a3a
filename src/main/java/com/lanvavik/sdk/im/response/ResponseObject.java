package com.lanvavik.sdk.im.response;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * A reply's JSON body and its headers.
 */
public class ResponseObject {
    public JSONObject mJsonOject = null;
    public Header[] mResponseHeaders = null;
}
