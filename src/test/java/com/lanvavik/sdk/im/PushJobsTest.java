/*
 * Checks the IM SDK's push side: binding and unbinding the GCM registration id, unbinding accounts
 * that are no longer current, a connection taken over by another account, GCM deliveries, and SDK
 * events that change account state. setUp signs in b, then a, and stores a registration id fetched
 * from the service under the build that TestConfig gives. bind and the tests then reuse that id.
 * bind waits through pump on its callback. gcm fires an ordered broadcast into the app, and the
 * tests wait for its effects with pump or settle.
 */
package com.lanvavik.sdk.im;

import static com.lanvavik.sdk.im.ImTestSupport.account;
import static com.lanvavik.sdk.im.ImTestSupport.app;
import static com.lanvavik.sdk.im.ImTestSupport.broadcastSent;
import static com.lanvavik.sdk.im.ImTestSupport.count;
import static com.lanvavik.sdk.im.ImTestSupport.pump;
import static com.lanvavik.sdk.im.ImTestSupport.settle;
import static com.lanvavik.sdk.im.ImTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.lanvavik.sdk.im.api.account.AccountApi;
import com.lanvavik.sdk.im.api.conn.ConnectionApi;
import com.lanvavik.sdk.im.api.message.Message;
import com.lanvavik.sdk.im.api.message.MessageApi;
import com.lanvavik.sdk.im.gcm.protocol.message.DirectMessage;
import com.lanvavik.sdk.im.net.iface.GcmConnectionManager;
import com.lanvavik.sdk.im.responses.message.BindConnResponse;
import com.lanvavik.sdk.im.responses.message.UnbindConnResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.ImService;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private String a;
    private String b;
    private String aSupa;
    private String bSupa;
    private String regId;

    @Before
    public void setUp() throws Exception {
        ImTestSupport.setUp();
        long n = System.nanoTime();
        a = "a" + n;
        b = "b" + n;
        bSupa = signIn(b, true).mSupaNo;
        aSupa = signIn(a, true).mSupaNo;
        // The id is stored under TestConfig's build, "1.0.1", which is the version string the
        // first test passes to getRegistrationIdLocal to read it back.
        regId = GcmConnectionManager.fetchRegistrationIdRemotely(app);
        GcmConnectionManager.storeRegistrationIdLocal(app, regId, TestConfig.INSTANCE.getBuild());
    }

    /**
     * Binds or unbinds regId for the current account and returns the callback's code, 0 on success
     * in these tests, or the exception passed to onErrorResponse.
     */
    private Object bind(boolean bind) throws Exception {
        final AtomicReference<Object> out = new AtomicReference<Object>();
        ConnectionApi api = new ConnectionApi(app);
        if (bind) {
            api.bindConn(regId, new BindConnResponse(app) {
                public void onSuccessResponse(int c, String m, JSONObject j, Bundle e) { out.set(c); }
                public void onErrorResponse(Exception e) { out.set(e); }
            });
        } else {
            api.unBindConn(regId, new UnbindConnResponse(app) {
                public void onSuccessResponse(int c, String m, JSONObject j, Bundle e) { out.set(c); }
                public void onErrorResponse(Exception e) { out.set(e); }
            });
        }
        pump(new Callable<Boolean>() {
            public Boolean call() { return out.get() != null; }
        });
        return out.get();
    }

    private void gcm(String type, String body, String to) {
        // Category and package are both set to the app's own so the broadcast stays inside the
        // app; type picks what the receiver does, "sync" or "directmsg" here, and to carries the
        // recipient's mSupaNo.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(app.getPackageName());
        intent.setPackage(app.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("body", body);
        intent.putExtra("to", to);
        app.sendOrderedBroadcast(intent, null); // reaches the manifest's GcmBroadcastReceiver, as GCM sends it
    }

    @Test
    public void bindAndUnbindTheGcmRegistrationId() throws Exception {
        assertNotNull(regId);
        assertEquals(regId, GcmConnectionManager.getRegistrationIdLocal(app, "1.0.1"));
        assertEquals(0, bind(true));
        assertTrue(ImService.boundRegistrationIds(aSupa).contains(regId));
        assertEquals(0, bind(false));
        assertTrue(ImService.boundRegistrationIds(aSupa).isEmpty());
    }

    @Test
    public void obsoleteAccountUnbindsWithItsOwnSession() throws Exception {
        // After binding, a's account status is 1; signing in b while a is still bound moves a to
        // 2, the state syncAllUnbindConnections then acts on.
        bind(true);
        assertEquals(1, account(aSupa).mAccountStatus);
        signIn(b, false); // a leaves the current place with its connection still bound
        assertEquals(2, account(aSupa).mAccountStatus);

        // The unbind has to use a's stored session, since b is now current; pump waits until a
        // reaches status 0 before the service is checked.
        new ConnectionApi(app).syncAllUnbindConnections();
        pump(new Callable<Boolean>() {
            public Boolean call() { return account(aSupa).mAccountStatus == 0; }
        });
        assertTrue(ImService.boundRegistrationIds(aSupa).isEmpty());
    }

    @Test
    public void connectionTakenOverLosesTheConnection() throws Exception {
        bind(true);
        signIn(b, false);
        bind(true); // the same device id now bound for b
        signIn(a, false);
        // Sending as a after b took over the device id makes the service report the loss; count(1)
        // confirms event 1 fired exactly once.
        MessageApi api = new MessageApi(app);
        final Message msg = api.composeSendingMessage(bSupa, "hi", false);
        api.sendMessage(msg, null);
        pump(new Callable<Boolean>() {
            public Boolean call() { return broadcastSent(SDKBroadcast.ACTION_CONNECTION_LOST); }
        });
        assertEquals(1, count(1));
    }

    @Test
    public void gcmSyncFetchesAndDirectMessageIsBroadcast() throws Exception {
        MessageApi api = new MessageApi(app);
        // The response is null, so settle is what waits for the send to land before b signs in.
        api.sendMessage(api.composeSendingMessage(bSupa, "pushed", false), null);
        settle();
        signIn(b, false);
        // A "sync" push addressed to b makes the SDK pull from the server, which ends in the
        // new-message broadcast.
        gcm("sync", null, bSupa);
        pump(new Callable<Boolean>() {
            public Boolean call() { return broadcastSent(SDKBroadcast.ACTION_ON_NEW_MESSAGE_RECEIVED); }
        });
        assertEquals("pushed", new MessageApi(app).getAllUnreadMessageFromLocal().get(0).mMessageBody);

        gcm("directmsg", "notice", bSupa);
        settle();
        DirectMessage direct = null;
        // The loop keeps the last matching broadcast, so with several direct messages only the one
        // sent last is checked.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (SDKBroadcast.ACTION_ON_PUSH_MESSAGE_RECEIVED.equals(i.getAction())) {
                direct = i.getParcelableExtra(SDKBroadcast.KEY_EXTRA);
            }
        }
        assertEquals("notice", direct.getMessageBody());
        assertEquals(bSupa, direct.getReceiver());
    }

    @Test
    public void sdkEventsMoveAccountStateAndBroadcast() throws Exception {
        bind(true);
        assertEquals(1, account(aSupa).mAccountStatus);
        GlobalEventNotificationApi.sendNotification(app, 1, null); // connection lost
        settle();
        assertEquals(4, account(aSupa).mAccountStatus);
        assertTrue(broadcastSent(SDKBroadcast.ACTION_CONNECTION_LOST));

        GlobalEventNotificationApi.sendNotification(app, 2, null); // session expired
        settle();
        assertEquals(2, account(aSupa).mSessionStatus);
        assertNull(new AccountApi(app).getCurrentAccount());
        assertTrue(broadcastSent(SDKBroadcast.ACTION_USER_LOGOUT));

        // b is signed in again because event 2 left no current account; event 7 then clears the
        // current account and returns b's status to 0.
        signIn(b, false);
        GlobalEventNotificationApi.sendNotification(app, 7, null); // logout
        settle();
        assertNull(new AccountApi(app).getCurrentAccount());
        assertEquals(0, account(bSupa).mAccountStatus);
    }
}
