/*
 * Collects static helpers and a few context-bound actions for an IM SDK: checksums and digests,
 * string checks, multipart form-part assembly, account session lookups, message sync and
 * broadcasts, and a cookie-based auth exchange. The auth path runs two ways. buildAuthParams XORs
 * a body CRC32 with the CRC32 of a random string, adds the access-token MD5, RSA-encrypts that
 * with a Base64 public key and URL-encodes it beside the token. parseSetCookie gathers psu and pms
 * from Set-Cookie headers through parseKeyValues, RSA-decrypts pms and checks it in
 * splitVerifiedToken against the MD5 of psu. Instance methods use the Context given to the
 * constructor; many helpers turn failures into null, false or -1 instead of throwing.
 */
package com.lanvavik.gcm.component;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.SDKBroadcast;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.api.account.AccountApi;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.api.conn.ConnectionApi;
import com.lanvavik.sdk.im.api.message.MessageApi;
import com.lanvavik.sdk.im.exception.NoAvailableUserException;
import com.lanvavik.sdk.im.gcm.protocol.message.DirectMessage;
import com.lanvavik.sdk.im.util.KeyValueStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

import org.apache.http.Header;
import org.apache.http.entity.mime.MinimalField;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ContentBody;

public class SdkUtils {
    /**
     * Used by the instance methods syncMessages, logout and expireSession to build the SDK API
     * objects and send broadcasts.
     */
    public Context context = null;

    public SdkUtils(Context context) {
        this.context = context;
    }

    /**
     * CRC32.getValue is always in 0..2^32-1, so -1 only appears when update throws, for example on
     * a null array; buildAuthParams relies on that to detect a failed checksum.
     */
    public static long crc32(byte[] input) {
        long result = -1;
        try {
            CRC32 crc = new CRC32();
            crc.update(input);
            result = crc.getValue();
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Returns true whenever the system reports any active network info object. Any Throwable, such
     * as a null context or a missing service, yields false rather than propagating.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean available = false;
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getApplicationContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
            if (netinfo != null)
                available = true;
        } catch (Throwable t) {

        }
        return available;
    }

    /**
     * data check
     */

    public static boolean isNumeric(String numeric) {
        // Accepts exactly what Long.parseLong accepts: "-3" and "42" give true, while "12a", "",
        // null and "9223372036854775808" (past Long.MAX_VALUE) give false.
        boolean b = true;
        try {
            Long.parseLong(numeric);
        } catch (Exception ex) {
            b = false;
        }
        return b;
    }

    /**
     * 计算字符串的utf-8字节长度
     */
    public static int getUtf8Length(String s) {
        // Null and empty input give 0 without encoding. Otherwise "é" counts 2 bytes and "中"
        // counts 3; the platform default charset is used only if UTF-8 encoding throws.
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        try {
            return s.getBytes("utf-8").length;
        } catch (Exception e) {
            return s.getBytes().length;
        }
    }

    /**
     * 生成md5、hash值
     */
    public static byte[] digest(String algorithm, byte[] data) {
        // An unknown algorithm name or a null data array ends in the catch and returns null, so
        // callers such as md5 must handle a null digest.
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(data);
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and feeds only the bytes actually read. The
     * stream is consumed but not closed here, so the caller owns closing it, as digestFile does.
     */
    public static byte[] digestStream(String algorithm, InputStream input) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            final byte[] buf = new byte[1024];
            for (int bytesRead = 0; (bytesRead = input.read(buf)) != -1;) {

                if (bytesRead > 0) {
                    digest.update(buf, 0, bytesRead);
                }
            }
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the file, delegates to digestStream, and closes the stream in finally even when
     * hashing fails. A missing or unreadable file leaves the result null.
     */
    public static byte[] digestFile(String algorithm, File file) {
        FileInputStream fis = null;
        byte[] result = null;
        try {
            fis = new FileInputStream(file);
            result = digestStream(algorithm, fis);
        } catch (Exception ex) {

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {

                }
            }
        }
        return result;
    }

    public static String md5(String s) {
        if (s == null) {
            return null;
        }
        // The string is encoded with the platform default charset before hashing, so the same text
        // can produce a different digest on a device with another default charset.
        byte[] digest = digest("MD5", s.getBytes());
        return unnamed.HexUtil.bytesToHex(digest);
    }

