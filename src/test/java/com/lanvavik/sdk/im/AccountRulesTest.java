/*
 * Checks the rules under the account jobs one piece at a time: SdkUtils' Set-Cookie parsing and
 * auth-parameter building with an RSA key pair made in the test, the login and register forms'
 * local field checks, DbProvider through KeyValueStore and Account persistence, request
 * compression and response decoding, and the device model in the common parameters. setUp only
 * initialises SdkManager with TestConfig and starts no server; StandInServer appears only for its
 * form parser in the last test. rsa and crc are the test's own versions of what the cookie code
 * computes, so expected values are built independently of SdkUtils.
 */
package com.lanvavik.sdk.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.activity.ApusSdkLoginActivity;
import com.lanvavik.sdk.im.activity.ApusSdkRegActivity;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;
import com.lanvavik.sdk.im.net.iface.ZipManager;
import com.lanvavik.sdk.im.request.BaseJsonRequest;
import com.lanvavik.sdk.im.requests.user.LoginRequest;
import com.lanvavik.sdk.im.util.KeyValueStore;
import com.lanvavik.sdk.im.util.ParamUtil;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import javax.crypto.Cipher;

import standin.StandInServer;

/** The rules the account jobs rest on: the signed cookie, the forms' field checks, the provider. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkManager.init(app, TestConfig.INSTANCE);
    }

    /**
     * Encrypting returns Base64 without line breaks and decrypting returns UTF-8 text; with PKCS1
     * padding either key of the pair may encrypt, so the private key can produce what the public
     * identity later decrypts.
     */
    private static String rsa(int mode, java.security.Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        byte[] out = cipher.doFinal(data);
        return mode == Cipher.ENCRYPT_MODE ? Base64.encodeToString(out, Base64.NO_WRAP) : new String(out, "UTF-8");
    }

    /**
     * CRC32.getValue is unsigned and lies in 0..4294967295, so the XOR of two such values stays in
     * that range and prints as a plain decimal.
     */
    private static long crc(byte[] data) {
        CRC32 c = new CRC32();
        c.update(data);
        return c.getValue();
    }

    @Test
    public void signedCookieRoundTripAndTamperedPmsIsRefused() throws Exception {
        // identity is the Base64 of the public key's encoding, the form parseSetCookie and
        // buildAuthParams take; the private key stays with the test playing the server.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair keys = gen.generateKeyPair();
        String identity = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String sid = "0a1b2c3d4e5f";

        // what the server sets: pms = private-key encryption of md5hex(psu)|servertime
        String pms = URLEncoder.encode(rsa(Cipher.ENCRYPT_MODE, keys.getPrivate(),
                (SdkUtils.md5(sid) + "|1700000000123").getBytes("UTF-8")), "UTF-8");
        Header[] headers = {new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("Set-Cookie", "psu=" + sid + ";pms=" + pms)};
        Map<String, String> cookies = SdkUtils.parseSetCookie(headers, identity);
        assertEquals(sid, cookies.get("psu"));
        assertEquals("1700000000123", cookies.get("servertime"));

        // pms signed for another session, a pms that is not the server's, or no pms at all
        String otherPms = URLEncoder.encode(rsa(Cipher.ENCRYPT_MODE, keys.getPrivate(),
                (SdkUtils.md5("other") + "|1700000000123").getBytes("UTF-8")), "UTF-8");
        assertNull(SdkUtils.parseSetCookie(new Header[] {
                new BasicHeader("Set-Cookie", "psu=" + sid + ";pms=" + otherPms)}, identity));
        char[] bent = pms.toCharArray();
        // Sets character 10 to 'B' if it was 'A' and to 'A' otherwise, so the pms always changes.
        bent[10] = bent[10] == 'A' ? 'B' : 'A';
        assertNull(SdkUtils.parseSetCookie(new Header[] {
                new BasicHeader("Set-Cookie", "psu=" + sid + ";pms=" + new String(bent))}, identity));
        assertNull(SdkUtils.parseSetCookie(new Header[] {new BasicHeader("Set-Cookie", "psu=" + sid)}, identity));

        // what the client sends: pmc = RSA(identity, "1|crc32(body)^crc32(random)|md5hex(sid)")
        byte[] body = "uname=a&pwd=b".getBytes("UTF-8");
        // buildAuthParams mixes a random token into the body CRC; passing a fixed token lets the
        // test compute the expected pmc.
        String auth = SdkUtils.buildAuthParams(identity, sid, "RandomToken16chr", body);
        assertTrue(auth, auth.startsWith("psu=" + sid + ";pmc="));
        // The pmc value is URL-encoded in the result, so it is decoded before the Base64 is read
        // and the RSA is reversed with the private key.
        String pmc = URLDecoder.decode(auth.substring(auth.indexOf("pmc=") + 4), "UTF-8");
        assertEquals("1|" + (crc(body) ^ crc("RandomToken16chr".getBytes("UTF-8"))) + "|" + SdkUtils.md5(sid),
                rsa(Cipher.DECRYPT_MODE, keys.getPrivate(), Base64.decode(pmc, Base64.DEFAULT)));
        // An empty session id yields null instead of an auth string.
        assertNull(SdkUtils.buildAuthParams(identity, "", "RandomToken16chr", body));
    }

    /**
     * The register form's fields are filled in the order name, nick, password, repeat password, so
     * callers pass values in that order. Exactly one toast must appear during the click itself,
     * with no waiting, so the check happens before any request is sent; the form stays open and
     * the toast text is returned.
     */
    private static String submit(Activity form, String... fields) {
        int[] ids = form instanceof ApusSdkRegActivity
                ? new int[] {R.id.et_username, R.id.et_nick, R.id.et_password, R.id.et_password2}
                : new int[] {R.id.et_username, R.id.et_password};
        for (int i = 0; i < ids.length; i++) {
            AccountJobsTest.type(form, ids[i], fields[i]);
        }
        int shown = ShadowToast.shownToastCount();
        form.findViewById(R.id.btn_apus_login).performClick();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertFalse(form.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void formsCheckTheirFieldsBeforeSending() {
        Activity login = Robolectric.buildActivity(ApusSdkLoginActivity.class).setup().get();
        assertEquals(app.getString(R.string.apus_reg_name_err), submit(login, "", "secret1"));
        assertEquals(app.getString(R.string.apus_reg_name_err), submit(login, "ab", "secret1"));
        assertEquals(app.getString(R.string.apus_reg_pwd_err), submit(login, "player", "12345"));

        Activity reg = Robolectric.buildActivity(ApusSdkRegActivity.class).setup().get();
        assertEquals(app.getString(R.string.apus_reg_name_err), submit(reg, "", "Nick", "secret1", "secret1"));
        assertEquals(app.getString(R.string.apus_reg_nick_err), submit(reg, "player", "N", "secret1", "secret1"));
        assertEquals(app.getString(R.string.apus_reg_pwd_err), submit(reg, "player", "Nick", "12345", "12345"));
        assertEquals(app.getString(R.string.apus_reg_pwd2_err), submit(reg, "player", "Nick", "secret1", "secret2"));
    }

    @Test
    public void dbProviderAnswersByPath() {
        assertTrue(KeyValueStore.putValue(app, "msg_last_sync_time", "1"));
        // Writing the same key twice keeps one value, and the second write wins.
        assertTrue(KeyValueStore.putValue(app, "msg_last_sync_time", "2"));
        assertEquals("2", KeyValueStore.getValue(app, "msg_last_sync_time"));
        assertNull(KeyValueStore.getValue(app, "absent"));

        Account a = new Account();
        a.mSupaNo = "100";
        a.mLoginType = 1;
        a.mSid = "s1";
        a.mAccountStatus = 4;
        a.mSessionStatus = 1;
        // persist(app, true) makes each account the current one in turn.
        assertTrue(a.persist(app, true));
        Account b = new Account();
        b.mSupaNo = "200";
        b.mLoginType = 3;
        b.mSid = "s2";
        b.mAccountStatus = 4;
        b.mSessionStatus = 1;
        assertTrue(b.persist(app, true));
        // the newer account is current; the older one was moved out (4 -> 0)
        assertEquals("200", Account.getCurrentAccount(app).mSupaNo);
        Cursor c = app.getContentResolver().query(DbProvider.CONTENT_ACCOUNT_URI, null,
                "ac_supa_no=?", new String[] {"100"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, Account.readFromCursor(c).mAccountStatus);
        c.close();
        // the same supa_no replaces its row
        b.mNickName = "again";
        assertTrue(b.persist(app, true));
        c = app.getContentResolver().query(DbProvider.CONTENT_ACCOUNT_URI, null, null, null, null);
        // Two rows remain, one per supa_no, because persisting "200" again replaced its row
        // instead of adding a third.
        assertEquals(2, c.getCount());
        c.close();

        Uri unknown = Uri.parse("content://" + DbProvider.AUTHORITY + "/nothing");
        // Paths the provider does not know give null for query and insert instead of throwing.
        assertNull(app.getContentResolver().query(unknown, null, null, null, null));
        assertNull(app.getContentResolver().insert(unknown, new ContentValues()));
        // Deleting the older, non-current account removes one row and leaves account "200"
        // current.
        assertEquals(1, app.getContentResolver().delete(DbProvider.CONTENT_ACCOUNT_URI, "ac_supa_no=?",
                new String[] {"100"}));
        assertNotNull(Account.getCurrentAccount(app));
    }

    @Test
    public void compressedBodiesNameTheirCodecAndAnswersAreDecodedByTheirOwn() throws Exception {
        // sZipType is static, so it is reset in finally to keep later requests from being
        // compressed.
        BaseJsonRequest.sZipType = "deflate";
        try {
            LoginRequest login = new LoginRequest(app, "aid", "client-1", "game", "1", "player", "secret1",
                    null, null);
            assertEquals("deflate", login.getHeaders().get("Content-Encoding"));
            // Inflater with default settings reads zlib-framed data; inflating into a buffer
            // exactly the original length must fill it completely and match getOriginBody.
            Inflater inflater = new Inflater();
            inflater.setInput(login.getBody());
            byte[] plain = new byte[login.getOriginBody().length];
            assertEquals(plain.length, inflater.inflate(plain));
            assertArrayEquals(login.getOriginBody(), plain);
        } finally {
            BaseJsonRequest.sZipType = null;
        }

        // a gzip answer, also after an answer in an encoding that has no codec here
        byte[] json = "{\"error_code\":0}".getBytes("UTF-8");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(gz);
        out.write(json);
        out.close();
        assertArrayEquals(json, ZipManager.getInstance("gzip").decompress(gz.toByteArray()));
        ZipManager.getInstance("br");
        assertArrayEquals(json, ZipManager.getInstance("gzip").decompress(gz.toByteArray()));
    }

    @Test
    public void commonParametersKeepTheDeviceModelAsItIsNamed() throws Exception {
        // The expected value is the model lowercased with its spaces and plus sign intact, so
        // getCommonParams must encode it so that parseForm gives back those characters.
        ShadowBuild.setModel("HTC One X+");
        Map<String, String> form = StandInServer.parseForm(ParamUtil.getInstance().getCommonParams(app));
        assertEquals("htc one x+", form.get("model"));
    }
}
