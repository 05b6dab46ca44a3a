package org.obvabex.common.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import unnamed.PrefsUtil;

/**
 * Keeps the channel id, client id and Play referrer data in preferences under short fixed keys.
 * Changing a key orphans values already saved on installed devices.
 */
public class ApkRegisterUtils {

	private static final String TAG = "ApkRegisterUtils";

	private static final String SP_KEY_CHANNEL_ID = "m_s_p";

	private static final String SP_KEY_CLIENT_ID = "r_cl_i";
	
	private static final String SP_KEY_GP_URL = "gp_url";
	
	// -------------------------------------------------------------------------------
	// -----------------------apk Register channel manager
	// ---------------------------------------

	/**
	 * Returns the stored channel id. If none is stored yet, it is read from the
	 * bundled "pid" asset and saved.
	 * 
	 * @param context
	 * @return the channel id, or null if none could be found
	 */
	public static String getChannelId(Context context) {
		String channelId = PrefsUtil.getString(context, SP_KEY_CHANNEL_ID,
				null);

		if (TextUtils.isEmpty(channelId)) {
			// Double-checked lock. The second read inside the lock picks up a value stored by a
			// thread that got there first, so concurrent first callers read the asset and write
			// the preference only once.
			synchronized (ApkRegisterUtils.class) {
				channelId = PrefsUtil.getString(context, SP_KEY_CHANNEL_ID,
						null);
				if (TextUtils.isEmpty(channelId)) {
					// If the asset is missing or unreadable this stores null, so the next call
					// finds nothing and tries the asset again.
					channelId = getPackageChannelId(context);
					PrefsUtil.putString(context, SP_KEY_CHANNEL_ID, channelId);
				}
			}
		}

		return channelId;
	}

	public static final void saveChannelId(Context context,
			String newChannelId) {
			PrefsUtil.putString(context, SP_KEY_CHANNEL_ID, newChannelId);
	}

	// -------------------------------------------------------------------------------
	// -----------------------apk Register clientId manager
	// -------------------------------------

	public static final String getClientId(Context context,
			String defClientId) {
			// defClientId is returned only when no client id has been stored.
			return PrefsUtil.getString(context, SP_KEY_CLIENT_ID,
					defClientId);
	}

	public static final void saveClientId(Context context, String clientId) {
			PrefsUtil.putString(context, SP_KEY_CLIENT_ID, clientId);
	}

	/**
	 * 判断主程序是否有注册。<br>
	 * return true 代表没有注册过。return false代表注册过。
	 * 
	 * @param context
	 * @return boolean true 代表没有注册过。return false代表注册过。
	 */
	public static boolean shouldRegister(Context context) {
		// An empty stored string counts as not registered, the same as no value at all.
		String clientId = PrefsUtil.getString(context, SP_KEY_CLIENT_ID, null);
		if(TextUtils.isEmpty(clientId)) {
			return true;
		}
		return false;
	}
	
	public static final void saveGooglePlayReferrerData(Context context, String data) {
			PrefsUtil.putString(context, SP_KEY_GP_URL, data);
	}
	
	public static final String getGooglePlayReferrerData(Context context) {
			return PrefsUtil.getString(context, SP_KEY_GP_URL, null);
	}


	// -------------------------------private
	// methods--------------------------------------------------------------------

	private static String getPackageChannelId(Context context) {
		String pid = null;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(context.getAssets()
					.open("pid")));
			// Only the first line of the asset is used. Any failure to open or read it yields null
			// rather than an exception.
			pid = in.readLine();
		} catch (Exception e) {
		} finally {
			Libs.closeIO(in);
		}
		return pid;
	}
}
