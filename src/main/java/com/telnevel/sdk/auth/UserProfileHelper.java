/*
 * Builds API URLs from SdkInternalParams and converts between UserProfile, stored accounts and
 * account JSON. refreshProfileToken posts the profile's fields to the user-token endpoint,
 * retrying on error. It writes id, token, bind and expiry back into the same object it was given.
 * The JSON mappers copy the account field names onto a profile.
 */
package com.telnevel.sdk.auth;

import android.os.Bundle;

import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.UserProfile;
import com.telnevel.sdk.internal.SdkInternalParams;
import com.telnevel.sdk.util.HttpUtil;
import com.telnevel.sdk.util.Utility;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * @desc UserProfile相关的业务封装
 *
 */
public final class UserProfileHelper {
	private static String sCachedUrl;

	private static String buildPostUrl() {
		return Utility.buildUri(SdkInternalParams.getScheme(), SdkInternalParams.getHost(),
				SdkInternalParams.getApiPath() + SdkInternalParams.getUserTokenPath(), null).toString();
	}

	private static String buildUrlWithParams(Bundle params) {
		return Utility.buildUri(SdkInternalParams.getScheme(), SdkInternalParams.getHost(),
				SdkInternalParams.getApiPath() + SdkInternalParams.getUserTokenPath(), params) .toString();
	}

	/**
	 * 返回授权路径
	 * @return 授权路径
	 */
	public static String buildAuthUrl() {
		// Uses the refresh-token path. refurbishToken in ApusAuthImpl posts to this URL.
		return Utility.buildUri(SdkInternalParams.getScheme(), SdkInternalParams.getHost(),
				SdkInternalParams.getApiPath() + SdkInternalParams.getRefreshTokenPath(), null)
				.toString();
	}
	
