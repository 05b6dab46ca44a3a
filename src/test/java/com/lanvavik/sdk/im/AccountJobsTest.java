/*
 * Drives the account jobs end to end against StandInServer: the login hub that
 * AccountProxyImpl.login starts, the user-name login and register screens, the Facebook and Google
 * buttons, UserApi's info, extra-info and avatar calls, and the local account state changes. setUp
 * starts the server, initialises SdkManager with TestConfig and builds a plain host activity that
 * the proxy starts its screens from. Asynchronous answers land in AtomicReference holders set by
 * callbacks, and waitFor and await poll those holders while idling the main looper so that work
 * posted to the main thread runs. register and openHub are steps shared by several tests, and
 * proxyResult collects what openHub's login callback reports.
 */
package com.lanvavik.sdk.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.lanvavik.sdk.im.activity.ApusLoginActivity;
import com.lanvavik.sdk.im.activity.ApusSdkLoginActivity;
import com.lanvavik.sdk.im.activity.ApusSdkRegActivity;
import com.lanvavik.sdk.im.api.account.AccountApi;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;
import com.lanvavik.sdk.im.api.user.UserApi;
import com.lanvavik.sdk.im.exception.SessionInvalidException;
import com.lanvavik.sdk.im.fragment.ILoginCallback;
import com.lanvavik.sdk.im.responses.user.UpdateExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UpdateInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserInfoResponse;
import com.lanvavik.usercenter.AccountProxyImpl;
import com.lanvavik.usercenter.IAccountProxy;
import com.lanvavik.usercenter.ui.CommonEditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** The account jobs, through the screens and UserApi against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private Application app;
    private Activity host;
    /**
     * Holds what openHub's LoginCallback reported: the JSON string on success, "failed <code>" on
     * failure or "cancel"; null means nothing was reported yet, so a test that opens the hub twice
     * must clear it in between.
     */
    private final AtomicReference<String> proxyResult = new AtomicReference<String>();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        SdkManager.init(app, TestConfig.INSTANCE);
        // Gives the device a fixed ANDROID_ID in the secure settings, so any code reading it sees
        // the same value in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // setup() takes the activity through create, start and resume; shadowOf(host) then records
        // the activities the proxy starts from it, which openHub reads back.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Checks done before each round, so a condition that already holds returns without idling;
     * otherwise it idles the main looper, sleeps 10 ms and repeats, failing with "timed out" once
     * 20000 ms have passed since the call.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * count is a total, not a difference: callers read shownToastCount() before the click and pass
     * that plus one, so a toast shown earlier in the test does not end the wait.
     */
    static void waitForToast(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() >= count;
            }
        });
    }

    /**
     * The form fields are CommonEditText wrappers, so the text goes into the inner EditText; an id
     * that names another kind of view fails with ClassCastException.
     */
    static void type(Activity a, int id, String text) {
        ((CommonEditText) a.findViewById(id)).getEditText().setText(text);
    }

    /**
     * Appends System.nanoTime() in base 36 so each test registers a name the server has not seen;
     * for example prefix "reg" with a nanoTime of 46655 gives "regzzz".
     */
    static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /** Registers through UserApi and stores the account as the screens do. */
    Account register(String name, String pwd) throws Exception {
        // out receives either the Account or the Exception; if an error arrives, the cast on
        // return throws ClassCastException and the test stops there.
        final AtomicReference<Object> out = new AtomicReference<Object>();
        new UserApi(app).registerViaApus("aid", "client-1", "game", "1", name, pwd, pwd, "Nick " + name,
                new UserApi.ApusRegisterResponseWrapper(app) {
                    public void onResponseSuccess(int s, String m, Account account, JSONObject j, Bundle b) {
                        // persist(app, true) stores the account and makes it the current one,
                        // which is what lets a later login call answer at once or a
                        // getCurrentAccount call find it.
                        account.persist(app, true);
                        out.set(account);
                    }

                    public void onError(Exception e) {
                        out.set(e);
                    }
                });
        return (Account) await(out);
    }

    /**
     * Returns the first non-null value put into ref; if ref already holds a value, it returns that
     * value at once without waiting.
     */
    static Object await(final AtomicReference<?> ref) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ref.get() != null;
            }
        });
        return ref.get();
    }

    /** AccountProxyImpl.login with no account: the hub screen it starts, built from its intent. */
    ApusLoginActivity openHub() {
        // With no current account the proxy starts ApusLoginActivity instead of answering;
        // Robolectric only records the start, so the hub is built here from the recorded intent
        // after checking that the intent names that class.
        AccountProxyImpl.getInstance().login(host, "test", new IAccountProxy.LoginCallback() {
            public void onRegisterSuccess(String json) {
                proxyResult.set(json);
            }

            public void onLoginFailed(int errorCode) {
                proxyResult.set("failed " + errorCode);
            }

            public void onLoginCancel() {
                proxyResult.set("cancel");
            }
        });
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ApusLoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ApusLoginActivity.class, started).setup().get();
    }

    /**
     * First the hub shows all three sign-in buttons and reports nothing; then, once a registered
     * account is stored, a second login call starts no screen and reports that account's supa_no
     * straight away.
     */
    @Test
    public void loginHubShowsTheSignInChoicesAndAnswersAtOnceForAStoredAccount() throws Exception {
        ApusLoginActivity hub = openHub();
        assertNotNull(hub.findViewById(R.id.facebook_login_button));
        assertNotNull(hub.findViewById(R.id.g_plus_sign_in_button));
        assertNotNull(hub.findViewById(R.id.btn_apus_login));
        assertNull(proxyResult.get());

        Account stored = register(unique("hub"), "secret1");
        // Only the immediate success report is expected here, so the failure and cancel callbacks
        // are left empty.
        AccountProxyImpl.getInstance().login(host, "test", new IAccountProxy.LoginCallback() {
            public void onRegisterSuccess(String json) {
                proxyResult.set(json);
            }

            public void onLoginFailed(int errorCode) {
            }

            public void onLoginCancel() {
            }
        });
        // Null means the second login call started no activity from the host.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(stored.mSupaNo, new JSONObject(proxyResult.get()).getString("supa_no"));
    }

    /**
     * A wrong password shows the login-failure toast and leaves the screen open with no current
     * account; the right password finishes the screen with RESULT_OK and stores the account with a
     * session id; handing that result to the hub reports login_type 1 and finishes the hub.
     */
    @Test
    public void userNameLoginThroughTheScreensReportsTheAccountToTheCaller() throws Exception {
        String name = unique("login");
        Account registered = register(name, "secret1");
        // Logging out clears the current account, which openHub needs: with an account stored, the
        // proxy would answer directly and no hub intent would be recorded.
        new AccountApi(app).onLogout();

        ApusLoginActivity hub = openHub();
        hub.findViewById(R.id.btn_apus_login).performClick();
        // The hub opens the login screen for a result; the same request intent builds that screen
        // here and later delivers its result back to the hub.
        ShadowActivity.IntentForResult req = shadowOf(hub).getNextStartedActivityForResult();
        ApusSdkLoginActivity login = Robolectric.buildActivity(ApusSdkLoginActivity.class, req.intent)
                .setup().get();

        type(login, R.id.et_username, name);
        type(login, R.id.et_password, "wrong-pwd");
        // Counted before the click so that waitForToast waits for the toast this click produces.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.btn_apus_login).performClick();
        waitForToast(toasts + 1);
        assertEquals(app.getString(R.string.apus_login_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(new AccountApi(app).getCurrentAccount());

        type(login, R.id.et_password, "secret1");
        login.findViewById(R.id.btn_apus_login).performClick();
        final Activity l = login;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return l.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Account current = new AccountApi(app).getCurrentAccount();
        assertEquals(registered.mSupaNo, current.mSupaNo);
        assertEquals(registered.mIdentity, current.mIdentity);
        assertNotNull(current.mSid);

        // Robolectric does not route the login screen's result to the hub, so RESULT_OK is handed
        // over by hand; idling the looper runs what the hub posts before proxyResult is read.
        shadowOf(hub).receiveResult(req.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        JSONObject json = new JSONObject(proxyResult.get());
        assertEquals(registered.mSupaNo, json.getString("supa_no"));
        assertEquals(1, json.getInt("login_type"));
        assertTrue(hub.isFinishing());
    }

    /**
     * A first registration finishes the screen with RESULT_OK and makes the new account current
     * with the nickname typed and login type 1; a second attempt with the same name shows the
     * registration-failure toast, stays open and leaves the current account as it was.
     */
    @Test
    public void registerScreenCreatesTheCurrentAccountAndRefusesATakenName() throws Exception {
        String name = unique("reg");
        ApusSdkRegActivity reg = Robolectric.buildActivity(ApusSdkRegActivity.class).setup().get();
        type(reg, R.id.et_username, name);
        type(reg, R.id.et_password, "secret1");
        type(reg, R.id.et_password2, "secret1");
        type(reg, R.id.et_nick, "Player One");
        reg.findViewById(R.id.btn_apus_login).performClick();
        final Activity r = reg;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return r.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        Account current = new AccountApi(app).getCurrentAccount();
        assertEquals("Player One", current.mNickName);
        // Name-based accounts carry login type 1, matching the login_type that the hub reports
        // after a name login.
        assertEquals(1, current.mLoginType);

        ApusSdkRegActivity again = Robolectric.buildActivity(ApusSdkRegActivity.class).setup().get();
        type(again, R.id.et_username, name);
        type(again, R.id.et_password, "other12");
        type(again, R.id.et_password2, "other12");
        type(again, R.id.et_nick, "Someone");
        int toasts = ShadowToast.shownToastCount();
        again.findViewById(R.id.btn_apus_login).performClick();
        waitForToast(toasts + 1);
        // Only the start of the toast text is fixed, so anything the screen appends after
        // apus_reg_fail is accepted.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.apus_reg_fail)));
        assertFalse(again.isFinishing());
        assertEquals(current.mSupaNo, new AccountApi(app).getCurrentAccount().mSupaNo);
    }

    /**
     * The Facebook button is expected to finish without further input and report login_type 3,
     * storing the account with an access token; the Google button, with one Google account on the
     * device, is expected to report login_type 2 and store that account name.
     */
    @Test
    public void facebookAndGoogleButtonsSignInAndStoreTheAccountWithItsType() throws Exception {
        ApusLoginActivity hub = openHub();
        hub.findViewById(R.id.facebook_login_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return proxyResult.get() != null;
            }
        });
        JSONObject fb = new JSONObject(proxyResult.get());
        assertEquals(3, fb.getInt("login_type"));
        Account current = new AccountApi(app).getCurrentAccount();
        assertEquals(fb.getString("supa_no"), current.mSupaNo);
        assertEquals(3, current.mLoginType);
        assertNotNull(current.mAccessToken);

        // Logs out so the second openHub finds no current account and the hub is started again.
        new AccountApi(app).onLogout();
        shadowOf(AccountManager.get(app)).addAccount(
                new android.accounts.Account("player@example.com", "com.google"));
        // Cleared so the next wait ends on the Google report rather than on the Facebook one still
        // held.
        proxyResult.set(null);
        hub = openHub();
        hub.findViewById(R.id.g_plus_sign_in_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return proxyResult.get() != null;
            }
        });
        JSONObject google = new JSONObject(proxyResult.get());
        assertEquals(2, google.getInt("login_type"));
        current = new AccountApi(app).getCurrentAccount();
        assertEquals(google.getString("supa_no"), current.mSupaNo);
        assertEquals("player@example.com", current.mAccountName);
        assertEquals(2, current.mLoginType);
    }

    @Test
    public void googleSignInReportsATokenGoogleRefuses() throws Exception {
        // With two Google accounts on the device the hub starts an account picker for a result;
        // answering it with a name that is neither account is expected to end in an authorization
        // failure, no stored account and a hub that stays open.
        shadowOf(AccountManager.get(app)).addAccount(new android.accounts.Account("one@example.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new android.accounts.Account("two@example.com", "com.google"));
        ApusLoginActivity hub = openHub();
        hub.findViewById(R.id.g_plus_sign_in_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(hub).getNextStartedActivityForResult();
        // an account added in the picker, which Google gives no token for here
        shadowOf(hub).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "new@example.com"));
        await(proxyResult);
        // The "failed " prefix is the form openHub's onLoginFailed writes, followed by the error
        // code.
        assertEquals("failed " + ILoginCallback.ERROR_AUTHORIZATION, proxyResult.get());
        assertNull(new AccountApi(app).getCurrentAccount());
        assertFalse(hub.isFinishing());
    }

    @Test
    public void loginHubOpensWithTheBuiltInSettingsWhenInitHadNone() throws Exception {
        // sConfig is a static field, so clearing it by reflection makes the next init call behave
        // as if no settings had been given before; the finally block restores TestConfig for the
        // tests that follow in the same JVM.
        Field config = SdkManager.class.getDeclaredField("sConfig");
        config.setAccessible(true);
        config.set(null, null); // a fresh start, initialised only with no settings
        try {
            SdkManager.init(app, null);
            ApusLoginActivity hub = openHub();
            Fragment login = hub.getSupportFragmentManager().findFragmentById(R.id.fragment);
            // The login fragment placed in R.id.fragment is expected to receive "111111" as its
            // client id from the built-in settings.
            assertEquals("111111", login.getArguments().getString("BUNDLE_FRAGMENT_CLIENTID"));
        } finally {
            SdkManager.init(app, TestConfig.INSTANCE);
        }
    }

    /**
     * The nickname update returns code 0, the next getUserInfo returns it from the server and also
     * updates the stored account; the extra-info update of level to "7" reads back as the only
     * key, since the freshly registered user has no other extra info.
     */
    @Test
    public void userInfoAndExtraInfoAreKeptByTheServerAndUpdateTheStoredAccount() throws Exception {
        register(unique("info"), "secret1");
        UserApi api = new UserApi(app);
        final AtomicReference<Object> updated = new AtomicReference<Object>();
        api.updateUserInfo(Collections.singletonMap("nickname", "Renamed"), new UpdateInfoResponse(app) {
            public void onSuccess(int code, String msg, JSONObject json, Bundle extra) {
                updated.set(code);
            }

            public void onError(Exception e) {
                updated.set(e);
            }
        });
        // updated holds a boxed Integer on success, so comparing with 0 works through
        // Integer.equals; an Exception in the holder fails the assertion and shows it.
        assertEquals(0, await(updated));

        final AtomicReference<Object> info = new AtomicReference<Object>();
        api.getUserInfo(new UserInfoResponse(app) {
            public void onSuccess(int code, String msg, JSONObject json, Bundle extra) {
                info.set(json);
            }

            public void onError(Exception e) {
                info.set(e);
            }
        });
        assertEquals("Renamed", ((JSONObject) await(info)).getJSONObject("data").getString("nickname"));
        assertEquals("Renamed", new AccountApi(app).getCurrentAccount().mNickName);

        final AtomicReference<Object> extraUpdated = new AtomicReference<Object>();
        api.updateUserExtraInfo(Collections.singletonMap("level", "7"), new UpdateExtraInfoResponse(app) {
            public void onSuccess(int code, String msg, JSONObject json, Bundle extra) {
                extraUpdated.set(code);
            }

            public void onError(Exception e) {
                extraUpdated.set(e);
            }
        });
        assertEquals(0, await(extraUpdated));
        final AtomicReference<Object> extra = new AtomicReference<Object>();
        api.getUserExtraInfo(new UserExtraInfoResponse(app) {
            public void onSuccess(int code, String msg, JSONObject json, Bundle b) {
                extra.set(json);
            }

            public void onError(Exception e) {
                extra.set(e);
            }
        });
        JSONObject data = ((JSONObject) await(extra)).getJSONObject("data");
        assertEquals("7", data.getString("level"));
        assertEquals(1, data.length());
    }

    /**
     * Writes a short byte array to a cache file and uploads it; the reply names a served picture
     * whose bytes must equal the bytes sent. A file of 4 * 1024 * 1024 = 4194304 bytes must then
     * be refused before sending.
     */
    @Test
    public void avatarUploadReturnsTheServedPictureAndRefusesFourMebibytes() throws Exception {
        register(unique("pic"), "secret1");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 1, 2, 3};
        File file = new File(app.getCacheDir(), "me.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(png);
        out.close();

        // uploadAvatar returns the reply body directly instead of through a callback, so no
        // waiting is needed here.
        JSONObject reply = new JSONObject(new String(new UserApi(app).uploadAvatar(file.getPath()), "UTF-8"));
        assertEquals(0, reply.getInt("error_code"));
        String upic = reply.getJSONObject("data").getString("upic");
        // The address must point at the local test server and end in ".png"; the first argument
        // shows the value if the check fails.
        assertTrue(upic, upic.startsWith("http://127.0.0.1:18080/") && upic.endsWith(".png"));
        InputStream in = new URL(upic).openStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        // Reads until read returns -1 at end of stream, appending only the n bytes each call
        // filled.
        for (int n; (n = in.read(buf)) > 0; ) {
            got.write(buf, 0, n);
        }
        in.close();
        assertArrayEquals(png, got.toByteArray());

        FileOutputStream big = new FileOutputStream(file);
        big.write(new byte[4 * 1024 * 1024]);
        big.close();
        try {
            new UserApi(app).uploadAvatar(file.getPath());
            // AssertionError is an Error, not an Exception, so this failure is not swallowed by
            // the catch below.
            throw new AssertionError("a 4 MiB file was sent");
        } catch (Exception e) {
            assertEquals("file does not exist or size > 4M", e.getMessage());
        }
    }

    /**
     * Expects status 4 after registering, 1 after the registration id is bound and 4 again when it
     * is lost; after the session expires, session status 2 makes getUserInfo fail with
     * SessionInvalidException; logging out clears the current account and starts a service with
     * event_type 7.
     */
    @Test
    public void localAccountStateMovesThroughBindExpiryAndLogout() throws Exception {
        Account account = register(unique("state"), "secret1");
        AccountApi api = new AccountApi(app);
        assertEquals(4, api.getCurrentAccount().mAccountStatus);
        api.onRegistrationIdBound();
        assertEquals(1, api.getCurrentAccount().mAccountStatus);
        api.onRegistrationIdLost();
        assertEquals(4, api.getCurrentAccount().mAccountStatus);

        api.onSessionIdExpire();
        assertEquals(2, api.getCurrentAccount().mSessionStatus);
        final AtomicReference<Object> info = new AtomicReference<Object>();
        new UserApi(app).getUserInfo(new UserInfoResponse(app) {
            public void onSuccess(int code, String msg, JSONObject json, Bundle extra) {
                info.set(json);
            }

            public void onError(Exception e) {
                info.set(e);
            }
        });
        assertTrue(String.valueOf(info.get()), await(info) instanceof SessionInvalidException);

        api.onLogout();
        assertNull(api.getCurrentAccount());
        Intent event = shadowOf(app).getNextStartedService();
        assertEquals(7, event.getIntExtra("event_type", -1));
    }

    /**
     * The account is given a session the server does not hold, and the server's refusal is
     * expected to come back through onSuccess as code 40006 rather than through onError.
     */
    @Test
    public void userInfoHandsTheServersRefusalToTheCaller() throws Exception {
        Account account = register(unique("gone"), "secret1");
        // a session the account server does not hold, as after the server has dropped it
        account.enableSession(app, "9999999999999", "0123456789abcdef");
        final AtomicReference<Object> info = new AtomicReference<Object>();
        new UserApi(app).getUserInfo(new UserInfoResponse(app) {
            public void onSuccess(int code, String msg, JSONObject json, Bundle extra) {
                info.set(code);
            }

            public void onError(Exception e) {
                info.set(e);
            }
        });
        assertEquals(40006, await(info));
    }
}
