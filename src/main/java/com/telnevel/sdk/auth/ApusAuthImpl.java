/*
 * Handles login, logout and token refresh. If an account is already stored, login builds a profile
 * from it, refreshes its token in UserProfileFetchTask and reports through LoginProfileListener.
 * Otherwise it hands off to the account proxy with an AccountLoginCallback. Each notify method
 * posts to a main-looper Handler, so the caller's callback runs on the UI thread. notifySuccess
 * and notifyAbort also destroy the proxy singleton. Logout clears the current user and sends
 * LogoutTask. refurbishToken runs on its own thread and calls its callback from that thread.
 */
package com.telnevel.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanvavik.sdk.im.api.account.AccountApi;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.usercenter.AccountProxyImpl;
import com.lanvavik.usercenter.IAccountProxy;
import com.telnevel.sdk.TelneVelException;
import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.RequestResult;
import com.telnevel.sdk.SdkConfig;
import com.telnevel.sdk.UserProfile;
import com.telnevel.sdk.exception.SdkNotInitializedException;
import com.telnevel.sdk.util.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ApusAuthImpl implements Authable {
  private static String TAG = "TelneVelSdk.ApusAuth";

  /**
   * Bound to the main looper, so every notify method delivers its callback on the main thread,
   * whatever thread reports the result.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());

  public final void login(Context context, String loginStr, final AuthCallBack callBack) {
    ApusAccountManager.Account account = ApusAccountManager.Account.getCurrentAccount(context);
    // A stored account skips the account proxy entirely and goes straight to the token refresh.
    if (null != account) {
      UserProfile userProfile = UserProfileHelper.profileFromAccount(account);
      UserProfileFetchTask fetchTask = new UserProfileFetchTask();
      fetchTask.setListener(new LoginProfileListener(this, callBack));
      fetchTask.execute(new UserProfile[] {userProfile});
    } else {
      // The parsed value is not kept. A JSONException is only printed, and login goes on with the
      // same string either way.
      if (loginStr != null) {
        final JSONTokener jsonParser = new JSONTokener(loginStr);
        try {
          jsonParser.nextValue();
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      // The proxy is a singleton, and its result returns through AccountLoginCallback.
      getAccountProxy().login(context, loginStr, new AccountLoginCallback(this, callBack));

    }
  }

  private static IAccountProxy getAccountProxy() {
    return AccountProxyImpl.getInstance();
  }

  private void destroyAccountProxy() {
    AccountProxyImpl.getInstance().destory();
  }

  /**
   * The destroy at the end runs at once on the calling thread, so it completes before the posted
   * onSuccess runs.
   */
  protected void notifySuccess(AuthCallBack callBack, UserProfile userProfile) {
    if (callBack != null) {
      final AuthCallBack callBacktemp = callBack;
      final UserProfile temp = userProfile;
      mHandler.post(new Runnable() {

        @Override
        public void run() {
          callBacktemp.onSuccess(temp);
        }
      });
    }
    destroyAccountProxy();
  }

  protected void notifyAbort(AuthCallBack callBack) {
    if (callBack != null) {
      final AuthCallBack callBacktemp = callBack;
      mHandler.post(new Runnable() {

        @Override
        public void run() {
          callBacktemp.onAbort();
        }
      });
    }
    destroyAccountProxy();
  }



  /**
   * Unlike notifySuccess and notifyAbort, this leaves the account proxy alive.
   */
  protected void notifyFailure(AuthCallBack callBack, Throwable te, int errorCode, String msg) {
    if (callBack != null) {
      final AuthCallBack callBacktemp = callBack;
      final Throwable temp = te;
      final int temp1 = errorCode;
      final String temp2 = msg;
      mHandler.post(new Runnable() {

        @Override
        public void run() {
          callBacktemp.onFailure(temp, temp1, temp2);
        }
      });
    }
  }

  protected void notifyLogout(AuthCallBack callBack) {
    if (callBack != null) {
      final AuthCallBack callBacktemp = callBack;
      mHandler.post(new Runnable() {

        @Override
        public void run() {
          callBacktemp.onLogout();
        }
      });
    }
  }

  /**
   * Posts the same onAbort as notifyAbort but does not destroy the account proxy.
   */
  protected void notifyCancelled(AuthCallBack callBack) {
    if (callBack != null) {
      final AuthCallBack callBacktemp = callBack;
      mHandler.post(new Runnable() {

        @Override
        public void run() {
          callBacktemp.onAbort();
        }
      });
    }
  }

  /**
   * Codes -100, -101 and -102 each get their own log tag, and any other code goes to
   * ERROR_DEFAULT. For example, -101 with a null message logs tag ERROR_NET and text "msgnull".
   * Only -100 puts a colon after "msg".
   */
  protected static void logError(int loginCode, String msg) {
    switch (loginCode) {
      case -100:
        Log.e("ERROR_AUTHORIZATION", "msg:" + msg);
        break;

      case -101:
        Log.e("ERROR_NET", "msg" + msg);
        break;

      case -102:
        Log.e("ERROR_OTHER", "msg" + msg);
        break;

      default:
        Log.e("ERROR_DEFAULT", "msg" + msg);
        break;
    }
  }

  /**
   * With no current user, only the local account logout runs, and callBack.onLogout is called
   * directly on the caller's thread. That path needs a non-null callBack. With a user, the server
   * logout request is sent as well.
   */
  public final void logout(Context context, final AuthCallBack callBack) {
    final ApusAuthImpl impl = this;

    UserProfile user = AuthManager.getCurrentUser();
    if (user == null) {
      AccountApi api = new AccountApi(context);
      api.onLogout();
      callBack.onLogout();
    } else {
      // The bundle is built while the user is still set, so it carries token, id, open_id and
      // clientType.
      Bundle params = buildCommonBundle();
      // The user is cleared before the request, so getCurrentUser returns null while the logout is
      // in flight.
      AuthManager.setCurrentUser(null);
      AccountApi api = new AccountApi(context);
      api.onLogout();

      // Passes each outcome to the notify methods, so the caller hears on the main thread. Both
      // success and logout reach the caller as onLogout.
      AuthCallBack callback = new AuthCallBack() {

        @Override
        public void onSuccess(UserProfile userProfile) {
          impl.notifyLogout(callBack);
        }

        private void logoutDone() {
          impl.notifyLogout(callBack);
        }

        @Override
        public void onAbort() {
          impl.notifyCancelled(callBack);
        }

        @Override
        public void onFailure(Throwable throwable, int errorCode, String msg) {
          impl.notifyFailure(callBack, throwable, errorCode, msg);
        }

        @Override
        public void onLogout() {
          impl.notifyLogout(callBack);
        }
      };

      LogoutTask newTask = new LogoutTask();
      // LogoutTask.handleResult calls this wrapper's onLogout and then clears the current user
      // again.
      newTask.execute(context, params, callback);
    }


  }

  /**
   * androidId, clientId, app_id and apusCommonParams are always set. The user fields are added
   * only when a current user exists. clientType is "1" for ORIGIN_APUS and "2" for any other
   * origin.
   */
  private static Bundle buildCommonBundle() {
    Bundle params = new Bundle();
    TelneVelSdk sdk = TelneVelSdk.getInstance();
    SdkConfig config = sdk.getConfig();

    params.putString("androidId", config.getAndroidId());
    params.putString("clientId", config.getClientId());
    params.putString("app_id", config.getAppId());
    UserProfile profile = AuthManager.getCurrentUser();
    if (profile != null) {
      if (profile.getUserOrigin() == UserProfile.ORIGIN_APUS) {
        params.putString("clientType", "1");
      } else {
        params.putString("clientType", "2");
      }
      params.putString("token", profile.getToken());
      params.putString("id", profile.getId());
      params.putString("open_id", profile.getOpenId());
    }
    String ac = sdk.getEncodedCommonParamters(sdk.getApplicationContext());
    params.putString("apusCommonParams", ac);
    return params;
  }

  @Override
  public void refurbishToken(final Context context, final RequestCallBack callBack) {
    final UserProfile profile = AuthManager.getCurrentUser();
    // With no user, the failure (-18) is reported synchronously on the caller's thread, and no
    // thread is started.
    if (profile == null) {
      callBack.onFailure(new SdkNotInitializedException(), -18, "Please LOGIN the SDK before any further action.");
      return;
    }
    // Every callback from here on runs on this worker thread, not the main thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        TelneVelSdk sdk = TelneVelSdk.getInstance();
        // If getInstance returns null, the thread ends without calling the callback at all.
        if (sdk != null) {
          String responseStr;
          Bundle params = new Bundle();
          params.putString("token", profile.getToken());
          params.putString("userId", profile.getId());
          params.putString("app_id", TelneVelSdk.getInstance().getApplicationId());

          String ac = sdk.getCommonParamters(context);
          String tra = "";
          try {
            // UTF-8 is a charset every Java platform must support, so this encode is not expected
            // to throw.
            tra = URLEncoder.encode(ac, "utf-8");
          } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
          }
          params.putString("apusCommonParams", tra);

          String path = UserProfileHelper.buildAuthUrl();
          try {
            String response = HttpUtil.doPost(path, params);
            responseStr = response;
          } catch (Exception e3) {
            // A network or HTTP error is reported with code -21 and the exception text as the
            // message.
            callBack.onFailure(e3, -21, e3.toString());
            return;
          }


          JSONObject jsonObject;
          try {
            jsonObject = new JSONObject(responseStr);
            int ret = jsonObject.optInt("ret");
            String msg = jsonObject.optString("msg");

            // optInt returns 0 when "ret" is missing, so a response without it takes this branch.
            // If "data" is then not an object, getJSONObject throws and the -21 JSON failure is
            // reported.
            if (ret == 0) {
              String data = jsonObject.optString("data");
              RequestResult rst = new RequestResult(ret, msg, data);

              JSONObject jdata = jsonObject.getJSONObject("data");

              int time = jdata.getInt("overTime");
              // overTime is in seconds. For example, 7200 gives now + 7,200,000 ms, which is two
              // hours. Multiplying by 1000L does the math in long, so large values don't overflow
              // int.
              long expires = new Date().getTime() + time * 1000L;
              Date expirationdDate = new Date(expires);

              profile.setTokenExpiration(expirationdDate);
              callBack.onSuccess(rst);
            } else {
              callBack.onFailure(new TelneVelException(responseStr), -21, msg);
            }

          } catch (JSONException e4) {
            e4.printStackTrace();
            // The exception carries both the parse error and the raw response, for diagnosis.
            callBack.onFailure(new TelneVelException(e4.toString() + ":" + responseStr),
                -21, e4.toString());
          }


        }
      }
    }).start();
  }

}
