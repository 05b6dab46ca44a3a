/*
 * Posts the shared relation fields plus fid to the GET_STRANGER_INFO path.
 */
package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.Map;

/**
 * Request that finds the user fid, friend or not.
 */
public final class GetStrangerInfoRequest extends RelationBaseRequest {
    private final String fid;

    public GetStrangerInfoRequest(Context context,
                       String reason,
                       String fid,
                       ResponseListener<ResponseObject> l,
                       Response.ErrorListener errorListener) {
        super(context, Constants.RelationSystem.GET_STRANGER_INFO, reason, l, errorListener);
        this.fid = fid;
    }

    @Override
    protected void putParams(Map<String, String> map) {
        // fid is the only key this request adds; it goes in before timestamp and cr.
        map.put("fid", fid);
    }
}
