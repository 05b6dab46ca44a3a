package com.lanvavik.sdk.im.api.common;

import android.content.Context;

import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

/**
 * Reply to a UserBoundRequest: error code and message checked, session refreshed, then onSuccess.
 */
public abstract class UserBoundResponse extends BaseJsonResponseWithFilter {

    public UserBoundResponse(Context context) {
        super(context);
    }
}
