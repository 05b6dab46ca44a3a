/*
 * Login callback: profile on success, plus a logout notice.
 */
package com.telnevel.sdk.auth;

import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.UserProfile;

public interface AuthCallBack extends ICallBack<UserProfile> {

    public void onLogout();
}