	/**
	 * 
	* @Title: refreshProfileToken 
	* @Description: 刷新Token
	* @param userProfile
	* @return 刷新成功的UserProfile
	 */
	public static UserProfile refreshProfileToken(UserProfile userProfile) {
		// Values are of mixed types: Strings, plus int fields such as typeId and origin.
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("access_token", userProfile.getToken());
		params.put("openId", userProfile.getOpenId());
		params.put("typeId", userProfile.getTypeId());
		params.put("origin", userProfile.getUserOrigin());
		params.put("email", userProfile.getEmail());
		params.put("mobile", userProfile.getMobile());
		params.put("nick", userProfile.getNickName());
		params.put("avatar", userProfile.getAvatar());
		params.put("clientId", userProfile.getClientId());
		TelneVelSdk sdk = TelneVelSdk.getInstance();

		params.put("app_id", sdk.getApplicationId());		
		params.put( "apusCommonParams", sdk.getEncodedCommonParamters(sdk.getApplicationContext()));

		// Same URL as buildPostUrl.
		String url = Utility.buildUri(SdkInternalParams.getScheme(), SdkInternalParams.getHost(),
				SdkInternalParams.getApiPath() + SdkInternalParams.getUserTokenPath(), null).toString();

		int loop = 1;
		JSONObject resObj =null;
		boolean sucess = false;
		String json = null;
		// Makes at most three attempts. After failed attempt n it sleeps n seconds, so three
		// failures wait 1 + 2 + 3 = 6 seconds. It then returns the profile unchanged. This blocks,
		// so callers run it off the main thread.
		while (!sucess && loop < 4) {
			try {
				json = HttpUtil.doPost(url, params);
				sucess = true;
			} catch (final Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(1000 * loop);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				loop++;
				if (loop == 4) {
					return userProfile;
				}
			}
		}
		try {
			resObj = new JSONObject(json);
			// A missing "data" object throws, and the profile comes back unchanged. A missing
			// "token" throws after the id is already set, which leaves the id updated but the
			// other fields untouched.
			final JSONObject json_data = resObj.getJSONObject("data");

			userProfile.setId(Utility.getJSonFieldString(json_data, "id", ""));
			String token = json_data.getString("token");
			userProfile.setToken(Utility.getJSonFieldString(json_data, "token",
					""));
			userProfile.setBind(Utility
					.getJSonFieldInt(json_data, "bind", 0));
			// The key here is "overtime", in seconds, with 0 when absent. For example, 3600 sets
			// the expiry one hour from now, and 0 sets it to now.
			int diff = Utility.getJSonFieldInt(json_data,
					"overtime", 0);

			Date now = new Date();

			long tokenExpire = now.getTime() + diff * 1000L;
			userProfile.setTokenExpiration(new Date(tokenExpire));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return userProfile;

	}

	public static UserProfile profileFromAccount(
			ApusAccountManager.Account account) {

		// When a current user exists, that profile's fields are overwritten rather than a new
		// profile being built.
		UserProfile profile = AuthManager.getCurrentUser();
		if (profile == null) {
			profile = new UserProfile();
		}

		if (account != null) {
			profile.setOpenId(account.mSupaNo);
			profile.setOpenToken(account.mAccessToken);
			profile.setNickName(account.mNickName);
			profile.setEmail(account.mEmail);
			profile.setAvatar(account.mPictureUrl);
			profile.setGender(account.mGender);
			profile.setCountryCode(account.mCountryCode);
			// area is filled from the country code as well.
			profile.setArea(account.mCountryCode);
			profile.setMobile(account.mMobile);

			profile.setUserOrigin(account.mLoginType);
			profile.setTypeId(2);
			profile.setStatus(account.mAccountStatus);
			profile.setClientId(TelneVelSdk.getInstance().getClientId());
		}

		return profile;
	}

	/**
	 * Parse errors are printed, and the profile is returned filled only up to the failing field. A
	 * non-object top-level value fails the cast, and a non-numeric login_type fails parseInt.
	 * Neither of those is caught.
	 */
	public static UserProfile profileFromJson(String jsonStr) {
		UserProfile profile = new UserProfile();
		final JSONTokener jsonParser = new JSONTokener(jsonStr);
		try {
			JSONObject json = (JSONObject) jsonParser.nextValue();
			profile.setOpenId(Utility.getJSonFieldString(json, "supa_no", ""));
			profile.setOpenToken(Utility.getJSonFieldString(json,
					"access_token", ""));
			profile.setNickName(Utility
					.getJSonFieldString(json, "nickname", ""));
			profile.setEmail(Utility.getJSonFieldString(json, "email", ""));
			profile.setAvatar(Utility.getJSonFieldString(json, "upic", ""));
			profile.setGender(Utility.getJSonFieldString(json, "sex", ""));

			profile.setCountryCode(Utility.getJSonFieldString(json,
					"country_code", ""));
			profile.setArea(Utility
					.getJSonFieldString(json, "country_code", ""));
			profile.setMobile(Utility.getJSonFieldString(json, "mobile", ""));
			profile.setStatus(Utility.getJSonFieldInt(json, "ac_status", 0));

			// login_type defaults to "1" when absent.
			profile.setUserOrigin(
					Integer.parseInt(Utility.getJSonFieldString(json, "login_type", "1")));
			profile.setTypeId(2);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return profile;

	}

	/**
	 * Writes into the given profile and returns it. Unlike profileFromJson, it reads "status" and
	 * "utype" and sets no gender, country or area.
	 */
	public static UserProfile applyJsonToProfile(UserProfile profile,
			String jsonStr) {
		final JSONTokener jsonParser = new JSONTokener(jsonStr);
		try {
			JSONObject json = (JSONObject) jsonParser.nextValue();
			profile.setOpenId(Utility.getJSonFieldString(json, "supa_no", ""));
			profile.setOpenToken(Utility.getJSonFieldString(json,
					"access_token", ""));
			profile.setNickName(Utility
					.getJSonFieldString(json, "nickname", ""));
			profile.setEmail(Utility.getJSonFieldString(json, "email", ""));
			profile.setMobile(Utility.getJSonFieldString(json, "mobile", ""));
			profile.setAvatar(Utility.getJSonFieldString(json, "upic", ""));
			profile.setStatus(Utility.getJSonFieldInt(json, "status", 0));
			profile.setUserOrigin(Integer.parseInt(Utility
					.getJSonFieldString(json, "utype", "1")));

			profile.setTypeId(2);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return profile;
	}

	private static UserProfile parseProfileJson(String jsonStr) {
		UserProfile userProfile = new UserProfile();
		applyJsonToProfile(userProfile, jsonStr);
		return userProfile;
	}

	private static String intToString(int userOrigin) {
		return userOrigin + "";
	}
}
