/*
 * Turns account-proxy login results into SDK callbacks. A failure is logged and reported, and a
 * cancel is reported as an abort. A registration response is parsed into a profile, its token is
 * refreshed in a background UserProfileFetchTask, and RegisterProfileListener then reports
 * success.
 */
package com.telnevel.sdk.auth;

import com.lanvavik.usercenter.IAccountProxy;
import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.UserProfile;

final class AccountLoginCallback implements IAccountProxy.LoginCallback {
  private final AuthCallBack callBack;
  ApusAuthImpl auth;

  AccountLoginCallback(ApusAuthImpl auth, AuthCallBack callBack) {
    this.auth = auth;
    this.callBack = callBack;
  }

  @Override
  public final void onLoginFailed(int loginCode) {
    // The message is null on every failure path, so the log text ends in "null" and onFailure
    // receives a null message.
    final String msg = null;

    auth.logError(loginCode, msg);
    auth.notifyFailure(callBack, null, loginCode, msg);
  }

  @Override
  public final void onRegisterSuccess(String registerStr) {
    UserProfile userProfile = UserProfileHelper.profileFromJson(registerStr);
    // When the registration JSON gives an empty client id, the SDK-wide client id is used instead.
    if (userProfile.getClientId().length() == 0) {
      userProfile.setClientId(TelneVelSdk.getInstance().getClientId());
    }
    UserProfileFetchTask fetchTask = new UserProfileFetchTask();
    fetchTask.setListener(new RegisterProfileListener(this, this.callBack));
    fetchTask.execute(new UserProfile[] {userProfile});
  }

  @Override
  public final void onLoginCancel() {
    auth.notifyCancelled(this.callBack);
  }
}
