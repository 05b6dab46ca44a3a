/*
 * Runnable that binds the push connection; WaspPushAdapter runs it on a new thread. It reuses the
 * adapter's cached registration id unless that id is empty or force is set. In either of those
 * cases it fetches an id remotely and stores it locally before it sends the bind request. The
 * reply goes to a BindResponseHandler, which reports to the callback.
 */
package com.telnevel.sdk.push.wasp;

import android.text.TextUtils;

import com.telnevel.sdk.RequestCallBack;
import com.wasp.sdk.push.PushSdkManager;
import com.wasp.sdk.push.api.PushManager;
import com.wasp.sdk.push.mgr.PushGcmConnectionManager;

/**
 * Task that bind push connection with server
 */

final class BindTask implements Runnable {
    private final boolean force;
    private final RequestCallBack callBack;
    /**
     * Package-visible so that BindResponseHandler can read the registration id through the task.
     */
    WaspPushAdapter adapter;

    BindTask(WaspPushAdapter adapter, boolean force, RequestCallBack callBack) {
        this.adapter = adapter;
        this.force = force;
        this.callBack = callBack;
    }

    @Override
    public void run() {
        // Both null and "" count as empty here.
        if (TextUtils.isEmpty(adapter.registrationId) || force) {
            adapter.registrationId = PushGcmConnectionManager
                    .fetchRegistrationIdRemotely(adapter.getApplicationContext());
            PushGcmConnectionManager.storeRegistrationIdLocal(adapter.getApplicationContext(),
                    adapter.registrationId, PushSdkManager.getConfig().getBuild());
        }

        PushManager.bindConn(adapter.getApplicationContext(), adapter.getConfig().getClientId(),
                adapter.registrationId, new BindResponseHandler(this,
                        adapter.getApplicationContext(), callBack));
    }
}
