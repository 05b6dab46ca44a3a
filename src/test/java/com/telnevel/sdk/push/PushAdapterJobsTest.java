/*
 * Exercises both push channels, IM and WASP, through the adapters that TelneVelSdk.getPushAdapter
 * returns, against the ImService and PushService servers and a local GCM registration store. setUp
 * resets ImTestSupport and initializes the SDK with a fixed client id. It also clears
 * PushAdapterManager's initialized flags and signs in a fresh account whose number is kept in me.
 * call binds or unbinds adapters with one Heard per type and pumps until each Heard has an answer,
 * while received waits for a broadcast and returns the newest one with that action. The tests
 * check the registration ids the servers hold, pushed broadcasts, unread message sync and refused
 * binds.
 */
package com.telnevel.sdk.push;

import static com.lanvavik.sdk.im.ImTestSupport.account;
import static com.lanvavik.sdk.im.ImTestSupport.app;
import static com.lanvavik.sdk.im.ImTestSupport.broadcastSent;
import static com.lanvavik.sdk.im.ImTestSupport.pump;
import static com.lanvavik.sdk.im.ImTestSupport.settle;
import static com.lanvavik.sdk.im.ImTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.sdk.im.ImTestSupport;
import com.lanvavik.sdk.im.SDKBroadcast;
import com.lanvavik.sdk.im.api.message.MessageApi;
import com.lanvavik.sdk.im.gcm.protocol.message.DirectMessage;
import com.lanvavik.sdk.im.net.iface.GcmConnectionManager;
import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.InitResult;
import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.RequestResult;
import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.UserProfile;
import com.telnevel.sdk.auth.AuthCallBack;
import com.telnevel.sdk.auth.AuthManager;
import com.telnevel.sdk.push.im.ImPushMessage;
import com.telnevel.sdk.push.wasp.WaspPushMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.ImService;
import standin.PushService;

