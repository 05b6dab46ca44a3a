/*
 * Checks the rules behind the TelneVel SDK's calls. It covers which settings initialize requires
 * and the error codes of calls made before initialize. It also covers how the server URLs are
 * split and checked, how parameters are encoded, how profile JSON is written and how the request
 * signature is built. setUp resets the shared singleton and the current user, so each test starts
 * uninitialized and signed out. Callbacks are the Heard types from TelneVelSdkJobsTest, which
 * record each outcome in what and code.
 */
package com.telnevel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;

import com.telnevel.sdk.TelneVelSdkJobsTest.AuthHeard;
import com.telnevel.sdk.TelneVelSdkJobsTest.Heard;
import com.telnevel.sdk.TelneVelSdkJobsTest.ProfileHeard;
import com.telnevel.sdk.TelneVelSdkJobsTest.RequestHeard;
import com.telnevel.sdk.auth.AuthManager;
import com.telnevel.sdk.exception.ValidationException;
import com.telnevel.sdk.internal.SdkInternalParams;
import com.telnevel.sdk.util.Utility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The rules the SDK's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    Application app;
    /**
     * The SDK is one instance shared by every test, so setUp has to dispose it before each one.
     */
    TelneVelSdk sdk = TelneVelSdk.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        sdk.dispose();
        AuthManager.setCurrentUser(null);
    }

    /**
     * Runs initialize with settings expected to be refused; returns the ValidationException
     * message after checking that the SDK stayed uninitialized, and fails the test if initialize
     * returns normally.
     */
    String refused(Map settings) {
        Heard<InitResult> h = new Heard<InitResult>();
        try {
            TelneVelSdk.initialize(app, settings, h);
        } catch (ValidationException e) {
            assertFalse(sdk.isInitialized());
            return e.getMessage();
        }
        fail("accepted " + settings);
        return null;
    }

    @Test
    public void mandatorySettingsAreChecked() {
        // With only app_id given, and empty, the message names that key alone, trailing space
        // included.
        assertEquals("Missing configuration item 'app_id'. ", refused(Collections.singletonMap("app_id", "")));
        // Several missing keys are reported together in one message; public_key is not required
        // here because google_iab is absent.
        Map settings = new HashMap();
        settings.put("app_key", "");
        settings.put("apus_im_id", "");
        String m = refused(settings);
        assertTrue(m, m.contains("'app_key'") && m.contains("'apus_im_id'") && !m.contains("public_key"));
        // google_iab set to "TRUE" makes public_key mandatory, so an empty one is reported.
        settings = new HashMap();
        settings.put("google_iab", "TRUE");
        settings.put("public_key", "");
        m = refused(settings);
        assertTrue(m, m.contains("'public_key'"));
    }

    @Test
    public void callsBeforeInitFailWithMinus12AndRefreshWithoutUserWithMinus18() {
        // Eight calls that need initialize come first and refurbishToken last; index 8 is the only
        // one expected to fail with -18, since setUp cleared the current user.
        Heard[] hs = {new AuthHeard(), new AuthHeard(), new RequestHeard(), new RequestHeard(), new RequestHeard(),
                new RequestHeard(), new RequestHeard(), new ProfileHeard(), new RequestHeard()};
        sdk.login(app, null, (AuthHeard) hs[0]);
        sdk.logout(app, (AuthHeard) hs[1]);
        sdk.requestUserInfo(app, (RequestHeard) hs[2]);
        sdk.requestUserExtInfo(app, (RequestHeard) hs[3]);
        sdk.updateUserInfo(app, new HashMap<String, String>(), (RequestHeard) hs[4]);
        sdk.updateUserExtInfo(app, new HashMap<String, String>(), (RequestHeard) hs[5]);
        sdk.uploadAvatar(app, new HashMap<String, String>(), (RequestHeard) hs[6]);
        sdk.profile(app, (ProfileHeard) hs[7]);
        sdk.refurbishToken(app, (RequestHeard) hs[8]);
        for (int i = 0; i < hs.length; i++) {
            assertEquals("failure", hs[i].what);
            assertEquals(i < 8 ? -12 : -18, hs[i].code);
        }
    }

    @Test
    public void serverUrlsAreParsedFromTheSettings() throws Exception {
        // The setters change static state that other tests use, so finally restores the local test
        // URLs however the test ends.
        try {
            SdkInternalParams.setAuthUrl("https://auth.example.test:8443/sdk");
            SdkInternalParams.setPayUrl("https://auth.example.test:8443/sdk/shop/");
            // A null pay URL leaves the pay path from the line before in place, as the last check
            // of the split shows.
            SdkInternalParams.setPayUrl(null);
            assertEquals("https", SdkInternalParams.getScheme());
            assertEquals("auth.example.test:8443", SdkInternalParams.getHost());
            // The auth path "/sdk" gains a trailing slash as the base path, and the API and token
            // paths are appended to that.
            assertEquals("/sdk/", SdkInternalParams.getBasePath());
            assertEquals("/sdk/api/usertoken", SdkInternalParams.getApiPath() + SdkInternalParams.getUserTokenPath());
            assertEquals("/sdk/shop/", SdkInternalParams.getBasePath() + SdkInternalParams.getPayPath());
            // validateUrl accepts a URL with the same scheme, host and port even with a path and
            // query, and rejects one with a different host or with http in place of https.
            SdkInternalParams.validateUrl("https://auth.example.test:8443/sdk/auth/profile?x=1");
            for (String url : new String[]{"https://evil.example.test:8443/sdk/", "http://auth.example.test:8443/sdk/"}) {
                try {
                    SdkInternalParams.validateUrl(url);
                    fail(url);
                } catch (ValidationException expected) {
                }
            }
            try {
                // A space in the host makes setAuthUrl throw URISyntaxException.
                SdkInternalParams.setAuthUrl("http://bad host/");
                fail();
            } catch (URISyntaxException expected) {
            }
        } finally {
            SdkInternalParams.setAuthUrl("http://127.0.0.1:18080/apus/");
            SdkInternalParams.setPayUrl("http://127.0.0.1:18080/apus/pay/");
        }
    }

    @Test
    public void parametersAreEncodedBehindASeparator() {
        // A null or empty Bundle gives an empty string with no "?"; otherwise the result starts
        // with "?" and values are form-encoded, so "&" becomes %26, "=" becomes %3D and a space
        // becomes "+".
        assertEquals("", Utility.buildParameters((Bundle) null));
        assertEquals("", Utility.buildParameters(new Bundle()));
        Bundle b = new Bundle();
        b.putString("q", "a&b=c d");
        assertEquals("?q=a%26b%3Dc+d", Utility.buildParameters(b));
        // LinkedHashMap keeps the order fixed; a null value is written as an empty value, and
        // non-ASCII text is encoded as its UTF-8 bytes.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("n", 7);
        m.put("none", null);
        m.put("s", "é");
        assertEquals("?n=7&none=&s=%C3%A9", Utility.buildParameters(m));
    }

    @Test
    public void userInfoTextEscapesValuesAndLeavesUnsetFieldsOut() throws Exception {
        // The quotes and backslash in the nickname must be escaped for the text to parse back
        // unchanged; email is never set and so is left out, and ORIGIN_APUS is written as 1.
        UserProfile p = new UserProfile();
        p.setNickName("Neo \"The One\" \\o/");
        p.setUserOrigin(UserProfile.ORIGIN_APUS);
        JSONObject json = new JSONObject(p.getSpUserInfo());
        assertEquals("Neo \"The One\" \\o/", json.getString("nick"));
        assertFalse(json.has("email"));
        assertEquals(1, json.getInt("origin"));
    }

    @Test
    public void signatureIsTheMd5OfTheSortedParametersAndTheSecret() throws Exception {
        Bundle b = new Bundle();
        b.putString("sign_type", "MD5");
        b.putString("b", "2");
        b.putString("a", "1");
        // The expected value is built independently: keys sorted as a, b, sign_type and joined
        // with "&", the secret appended under its key name, then hashed with MD5 and printed by
        // %032x as 32 zero-padded lower-case hex digits.
        String expected = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest("a=1&b=2&sign_type=MD5&secret_key=k3y".getBytes("UTF-8"))));
        String sign = Utility.buildParametersSignature(b, "secret_key", "k3y");
        assertEquals(expected, sign);
        // Adding the sign itself leaves the result unchanged, so the sign parameter is kept out of
        // the input, while a different secret or a changed value does change it.
        b.putString("sign", sign);
        assertEquals(sign, Utility.buildParametersSignature(b, "secret_key", "k3y"));
        assertNotEquals(sign, Utility.buildParametersSignature(b, "secret_key", "other"));
        b.putString("a", "9");
        assertNotEquals(sign, Utility.buildParametersSignature(b, "secret_key", "k3y"));
    }
}
