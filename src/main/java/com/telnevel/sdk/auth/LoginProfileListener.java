/*
 * Completes the stored-account login path. After the token refresh, it reports the profile through
 * ApusAuthImpl.notifySuccess and records it as the current user.
 */
package com.telnevel.sdk.auth;

import android.content.Context;

import com.telnevel.sdk.UserProfile;

import org.obvabex.common.utils.ApkRegisterUtils;

public class LoginProfileListener implements UserProfileFetchTask.ProfileCompleteListener {
  private ApusAuthImpl auth;
  private AuthCallBack callBack;

  LoginProfileListener(ApusAuthImpl auth, AuthCallBack callBack) {
    this.auth = auth;
    this.callBack = callBack;
  }

  public LoginProfileListener() {
    super();
  }

  private static String channelIdFor(Context ctx) {
    return ApkRegisterUtils.getChannelId(ctx);
  }


  private static String clientIdFor(Context context, String clientId) {
    return ApkRegisterUtils.getClientId(context, clientId);
  }

  @Override
  public final void onUserProfileComplete(UserProfile profile) {
    // This runs from onPostExecute on the main thread, so the posted onSuccess runs only after
    // this method returns. By then the current user is already set.
    this.auth.notifySuccess(this.callBack, profile);
    AuthManager.setCurrentUser(profile);
  }
}
