/*
 * Collects a user name and password, checks their lengths on the device, and logs in through
 * UserApi.loginViaApus. The request carries the device ANDROID_ID plus the client id and source
 * app from the SDK config. On success the returned account is persisted, RESULT_OK is set and the
 * activity finishes. On error a toast is shown and the form stays open for another try. The
 * register link opens ApusSdkRegActivity for a result, and a successful registration there also
 * finishes this screen with RESULT_OK.
 */
package com.lanvavik.sdk.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanvavik.sdk.im.R;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.api.user.UserApi;
import com.lanvavik.usercenter.ui.CommonEditText;

import org.json.JSONObject;

public class ApusSdkLoginActivity extends SDKActivity implements
        View.OnClickListener {

    /**
     * Request code for the registration screen, matched again in onActivityResult.
     */
    public static final int REQ_REG = 1000;
    private CommonEditText etUserName;
    private CommonEditText etPassword;
    private UserApi mUserApi;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apus_login_act);
        initViews();
    }


    private void initViews() {
        etUserName = (CommonEditText) findViewById(R.id.et_username);
        etPassword = (CommonEditText) findViewById(R.id.et_password);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_apus_login).setOnClickListener(this);
        findViewById(R.id.tv_reg).setOnClickListener(this);
        // One UserApi is created per activity and reused for every login attempt.
        mUserApi = new UserApi(getApplicationContext());
        etUserName.getEditText().requestFocus();
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.btn_apus_login) {
            final String deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            final String clientId = SdkManager.getConfig().getClientId();
            // Passed to loginViaApus as is; the registration screen sends the same literal.
            final String keyNeed = "1";
            final String userName = etUserName.getText().toString();
            final String password = etPassword.getText().toString();
            // The user name must be 3 to 64 characters. For example "ab" (length 2) shows the name
            // error and returns before any request is made. An empty value is caught by
            // paramInvalid first.
            if (paramInvalid(userName) || userName.length() < 3 || userName.length() > 64) {
                Toast.makeText(this, getString(R.string.apus_reg_name_err), Toast.LENGTH_SHORT).show();
                return;
            }

            // The password must be 6 to 32 characters, so "12345" (length 5) is rejected.
            if (paramInvalid(password) || password.length() < 6 || password.length() > 32) {
                Toast.makeText(this, getString(R.string.apus_reg_pwd_err), Toast.LENGTH_SHORT).show();
                return;
            }

            final ApusSdkLoginActivity activity = this;
            // The loading dialog is shown only once validation has passed, and both response
            // callbacks dismiss it.
            showLoading(getString(R.string.apus_loading));

            mUserApi.loginViaApus(deviceId,
                    clientId, SdkManager.getConfig().getSourceApp(), keyNeed, userName, password,
                    new UserApi.ApusLoginResponseWrapper(this) {
                        @Override
                        public void onResponseSuccess(final int code, final String msg,
                                                      final ApusAccountManager.Account ret,
                                                      final JSONObject resp,
                                                      final Bundle extra) {
                            // The account is persisted before the result is set, so it is stored
                            // by the time the caller sees RESULT_OK.
                            ret.persist(activity.getApplicationContext(), true);
                            Toast.makeText(mContext, activity.getString(R.string.apus_login_succ)
                                    , Toast.LENGTH_SHORT).show();
                            activity.dismissLoading();
                            activity.setResult(RESULT_OK);
                            activity.finish();
                        }

                        @Override
                        public void onError(final Exception e) {
                            activity.dismissLoading();
                            Toast.makeText(mContext, activity.getString(R.string.apus_login_fail)
                                    , Toast.LENGTH_SHORT).show();
                        }
                    });
        } else if (v.getId() == R.id.tv_reg) {
            final Intent intent = new Intent(this, ApusSdkRegActivity.class);
            startActivityForResult(intent, REQ_REG);
        } else if (v.getId() == R.id.back) {
            finish();
        }
    }

    /**
     * Returns true as soon as any argument is null or empty according to TextUtils.isEmpty. With
     * no arguments it returns false. Callers here pass one string at a time.
     */
    private boolean paramInvalid(final String... strs) {
        boolean invalid = false;
        for (final String str : strs) {
            if (TextUtils.isEmpty(str)) {
                invalid = true;
                break;
            }
        }
        return invalid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the registration request is handled. If registration is cancelled, the login screen
        // stays open.
        switch (requestCode) {
            case REQ_REG:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }
}
