/*
 * Drives TelneVelSdk end to end under Robolectric against the local server that
 * StandInServer.start() brings up. Before each test, setUp disposes the singleton SDK, clears the
 * current user and seeds the client and channel ids in preferences. Each test then calls one SDK
 * job and waits on a Heard callback, which records what arrived and on which thread. Heard.await
 * keeps idling the main looper, because the SDK posts its results there and a test that blocked
 * without idling would never see them. login() chains initialize, an account sign-up and
 * sdk.login, and the later tests for logout, token refresh, user info and the profile page build
 * on it.
 */
package com.telnevel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanvavik.sdk.im.activity.ApusLoginActivity;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.api.user.UserApi;
import com.lanvavik.usercenter.AccountProxyImpl;
import com.telnevel.sdk.auth.AuthCallBack;
import com.telnevel.sdk.auth.AuthManager;
import com.telnevel.sdk.auth.ProfileCallBack;
import com.telnevel.sdk.auth.ProfileJavaScriptInterface;
import com.telnevel.sdk.auth.UserProfileHelper;
import com.telnevel.sdk.internal.SdkInternalParams;
import com.telnevel.sdk.util.HttpUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** The SDK's jobs through TelneVelSdk, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TelneVelSdkJobsTest {
    /**
     * Seeded into the telneVel preferences by setUp; the init result and the common parameters
     * must report it back unchanged.
     */
    static final String CLIENT_ID = "client-7f3a";

    /** What a callback heard: the result, "abort", "logout", or "failure" with the code. */
    static class Heard<T> implements ICallBack<T> {
        volatile Object what;
        volatile int code;
        volatile Thread thread;

        /**
         * thread is written before the volatile what, so once await sees what set, the recording
         * thread is visible too.
         */
        void heard(Object o) {
            thread = Thread.currentThread();
            what = o;
        }

        public void onSuccess(T result) {
            heard(result);
        }

        public void onAbort() {
            heard("abort");
        }

        /**
         * code is written before heard() for the same reason: a reader that sees "failure" also
         * sees its code.
         */
        public void onFailure(Throwable t, int errorCode, String msg) {
            code = errorCode;
            heard("failure");
        }

        /**
         * Polls every 10 ms for up to 25 seconds, idling the main looper each round so posted
         * callbacks get to run; past the deadline it fails with "no callback".
         */
        Object await() {
            long end = System.currentTimeMillis() + 25000;
            while (what == null) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no callback");
                }
                idle(10);
            }
            return what;
        }
    }

    /**
     * Adds the logout event, which only AuthCallBack has, to the same recording.
     */
    static class AuthHeard extends Heard<UserProfile> implements AuthCallBack {
        public void onLogout() {
            heard("logout");
        }
    }

    static class ProfileHeard extends Heard<UserProfile> implements ProfileCallBack {
    }

    static class RequestHeard<T extends RequestResult> extends Heard<T> implements RequestCallBack<T> {
    }

    Application app;
    /**
     * A process-wide singleton, which is why setUp disposes it before every test.
     */
    TelneVelSdk sdk = TelneVelSdk.getInstance();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A fixed ANDROID_ID makes the androidId in the common parameters predictable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // State from the previous test is dropped first; the ids are committed synchronously
        // afterwards, so initialize already finds them stored.
        sdk.dispose();
        AuthManager.setCurrentUser(null);
        app.getSharedPreferences("telneVelId", 0).edit().putString("telneVel.clientId", CLIENT_ID)
                .putString("telneVel.channelId", "ch-1").commit();
    }

    /**
     * Runs whatever is queued on the main looper, then sleeps so worker threads can progress; an
     * interrupt becomes a test failure.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the init callback, so every caller continues with an initialized SDK.
     */
    Heard<InitResult> init(Map settings) throws Exception {
        Heard<InitResult> h = new Heard<InitResult>();
        TelneVelSdk.initialize(app, settings, h);
        h.await();
        return h;
    }

    /** A user registered on the account server and stored as the current account, as the sign-up screen does. */
    static ApusAccountManager.Account signUp(final Application app) {
        // The reply arrives asynchronously, so the account comes back through an AtomicReference
        // and the loop idles until it is set; the nanoTime suffix keeps repeated sign-ups from
        // reusing a user name.
        final AtomicReference<ApusAccountManager.Account> out = new AtomicReference<ApusAccountManager.Account>();
        new UserApi(app).registerViaApus("aid", "cid", "game", "1", "u" + System.nanoTime(), "secret1", "secret1", "Nick",
                new UserApi.ApusRegisterResponseWrapper(app) {
                    public void onResponseSuccess(int state, String message, ApusAccountManager.Account account,
                                                  JSONObject jsonData, Bundle extraBundle) {
                        // persist(app, true) stores the account as the current one, which lets
                        // sdk.login in login() proceed without opening the login screens.
                        account.persist(app, true);
                        out.set(account);
                    }

                    public void onError(Exception e) {
                        throw new AssertionError(e);
                    }
                });
        while (out.get() == null) {
            idle(10);
        }
        return out.get();
    }

    /**
     * Returns the delivered profile, so callers can compare its ids and token with later results.
     */
    UserProfile login() throws Exception {
        init(new HashMap());
        signUp(app);
        AuthHeard h = new AuthHeard();
        sdk.login(app, null, h);
        return (UserProfile) h.await();
    }

    @Test
    public void initializeMergesTheSettingsAndReportsTheClientIdOnTheMainThread() throws Exception {
        Heard<InitResult> h = init(Collections.singletonMap("apus_source_app", "unity"));
        // The callback must run on the main looper's thread, not on the worker that made the
        // request.
        assertSame(Looper.getMainLooper().getThread(), h.thread);
        InitResult result = (InitResult) h.what;
        assertEquals(CLIENT_ID, result.getClientId());
        // The client id is checked twice: through the getter and inside the raw JSON data.
        assertEquals(CLIENT_ID, new JSONObject(result.getData()).getString("clientId"));
        assertTrue(sdk.isInitialized());
        assertEquals("100001", sdk.getApplicationId());
        assertEquals("unity", ((SdkConfigImp) sdk.getConfig()).getImSdkConfig().getSourceApp());
        assertEquals("127.0.0.1:18080", SdkInternalParams.getHost());
        assertEquals("/apus/", SdkInternalParams.getBasePath());
    }

    @Test
    public void loginWithTheStoredAccountGetsIdAndTokenFromTheAuthServer() throws Exception {
        long now = System.currentTimeMillis();
        UserProfile p = login();
        assertNotNull(p.getId());
        // The token has 32 characters, and the expiry lies at least 7200 seconds past the time
        // taken before login.
        assertEquals(32, p.getToken().length());
        assertEquals(ApusAccountManager.Account.getCurrentAccount(app).mSupaNo, p.getOpenId());
        assertTrue(p.getTokenExpiration().getTime() >= now + 7200 * 1000L);
        // assertSame: the SDK keeps the exact profile object it delivered as its current user.
        assertSame(p, AuthManager.getCurrentUser());
    }

    @Test
    public void loginWithoutAccountOpensTheLoginScreensWhoseAccountOrCancelAnswers() throws Exception {
        init(new HashMap());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        AuthHeard h = new AuthHeard();
        sdk.login(game, null, h);
        // With no stored account, login starts ApusLoginActivity from the calling activity, and
        // backing out of that screen must report abort.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(ApusLoginActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(ApusLoginActivity.class, started).setup().get().onBackPressed();
        assertEquals("abort", h.await());

        // Second round: the screens' success path, simulated through
        // AccountProxyImpl.callbackSuccess with a freshly signed-up account.
        h = new AuthHeard();
        sdk.login(game, null, h);
        assertNotNull(shadowOf(game).getNextStartedActivity());
        ApusAccountManager.Account account = signUp(app);
        AccountProxyImpl.getInstance().callbackSuccess(account);
        UserProfile p = (UserProfile) h.await();
        assertEquals(account.mSupaNo, p.getOpenId());
        assertNotNull(p.getId());
        assertNotNull(p.getToken());
    }

    @Test
    public void aLoginTheLoginScreensReportAsFailedReachesTheCaller() throws Exception {
        init(new HashMap());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        AuthHeard h = new AuthHeard();
        sdk.login(game, null, h);
        assertNotNull(shadowOf(game).getNextStartedActivity());
        // The code given to callbackFail must reach onFailure unchanged.
        AccountProxyImpl.getInstance().callbackFail(-101);
        assertEquals("failure", h.await());
        assertEquals(-101, h.code);
    }

    @Test
    public void initTakesAnAppLabelGivenAsPlainText() throws Exception {
        // labelRes 0 makes the label come from nonLocalizedLabel, which is the plain-text case.
        app.getApplicationInfo().labelRes = 0;
        app.getApplicationInfo().nonLocalizedLabel = "Space Miner";
        init(new HashMap());
        assertTrue(sdk.isInitialized());
        assertEquals("Space Miner", sdk.configProperties.getProperty("app_name"));
    }

    @Test
    public void logoutRevokesTheTokenAndForgetsTheUser() throws Exception {
        UserProfile p = login();
        AuthHeard h = new AuthHeard();
        sdk.logout(app, h);
        assertEquals("logout", h.await());
        assertNull(AuthManager.getCurrentUser());
        assertNull(ApusAccountManager.Account.getCurrentAccount(app));
        Bundle b = new Bundle();
        b.putString("token", p.getToken());
        b.putString("userId", p.getId());
        // After logout the server must refuse the old token: posting the same token and user id to
        // the auth URL gives a ret other than 0.
        assertTrue(new JSONObject(HttpUtil.doPost(UserProfileHelper.buildAuthUrl(), b)).getInt("ret") != 0);
    }

    @Test
    public void refurbishTokenExtendsTheExpiry() throws Exception {
        UserProfile p = login();
        Date before = p.getTokenExpiration();
        // The short sleep makes the refreshed expiry, computed from a later time, strictly after
        // the old one.
        Thread.sleep(20);
        RequestHeard<RequestResult> h = new RequestHeard<RequestResult>();
        sdk.refurbishToken(app, h);
        RequestResult r = (RequestResult) h.await();
        assertEquals(0, r.getStatusCode());
        assertEquals(7200, new JSONObject(r.getData()).getInt("overTime"));
        // p is the object held as the current user, so the refresh moves its expiry in place.
        assertTrue(p.getTokenExpiration().after(before));
    }

    @Test
    public void refurbishTokenThroughTheAuthableWithoutAUserFailsWithMinus18() throws Exception {
        init(new HashMap());
        RequestHeard<RequestResult> h = new RequestHeard<RequestResult>();
        // Goes to the Authable directly, bypassing TelneVelSdk, with no user logged in; -18 is the
        // code expected for that case.
        AuthManager.getAuthable().refurbishToken(app, h);
        assertEquals("failure", h.await());
        assertEquals(-18, h.code);
    }

    @Test
    public void userInfoIsReadUpdatedAndTheAvatarUploaded() throws Exception {
        login();
        RequestHeard<RequestResult> h = new RequestHeard<RequestResult>();
        sdk.updateUserInfo(app, Collections.singletonMap("nickname", "Neo"), h);
        assertEquals("Neo", ((UserRequestResult) h.await()).getUserProfile().getNickName());
        // The update result must also arrive on the main thread.
        assertSame(Looper.getMainLooper().getThread(), h.thread);

        RequestHeard<UserRequestResult> u = new RequestHeard<UserRequestResult>();
        sdk.requestUserInfo(app, u);
        assertEquals("Neo", ((UserRequestResult) u.await()).getUserProfile().getNickName());

        h = new RequestHeard<RequestResult>();
        sdk.updateUserExtInfo(app, Collections.singletonMap("level", "7"), h);
        assertEquals("7", new JSONObject(((RequestResult) h.await()).getData()).getString("level"));
        h = new RequestHeard<RequestResult>();
        sdk.requestUserExtInfo(app, h);
        assertEquals("7", new JSONObject(((RequestResult) h.await()).getData()).getString("level"));

        // A few hand-written bytes are enough; the server only has to accept the upload and answer
        // with an avatar URL under /user/avatar/.
        File pic = File.createTempFile("avatar", ".png");
        FileOutputStream out = new FileOutputStream(pic);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        out.close();
        u = new RequestHeard<UserRequestResult>();
        sdk.uploadAvatar(app, Collections.singletonMap("imagePath", pic.getPath()), u);
        String upic = ((UserRequestResult) u.await()).getUserProfile().getAvatar();
        assertTrue(upic, upic.startsWith("http://127.0.0.1:18080/user/avatar/"));
    }

    @Test
    public void userInfoErrorsGiveTheirCodes() throws Exception {
        init(new HashMap());
        // After init nobody is logged in and the avatar path does not exist, so every call fails;
        // each job has its own code, collected in call order.
        int[] codes = new int[5];
        RequestHeard[] hs = new RequestHeard[5];
        for (int i = 0; i < 5; i++) {
            hs[i] = new RequestHeard();
        }
        sdk.requestUserInfo(app, hs[0]);
        sdk.updateUserInfo(app, Collections.singletonMap("nickname", "x"), hs[1]);
        sdk.requestUserExtInfo(app, hs[2]);
        sdk.updateUserExtInfo(app, Collections.singletonMap("level", "1"), hs[3]);
        sdk.uploadAvatar(app, Collections.singletonMap("imagePath", "/no/such/file.png"), hs[4]);
        for (int i = 0; i < 5; i++) {
            assertEquals("failure", hs[i].await());
            codes[i] = hs[i].code;
        }
        assertEquals("[-4, -5, -6, -7, -9]", java.util.Arrays.toString(codes));
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null.
     */
    public static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    @Test
    public void profilePageHandsTheProfileBackThroughItsBridge() throws Exception {
        final UserProfile user = login();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileHeard h = new ProfileHeard();
        // profile shows a dialog whose WebView loads the server's profile URL carrying the user's
        // token.
        sdk.profile(activity, h);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = findWebView(dialog.getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/apus/auth/profile?"));
        assertTrue(url, url.contains("token=" + user.getToken()));
        // Fetching the same URL with HttpUtil checks that the page calls the apusProfile bridge
        // with this token.
        String page = HttpUtil.doGet(url);
        assertTrue(page, page.contains("apusProfile.onSuccess(\"" + user.getToken() + "\""));

        // The bridge is called from another thread, as WebView JavaScript calls are; the profile
        // must still reach the callback and the dialog must close once the main looper runs.
        final ProfileJavaScriptInterface bridge = (ProfileJavaScriptInterface) shadowOf(web).getJavascriptInterface("apusProfile");
        new Thread(new Runnable() {
            public void run() {
                bridge.onSuccess(user.getToken(), user.getOpenId(), "neo", "", "", "0", "", "Neo", "", 1);
            }
        }).start();
        UserProfile p = (UserProfile) h.await();
        assertEquals(user.getOpenId(), p.getOpenId());
        assertEquals(user.getId(), p.getId());
        assertEquals("Neo", p.getNickName());
        idle(0);
        assertFalse(dialog.isShowing());

        h = new ProfileHeard();
        sdk.profile(activity, h);
        // Failure path: the bridge's onFailuer must pass the page's code 40007 to onFailure and
        // close the dialog.
        web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ((ProfileJavaScriptInterface) shadowOf(web).getJavascriptInterface("apusProfile")).onFailuer("", 40007, "invalid token");
        assertEquals("failure", h.await());
        assertEquals(40007, h.code);
        idle(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        h = new ProfileHeard();
        sdk.profile(activity, h);
        // Back on the dialog cancels the profile with abort.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals("abort", h.await());
    }

    /** One press of the back key, as the window hands it to the dialog. */
    static void pressBack(Dialog dialog) {
        // Down and up share one DispatcherState, so the pair counts as a single tracked back
        // press.
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(dialog, state, dialog);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(dialog, state, dialog);
        idle(0);
    }

    @Test
    public void profilePageReportsALoadErrorAndClosesOnlyOnASecondBackPress() throws Exception {
        login();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileHeard h = new ProfileHeard();
        sdk.profile(activity, h);
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // A load error reported through the WebViewClient must fail the callback.
        shadowOf(web).getWebViewClient().onReceivedError(web, -6, "net::ERR_CONNECTION_REFUSED",
                shadowOf(web).getLastLoadedUrl());
        assertEquals("failure", h.await());

        h = new ProfileHeard();
        sdk.profile(activity, h);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first back press must leave the dialog showing and the callback silent.
        pressBack(dialog);
        assertTrue(dialog.isShowing());
        assertNull(h.what);
        // The second press aborts and dismisses it.
        pressBack(dialog);
        assertEquals("abort", h.await());
        assertFalse(dialog.isShowing());
        // Advances the main looper by two seconds, so delayed work posted here runs now and not in
        // a later test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void commonParametersCarryTheIdsAndDisposeCancelsUserRequests() throws Exception {
        init(new HashMap());
        String common = sdk.getCommonParamters(app);
        // Fixed order of the common parameters: client id, pinned ANDROID_ID, device id, pid 100,
        // channel ch-1, an empty imsi, then versionCode; only this prefix is compared.
        assertTrue(common, common.startsWith("clientId=" + CLIENT_ID + "&androidId=a1b2c3d4&device_id="
                + sdk.getDeviceId() + "&pid=100&channelId=ch-1&imsi=&versionCode="));
        // The encoded form is the whole string URL-encoded as UTF-8.
        assertEquals(URLEncoder.encode(common, "utf-8"), sdk.getEncodedCommonParamters(app));

        signUp(app);
        RequestHeard<UserRequestResult> h = new RequestHeard<UserRequestResult>();
        sdk.requestUserInfo(app, h);
        // dispose right after the request starts must suppress its callback: after about a second
        // of idling nothing has been heard and the SDK reports itself uninitialized.
        sdk.dispose();
        for (int i = 0; i < 100; i++) {
            idle(10);
        }
        assertNull(h.what);
        assertFalse(sdk.isInitialized());
    }
}