    public static String fileMd5(File file) {
        byte[] digest = digestFile("MD5", file);
        // Unlike md5, a failed file digest is caught here and returned as null before the hex
        // conversion runs.
        return digest == null ? null : unnamed.HexUtil.bytesToHex(digest);
    }

    public static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random objectRandom = new Random();
        StringBuffer basiceString = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // The bound 62 matches the 26 + 26 + 10 characters in the alphabet above, so every
            // index is valid. A length of 0 or less returns an empty string. java.util.Random is
            // used, not SecureRandom.
            int number = objectRandom.nextInt(62);
            basiceString.append(chars.charAt(number));
        }
        return basiceString.toString();
    }

    /**
     * mime体
     */

    public static class FormPartBuilder {

        /**
         * Both name and body must be set before build is called, or build throws
         * IllegalStateException.
         */
        public String name;
        public ContentBody body;
        /**
         * Headers added here are copied by build into a new Header, so calling build never changes
         * this builder and it can be called again.
         */
        public final org.apache.http.entity.mime.Header headers = new org.apache.http.entity.mime.Header();

        public static enum ValidState {
            /**
             * Each constant carries the integer returned by getValue: -1, 0 and 1.
             */
            INVALID(-1), NONE(0), VALID(1);

            public final int getValue() {
                return value;
            }

            private int value;

            ValidState(int value) {
                this.value = value;
            }

        }

        public FormPartBuilder() {
            super();
        }

        /**
         * Chains to the no-arg constructor first so the field initialisers, including the empty
         * headers object, are in place before the fields are assigned.
         */
        public FormPartBuilder(final String name, final ContentBody body) {
            this();
            this.name = name;
            this.body = body;
        }

        /**
         * 构建FormPart
         */

        public FormPart build() {
            // Whitespace-only names count as blank through isBlank, so a name of "  " is rejected
            // just like null.
            final String checkMsg = "Name";

            // 验证必须项
            if (isBlank(name)) {
                throw new IllegalStateException(checkMsg + " is blank");
            }
            if (body == null) {
                throw new IllegalStateException("Content body" + " is null");
            }

            // 复制已设置的headers
            final org.apache.http.entity.mime.Header headerTemp = new org.apache.http.entity.mime.Header();
            for (final MinimalField header : headers.getFields()) {
                headerTemp.addField(header);
            }

            // 未设置，生成默认Content-Disposition
            if (headerTemp.getField("Content-Disposition") == null) {
                // Produces, for example, form-data; name="file"; filename="a.png" for a part named
                // file whose body reports filename a.png; the filename clause is omitted when the
                // body has no filename.
                final StringBuilder buffer = new StringBuilder();
                buffer.append("form-data; name=\"");
                buffer.append(name);
                buffer.append("\"");
                if (body.getFilename() != null) {
                    buffer.append("; filename=\"");
                    buffer.append(body.getFilename());
                    buffer.append("\"");
                }
                headerTemp.addField(new MinimalField("Content-Disposition", buffer
                        .toString()));
            }

            // 未设置，生成默认Content-Type
            if (headerTemp.getField("Content-Type") == null) {

                org.apache.http.entity.ContentType contentType = null;
                // Only AbstractContentBody exposes a full ContentType, so other ContentBody
                // implementations fall through to the mime type plus optional charset branch
                // below.
                if (body instanceof AbstractContentBody) {
                    final AbstractContentBody stringBody = (AbstractContentBody) body;
                    contentType = stringBody.getContentType();
                }
                // Generate mime type header
                if (contentType != null) {
                    headerTemp.addField(new MinimalField("Content-Type", contentType
                            .toString()));
                } else {
                    // Builds, for example, "text/plain; charset=UTF-8", or just the mime type when
                    // the body reports no charset.
                    final StringBuilder buffer = new StringBuilder();
                    buffer.append(body.getMimeType());
                    if (body.getCharset() != null) {
                        buffer.append("; charset=");
                        buffer.append(body.getCharset());
                    }
                    headerTemp
                            .addField(new MinimalField("Content-Type", buffer.toString()));
                }
            }
            // 未设置，则生成Content-Transfer-Encoding
            if (headerTemp.getField("Content-Transfer-Encoding") == null) {
                headerTemp.addField(new MinimalField("Content-Transfer-Encoding", body
                        .getTransferEncoding()));
            }
            // Headers that the caller set explicitly are kept as they are; only the three missing
            // ones are filled with defaults.
            return new FormPart(name, body, headerTemp);
        }

    }

    /**
     * multipart表单中的一个部分
     */

    public static class FormPart {

        public final ContentBody body;
        public final org.apache.http.entity.mime.Header headers;

        /**
         * requireNonNull throws IllegalArgumentException for a null name or body, unlike the
         * IllegalStateException that build uses for the same checks.
         */
        public FormPart(final String name, final ContentBody body,
                final org.apache.http.entity.mime.Header headers) {
            super();
            requireNonNull(name, "Name");
            requireNonNull(body, "Body");
            this.body = body;
            // 保证了header不为空
            this.headers = (headers != null) ? headers :
                    new org.apache.http.entity.mime.Header();
        }


        public ContentBody getBody() {
            return body;
        }

        public org.apache.http.entity.mime.Header getHeaders() {
            return headers;
        }
    }


    /*
     * 解析key=value;格式的字符串
     */

    public static Map<String, String> parseKeyValues(String pkvString) {
        // The empty-map results are immutable, so a caller must not put into the map it gets back
        // on empty input or on failure.
        if (TextUtils.isEmpty(pkvString)) {
            return Collections.EMPTY_MAP;
        }
        try {
            final String keyValueRegex = "=";
            final String havePropertyRegex = ";";

            Map<String, String> propertyMap = new HashMap<String, String>();
            String[] havePropertys = pkvString.split(havePropertyRegex);
            for (int i = 0; i < havePropertys.length; i++) {
                String property = havePropertys[i];
                if (TextUtils.isEmpty(property)) {
                    continue;
                }
                // Entries that do not split into exactly two parts are dropped. "a=1;b=2=3;;c"
                // yields only {a=1}, and "x=" splits to ["x"] because trailing empty strings are
                // removed, so it is dropped too. Keys and values are not trimmed, so "a=1; b=2"
                // stores the key " b".
                String[] pkv = property.split(keyValueRegex);
                if (pkv == null || pkv.length != 2) {
                    continue;
                }
                // A repeated key keeps its last value, because each put replaces the previous one.
                propertyMap.put(pkv[0], pkv[1]);
            }
            return propertyMap;
        } catch (Exception e) {
            return Collections.EMPTY_MAP;
        }
    }

    /**
     * 获取当前账号的identity
     */

    public static String getCurrentIdentity(Context context) {
        ApusAccountManager.Account currentAccount = ApusAccountManager.Account
                .getCurrentAccount(context);
        // Returns null when there is no current account or its session is not active; see
        // getIdentity.
        return getIdentity(currentAccount);
    }

    public static String getIdentity(ApusAccountManager.Account account) {
        if (account == null) {
            return null;
        }
        // Only a session status of exactly 1 is treated as active; getSid and getRandom apply the
        // same gate.
        if (account.mSessionStatus != 1) {
            return null;
        }
        return account.mIdentity;
    }

    /**
     * The filterId argument is not read. The call throws NoAvailableUserException when there is no
     * current account or it has no supa number; session status is not checked here.
     */
    public static String getSupaNo(Context context, String filterId)
            throws NoAvailableUserException {
        ApusAccountManager.Account currentAccount = ApusAccountManager.Account
                .getCurrentAccount(context);
        String supaNo = null;
        if (currentAccount != null) {
            supaNo = currentAccount.mSupaNo;
        }
        if (supaNo == null) {
            throw new NoAvailableUserException("curren user doesn't have a supa no");
        }
        return supaNo;
    }

    public static String getSid(ApusAccountManager.Account account) {
        if (account == null) {
            return null;
        }
        if (account.mSessionStatus != 1) {
            return null;
        }
        return account.mSid;
    }

    public static String getRandom(ApusAccountManager.Account account) {
        if (account == null) {
            return null;
        }
        if (account.mSessionStatus != 1) {
            return null;
        }
        return account.mRandom;
    }

    /**
     * message同步
     */

    public static class MessageActions {

        public Context context;

        public MessageActions(Context context) {
            this.context = context;
        }

        public enum FollowType {
            COL_FRIEND_FOLLOWER(0), COL_FRIEND_FOLLOWING(1);

            public final int getCode() {
                return code;
            }

            private int code;

            FollowType(int typecode) {
                this.code = typecode;
            }
        }

        /**
         * Passes null for both arguments of syncAllMessageFromServer and, unlike syncMessages,
         * ignores the last-sync time.
         */
        public void syncAllMessages() {
            new MessageApi(context).syncAllMessageFromServer(null, null);
        }

        public void onPushMessage(DirectMessage message) {
            Bundle data = new Bundle();
            // Receivers read the message back as a Parcelable under this key from the broadcast
            // extras.
            data.putParcelable("broadcast_key_extra", message);
            SDKBroadcast.sendSDKBroadcast(context, "com.apus.msg.onpushmsg", data);
        }

        public void onConnectionLost() {
            // The registration id is reported lost to AccountApi before listeners hear about the
            // lost connection, so receivers see the account already updated.
            new AccountApi(context).onRegistrationIdLost();
            // 广播通知
            SDKBroadcast.sendSDKBroadcast(context, "com.apus.msg.onconnlost", null);
        }

        public void onNewMessage() {
            SDKBroadcast.sendSDKBroadcast(context, "com.apus.msg.onnewmsg", null);
        }
    }

    /**
     * 同步消息
     */

    public void syncMessages() {
        MessageApi api = new MessageApi(context);
        String ts = KeyValueStore
                .getValue(context, "msg_last_sync_time");
        // A missing or non-numeric stored timestamp becomes -1, which makes the elapsed time huge
        // and forces a full sync. This method does not write the timestamp back itself.
        long lastSync = !TextUtils.isEmpty(ts) && TextUtils.isDigitsOnly(ts) ? Long.parseLong(ts) :
                -1;
        // 防止过频繁同步，同步间隔30分钟
        if (System.currentTimeMillis() - lastSync > Constants.MessageSystem.MAX_MSG_SYNC_INTERVAL) {
            api.syncAllMessageFromServer(null, null);
        }
        try {
            // Any failure committing read state is swallowed, so a failure there does not stop the
            // unbound-connection sync below.
            api.commitReadMessageToServer();
        } catch (Exception e) {
        }
        // 同步未绑定的连接
        new ConnectionApi(context).syncAllUnbindConnections();
    }

    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * Null, "" and "  \t" are all blank; a single non-whitespace character makes the result false.
     */
    public static boolean isBlank(final CharSequence cs) {
        if (cs != null) {
            int strLen = cs.length();
            for (int i = 0; i < strLen; i++) {
                if (!Character.isWhitespace(cs.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void checkArgument(boolean artExp, String err) {
        if (!artExp) {
            throw new IllegalArgumentException(err);
        }
    }

    /**
     * Returns the argument unchanged so the call can be used inline. Null gives "<message> may not
     * be null", while "" or whitespace gives "<message> may not be blank".
     */
    public static <T extends CharSequence> T checkNotBlank(final T chars, String errorMessage) {
        if (chars == null) {
            throw new IllegalArgumentException(errorMessage + " may not be null");
        }
        if (SdkUtils.isBlank(chars)) {
            throw new IllegalArgumentException(errorMessage + " may not be blank");
        }
        return chars;
    }

    /**
     * if object equals null,throw errorMessage info，else return object info
     */

    public static <T> T requireNonNull(final T obj, final String errorMessage) {
        if (obj == null)
            throw new IllegalArgumentException(errorMessage + " may not be null");
        return obj;
    }

    /**
     * 把HTTP Header数据转换成Map
     * 
     * @param publicKey 服务器端提供的RSA公钥(Base64)
     */

    public static Map<String, String> parseSetCookie(Header[] headers, String publicKey) {
        // Collects psu and pms across all Set-Cookie headers; when several headers carry the same
        // key, the later header wins.
        Map<String, String> kvMap = new HashMap<String, String>();
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                if (headers[i] == null) {
                    continue;
                }
                String headerName = headers[i].getName();
                if (!"Set-Cookie".equals(headerName)) {
                    continue;
                }
                String headerValue = headers[i].getValue();
                if (TextUtils.isEmpty(headerValue)) {
                    continue;
                }
                Map<String, String> kvCookieMap = SdkUtils.parseKeyValues(headerValue);
                String psu = kvCookieMap.get("psu");
                String pms = kvCookieMap.get("pms");
                if (!TextUtils.isEmpty(psu)) {
                    kvMap.put("psu", psu);
                }
                if (!TextUtils.isEmpty(pms)) {
                    kvMap.put("pms", pms);
                }
            }
        }
        String pms = kvMap.get("pms");
        String psu = kvMap.get("psu");
        // Both cookies must be present and non-empty, or the method returns null before any
        // decryption is attempted.
        if (SdkUtils.isEmpty(kvMap.get("psu")) || SdkUtils.isEmpty(kvMap.get("pms"))) {
            return null;
        }
        String urlDecodePms = null;
        try {
            urlDecodePms = URLDecoder.decode(pms, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        // A null public key, bad Base64 or a failed decryption all surface here as null.
        String decryptedPms = SdkUtils.rsaDecrypt(urlDecodePms, publicKey);
        if (decryptedPms == null) {
            return null;
        }
        // On success the returned map holds the URL-decoded psu, the original pms and the verified
        // server time as servertime.
        String[] authorizedToken = SdkUtils.splitVerifiedToken(decryptedPms, psu);
        if (authorizedToken == null) {
            return null;
        }
        kvMap.put("servertime", authorizedToken[1]);
        kvMap.put("psu", authorizedToken[0]);
        return kvMap;
    }

    public static String[] splitVerifiedToken(String authorizedToken, String psu) {
        // Splits on a literal pipe, because split takes a regex. "abc|1700|x" gives three
        // fragments, of which only the first two are used; "abc" alone gives one fragment and the
        // result is null.
        String[] tokenFrags = authorizedToken.split("\\|");
        if (tokenFrags == null || tokenFrags.length < 2) {
            return null;
        }
        String md5 = tokenFrags[0];
        String servertime = tokenFrags[1];
        String userDecodedPsu = null;
        try {
            userDecodedPsu = URLDecoder.decode(psu, "utf-8");
        } catch (Exception e) {
            return null;
        }
        if (SdkUtils.isEmpty(userDecodedPsu)) {
            return null;
        }
        // The first fragment must equal the md5 of the URL-decoded psu exactly, so any difference
        // in hex case or length rejects the token.
        if (!md5.equals(SdkUtils.md5(userDecodedPsu))) {
            return null;
        }
        if (!TextUtils.isDigitsOnly(servertime)) {
            return null;
        }
        return new String[] {
                userDecodedPsu, servertime
        };
    }

    /**
     * Values that are null are skipped by encodeParams, so a missing mcc code leaves out the
     * mccode key instead of sending "null". Key order follows HashMap iteration and is not fixed.
     */
    public static String buildAppInfo() {
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("app_id", SdkManager.getConfig().getAppId());
        headerMap.put("app_version", SdkManager.getConfig().getBuild());
        headerMap.put("client_type", String.valueOf(SdkManager.getConfig().getClientType()));
        headerMap.put("mccode", SdkManager.getConfig().getMccCountryCode());
        Locale currentLocale = Locale.getDefault();
        if (currentLocale != null)
            headerMap.put("lang", currentLocale.toString());
        headerMap.put("app_code", String.valueOf(SdkManager.getConfig().getVersionCode()));
        headerMap.put("manufacturer", Build.MANUFACTURER);
        headerMap.put("model", Build.MODEL);
        headerMap.put("os", String.valueOf(Build.VERSION.SDK_INT));
        headerMap.put("sdk_version", String.valueOf(Constants.SDK_VERSION));
        String headerInfo = encodeParams(headerMap, "UTF-8");
        // stripNonPrintable keeps only the printable ASCII range, so the string can be sent as a
        // header value.
        return headerInfo == null ? null : stripNonPrintable(headerInfo);
    }

    /**
     * 将参数URL编码为key=value;格式
     */

    public static String encodeParams(Map<String, String> params, String paramsEncoding) {
        // Builds, for example, "a=1;b=x%3By;" from {a=1, b=x;y}. Every pair ends with ';',
        // including the last, and an empty map gives "". Because encoding errors are rethrown, the
        // method does not return null.
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                encodedParams
                        .append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry
                        .getValue(), paramsEncoding));
                encodedParams.append(';');
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    public static String stripNonPrintable(String str) {
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char target = str.charAt(i);
            // 0x20 to 0x7E is space through tilde; control characters such as '\n' and every
            // non-ASCII character are dropped.
            if (target >= 0x20 && target <= 0x7E) {
                strBuilder.append(target);
            }
        }
        return strBuilder.toString();
    }

    /**
     * 用RSA公钥加密，返回Base64结果
     */

    public static String rsaEncrypt(String authorizedContent, String publicKey) {
        // Any failure returns null, including a key that is not valid X.509 Base64 or plaintext
        // longer than PKCS#1 v1.5 allows for the key size (key length in bytes minus 11).
        if (publicKey == null) {
            return null;
        }
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            byte[] encodedKey = Base64.decode(publicKey, Base64.DEFAULT);
            RSAPublicKey keyPublic = (RSAPublicKey) kf
                    .generatePublic(new X509EncodedKeySpec(encodedKey));

            // Cipher class for encrypting and decrypting data
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            // Init Cipher for encrypt mode
            cipher.init(Cipher.ENCRYPT_MODE, keyPublic);

            // Encrypt the content with the public key
            byte[] cipherText = cipher.doFinal(authorizedContent.getBytes());

            // NO_WRAP keeps the ciphertext on one line, so it can be
            // URL-encoded into a single header value.
            return new String(Base64.encode(cipherText, Base64.NO_WRAP));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 用RSA公钥解密Base64内容
     */

    public static String rsaDecrypt(String encodeContent, String publicKey) {
        // Decrypting with a public key recovers data that was RSA-processed with the matching
        // private key. Bad Base64, a wrong key or bad padding all return null, and the plaintext
        // is read as UTF-8.
        if (publicKey == null) {
            return null;
        }
        try {
            byte[] content = Base64.decode(encodeContent, Base64.DEFAULT);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            byte[] encodedKey = Base64.decode(publicKey, Base64.DEFAULT);
            RSAPublicKey keyPublic = (RSAPublicKey) kf
                    .generatePublic(new X509EncodedKeySpec(encodedKey));
            // Cipher class for encrypting and decrypting data
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Init Cipher for decrypt mode
            cipher.init(Cipher.DECRYPT_MODE, keyPublic);
            byte[] decryptedMessage = cipher.doFinal(content);
            return new String(decryptedMessage, "utf-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the "psu=<url-encoded token>;pmc=<url-encoded RSA ciphertext>" auth string. Returns
     * null on an empty token or random and on any encryption or encoding failure, but throws
     * AuthFailureError when a checksum or digest cannot be computed.
     */
    public static String buildAuthParams(String publicKey, String accessToken,
            String random, byte[] body) throws AuthFailureError {
        // On an empty token or random the method returns null before any checksum is computed.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(random)) {
            return null;
        }

        String encodedAccessToken = null;
        String pma = null;

        // 计算body crc检验值
        long crc = SdkUtils.crc32(body);
        if (crc < 0) {
            throw new AuthFailureError("Unable to caculate crc32 checksum");
        }
        String accessTokenHexMd5 = SdkUtils.md5(accessToken);
        if (accessTokenHexMd5 == null) {
            throw new AuthFailureError("Calculate md5 failed");
        }
        long randomCrc = SdkUtils.crc32(random.getBytes());
        if (randomCrc < 0) {
            throw new AuthFailureError("Unable to caculate crc32 checksum");
        }
        // Both values fit in 32 bits, so the XOR does too and prints as a non-negative decimal;
        // for example crc 15 and randomCrc 3 give pmc 12 and the plaintext "1|12|<md5>".
        long pmc = crc ^ randomCrc;

        /*
         * pma = encrypt("1|{body crc32 ^ random crc32}|{access token md5}")
         */
        pma = SdkUtils.rsaEncrypt("1|" + pmc + "|"
                + accessTokenHexMd5,
                publicKey);
        if (pma == null) {
            return null;
        }

        try {
            encodedAccessToken = URLEncoder.encode(accessToken, "utf-8");
            // The Base64 ciphertext may contain '+', '/' and '=', which URL encoding escapes so
            // they cannot clash with the '=' and ';' separators of the auth string.
            pma = URLEncoder.encode(pma, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        if (TextUtils.isEmpty(encodedAccessToken) || TextUtils.isEmpty(pma)) {
            return null;
        }

        return new StringBuilder().append("psu").append("=")
                .append(encodedAccessToken).append(";")
                .append("pmc").append("=")
                .append(pma).toString();
    }

    /**
     * The local logout through AccountApi happens before the broadcast, so receivers observe the
     * account already logged out.
     */
    public void logout() {
        AccountApi api = new AccountApi(context);
        api.onLogout();
        SDKBroadcast.sendSDKBroadcast(context, "com.apus.user.logout", null);
    }

    public void expireSession() {
        AccountApi api = new AccountApi(context);
        // Does nothing when there is no current account. Otherwise it marks the session id expired
        // and then logs out, without the logout broadcast that logout() sends.
        if (api.getCurrentAccount() != null) {
            api.onSessionIdExpire();
            api.onLogout();
        }
    }

}
