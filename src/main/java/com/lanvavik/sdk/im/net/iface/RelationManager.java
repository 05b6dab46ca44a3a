/*
 * Wraps the friend-relation calls of the IM service: each public method turns its arguments into
 * one request object and adds it to the queue from GlobalRequestQueue, then returns at once.
 * Results come back only through the listeners taken from the caller's response object. Methods
 * that name a friend first require fid to be non-empty and to pass SdkUtils.isNumeric; a rejected
 * fid is reported through onError on the response object and nothing is queued. A null response
 * object is allowed everywhere: the request is still sent with null listeners, and a rejected fid
 * then goes unreported. The only state is the Context given at construction.
 */
package com.lanvavik.sdk.im.net.iface;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.GlobalRequestQueue;
import com.lanvavik.sdk.im.requests.relation.AcceptFriendRequest;
import com.lanvavik.sdk.im.requests.relation.AddFriendRequest;
import com.lanvavik.sdk.im.requests.relation.DeleteFriendRequest;
import com.lanvavik.sdk.im.requests.relation.GetAppliedFriendListRequest;
import com.lanvavik.sdk.im.requests.relation.GetApplyingFriendListRequest;
import com.lanvavik.sdk.im.requests.relation.GetFollowerListRequest;
import com.lanvavik.sdk.im.requests.relation.GetFollowingListRequest;
import com.lanvavik.sdk.im.requests.relation.GetFriendInfoRequest;
import com.lanvavik.sdk.im.requests.relation.GetFriendListRequest;
import com.lanvavik.sdk.im.requests.relation.GetStrangerInfoRequest;
import com.lanvavik.sdk.im.requests.relation.RefuseFriendRequest;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;
import com.lanvavik.sdk.im.responses.relation.AcceptFriendResponse;
import com.lanvavik.sdk.im.responses.relation.AddFriendResponse;
import com.lanvavik.sdk.im.responses.relation.DeleteFriendResponse;
import com.lanvavik.sdk.im.responses.relation.FriendFollowerListResponse;
import com.lanvavik.sdk.im.responses.relation.FriendFollowingListResponse;
import com.lanvavik.sdk.im.responses.relation.FriendListApplyingToMeResponse;
import com.lanvavik.sdk.im.responses.relation.FriendListApplyingToOthersResponse;
import com.lanvavik.sdk.im.responses.relation.GetFriendInfoResponse;
import com.lanvavik.sdk.im.responses.relation.GetFriendListResponse;
import com.lanvavik.sdk.im.responses.relation.GetStrangerInfoResponse;
import com.lanvavik.sdk.im.responses.relation.RefuseFriendResponse;

import java.security.InvalidParameterException;

public class RelationManager {
    /**
     * Context handed to every request and used to look up the shared queue; it is set once in the
     * constructor and never checked, so a manager built with null passes null on to both.
     */
    private Context mContext = null;

