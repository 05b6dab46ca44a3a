/*
 * Completes the registration login path. It reports the refreshed profile through the ApusAuthImpl
 * reached via the AccountLoginCallback and records it as the current user. It also holds static
 * helpers that send a text SMS through the default SmsManager. If the SIM is not ready, they show
 * a toast giving the number and text instead.
 */
package com.telnevel.sdk.auth;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.telnevel.sdk.UserProfile;

public class RegisterProfileListener implements UserProfileFetchTask.ProfileCompleteListener {
  private AccountLoginCallback loginCallback;
  private AuthCallBack callBack;

  RegisterProfileListener(AccountLoginCallback loginCallback,
      AuthCallBack callBack) {
    this.loginCallback = loginCallback;
    this.callBack = callBack;
  }

  public RegisterProfileListener() {
    super();
  }

  // the pending intents are not passed on to the SmsManager
  public static void sendSms(String destinationAddress, String text, PendingIntent sentIntent,
      PendingIntent deliverIntent) {
    SmsManager localSmsManager = SmsManager.getDefault();
    // A null service-center address makes SmsManager use the device default. Sending requires the
    // SEND_SMS permission.
    String scAddress = null;
    localSmsManager.sendTextMessage(destinationAddress, scAddress, text, null, null);
  }

  private static void sendSmsSimple(String destinationAddress, String text) {
    PendingIntent sentIntent = null;
    PendingIntent deliverIntent = null;
    sendSms(destinationAddress, text, sentIntent, deliverIntent);
  }

  public static void showSimToastOrSend(Context context, String phoneNumber, String text) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    // Any SIM state other than READY, such as absent, locked or unknown, shows the toast instead
    // of sending.
    if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
      Toast.makeText(context, "SIM not detected!please send：" + text + " to " + phoneNumber,
          Toast.LENGTH_LONG).show();
    } else {
      PendingIntent sentIntent = null;
      PendingIntent deliverIntent = null;
      sendSms(phoneNumber, text, sentIntent, deliverIntent);
    }
  }

  @Override
  public void onUserProfileComplete(UserProfile userProfile) {
    // notifySuccess posts the callback and destroys the proxy. The current user is set next,
    // before the posted callback runs.
    this.loginCallback.auth.notifySuccess(this.callBack, userProfile);
    AuthManager.setCurrentUser(userProfile);
  }
}
