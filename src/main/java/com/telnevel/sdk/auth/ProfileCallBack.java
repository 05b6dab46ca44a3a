/*
 * Callback that receives a UserProfile on success, with no extra methods.
 */
package com.telnevel.sdk.auth;

import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.UserProfile;

public interface ProfileCallBack extends ICallBack<UserProfile> {
}
