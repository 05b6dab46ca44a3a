/*
 * Builds a browser-style user agent once from the Android release, default locale, device model
 * and build ID, then caches it; it is synchronized so concurrent first callers build it only once.
 */
package unnamed;

import android.os.Build;

import java.util.Locale;

public final class UserAgentProvider {
    private static String userAgent = null;

    public static synchronized String getUserAgent() {
        // Locale and device values are read only on the first call, so a later locale change is
        // not reflected.
        if (userAgent != null) return userAgent;
        final StringBuilder result = new StringBuilder("Mozilla/5.0");
        result.append(" (Linux; Android ");
        final String version = Build.VERSION.RELEASE;
        // An empty release falls back to "1.0"; an empty model appends nothing, leaving "; Build/"
        // after the locale.
        if (version.length() > 0) {
            result.append(version);
        } else {
            result.append("1.0");
        }
        result.append("; ");
        final Locale locale = Locale.getDefault();
        result.append(locale.toString());

        result.append("; ");
        final String model = Build.MODEL;
        if (model.length() > 0) {
            result.append(model);
        }
        final String id = Build.ID;
        result.append(" Build/");
        result.append(id);
        final String PRO = "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36";
        result.append(") ");
        result.append(PRO);
        userAgent = filterPrintable(result.toString());
        return userAgent;
    }

    /**
     * Keeps only ASCII 32 to 126, so a model "Café" becomes "Caf".
     */
    private static String filterPrintable(final String input) {
        final StringBuilder result = new StringBuilder();
        for(int index = 0; index < input.length(); index++) {
            final char chr = input.charAt(index);
            if (chr >= 32 && chr <= 126) {  //' ' ~ '~'
                result.append(chr);
            }
        }
        return result.toString();
    }
}
