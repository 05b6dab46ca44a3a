/*
 * Thin front for connection binding, plus a repair pass for accounts left with unfinished unbinds.
 * bindConn, unBindConn and unBindConnWithObsoleteAccount forward straight to a ConnectionManager
 * built from the same context. syncAllUnbindConnections reads accounts whose ac_status is 2 from
 * the account content provider. For each one that still has a session id and session status 1, it
 * sends an unbind using that account's stored sid, identity and random values. Its callbacks reset
 * ac_status to 0 when the unbind succeeds or fails with NoCertificateException, so those rows are
 * skipped by the next pass.
 */
package com.lanvavik.sdk.im.api.conn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.exception.NoCertificateException;
import com.lanvavik.sdk.im.net.iface.ConnectionManager;
import com.lanvavik.sdk.im.net.iface.GcmConnectionManager;
import com.lanvavik.sdk.im.responses.message.BindConnResponse;
import com.lanvavik.sdk.im.responses.message.UnbindConnResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConnectionApi {
    private Context mContext;
    private ConnectionManager mConnectionManager;

    public ConnectionApi(Context context) {
        mContext = context;
        mConnectionManager = new ConnectionManager(mContext);
    }

    /**
     * Bind a connection
     *
     * @param registrationId registration id
     * @param bindCallback callback
     */
    public void bindConn(String registrationId, BindConnResponse bindCallback) {
        mConnectionManager.bindConn(registrationId, bindCallback);
    }

    /**
     * Unbind a connection
     *
     * @param registrationId registration id
     * @param unbindCallback callback
     */
    public void unBindConn(String registrationId, UnbindConnResponse unbindCallback) {
        mConnectionManager.unBindConn(registrationId, unbindCallback);
    }

    /**
     * Unbind a connection with obsolete account
     *
     * @param registrationId registration id
     */
    public void unBindConnWithObsoleteAccount(String registrationId, String sid, String identity,
                                              String random, UnbindConnResponse callback) {
        // Passes explicit session values through; syncAllUnbindConnections takes them from each
        // stored account row.
        mConnectionManager.unBindConnWithObsoleteAccount(registrationId, sid, identity, random, callback);
    }

    /**
     * Returns every account row with the given ac_status, or an empty list when the query returns
     * null or no rows. For status 2 the selection is the string ac_status=2. The cursor is closed
     * before returning.
     */
    private List<ApusAccountManager.Account> getAccountsWithStatus(int status) {
        List<ApusAccountManager.Account> result = new ArrayList<ApusAccountManager.Account>();

        Cursor cursor = mContext.getContentResolver()
                .query(DbProvider.CONTENT_ACCOUNT_URI,
                        null,
                        "ac_status=" + status,
                        null,
                        null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ApusAccountManager.Account account = ApusAccountManager.Account.readFromCursor(cursor);
                    result.add(account);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return result;
    }

    public List<ApusAccountManager.Account> getAccountsWithUnbindedConnections() {
        // Status 2 marks rows whose unbind is still pending; the callbacks in
        // syncAllUnbindConnections move them back to 0.
        return getAccountsWithStatus(2);
    }

    public void syncAllUnbindConnections() {
        List<ApusAccountManager.Account> failed = getAccountsWithUnbindedConnections();

        String registrationId = GcmConnectionManager.getRegistrationIdLocalIgnoreVersion(mContext);
        // Without a stored registration id nothing is sent, and every status-2 row stays as it is
        // for a later run.
        if (registrationId == null) {
            return;
        }

        for (final ApusAccountManager.Account a : failed) {
            // Only accounts with a session id and session status 1 are retried; the others keep
            // status 2 untouched.
            if (a.mSid == null || a.mSessionStatus != 1) {
                continue;
            }

            // The loop variable a is final, so each callback updates the row of the account it was
            // created for.
            UnbindConnResponse callback = new UnbindConnResponse(mContext) {

                @Override
                public void onSuccessResponse(int errorcode, String errormsg, JSONObject extra,
                                              Bundle state) {
                    // A non-positive local id means there is no provider row to update.
                    if (a.mLocalId > 0) {
                        ContentValues values = new ContentValues();
                        values.put("ac_status", 0);
                        // The extra ac_status=2 condition leaves the row alone if its status
                        // changed after the query.
                        getContext().getContentResolver()
                                .update(DbProvider.CONTENT_ACCOUNT_URI,
                                        values,
                                        "_id=" + a.mLocalId
                                                + " and ac_status=2",
                                        null);
                    }
                }

                @Override
                public void onErrorResponse(Exception error) {
                    // No certificate: clear the pending-unbind status as well.
                    if (error != null && (error instanceof NoCertificateException)
                            && a.mLocalId > 0) {
                        ContentValues values = new ContentValues();
                        values.put("ac_status", 0);
                        getContext().getContentResolver()
                                .update(DbProvider.CONTENT_ACCOUNT_URI,
                                        values,
                                        "_id=" + a.mLocalId
                                                + " and ac_status=2",
                                        null);
                    }
                }
            };

            unBindConnWithObsoleteAccount(registrationId, a.mSid, a.mIdentity, a.mRandom, callback);
        }
    }
}