/** Both push channels through TelneVelSdk.getPushAdapter, the stand-in server and GCM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushAdapterJobsTest {
    /**
     * Written to the SDK's preferences before initialize; the WASP tests expect PushService to
     * hold this id for the registration.
     */
    static final String CLIENT_ID = "client-7f3a";
    static final int IM = PushAdapter.TYPE_IM_PUSH;
    static final int WASP = PushAdapter.TYPE_WASP_PUSH;
    /**
     * name is the account signed in for the test, and me is its mSupaNo, the key under which the
     * servers hold bindings and accounts.
     */
    String name;
    String me;

    /**
     * Keeps the answer as the RequestResult, "abort" or "failure code"; it is volatile because
     * call's pump loop reads it while a callback may set it.
     */
    static class Heard implements RequestCallBack<RequestResult> {
        volatile Object what;

        public void onSuccess(RequestResult r) { what = r; }
        public void onAbort() { what = "abort"; }
        public void onFailure(Throwable t, int code, String msg) { what = "failure " + code; }
    }

    @Before
    public void setUp() throws Exception {
        ImTestSupport.setUp();
        setUpSdk();
        // A new name for every test keeps accounts on the server from colliding.
        name = "p" + System.nanoTime();
        me = signIn(name, true).mSupaNo;
    }

    /** The SDK initialized as the game does, and each channel's adapter built anew. */
    void setUpSdk() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.getSharedPreferences("telneVelId", 0).edit().putString("telneVel.clientId", CLIENT_ID)
                .commit();
        // Drops the previous SDK and the current user before initializing again.
        TelneVelSdk.getInstance().dispose();
        AuthManager.setCurrentUser(null);
        final AtomicReference<Object> out = new AtomicReference<Object>();
        TelneVelSdk.initialize(app, new HashMap(), new ICallBack<InitResult>() {
            public void onSuccess(InitResult r) { out.set(r); }
            public void onAbort() { out.set("abort"); }
            public void onFailure(Throwable t, int code, String msg) { out.set(msg); }
        });
        // Waits for any initialize outcome; whether it failed is not checked here.
        pump(new Callable<Boolean>() {
            public Boolean call() { return out.get() != null; }
        });
        // With both flags cleared, the next getPushAdapter sets up each push SDK again.
        PushAdapterManager.pushSdkInitialized = false;
        PushAdapterManager.imPushSdkInitialized = false;
    }

    AbstractPushAdapter adapter(int type) {
        return (AbstractPushAdapter) TelneVelSdk.getInstance().getPushAdapter(type);
    }

    /**
     * Starts every bind or unbind before pumping, so several types run at once; it returns one
     * Heard per type, in the order given.
     */
    Heard[] call(boolean bind, int... types) throws Exception {
        final Heard[] heard = new Heard[types.length];
        for (int i = 0; i < types.length; i++) {
            heard[i] = new Heard();
            if (bind) {
                adapter(types[i]).bindPushConnection(app, heard[i]);
            } else {
                adapter(types[i]).unbindPushConnection(app, heard[i]);
            }
        }
        pump(new Callable<Boolean>() {
            public Boolean call() {
                for (Heard h : heard) {
                    if (h.what == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        return heard;
    }

    RequestResult bind(int type) throws Exception {
        return (RequestResult) call(true, type)[0].what;
    }

    /**
     * Reads the locally stored GCM registration id whatever app version it was stored under.
     */
    static String regId() {
        return GcmConnectionManager.getRegistrationIdLocalIgnoreVersion(app);
    }

    /**
     * Waits until the action has been broadcast, then scans backwards for the newest matching
     * intent; the scan needs no lower bound because broadcastSent has already shown that a match
     * exists.
     */
    static Intent received(final String action) throws Exception {
        pump(new Callable<Boolean>() {
            public Boolean call() { return broadcastSent(action); }
        });
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; ; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
    }

    @Test
    public void imBindReceiveUnbind() throws Exception {
        // The regid in the bind result, the locally stored id and the id ImService holds for me
        // must all be the same.
        RequestResult bound = bind(IM);
        assertEquals(0, bound.getStatusCode());
        String regId = regId();
        assertEquals(regId, new JSONObject(bound.getData()).getString("regid"));
        assertEquals(regId, ImService.boundRegistrationIds(me).get(0));

        // notice returns how many bound ids got the message: 1 here and 0 after the unbind.
        assertEquals(1, PushService.notice(me, "daily reward"));
        Intent pushed = received(PushAdapter.ACTION_IM_ON_RECEIVED_PUSHMESSAGE);
        assertEquals("daily reward", ((DirectMessage) pushed.getParcelableExtra(SDKBroadcast.KEY_EXTRA))
                .getMessageBody());

        // Unbinding succeeds and must remove the id from the server.
        assertTrue(call(false, IM)[0].what instanceof RequestResult);
        assertTrue(ImService.boundRegistrationIds(me).isEmpty());
        assertEquals(0, PushService.notice(me, "gone"));
    }

    @Test
    public void loggedOutAccountIsUnboundWhenTheNetworkIsBack() throws Exception {
        bind(IM);
        // The account status is 1 after bind and 2 after logout, and it becomes 0 once the
        // connectivity broadcast lets the SDK unbind it on the server.
        assertEquals(1, account(me).mAccountStatus);
        final AtomicReference<Object> out = new AtomicReference<Object>();
        TelneVelSdk.getInstance().logout(app, new AuthCallBack() {
            public void onLogout() { out.set("logout"); }
            public void onSuccess(UserProfile p) { out.set(p); }
            public void onAbort() { out.set("abort"); }
            public void onFailure(Throwable t, int code, String msg) { out.set(msg); }
        });
        // logout answers synchronously: out is set before the call returns.
        assertEquals("logout", out.get());
        assertEquals(2, account(me).mAccountStatus);
        // Another account is signed in, so me is no longer the current one.
        signIn("r" + System.nanoTime(), true);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(0, account(me).mAccountStatus);
        assertTrue(ImService.boundRegistrationIds(me).isEmpty());
    }

    @Test
    public void waspBindReceiveUnbind() throws Exception {
        assertEquals(0, bind(WASP).getStatusCode());
        String regId = regId();
        // A WASP bind must register the regid with CLIENT_ID on PushService.
        assertEquals(CLIENT_ID, PushService.boundClientId(regId));

        // push returns whether a bound id received the message.
        assertTrue(PushService.push(regId, "server maintenance"));
        Intent pushed = received(PushAdapter.ACTION_WASP_ON_RECEIVED_PUSHMESSAGE);
        assertEquals("server maintenance", pushed.getStringExtra("body"));

        assertTrue(call(false, WASP)[0].what instanceof RequestResult);
        assertNull(PushService.boundClientId(regId));
        assertFalse(PushService.push(regId, "gone"));
    }

    @Test
    public void bindAfterUnbindTakesAFreshId() throws Exception {
        // After each unbind the next bind must register again, and notice and push reach the
        // account only if that new binding is held.
        bind(IM);
        call(false, IM);
        bind(IM);
        assertEquals(1, PushService.notice(me, "welcome back"));

        bind(WASP);
        call(false, WASP);
        bind(WASP);
        assertTrue(PushService.push(regId(), "welcome back"));
    }

    /** A message the server holds shows up unread, is counted, and after marking is read. */
    void syncCountMark(PushAdapter adapter, Class<?> type, String body) throws Exception {
        // Sync pulls the server's messages into the local store; exactly one must be unread and of
        // the channel's type, and marking it read must clear the local count and set the read flag
        // on the server.
        adapter.syncAllMessageFromServer(app);
        settle();
        List unread = adapter.getAllUnreadMessage(app);
        PushMessage m = (PushMessage) unread.get(0);
        assertEquals(1, unread.size());
        assertTrue(type.isInstance(m));
        assertEquals(body, m.getBody());
        assertEquals(1, adapter.getUnreadMessageCountFromLocal(app));
        adapter.markMessagesRead(app, unread);
        settle();
        assertEquals(0, adapter.getUnreadMessageCountFromLocal(app));
        assertTrue(adapter.getAllUnreadMessage(app).isEmpty());
        assertTrue(ImService.isRead(m.getRemoteId()));
    }

    @Test
    public void imMessagesSyncCountAndMarkRead() throws Exception {
        // A second account sends the message to me, and name then signs in again before syncing.
        signIn("q" + System.nanoTime(), true);
        MessageApi api = new MessageApi(app);
        api.sendMessage(api.composeSendingMessage(me, "see you at 8", false), null);
        settle();
        signIn(name, false);
        syncCountMark(adapter(IM), ImPushMessage.class, "see you at 8");
    }

    @Test
    public void waspMessagesSyncCountAndMarkRead() throws Exception {
        bind(WASP);
        // The push happens before the sync, so the server holds the message.
        PushService.push(regId(), "double xp weekend");
        syncCountMark(adapter(WASP), WaspPushMessage.class, "double xp weekend");
    }

    @Test
    public void storedRegistrationIdIsReused() throws Exception {
        // A registration id already stored under the adapter's build must be used by both binds,
        // and no new id may appear in the gcm_standin preferences.
        String stored = "stored-" + me;
        GcmConnectionManager.storeRegistrationIdLocal(app, stored, adapter(IM).getConfig().getBuild());
        bind(IM);
        bind(WASP);
        assertEquals(stored, ImService.boundRegistrationIds(me).get(0));
        assertEquals(CLIENT_ID, PushService.boundClientId(stored));
        assertNull(app.getSharedPreferences("gcm_standin", 0).getString("registration_id", null));
    }

    @Test
    public void refusedBindStoresNothing() throws Exception {
        ContentValues v = new ContentValues(); // a session the server does not know
        v.put("ac_sid", "0");
        // Overwrites this account's session id, so that both servers refuse the binds.
        app.getContentResolver().update(DbProvider.CONTENT_ACCOUNT_URI, v, "ac_supa_no=?",
                new String[] {me});
        // Both binds must fail with -1, and neither server may hold a binding afterwards.
        Heard[] heard = call(true, IM, WASP);
        assertEquals("failure -1", heard[0].what);
        assertEquals("failure -1", heard[1].what);
        assertTrue(ImService.boundRegistrationIds(me).isEmpty());
        assertNull(PushService.boundClientId(regId()));
    }
}
