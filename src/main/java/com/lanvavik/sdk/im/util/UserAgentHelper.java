/*
 * Builds a browser-style User-Agent from the Android release, default locale, model and build ID.
 * It keeps only printable ASCII and caches the result, so every later call returns the same
 * string.
 */
package com.lanvavik.sdk.im.util;

import android.os.Build;

import java.util.Locale;

public final class UserAgentHelper {

  private static String cachedUserAgent = null;

  /**
   * Synchronized so that concurrent first calls build and store the string only once. The locale
   * is read only on that first call, so a later locale change is not reflected.
   */
  public static synchronized String getUserAgent() {
    if (cachedUserAgent != null) {
      return cachedUserAgent;
    } else {
      StringBuilder userAgentBuilder = new StringBuilder();
      userAgentBuilder.append("Mozilla/5.0 (");
      userAgentBuilder.append("Linux; ");
      userAgentBuilder.append("Android ");
      String firmwareVersion = Build.VERSION.RELEASE;
      // An empty release is written as "1.0", giving e.g. "Android 1.0; en_US; ".
      if (firmwareVersion.length() > 0) {
        userAgentBuilder.append(firmwareVersion);
      } else {
        userAgentBuilder.append("1.0");
      }
      userAgentBuilder.append("; ");
      userAgentBuilder.append(Locale.getDefault().toString());
      userAgentBuilder.append("; ");

      String model = Build.MODEL;
      if (model.length() > 0) {
        userAgentBuilder.append(model);
      }

      userAgentBuilder.append(" Build/");
      userAgentBuilder.append(Build.ID);
      userAgentBuilder.append(") AppleWebKit/537.36 " +
          "(KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
      cachedUserAgent = filterPrintable(userAgentBuilder.toString());
    }
    
    return cachedUserAgent;
  }

  // Keeps only printable ASCII characters
  private static String filterPrintable(String input) {
    StringBuilder returnedUserAgent = new StringBuilder();
    char ch;
    for (int i = 0; i < input.length(); i++) {
      ch = input.charAt(i);
      // Only space (0x20) through '~' (0x7E) pass, so tabs, newlines and non-ASCII letters such as
      // "é" in a model name are dropped.
      if (ch >= '\u0020' && ch <= '\u007E') {
        returnedUserAgent.append(ch);
      }
    }
    return returnedUserAgent.toString();
  }

}
