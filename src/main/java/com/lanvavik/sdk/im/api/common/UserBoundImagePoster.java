/*
 * Uploads one image file as a multipart POST tied to the signed-in user's session and returns the
 * response body. Both uploadSingleFile variants take the same steps: a client from
 * createHttpClient, the X-version header, a session check on the current account, the file's MD5,
 * the multipart body, then execution. One packs the fields into a Base64 params part and signs the
 * cookie with SdkUtils.buildAuthParams; the other sends each field as its own part with a plain
 * psu cookie. A non-200 status yields null; otherwise any body is read fully and decompressed
 * according to Content-Encoding.
 */
package com.lanvavik.sdk.im.api.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.exception.SessionInvalidException;
import com.lanvavik.sdk.im.net.iface.ZipManager;
import com.lanvavik.sdk.im.util.CustomHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class UserBoundImagePoster {

    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;

    /**
     * socket read timeout, in millis
     */
    public static final int SOCKET_TIMEOUT = 10000;

    /**
     * socket connection timeout; in millis
     */
    public static final int CONNECT_TIMEOUT = 5000;

    /**
     * The attempts's default number of retries
     */
    public static final int DEFAULT_RETRY_TIMES = 3;
    /**
     * The attempts's default multiplier
     */
    public static final int DEFAULT_RETRY_MULTIPLIER = 1;
    private static final String TAG = "upload";
    private Context mContext = null;

    public UserBoundImagePoster(Context ctx) {
        mContext = ctx;
    }

    /**
     * params包含字段:
     * app_id 应用唯一标识
     * android_id 设备Id
     * client_id
     * lang 语言
     * app_version 程序版本
     * mcc
     * file_sign 对文件内容的md5散列值
     *
     * @param preparedUri 服务器地址
     * @param sourcePath  文件路径
     * @return 返回应答数据或者null
     */
    public byte[] uploadSingleFile(String preparedUri, String app_id, String android_id,
            String client_id, String lang, String app_version, String mcc,
            String sourcePath) throws Exception {
        // Throws SessionInvalidException when the current account lacks a sid, identity or random
        // value, or when no cookie can be composed. A file whose MD5 cannot be computed raises a
        // plain Exception instead.
        HttpPost httpUploadRequest = new HttpPost(preparedUri);

        // With doPrepare true the request gets the common headers, Content-Type and Connection:
        // Close. The Content-Type is later replaced by the multipart one.
        CustomHttpClient httpClient = createHttpClient(httpUploadRequest, true);

        //1. 设置头部Application信息
        String xVersionHeader = SdkUtils.buildAppInfo();
        httpUploadRequest.setHeader("X-version", xVersionHeader);

        //2. 头部Cookie处理
        ApusAccountManager.Account currentActiveAccount = ApusAccountManager.Account
                .getCurrentAccount(mContext);
        String sid = SdkUtils.getSid(currentActiveAccount);
        String identity = SdkUtils.getIdentity(currentActiveAccount);
        String random = SdkUtils.getRandom(currentActiveAccount);

        // All three values must be non-empty. The check runs before the file is opened, so a
        // missing session fails without touching the file.
        if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(identity) || TextUtils.isEmpty(random)) {
            throw new SessionInvalidException("Can't find apus cookie ");
        }

        File sourceFile = new File(sourcePath);
        String fileMd5 = SdkUtils.fileMd5(sourceFile);
        if (TextUtils.isEmpty(fileMd5)) {
            throw new Exception("Get the md5 of file:" + sourcePath + " failed");
        }

        Map<String, String> paramsM = new HashMap<String, String>();
        paramsM.put("app_id", app_id);
        paramsM.put("android_id", android_id);
        paramsM.put("client_id", client_id);
        paramsM.put("lang", lang);
        paramsM.put("app_version", app_version);
        paramsM.put("mcc", mcc);
        paramsM.put("file_sign", fileMd5);

        // The fields, file_sign included, become one URL-encoded "a=1&b=2&" string, then Base64
        // without line breaks. That same text is both signed into the cookie and sent as the
        // params part, so the signature covers exactly what is sent.
        byte[] paramsBytes = encodeParameters(paramsM, "utf-8");
        String base64ParamsString = new String(Base64.encode(paramsBytes,
                Base64.NO_WRAP));

        String cookieString = SdkUtils.buildAuthParams(identity, sid, random,
                base64ParamsString.getBytes());
        if (TextUtils.isEmpty(cookieString)) {
            throw new SessionInvalidException("Compose cookie failed ");
        }

        httpUploadRequest.setHeader("Cookie", cookieString);

        //3. 构建form-data请求体
        FileBody bin = new FileBody(sourceFile);
        StringBody paramsBody = new StringBody(base64ParamsString, ContentType.TEXT_PLAIN);
        // The random 16-character boundary is set on the builder and repeated in the Content-Type
        // header below. Multipart parsing needs the two to match.
        String boundary = SdkUtils.randomString(16);
        MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create().setBoundary(boundary);
        httpUploadRequest.setEntity(multipartBuilder.
                addPart("params", paramsBody).
                addPart("pic", bin).
                build());

        //4. 删除客户端Accept-Encoding
        Header[] accentHeaders = httpUploadRequest.getHeaders("Accept-Encoding");
        if (accentHeaders != null) {
            for (int i = 0; i < accentHeaders.length; i++) {
                httpUploadRequest.removeHeader(accentHeaders[i]);
            }
        }

        httpUploadRequest.setHeader("Content-Type",
                "multipart/form-data;boundary=" + boundary);

        HttpResponse response = httpClient.execute(httpUploadRequest);

        StatusLine httpStatusLine = response.getStatusLine();
        byte[] outBytes = null;
        // A missing status line or any status other than 200 shuts the connections down and
        // returns null; HTTP errors raise no exception.
        if (httpStatusLine == null || httpStatusLine.getStatusCode() != 200) {
            httpClient.shutdownConnections();
        } else {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = entity.getContent();
                ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                if (inputStream != null) {
                    byte[] buffer = new byte[8192];
                    int numRead;
                    while (true) {
                        numRead = inputStream.read(buffer);
                        // read returns -1 at end of stream; zero is treated as the end too.
                        if (numRead <= 0) {
                            break;
                        }
                        oStream.write(buffer, 0, numRead);
                    }
                    inputStream.close();
                }
                // If the entity yields no stream, outBytes is an empty array.
                outBytes = oStream.toByteArray();
                oStream.close();
            }
            // Connections are released only after the body is fully read, because the stream comes
            // from the live connection.
            httpClient.shutdownConnections();

            //5. 解压
            Header zipHeader = response.getFirstHeader("Content-Encoding");
            if (zipHeader != null) {
                // The Content-Encoding value selects the ZipManager decompressor; without that
                // header the raw bytes are returned.
                outBytes = ZipManager.getInstance(zipHeader.getValue()).decompress(outBytes);
            }
        }
        return outBytes;
    }

    /**
     * 表单字段:
     * app_id 应用唯一标识
     * android_id 设备Id
     * client_id
     * lang 语言
     * app_version 程序版本
     * mcc
     * file_sign 对文件内容的md5散列值
     * source_app
     *
     * @param preparedUri 服务器地址
     * @param sourcePath  文件路径
     * @return 返回应答数据或者null
     */
    public byte[] uploadSingleFile(String preparedUri, String app_id, String android_id,
            String client_id, String lang, String app_version, String mcc,
            String sourceapp, String sourcePath) throws Exception {
        // Same flow as the other overload, except that the session values are only checked. The
        // cookie carries just psu=<sid>. Each field goes out as its own text part next to the pic
        // part, with source_app added.
        HttpPost httpUploadRequest = new HttpPost(preparedUri);

        CustomHttpClient httpClient = createHttpClient(httpUploadRequest, true);

        //1. 设置头部Application信息
        String xVersionHeader = SdkUtils.buildAppInfo();
        httpUploadRequest.setHeader("X-version", xVersionHeader);

        //2. 头部Cookie处理
        ApusAccountManager.Account currentActiveAccount = ApusAccountManager.Account
                .getCurrentAccount(mContext);
        String sid = SdkUtils.getSid(currentActiveAccount);
        String identity = SdkUtils.getIdentity(currentActiveAccount);
        String random = SdkUtils.getRandom(currentActiveAccount);

        if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(identity) || TextUtils.isEmpty(random)) {
            throw new SessionInvalidException("Can't find apus cookie ");
        }

        File sourceFile = new File(sourcePath);
        String fileMd5 = SdkUtils.fileMd5(sourceFile);
        if (TextUtils.isEmpty(fileMd5)) {
            throw new Exception("Get the md5 of file:" + sourcePath + " failed");
        }

        String cookieString = "psu=" + sid;
        httpUploadRequest.setHeader("Cookie", cookieString);

        //3. 构建form-data请求体
        FileBody bin = new FileBody(sourceFile);
        String sourcePic = bin.getFilename();
        // The extension is everything after the first dot of the file name: "a.b.png" gives
        // "b.png". A name with no dot gives the whole name, since indexOf returns -1 and
        // substring(0) is used.
        int p = sourcePic.indexOf('.');
        String extension = sourcePic.substring(p + 1);
        String boundary = SdkUtils.randomString(16);
        MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create().setBoundary(boundary);

        httpUploadRequest.setEntity(multipartBuilder.
                addPart("app_id", new StringBody(app_id, ContentType.TEXT_PLAIN)).
                addPart("android_id", new StringBody(android_id, ContentType.TEXT_PLAIN)).
                addPart("client_id", new StringBody(client_id, ContentType.TEXT_PLAIN)).
                addPart("lang", new StringBody(lang, ContentType.TEXT_PLAIN)).
                addPart("app_version", new StringBody(app_version, ContentType.TEXT_PLAIN)).
                addPart("mcc", new StringBody(mcc, ContentType.TEXT_PLAIN)).
                addPart("file_sign", new StringBody(fileMd5, ContentType.TEXT_PLAIN)).
                addPart("source_app", new StringBody(sourceapp, ContentType.TEXT_PLAIN)).
                addPart("pic", bin).
                setContentType(ContentType.create("image/" + extension)).
                build());

        //4. 删除客户端Accept-Encoding
        Header[] accentHeaders = httpUploadRequest.getHeaders("Accept-Encoding");
        if (accentHeaders != null) {
            for (int i = 0; i < accentHeaders.length; i++) {
                httpUploadRequest.removeHeader(accentHeaders[i]);
            }
        }

        httpUploadRequest.setHeader("Content-Type",
                "multipart/form-data;boundary=" + boundary);

        HttpResponse response = httpClient.execute(httpUploadRequest);

        StatusLine httpStatusLine = response.getStatusLine();
        byte[] outBytes = null;
        if (httpStatusLine == null || httpStatusLine.getStatusCode() != 200) {
            httpClient.shutdownConnections();
        } else {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = entity.getContent();
                ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                if (inputStream != null) {
                    byte[] buffer = new byte[8192];
                    int numRead;
                    while (true) {
                        numRead = inputStream.read(buffer);
                        if (numRead <= 0) {
                            break;
                        }
                        oStream.write(buffer, 0, numRead);
                    }
                    inputStream.close();
                }
                outBytes = oStream.toByteArray();
                oStream.close();
            }
            httpClient.shutdownConnections();

            //5. 解压
            Header zipHeader = response.getFirstHeader("Content-Encoding");
            if (zipHeader != null) {
                outBytes = ZipManager.getInstance(zipHeader.getValue()).decompress(outBytes);
            }
        }
        return outBytes;
    }

    /**
     * Joins the entries with non-null values as key=value pairs, each URL-encoded in the given
     * charset and followed by '&', so the result ends with '&'. Order follows HashMap iteration,
     * not insertion: {lang=en, mcc=310} may give "lang=en&mcc=310&" or "mcc=310&lang=en&".
     */
    private byte[] encodeParameters(Map<String, String> params, String charset) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    encodedParams.append(URLEncoder.encode(entry.getKey(), charset));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), charset));
                    encodedParams.append('&');
                }
            }

            return encodedParams.toString().getBytes(charset);

        } catch (UnsupportedEncodingException uee) {
            // An unknown charset name becomes an unchecked exception. The caller passes utf-8,
            // which Java always supports.
            throw new RuntimeException("Encoding not supported: " + charset, uee);
        }
    }

    /**
     * Creates a client with a 10 s read timeout and a 5 s connect timeout. With doPrepare the
     * request also gets the common headers, an octet-stream Content-Type and Connection: Close,
     * which callers may overwrite afterwards with setHeader.
     */
    public static CustomHttpClient createHttpClient(HttpUriRequest req, boolean doPrepare) {
        CustomHttpClient apiHttpClient = new CustomHttpClient();

        apiHttpClient.applyDefaultParams(SOCKET_TIMEOUT, CONNECT_TIMEOUT);

        if (doPrepare) {
            CustomHttpClient.addCommonHeaders(req);

            req.setHeader("Content-Type", "application/octet-stream");
            req.setHeader("Connection", "Close");
        }

        return apiHttpClient;
    }
}