    public RelationManager(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Queues acceptance of a friend application from fid, carrying reason, from and isPfu; of all
     * the calls here, only this one takes isPfu. For example, fid "12345" is queued, while ""
     * fails the isEmpty test and is reported through r.onError with the value in the message. A
     * non-numeric string is handled the same way if isNumeric rejects it.
     */
    public void acceptFriend(String fid, String reason, String from, boolean isPfu,
            AcceptFriendResponse r) {
        // isEmpty is tested first, so isNumeric is never reached with null or an empty string.
        if (!TextUtils.isEmpty(fid) &&
                SdkUtils.isNumeric(fid)) {
            // Both listeners stay null when r is null; the request is then queued anyway and its
            // outcome is delivered to no one.
            ResponseListener<ResponseObject> listener = null;

            if (r != null) {
                listener = r.getResponseListener();
            }

            Response.ErrorListener errlistener = null;

            if (r != null) {
                errlistener = r.getErrorListener();
            }

            AcceptFriendRequest req = new AcceptFriendRequest(mContext, reason, fid, from, isPfu,
                    listener, errlistener);
            // Queuing is the last step, and the method does not wait; a reply or a network failure
            // reaches r only through the two listeners passed in above.
            GlobalRequestQueue.getInstance(mContext).add(req);
        } else {
            if (r != null) {
                // The message appends fid as given, so a null fid produces "fid is invalid :null".
                r.onError(new InvalidParameterException("fid is invalid :" + fid));
            }
        }
    }

    /**
     * Same validation and dispatch as acceptFriend, minus the isPfu flag, through
     * RefuseFriendRequest.
     */
    public void refuseFriend(String fid, String reason, String from, RefuseFriendResponse r) {
        if (!TextUtils.isEmpty(fid) &&
                SdkUtils.isNumeric(fid)) {
            ResponseListener<ResponseObject> listener = null;

            if (r != null) {
                listener = r.getResponseListener();
            }

            Response.ErrorListener errlistener = null;

            if (r != null) {
                errlistener = r.getErrorListener();
            }

            RefuseFriendRequest req = new RefuseFriendRequest(mContext, reason, fid, from,
                    listener, errlistener);
            GlobalRequestQueue.getInstance(mContext).add(req);
        } else {
            if (r != null) {
                r.onError(new InvalidParameterException("fid is invalid :" + fid));
            }
        }
    }

    /**
     * Queues a friend application to fid with reason and from; an empty or non-numeric fid is
     * handled exactly as in acceptFriend.
     */
    public void addFriend(String fid, String reason, String from, AddFriendResponse r) {
        if (!TextUtils.isEmpty(fid) &&
                SdkUtils.isNumeric(fid)) {
            ResponseListener<ResponseObject> listener = null;

            if (r != null) {
                listener = r.getResponseListener();
            }

            Response.ErrorListener errlistener = null;

            if (r != null) {
                errlistener = r.getErrorListener();
            }

            AddFriendRequest req = new AddFriendRequest(mContext, reason, fid, from, listener,
                    errlistener);
            GlobalRequestQueue.getInstance(mContext).add(req);
        } else {
            if (r != null) {
                r.onError(new InvalidParameterException("fid is invalid :" + fid));
            }
        }
    }

    /**
     * Same checks as the other fid methods; on success a DeleteFriendRequest carrying reason and
     * from is queued.
     */
    public void deleteFriend(String fid, String reason, String from, DeleteFriendResponse r) {
        if (!TextUtils.isEmpty(fid) &&
                SdkUtils.isNumeric(fid)) {
            ResponseListener<ResponseObject> listener = null;

            if (r != null) {
                listener = r.getResponseListener();
            }

            Response.ErrorListener errlistener = null;

            if (r != null) {
                errlistener = r.getErrorListener();
            }

            DeleteFriendRequest req = new DeleteFriendRequest(mContext, reason, fid, from, listener,
                    errlistener);
            GlobalRequestQueue.getInstance(mContext).add(req);
        } else {
            if (r != null) {
                r.onError(new InvalidParameterException("fid is invalid :" + fid));
            }
        }
    }

    /**
     * Takes no id, so there is no rejection path: a request is queued on every call, even when r
     * is null.
     */
    public void getApplyingFriendList(String reason, FriendListApplyingToOthersResponse r) {
        ResponseListener<ResponseObject> listener = null;

        if (r != null) {
            listener = r.getResponseListener();
        }

        Response.ErrorListener errlistener = null;

        if (r != null) {
            errlistener = r.getErrorListener();
        }

        GetApplyingFriendListRequest req = new GetApplyingFriendListRequest(mContext, reason,
                listener, errlistener);
        GlobalRequestQueue.getInstance(mContext).add(req);
    }

    /**
     * Same unconditional flow as getApplyingFriendList, with the result delivered through the
     * listeners of a FriendListApplyingToMeResponse.
     */
    public void getAppliedFriendList(String reason, FriendListApplyingToMeResponse r) {
        ResponseListener<ResponseObject> listener = null;

        if (r != null) {
            listener = r.getResponseListener();
        }

        Response.ErrorListener errlistener = null;

        if (r != null) {
            errlistener = r.getErrorListener();
        }

        GetAppliedFriendListRequest req = new GetAppliedFriendListRequest(mContext, reason,
                listener, errlistener);
        GlobalRequestQueue.getInstance(mContext).add(req);
    }

    /**
     * Looks up one friend by fid; reason is passed through, but unlike the mutating calls no from
     * value is taken.
     */
    public void getFriendInfo(String fid, String reason, GetFriendInfoResponse r) {
        if (!TextUtils.isEmpty(fid) &&
                SdkUtils.isNumeric(fid)) {
            ResponseListener<ResponseObject> listener = null;

            if (r != null) {
                listener = r.getResponseListener();
            }

            Response.ErrorListener errlistener = null;

            if (r != null) {
                errlistener = r.getErrorListener();
            }

            GetFriendInfoRequest req = new GetFriendInfoRequest(mContext, reason, fid, listener,
                    errlistener);
            GlobalRequestQueue.getInstance(mContext).add(req);
        } else {
            if (r != null) {
                r.onError(new InvalidParameterException("fid is invalid :" + fid));
            }
        }
    }

    /**
     * Same fid checks and message as getFriendInfo; only the request class differs.
     */
    public void getStrangerInfo(String fid, String reason, GetStrangerInfoResponse r) {
        if (!TextUtils.isEmpty(fid) &&
                SdkUtils.isNumeric(fid)) {
            ResponseListener<ResponseObject> listener = null;

            if (r != null) {
                listener = r.getResponseListener();
            }

            Response.ErrorListener errlistener = null;

            if (r != null) {
                errlistener = r.getErrorListener();
            }

            GetStrangerInfoRequest req = new GetStrangerInfoRequest(mContext, reason, fid, listener,
                    errlistener);
            GlobalRequestQueue.getInstance(mContext).add(req);
        } else {
            if (r != null) {
                r.onError(new InvalidParameterException("fid is invalid :" + fid));
            }
        }
    }

    /**
     * Queued on every call with only reason as input; no parameter can be rejected here.
     */
    public void getFriendList(String reason, GetFriendListResponse r) {
        ResponseListener<ResponseObject> listener = null;

        if (r != null) {
            listener = r.getResponseListener();
        }

        Response.ErrorListener errlistener = null;

        if (r != null) {
            errlistener = r.getErrorListener();
        }

        GetFriendListRequest req = new GetFriendListRequest(mContext, reason, listener,
                errlistener);
        GlobalRequestQueue.getInstance(mContext).add(req);
    }

    public void getFollowingList(String reason, FriendFollowingListResponse r) {
        // Both listeners are read under a single null check here, which has the same effect as the
        // two separate checks in the other methods.
        ResponseListener<ResponseObject> listener = null;
        Response.ErrorListener errlistener = null;

        if (r != null) {
            listener = r.getResponseListener();
            errlistener = r.getErrorListener();
        }

        GetFollowingListRequest req = new GetFollowingListRequest(mContext, reason, listener,
                errlistener);
        GlobalRequestQueue.getInstance(mContext).add(req);
    }

    /**
     * Same single-check flow as getFollowingList, sending a GetFollowerListRequest instead.
     */
    public void getFollowerList(String reason, FriendFollowerListResponse r) {
        ResponseListener<ResponseObject> listener = null;
        Response.ErrorListener errlistener = null;

        if (r != null) {
            listener = r.getResponseListener();
            errlistener = r.getErrorListener();
        }

        GetFollowerListRequest req = new GetFollowerListRequest(mContext, reason, listener,
                errlistener);
        GlobalRequestQueue.getInstance(mContext).add(req);
    }
}
