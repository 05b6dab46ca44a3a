/*
 * Two private static wrappers that read the client id for a package and the channel id through
 * ApkRegisterUtils, passing arguments and results through unchanged.
 */
package com.telnevel.sdk.guru;

import android.content.Context;

import org.obvabex.common.utils.ApkRegisterUtils;

public final class RegisterIdUtils {

    private static String getClientId(Context context, String packageName) {
        return ApkRegisterUtils.getClientId(context, packageName);
    }

    private static String getChannel(Context context) {
        return ApkRegisterUtils.getChannelId(context);
    }
}
