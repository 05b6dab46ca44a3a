/*
 * Hosts a LoginFragment and turns its login callbacks into loading dialogs and into results
 * reported through AccountProxyImpl. On a fresh start it creates the fragment from the device's
 * ANDROID_ID and the configured client id. After recreation it reuses the fragment the fragment
 * manager restored, then attaches a new callback either way. A registered account is reported as
 * success, sets RESULT_OK and finishes the screen. A failure or a back press is reported as fail
 * or cancel.
 */
package com.lanvavik.sdk.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.R;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.fragment.ILoginCallback;
import com.lanvavik.sdk.im.fragment.LoginFragment;
import com.lanvavik.usercenter.AccountProxyImpl;

public class ApusLoginActivity extends SDKActivity implements
		View.OnClickListener {
	private TextView tvLoginText;
	private LoginFragment mLoginFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.apus_login_center_act);

		initViews();

		// Only a fresh start adds the fragment, because on recreation the fragment manager has
		// already restored it and adding again would put a second copy in the container.
		if (null == savedInstanceState) {
			mLoginFragment = LoginFragment.newInstance(
					Settings.Secure.getString(getContentResolver(),
							Settings.Secure.ANDROID_ID), SdkManager.getConfig()
							.getClientId());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment, mLoginFragment).commit();
		} else {
			mLoginFragment = (LoginFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment);
		}

		final ApusLoginActivity activity = this;
		// The callback is set on every creation, restored fragment included, because it captures
		// this particular activity instance.
		mLoginFragment.setLoginCallback(new ILoginCallback() {
			@Override
			public void onLoginFailed(int type) {
				activity.dismissLoading();
				AccountProxyImpl.getInstance().callbackFail(type);
			}

			@Override
			public void onRegisterSuccess(ApusAccountManager.Account account) {
				activity.dismissLoading();
				// A null account is treated as a failed registration: only a toast is shown, the
				// screen stays open and AccountProxyImpl is not called.
				if (null == account) {
					Toast.makeText(activity,
							activity.getString(R.string.register_fail), Toast.LENGTH_SHORT)
							.show();
				} else {
					AccountProxyImpl.getInstance().callbackSuccess(account);
					activity.setResult(RESULT_OK);
					activity.finish();
				}
			}

			@Override
			public void onPreRegister(int type) {
				// Types other than Facebook and Google show no loading dialog at this step.
				if (type == Constants.UTYPE_FACEBOOK) {
					activity.showLoading(activity.getString(R.string.register_via_facebook));
				} else if (type == Constants.UTYPE_GOOGLE) {
					activity.showLoading(activity.getString(R.string.register_via_google));
				}
			}

			@Override
			public void onPrepareFinish() {
				activity.dismissLoading();
			}

			@Override
			public void onPrePrepare(int type) {
				// Only Google shows a waiting message before preparation, and onPrepareFinish
				// dismisses it.
				if (type == Constants.UTYPE_GOOGLE) {
					activity.showLoading(activity.getString(R.string.register_via_google_waiting));
				}
			}
		});
	}

	private void initViews() {
		findViewById(R.id.user_center_top_content)
				.setOnClickListener(this);
	}

	/**
	 * Both launchers start whatever class is passed in, not necessarily this activity.
	 */
	public static void startMeForResult(final Activity context,
			Class activity, int requestCode) {
		Intent intent = new Intent(context, activity);
		context.startActivityForResult(intent, requestCode);
	}

	public static void startMe(final Context context, Class activity) {
		Intent intent = new Intent(context, activity);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cancel is reported after the default back handling has finished the activity.
		AccountProxyImpl.getInstance().callbackCancel();
	}
}
