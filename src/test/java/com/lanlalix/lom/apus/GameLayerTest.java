/*
 * Drives UnityPlayerActivity through GameHost under Robolectric and checks what it sends to Unity,
 * which arrives as lines of the form object.method(arg) in UnityPlayer.sentMessages. setUp gives
 * each test the same starting state: a stored client id, a disposed SDK singleton, a cleared
 * static billing field, an empty Unity object name and an empty message list. The game helper
 * starts the activity and names the object, and lastSent and await then let a test poll for the
 * newest line with a given prefix while the host settles pending work. The first group covers
 * login, billing, downloads, notices, the facebook_ calls and device ids. The branch group covers
 * messages sent before naming and the back key before the player exists.
 */
package com.lanlalix.lom.apus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;
import com.lanvavik.sdk.im.api.user.UserApi;
import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.pay.PayManager;
import com.unity3d.player.UnityPlayer;
import com.velmedex.ml.JavaToUnity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** The game layer's jobs through UnityPlayerActivity as Robolectric starts it, then the branches it rests on. */
@RunWith(RobolectricTestRunner.class)
public class GameLayerTest {
    /**
     * The download test expects a fetch of this address to end with status done, while another
     * path on the same host ends as failed.
     */
    private static final String DOWNLOAD_URL = "http://127.0.0.1:18080/apus/auth/profile";
    /**
     * JUnit builds a new instance for each test, so every test gets its own host.
     */
    private final GameHost host = new GameHost();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is granted before any activity starts, so code that reads phone state
        // runs with the permission already present.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Seeds the client id in the telneVelId preferences; commit writes synchronously, so the
        // value is in place before host.start runs.
        app.getSharedPreferences("telneVelId", 0).edit().putString("telneVel.clientId", "client-game").commit();
        TelneVelSdk.getInstance().dispose(); // each test starts the game's SDK with the game's settings
        // The static googleIabPay field lives as long as the class, so it is set to null through
        // reflection to keep one test's billing state out of the next.
        Field pay = PayManager.class.getDeclaredField("googleIabPay");
        pay.setAccessible(true);
        pay.set(null, null);
        // Resets the static object name so each test begins before Unity has named its object; the
        // drop test depends on this.
        JavaToUnity.unityObjectName = "";
        // Locks on the list, as the helpers below do, because callbacks on other threads may
        // append to it.
        synchronized (UnityPlayer.sentMessages) {
            UnityPlayer.sentMessages.clear();
        }
    }

    /** Starts the game and names the Unity object "Game". */
    private UnityPlayerActivity game() throws Exception {
        UnityPlayerActivity game = host.start();
        game.init("Game");
        return game;
    }

    /**
     * Exact match against any line sent so far, in any order.
     */
    private static boolean sent(String line) {
        synchronized (UnityPlayer.sentMessages) {
            return UnityPlayer.sentMessages.contains(line);
        }
    }

    /**
     * Walks from the end so the newest matching line wins; returns null when none matches, which
     * awaitSent treats as not yet arrived.
     */
    private static String lastSent(String prefix) {
        synchronized (UnityPlayer.sentMessages) {
            for (int i = UnityPlayer.sentMessages.size() - 1; i >= 0; i--) {
                if (UnityPlayer.sentMessages.get(i).startsWith(prefix)) {
                    return UnityPlayer.sentMessages.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Polls done for up to 20 seconds of wall time; on timeout the assertion message lists every
     * line sent, showing which callback never came.
     */
    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out; sent " + UnityPlayer.sentMessages, System.currentTimeMillis() < end);
            // host.settle(50) gives queued work a turn between checks, so callbacks can arrive
            // while this thread waits.
            host.settle(50);
        }
    }

    /**
     * Waits only for the prefix; the arguments are checked by the caller.
     */
    private void awaitSent(final String prefix) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return lastSent(prefix) != null;
            }
        });
    }

    @Test
    public void startCreatesThePlayerAndSendsSdkInitOnceUnityNamesItsObject() throws Exception {
        UnityPlayerActivity game = host.start();
        assertNotNull(game.mUnityPlayer);
        // Nothing may be sent before init, even though start has already created the player.
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        // The name passed to init becomes the prefix of every later message.
        game.init("Game");
        assertTrue(UnityPlayer.sentMessages.toString(), sent("Game.sdk_init(1)"));
    }

    @Test
    public void loginSendsTheUserIdOfTheStoredAccount() throws Exception {
        UnityPlayerActivity game = game();
        final AtomicReference<Object> account = new AtomicReference<Object>();
        // A base-36 nanoTime suffix gives each run a different user name to register.
        String name = "p" + Long.toString(System.nanoTime(), 36);
        new UserApi(app).registerViaApus("aid", "client-1", "game", "1", name, "secret123", "secret123", "Nick",
                new UserApi.ApusRegisterResponseWrapper(app) {
                    public void onResponseSuccess(int s, String m, Account a, JSONObject j, Bundle b) {
                        // persist(app, true) stores the new account on the device before
                        // game.login runs.
                        a.persist(app, true);
                        account.set(a);
                    }

                    public void onError(Exception e) {
                        // Storing the exception also ends the wait, and the instanceof check below
                        // then prints it in the failure message.
                        account.set(e);
                    }
                });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return account.get() != null;
            }
        });
        assertTrue(String.valueOf(account.get()), account.get() instanceof Account);
        game.login();
        awaitSent("Game.login_callback(");
        String sentLine = lastSent("Game.login_callback(");
        // A zero id is what the denied-permission branch sends, so it is ruled out before the
        // exact comparison with the SDK's current user.
        assertFalse(sentLine, sentLine.equals("Game.login_callback(0)"));
        assertEquals("Game.login_callback(" + TelneVelSdk.getInstance().getCurrentUser().getId() + ")", sentLine);
    }

    @Test
    public void payWithTheBillingStandInUnpaidSendsPurchaseFaild() throws Exception {
        UnityPlayerActivity game = game();
        game.add_sku("gold_100", "0.99");
        game.init_Iab();
        awaitSent("Game.iab_init_callback(");
        game.pay("ord-" + System.nanoTime(), "gold_100", "http://127.0.0.1/notify", "payload");
        // The prefix matches both the success and the failure name, so the assertion decides which
        // one arrived.
        awaitSent("Game.purchase");
        assertEquals("Game.purchase_faild()", lastSent("Game.purchase"));

        // Counts lines so the cancelled flow below can be shown to send exactly one.
        int before = UnityPlayer.sentMessages.size();
        game.purchase("gold_100", "pl"); // Unity's own purchase, no SDK order: the user cancels
        // Delivers a cancelled result with request code 10001 directly; settle(300) then gives the
        // reply time to arrive.
        game.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        host.settle(300);
        assertEquals(before + 1, UnityPlayer.sentMessages.size());
        assertEquals("Game.purchase_faild()", lastSent("Game.purchase"));
    }

    @Test
    public void skuPriceIsTheStoresOnceReadAndTheAddedOneBefore() throws Exception {
        UnityPlayerActivity game = game();
        game.add_sku("gold_550", "5");
        game.add_sku("not_in_store", "1.5");
        // Before init_Iab the price is the one passed to add_sku, "5".
        assertEquals("5", game.getSkuPriceStr("gold_550"));
        game.init_Iab();
        awaitSent("Game.iab_init_callback(1)");
        // Once billing is initialised the store's price, 4.99, replaces the added 5.
        assertEquals("4.99", game.getSkuPriceStr("gold_550"));
        game.check_order(); // the refreshed inventory keeps the SKUs' details
        host.settle(500);
        assertEquals("4.99", game.getSkuPriceStr("gold_550"));
        // A SKU the store does not list keeps its added price, and one never added gives an empty
        // string.
        assertEquals("1.5", game.getSkuPriceStr("not_in_store"));
        assertEquals("", game.getSkuPriceStr("never_added"));
    }

    @Test
    public void aPurchasePaidOutsideReachesUnityAsFaildOrderUntilConsumed() throws Exception {
        UnityPlayerActivity game = game();
        game.add_sku("gold_100", "0.99");
        game.init_Iab();
        awaitSent("Game.iab_init_callback(1)");
        host.billing.recordPaidPurchase("gold_100"); // Play's "purchases updated" broadcast follows
        awaitSent("Game.faild_orders(");
        String sentLine = lastSent("Game.faild_orders(");
        // substring(18, length - 1) drops the 18-character prefix Game.faild_orders( and the
        // closing parenthesis; the rest is URL-encoded UTF-8 JSON whose orijson field holds the
        // purchase's own JSON.
        JSONObject order = new JSONObject(URLDecoder.decode(sentLine.substring(18, sentLine.length() - 1), "UTF-8"));
        assertEquals("gold_100", new JSONObject(order.getString("orijson")).getString("productId"));
        assertTrue(order.getString("signature").length() > 0);

        int before = UnityPlayer.sentMessages.size();
        game.check_order(); // auto-consume has used it up
        host.settle(500);
        // An unchanged count means check_order found nothing left to report.
        assertEquals(before, UnityPlayer.sentMessages.size());
    }

    @Test
    public void downloadStatusFollowsTheDownloader() throws Exception {
        final UnityPlayerActivity game = game();
        File dir = new File(app.getFilesDir(), "dl");
        // Before any download starts the status JSON reports none.
        assertEquals("none", new JSONObject(game.GetDownLoadStatus()).getString("status"));
        // StartDownLoad returns 1 as soon as the transfer is accepted, so completion has to be
        // polled.
        assertEquals(1, game.StartDownLoad(DOWNLOAD_URL, dir.getPath(), "f.bin"));
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new JSONObject(game.GetDownLoadStatus()).getString("status").equals("done");
            }
        });
        File f = new File(dir, "f.bin");
        assertTrue(f.isFile());
        // The reported size must equal the length of the file on disk.
        assertEquals(f.length(), new JSONObject(game.GetDownLoadStatus()).getLong("size"));

        // Cleared before the second start so the status then reflects only the new transfer.
        game.ClearDownLoad();
        assertEquals(1, game.StartDownLoad("http://127.0.0.1:18080/no/such/file", dir.getPath(), "g.bin"));
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new JSONObject(game.GetDownLoadStatus()).getString("status").equals("failed");
            }
        });
        // A failed transfer leaves no file under the target name.
        assertFalse(new File(dir, "g.bin").exists());

        // The OBB start is also accepted with 1, but its separate status ends as refused.
        assertEquals(1, game.StartDownLoadObb());
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new JSONObject(game.GetObbDownLoadStatus()).getString("status").equals("refused");
            }
        });
    }

    @Test
    public void noticesAreScheduledPostedAndCleared() throws Exception {
        UnityPlayerActivity game = game();
        // Robolectric's shadow records the alarms add_notify sets without firing them.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        game.add_notify(7, "Your energy is full", 60, 0);
        game.add_notify(8, "Daily reward", 3600, 1);
        // Notices 7 and 8 each schedule one alarm.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The next scheduled alarm is the earliest, the one added with 60 rather than 3600, which
        // is notice 7.
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        // Firing its PendingIntent by hand and then idling the main looper lets notification 7 be
        // posted.
        first.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Your energy is full", shadowOf(shadowOf(nm).getNotification(7)).getContentText().toString());

        // clear_notify removes both the posted notification and its alarm, leaving only notice 8
        // scheduled.
        game.clear_notify(7);
        assertNull(shadowOf(nm).getNotification(7));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // reset_notify cancels every remaining alarm.
        game.reset_notify();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void facebookLoginSendsTheTokenAndShareInviteLikeAnswer() throws Exception {
        UnityPlayerActivity game = game();
        // Logging out first makes the login state known whatever ran before.
        game.facebook_logout();
        assertFalse(game.facebook_is_login());
        game.facebook_login();
        awaitSent("Game.fb_login_callback(");
        // The token sent in the login callback starts with fb-.
        assertTrue(lastSent("Game.fb_login_callback(").startsWith("Game.fb_login_callback(fb-"));
        assertTrue(game.facebook_is_login());

        game.facebook_share("https://example.org/game", "https://example.org/p.png", "Title", "Desc");
        awaitSent("Game.fb_share_callback(");
        assertEquals("Game.fb_share_callback(1)", lastSent("Game.fb_share_callback("));
        // Share answers 1 here, while invite and page-like answer 0.
        game.facebook_firends_invite("Come", "", "https://example.org/p.png");
        awaitSent("Game.fb_invit_callback(");
        assertEquals("Game.fb_invit_callback(0)", lastSent("Game.fb_invit_callback("));
        game.facebook_check_pagelike();
        awaitSent("Game.fb_like_callback(");
        assertEquals("Game.fb_like_callback(0)", lastSent("Game.fb_like_callback("));
    }

    @Test
    public void deviceIdsComeFromTheSdkAndTheStandIns() throws Exception {
        final UnityPlayerActivity game = game();
        // The activity's ids must equal those of the SDK singleton.
        assertEquals(TelneVelSdk.getInstance().getDeviceId(), game.get_imei());
        assertEquals(TelneVelSdk.getInstance().getAndroidId(), game.get_android_id());
        assertEquals(Build.SERIAL, game.get_serial());
        assertTrue(game.checkPlayServices());
        // The ad id and token are filled in later, so they are polled until both are non-empty.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return game.get_ad_id().length() > 0 && game.get_gcm_token().length() > 0;
            }
        });
    }

    // ---------------------------------------------------------------- branches

    @Test
    public void messagesAreDroppedUntilUnityNamesItsObjectAndDeniedPermissionSendsLoginZero() throws Exception {
        // host.start without init leaves the Unity object unnamed.
        UnityPlayerActivity game = host.start();
        game.request_permission_with_type(1);
        String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        // One denied result for each permission the request asked for.
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        game.onRequestPermissionsResult(1, asked, denied);
        // The denial sent nothing because no object name was set yet.
        assertTrue(UnityPlayer.sentMessages.toString(), UnityPlayer.sentMessages.isEmpty());

        game.init("Game");
        // The same request and denial, repeated after init, now reach Unity as login_callback(0).
        game.request_permission_with_type(1);
        game.onRequestPermissionsResult(1, asked, denied);
        assertEquals("Game.login_callback(0)", lastSent("Game.login_callback("));
    }

    @Test
    public void oneBackPressBeforeThePlayerExistsShowsExitTips() {
        // create() alone, without the host, leaves mUnityPlayer null.
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        assertNull(game.mUnityPlayer);
        // onKeyDown returns false for the first back press, shows the exit_tips toast and leaves
        // the activity open.
        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(app.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());
    }
}
