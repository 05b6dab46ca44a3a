/*
 * Adds a request to the given Volley queue, falling back to the shared GlobalRequestQueue when the
 * queue is null; a null request is ignored.
 */
package com.lanvavik.sdk.im.api.common;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.lanvavik.sdk.im.GlobalRequestQueue;

public class UserBoundHttpApi {

    private Context mContext = null;

    public UserBoundHttpApi(Context ctx) {
        mContext = ctx;
    }

    public void doHttpRequest(UserBoundRequest request, RequestQueue queue) {
        if (queue == null) {
            queue = GlobalRequestQueue.getInstance(mContext);
        }

        if (request != null) {
            queue.add(request);
        }
    }
}
