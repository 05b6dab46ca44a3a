/*
 * Shared helpers for IM tests: setUp starts the server, initialises SdkManager and clears the
 * recorded events, and must run before the others because app is set only there. signIn registers
 * or logs in through UserApi and stores the account; pump drives the main looper and runs the
 * GatewayService intents that Robolectric only records, calling onHandleIntent on the test thread;
 * settle waits until requests and services have stopped for a while. inFlight reads Volley's
 * private request set, and the remaining helpers read local rows and recorded broadcasts. app and
 * events are static, shared by every test in the JVM.
 */
package com.lanvavik.sdk.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.gcm.component.GatewayService;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.api.message.Message;
import com.lanvavik.sdk.im.api.user.UserApi;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/**
 * Plays Android's part around the IM jobs: signs accounts in as the login screen does, runs the
 * services the code starts (Robolectric only records them), and waits for Volley.
 */
public final class ImTestSupport {
    public static Application app;
    /** event_type of every GatewayService intent run so far. */
    public static final List<Integer> events = new ArrayList<Integer>();

    public static void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        SdkManager.init(app, TestConfig.INSTANCE);
        events.clear();
    }

    /** Registers (first time) or logs in a user and stores the account, as the screens do. */
    public static ApusAccountManager.Account signIn(String name, boolean register) throws Exception {
        // The password is always "secret1", and on registration the nickname is the user name; an
        // error left in out makes the cast below throw ClassCastException.
        final AtomicReference<Object> out = new AtomicReference<Object>();
        UserApi api = new UserApi(app);
        if (register) {
            api.registerViaApus("aid", "client-1", "game", "1", name, "secret1", "secret1", name,
                    new UserApi.ApusRegisterResponseWrapper(app) {
                        public void onResponseSuccess(int s, String m, ApusAccountManager.Account a,
                                                      JSONObject j, Bundle b) { out.set(a); }
                        public void onError(Exception e) { out.set(e); }
                    });
        } else {
            api.loginViaApus("aid", "client-1", "game", "1", name, "secret1",
                    new UserApi.ApusLoginResponseWrapper(app) {
                        public void onResponseSuccess(int s, String m, ApusAccountManager.Account a,
                                                      JSONObject j, Bundle b) { out.set(a); }
                        public void onError(Exception e) { out.set(e); }
                    });
        }
        pump(new Callable<Boolean>() {
            public Boolean call() { return out.get() != null; }
        });
        ApusAccountManager.Account account = (ApusAccountManager.Account) out.get();
        // Stored with persist(app, true), which makes it the current account, as the screens do
        // after a successful sign-in.
        account.persist(app, true);
        return account;
    }

    /** Runs main-looper work and started GatewayService intents until done (15 s at most). */
    public static void pump(Callable<Boolean> done) throws Exception {
        // Each round idles the looper and then runs started services, so a service started from a
        // delivered response is handled in the same round; the final idle runs what that last
        // round posted.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            runStartedServices();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Pumps until no request is in flight and no service was started for a while. */
    public static void settle() throws Exception {
        // A one-element array lets the anonymous callable move the quiet start. Any round that ran
        // a service or saw a request in flight resets it, and pumping ends once 300 ms pass with
        // neither; for example, a reply delivered 1000 ms in ends the wait no sooner than 1300 ms.
        final long[] quietSince = {System.currentTimeMillis()};
        pump(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (runStartedServices() > 0 || inFlight() > 0) {
                    quietSince[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - quietSince[0] > 300;
            }
        });
    }

    /** Requests added to the one queue and not yet delivered. */
    public static int inFlight() throws Exception {
        // mCurrentRequests is private in Volley's RequestQueue, so it is read by reflection from
        // the queue GlobalRequestQueue returns; the set is locked as RequestQueue locks it when
        // adding and finishing requests.
        Field field = RequestQueue.class.getDeclaredField("mCurrentRequests");
        field.setAccessible(true);
        Set<?> current = (Set<?>) field.get(GlobalRequestQueue.getInstance(app));
        synchronized (current) {
            return current.size();
        }
    }

    public static int runStartedServices() {
        int n = 0;
        Intent intent;
        // Drains every recorded service start: only GatewayService intents are run and counted,
        // others are consumed and dropped, so a test can no longer read any of them afterwards.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (GatewayService.class.getName().equals(intent.getComponent().getClassName())) {
                // The event type is recorded before the intent runs, with -1 when the intent has
                // none.
                events.add(intent.getIntExtra("event_type", -1));
                // what the IntentService's worker does with it, here on the test thread
                GatewayService service = Robolectric.buildService(GatewayService.class, intent)
                        .create().get();
                try {
                    Method handle = GatewayService.class.getDeclaredMethod("onHandleIntent",
                            Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                n++;
            }
        }
        return n;
    }

    /**
     * Counts the occurrences of eventType in events since the last setUp.
     */
    public static int count(int eventType) {
        int n = 0;
        for (int e : events) {
            n += e == eventType ? 1 : 0;
        }
        return n;
    }

    /** Local message rows matching the selection. */
    public static List<Message> messages(String selection, String... args) {
        List<Message> list = new ArrayList<Message>();
        // Sorted by _id, so messages come back in the order their rows were inserted; a null
        // selection returns every row.
        Cursor c = app.getContentResolver().query(DbProvider.CONTENT_MESSAGE_URI, null, selection,
                args, "_id");
        while (c.moveToNext()) {
            list.add(Message.readFromCursor(c));
        }
        c.close();
        return list;
    }

    /** The stored account row of a user. */
    public static ApusAccountManager.Account account(String supaNo) {
        // Reads the first row for that supa_no through the account provider URI.
        Cursor c = app.getContentResolver().query(DbProvider.CONTENT_ACCOUNT_URI, null,
                "ac_supa_no=?", new String[] {supaNo}, null);
        c.moveToFirst();
        ApusAccountManager.Account account = ApusAccountManager.Account.readFromCursor(c);
        c.close();
        return account;
    }

    public static boolean broadcastSent(String action) {
        // Looks through every broadcast recorded for the application since it was created; setUp
        // does not clear these.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }
}
