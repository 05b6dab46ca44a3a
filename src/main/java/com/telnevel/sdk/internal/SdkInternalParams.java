/*
 * Keeps the SDK's server addresses in static fields that setAuthUrl and setPayUrl overwrite and
 * the getters read, so the auth url has to be set before urls are built or checked. Until then
 * scheme and host are null and validateUrl rejects every url. getBasePath starts and ends with a
 * slash, and getPayPath is relative to it, so base path plus pay path plus an action name forms a
 * full path.
 */
package com.telnevel.sdk.internal;

import com.telnevel.sdk.exception.ValidationException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Server addresses of the SDK. The scheme, host and base path come from the "auth_url" setting;
 * the pay path is the part of "pay_url" under that base path. The other paths are fixed below it.
 */
public final class SdkInternalParams {

    private static final String API_PATH = "api/";
    private static final String WEB_PATH = "web/";
    private static final String AUTH_PATH = "auth/";
    private static final String LOGIN_PATH = "login";
    private static final String LOGOUT_PATH = "logout";
    private static final String PROFILE_PATH = "profile";
    private static final String USER_TOKEN_PATH = "usertoken";
    private static final String REFRESH_TOKEN_PATH = "refreshtoken";
    private static final String QUERY_ORDER_ACTION = "query_order";

    /**
     * Both stay null until setAuthUrl runs; host is the raw authority, so it keeps any port or
     * user info.
     */
    private static String scheme;
    private static String host;
    private static String basePath = "/";
    private static String payPath = "pay/";

    private SdkInternalParams() {
    }

    /**
     * A null url leaves the current values.
     */
    public static void setAuthUrl(String url) throws URISyntaxException {
        if (url == null) {
            return;
        }
        URI uri = new URI(url);
        scheme = uri.getScheme();
        host = uri.getRawAuthority();
        basePath = withSlashes(uri.getRawPath());
    }

    /**
     * A null url leaves the current pay path.
     */
    public static void setPayUrl(String url) throws URISyntaxException {
        if (url == null) {
            return;
        }
        String path = withSlashes(new URI(url).getRawPath());
        payPath = path.startsWith(basePath) ? path.substring(basePath.length()) : path.substring(1);
    }

    /**
     * Makes a path begin and end with a slash: null or empty gives /, and pay gives /pay/.
     */
    private static String withSlashes(String path) {
        if (path == null || path.length() == 0) {
            return "/";
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Only pages on the configured host (and scheme) may be opened.
     */
    public static void validateUrl(String url) throws ValidationException {
        try {
            URI uri = new URI(url);
            // Scheme and host are compared case-insensitively and the path is ignored; a relative
            // url has no authority, so it fails the check.
            if (host != null && host.equalsIgnoreCase(uri.getRawAuthority())
                    && scheme != null && scheme.equalsIgnoreCase(uri.getScheme())) {
                return;
            }
        } catch (URISyntaxException e) {
            throw new ValidationException("Invalid url: " + url, e);
        }
        throw new ValidationException("Url not allowed: " + url);
    }

    public static String getScheme() {
        return scheme;
    }

    public static String getHost() {
        return host;
    }

    /**
     * The host the web pages are served from.
     */
    public static String getBaseUrl() {
        return host;
    }

    public static String getBasePath() {
        return basePath;
    }

    public static String getApiPath() {
        return basePath + API_PATH;
    }

    public static String getWebPath() {
        return basePath + WEB_PATH;
    }

    public static String getAuthPath() {
        return AUTH_PATH;
    }

    public static String getLoginPath() {
        return LOGIN_PATH;
    }

    public static String getLogoutPath() {
        return LOGOUT_PATH;
    }

    public static String getProfilePath() {
        return PROFILE_PATH;
    }

    public static String getUserTokenPath() {
        return USER_TOKEN_PATH;
    }

    public static String getRefreshTokenPath() {
        return REFRESH_TOKEN_PATH;
    }

    public static String getPayPath() {
        return payPath;
    }

    public static String getQueryOrderAction() {
        return QUERY_ORDER_ACTION;
    }
}
