/*
 * A registration form for user name, nickname, password and password confirmation. The fields are
 * checked in that order, and the first failing check shows its own toast and stops. The values
 * then go to UserApi.registerViaApus along with the device ANDROID_ID and the client id and source
 * app. On success the new account is persisted and RESULT_OK is returned, which makes
 * ApusSdkLoginActivity finish as well, and this activity finishes. On error a toast with the
 * exception text appears and the form stays open.
 */
package com.lanvavik.sdk.im.activity;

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

public class ApusSdkRegActivity extends SDKActivity implements
        View.OnClickListener {

    private CommonEditText etUserName;
    private CommonEditText etPassword;
    private CommonEditText etPassword2;
    private CommonEditText etNick;
    private UserApi mUserApi;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apus_reg_act);
        initViews();
    }

    private void initViews() {
        etUserName = (CommonEditText) findViewById(R.id.et_username);
        etPassword = (CommonEditText) findViewById(R.id.et_password);
        etPassword2 = (CommonEditText) findViewById(R.id.et_password2);
        etNick = (CommonEditText) findViewById(R.id.et_nick);

        findViewById(R.id.btn_apus_login).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        mUserApi = new UserApi(getApplicationContext());
        etUserName.getEditText().requestFocus();
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.btn_apus_login) {
            final String deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            final String clientId = SdkManager.getConfig().getClientId();
            // Sent as is to registerViaApus, the same literal the login screen uses.
            final String keyNeed = "1";
            final String userName = etUserName.getText().toString();
            final String password = etPassword.getText().toString();
            final String password2 = etPassword2.getText().toString();
            final String nick = etNick.getText().toString();
            // The user name must be 3 to 64 characters; empty input is rejected by paramInvalid
            // before its length is read.
            if (paramInvalid(userName) || userName.length() < 3 || userName.length() > 64) {
                Toast.makeText(this, getString(R.string.apus_reg_name_err), Toast.LENGTH_SHORT).show();
                return;
            }

            // The nickname has the same 3 to 64 bounds as the user name but its own error message.
            if (paramInvalid(nick) || nick.length() < 3 || nick.length() > 64) {
                Toast.makeText(this, getString(R.string.apus_reg_nick_err), Toast.LENGTH_SHORT).show();
                return;
            }

            // The password must be 6 to 32 characters.
            if (paramInvalid(password) || password.length() < 6 || password.length() > 32) {
                Toast.makeText(this, getString(R.string.apus_reg_pwd_err), Toast.LENGTH_SHORT).show();
                return;
            }
            // The confirmation must match exactly and case-sensitively. For example "secret1"
            // against "Secret1" fails. Its length needs no separate check because it must equal
            // the already checked password.
            if (paramInvalid(password2) || !password2.equals(password)) {
                Toast.makeText(this, getString(R.string.apus_reg_pwd2_err), Toast.LENGTH_SHORT).show();
                return;
            }
            final ApusSdkRegActivity activity = this;
            showLoading(getString(R.string.apus_loading));

            // Both the password and its confirmation are sent along with the nickname.
            mUserApi.registerViaApus(deviceId,
                    clientId, SdkManager.getConfig().getSourceApp(), keyNeed, userName, password,
                    password2, nick,
                    new UserApi.ApusRegisterResponseWrapper(this) {
                        @Override
                        public void onResponseSuccess(final int code, final String msg,
                                                      final ApusAccountManager.Account ret,
                                                      final JSONObject resp,
                                                      final Bundle extra) {
                            ret.persist(activity.getApplicationContext(), true);
                            Toast.makeText(mContext, activity.getString(R.string.apus_reg_succ)
                                    , Toast.LENGTH_SHORT).show();
                            activity.dismissLoading();
                            // ApusSdkLoginActivity receives this under REQ_REG and finishes too.
                            activity.setResult(RESULT_OK);
                            activity.finish();
                        }

                        @Override
                        public void onError(final Exception e) {
                            activity.dismissLoading();
                            // The exception's toString is appended to the failure message.
                            Toast.makeText(mContext, activity.getString(R.string.apus_reg_fail)
                                    + e, Toast.LENGTH_SHORT).show();
                        }
                    });
        } else if (v.getId() == R.id.back) {
            finish();
        }
    }

    /**
     * Same check as the login screen: true if any argument is null or empty, false for none.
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
}
