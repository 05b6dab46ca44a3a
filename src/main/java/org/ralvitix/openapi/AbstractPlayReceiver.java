/*
 * Handles an install-referrer broadcast by storing the first referrer and turning its query-style
 * parameters into channel information. parseData splits the referrer into key-value pairs, and a
 * prefix picks one of three parsers, each of which hands fields to GuluUtils.saveChannelInfo. A
 * subclass hook also runs for the "af_tranid" format. Once a referrer is cached, later broadcasts
 * change nothing, and after the first one, registration is forced through GuruLibLoader.
 */
package org.ralvitix.openapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.ralvitix.GuruLibLoader;
import org.obvabex.common.utils.ApkRegisterUtils;

import unnamed.GuluUtils;

public abstract class AbstractPlayReceiver extends BroadcastReceiver {
	private static final String TAG = "AbstractPlayReceiver";
	private static final boolean DEBUG = true;
	private static final boolean LOG = DEBUG && false;
	private static final String APPSFLYER_ID = "appsflyer";
	private static final String PARAM_ID = "id";
	private static final String PARAM_SUBID = "subid";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			// Broadcasts without a "referrer" extra are ignored.
			String referrer = intent.getStringExtra("referrer");
			if (referrer != null) {
				context = context.getApplicationContext();
				String cachedData = ApkRegisterUtils.getGooglePlayReferrerData(context);
				// Only the first referrer is processed; once the cached data is non-empty, later
				// referrers are ignored.
				if (TextUtils.isEmpty(cachedData)) {
					// save new data.
					ApkRegisterUtils.saveGooglePlayReferrerData(context, referrer);
					// This is a plain prefix test, so any referrer beginning with "id", such as
					// "id=12&subid=3", takes this branch.
					if (referrer.startsWith(PARAM_ID)) {
						processNativeChannel(context, referrer);
					} else if (referrer.startsWith("af_tranid")) {
						processAppsFlyer(intent, context, referrer);
					} else if (referrer.startsWith("utm_")) {
						processGoogleAnalytics(context, referrer);
					}
					// Runs for every first referrer, whether or not a parser matched.
					onManualDoRegisterApp();
				}
			}
		}

	}

	/**
	 * Subclasses can override this to change how registration is triggered after a referrer is
	 * stored; nothing happens if the loader has no instance.
	 */
	protected void onManualDoRegisterApp() {
		// force post register.
		GuruLibLoader guruLibLoader = GuruLibLoader.getInstance();
		if (guruLibLoader != null) {
			guruLibLoader.mGuruLibOperator.manualDoRegisterApp(true);
		}
	}

	private void processAppsFlyer(Intent intent, Context context, String referrer) {
		Log.v(TAG, "parse from af_trainid."); //AppFlyer 的渠道格式。
		HashMap<String, String> parseData = parseData(referrer);
		// A missing key gives null, which is joined as text, so a referrer without pid yields
		// "appsflyer|null".
		String mediaSource = parseData.get("pid");
		Log.i(TAG, "pid = " + mediaSource);

		String campaign = parseData.get("c");
		Log.i(TAG, "campaign = " + campaign);

		String afSiteid = parseData.get("af_siteid");
		Log.i(TAG, "siteid = " + afSiteid);

		String advId = parseData.get("advertising_id");
		Log.i(TAG, "advId = " + advId);

		String afClickid = parseData.get("clickid");
		Log.i(TAG, "clickid = " + afClickid);
		try {
			GuluUtils.saveChannelInfo(context, "appsflyer|" + mediaSource, campaign, afSiteid, advId, afClickid);
			// The subclass hook runs only after the channel info is saved without throwing.
			onProcessAppsFlyer(intent, context, referrer);
		} catch (Exception e) {
			Log.e(TAG, "AppsFlyerLib  exception.", e);
		}
	}

	protected abstract void  onProcessAppsFlyer(Intent intent, Context context, String referrer);

	/**
	 * 采用原生的渠道来源； id = &subid = ；CPD 就采用官方提供的格式是You can add multiple parameters to the referrer string, examples:
	 https://play.google.com/store/apps/details?id=my_app_id&referrer=your_custom_string
	 https://play.google.com/store/apps/details?id=my_app_id&referrer=an_id%3D12345%26a_cust_param%3Dpassed%2520in%2520url*/
	private void processNativeChannel(Context context, String referrer) {
		Log.d(TAG, "referrer receive: " + referrer);
		HashMap<String, String> parseData = parseData(referrer);
		try {
			String channelId = parseData.get(PARAM_ID);
			Log.d(TAG, "channel id: " + channelId);

			String subide = parseData.get(PARAM_SUBID);
			Log.d(TAG, "sub channel id: " + subide);

			// The channel id fills the first slot and subid the third; the other slots are null.
			GuluUtils.saveChannelInfo(context, channelId, null, subide, null, null);
		} catch (Exception e) {
			Log.e(TAG, "parse channel id error.", e);
		}
	}

	private void processGoogleAnalytics(Context context, String referrer) {
		//utm_source=AAA&utm_campaign=campaign&

		Log.d(TAG, "Google Analytics receive: " + referrer);
		HashMap<String, String> parseData = parseData(referrer);
		try {
			String utm_source = parseData.get("utm_source");
			Log.d(TAG, "utm_source: " + utm_source);

			String utm_campaign = parseData.get("utm_campaign");
			Log.d(TAG, "utm_campaign: " + utm_campaign);

			String utm_medium = parseData.get("utm_medium");
			Log.d(TAG, "utm_medium: " + utm_medium);

			String utm_term = parseData.get("utm_term");
			Log.d(TAG, "utm_term: " + utm_term);

			String utm_content = parseData.get("utm_content");
			Log.d(TAG, "utm_content: " + utm_content);

			// The five utm fields are passed in this slot order, and any absent field is null.
			GuluUtils.saveChannelInfo(context, utm_source, utm_campaign, utm_medium, utm_term, utm_content);
		} catch (Exception e) {
			Log.e(TAG, "parse channel id error.", e);
		}
	}

	private HashMap<String, String> parseData(String referrer) {
		//You can add multiple parameters to the referrer string, examples:
		/*
		 * https://play.google.com/store/apps/details?id=my_app_id&referrer=your_custom_string
			https://play.google.com/store/apps/details?id=my_app_id&referrer=an_id%3D12345%26a_cust_param%3Dpassed%2520in%2520url
		 */
		HashMap<String, String> data = new HashMap<String, String>();
		// Example: "id=12&subid=3&x&a=b=c" yields {id=12, subid=3}. Pieces without exactly one '='
		// are dropped, values are not URL-decoded, and a repeated key keeps its last value.
		String[] parts = referrer.split("&");
		if (parts != null) {
			for (String part : parts) {
				String[] kv = part.split("=");
				if (kv != null && kv.length == 2) {
					data.put(kv[0], kv[1]);
				}
			}
		} else {
			Log.e(TAG, "Invalid data = " + referrer);
		}
		return data;
	}

	private void dumpIntent(Intent i) {
		Log.i(TAG, i.toString());
		Bundle bundle = i.getExtras();
		if (bundle != null) {
			// Logs each extra as key -> value, writing "null" for null values.
			Set<String> keys = ((Bundle) bundle.clone()).keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				Object value = bundle.get(key);
				if (value != null) {
					Log.i(TAG, key + " -> " + value);
				} else {
					// dump null value.
					Log.i(TAG, key + " -> null");
				}
			}
		}
	}

}
