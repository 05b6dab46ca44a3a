/*
 * A support Fragment that offers three sign-in paths and reports their progress and outcome to an
 * ILoginCallback. On the Facebook path, the LoginManager callback or the custom login button
 * yields an access token, which registerViaFacebook sends through UserApi. On the Google path, a
 * click checks Play services, picks an account (directly when there is exactly one, otherwise
 * through the chooser), fetches a token in FetchTokenTask and sends it through
 * registerViaGooglePlus. The user-name path opens ApusSdkLoginActivity and, when it returns OK,
 * reads the stored current account. The fragment must be created with newInstance so the device
 * and client ids arrive as arguments, and setFacebookStyle and goneGoogle work only if called
 * before the view is created.
 */
package com.lanvavik.sdk.im.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.R;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.activity.ApusSdkLoginActivity;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.api.user.UserApi;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;

public class LoginFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "LoginFragment";
    private static final boolean DEBUG = false;

    /**
     * The three request codes must stay distinct, because onActivityResult dispatches on them and
     * forwards every other code to the Facebook CallbackManager.
     */
    private static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    /**
     * Used both for the Play services error dialog and for the recoverable-auth intent, so both
     * results come back through the same branch.
     */
    private final static int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1001;

    private static final int REQUEST_CODE_APUS_LOGIN = 1002;
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String BUNDLE_FRAGMENT_ANDROIDID = "BUNDLE_FRAGMENT_ANDROIDID";
    private static final String BUNDLE_FRAGMENT_CLIENTID = "BUNDLE_FRAGMENT_CLIENTID";
    private MyLoginButton mLoginButton;
    private Button mSignInButton;
    private Dialog mPlayServicesErrorDialog;
    private CallbackManager callbackManager;
    /**
     * Read only in onCreateView, so goneGoogle() must run before the view is created to hide the
     * Google button.
     */
    private boolean goneGoogle;
    private UserApi mUserApi;
    ILoginCallback mLoginCallback;
    /**
     * Applied to the Facebook button once, in onCreateView; setting it later does not change an
     * existing view.
     */
    private int style;

    /**
     * Stays null if the fragment was created without arguments, as does clientId; both are passed
     * as-is to every registration request.
     */
    private String androidId;

    private String clientId;


    public static LoginFragment newInstance(String androidId, String clientId) {
        LoginFragment fragment = new LoginFragment();
        Bundle arguments = new Bundle();
        arguments.putString(BUNDLE_FRAGMENT_ANDROIDID, androidId);
        arguments.putString(BUNDLE_FRAGMENT_CLIENTID, clientId);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setLoginCallback(ILoginCallback callback) {
        this.mLoginCallback = callback;
    }

    public void setFacebookStyle(int style) {
        this.style = style;
    }

    public void goneGoogle() {
        goneGoogle = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            androidId = arguments.getString(BUNDLE_FRAGMENT_ANDROIDID);
            clientId = arguments.getString(BUNDLE_FRAGMENT_CLIENTID);
        }
        // UserApi and its requests are backed by the application context, not the activity.
        mUserApi = new UserApi(getActivity().getApplicationContext());
        // This manager only sees results that onActivityResult forwards; without that forwarding
        // the callback registered below would never run.
        callbackManager = CallbackManager.Factory.create();
        final LoginFragment loginFragment = this;
        LoginManager.getInstance()
                .registerCallback(
                        callbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // A result without a non-empty token is reported as an
                                // authorization failure and not retried.
                                if (loginResult != null && loginResult
                                        .getAccessToken() != null && !TextUtils.isEmpty(loginResult.getAccessToken()
                                        .getToken())) {
                                    String token = loginResult.getAccessToken().getToken();
                                    loginFragment.registerViaFacebook(token);
                                } else if (mLoginCallback != null) {
                                    mLoginCallback.onLoginFailed(ILoginCallback.ERROR_AUTHORIZATION);
                                }
                            }

                            // A cancelled Facebook login reports nothing to mLoginCallback.
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onError(FacebookException e) {
                                // Only authorization errors are reported; any other Facebook error
                                // ends without a callback.
                                if (e instanceof FacebookAuthorizationException) {
                                    if (mLoginCallback != null) {
                                        mLoginCallback.onLoginFailed(ILoginCallback.ERROR_AUTHORIZATION);
                                    }
                                }
                            }
                        }
                );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_fragment, container, false);
        // The button receives this fragment, the public_profile and email read permissions, and
        // the style set through setFacebookStyle.
        mLoginButton = (MyLoginButton) rootView.findViewById(R.id.facebook_login_button);
        mLoginButton.setFragment(this);
        mLoginButton.setReadPermissions(Arrays.asList(
                "public_profile", "email"));
        mLoginButton.setStyle(style);
        final LoginFragment loginFragment = this;
        mLoginButton.setLoginClickCallback(
                new MyLoginButton.LoginClickCallback() {
                    @Override
                    public void onLoginClick(String token) {
                        if (token != null) {
                            loginFragment.registerViaFacebook(token);
                        }
                        if (mLoginCallback != null) {
                            mLoginCallback.onPrePrepare(Constants.UTYPE_FACEBOOK);
                        }
                    }
                }
        );

        mSignInButton = (Button) rootView.findViewById(R.id.g_plus_sign_in_button);
        mSignInButton.setOnClickListener(this);
        rootView.findViewById(R.id.btn_apus_login).setOnClickListener(this);
        // Only visibility changes; the click listener stays attached.
        if (goneGoogle) {
            mSignInButton.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed only while its activity is not finishing, and any exception from
        // the check or the dismiss is swallowed so destruction goes on.
        if (null != mPlayServicesErrorDialog) {
            try {
                // skip dismissing when the dialog's activity is already finishing
                Context context = mPlayServicesErrorDialog.getContext();
                if (context == null || !(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    if (mPlayServicesErrorDialog != null && mPlayServicesErrorDialog.isShowing()) {
                        mPlayServicesErrorDialog.dismiss();
                    }
                }
            } catch (Throwable igonre) {

            }
        }
        // Cancelling the running task stops AsyncTask from calling onPostExecute, so no
        // registration starts and no callback fires after the fragment is destroyed.
        if (mFetchTokenTask != null) {
            mFetchTokenTask.cancel(true);
            mFetchTokenTask = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // For the account chooser, a cancel reports nothing, while OK stores the chosen name and
        // retries the token fetch.
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            // Receiving a result from the AccountPicker
            if (resultCode == Activity.RESULT_OK) {
                mEmail = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // With the account name acquired, go get the auth token.
                fetchToken();
            }
        } else if (requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
            // Only an OK result carrying an auth token extra leads to registration. Any other OK
            // result, such as one from the Play services dialog, is reported as ERROR_OTHER, and a
            // cancel reports nothing.
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras;
                if ((extras = intent.getExtras()) != null) {
                    String token = extras.getString(AccountManager.KEY_AUTHTOKEN);
                    if (token != null) {
                        registerViaGooglePlus(token);
                        return;
                    }

                }
                if (mLoginCallback != null) {
                    mLoginCallback.onLoginFailed(ILoginCallback.ERROR_OTHER);
                }
            }
        } else {
            if (requestCode == REQUEST_CODE_APUS_LOGIN) {
                if (resultCode == Activity.RESULT_OK) {
                    // The login activity's outcome is read from the stored current account, not
                    // from the result intent.
                    ApusAccountManager.Account account = ApusAccountManager.Account.getCurrentAccount(getActivity());
                    if (mLoginCallback != null) {
                        mLoginCallback.onRegisterSuccess(account);
                    }
                } else {
                    if (mLoginCallback != null) {
                        mLoginCallback.onLoginFailed(ILoginCallback.ERROR_OTHER);
                    }
                }
            }
            // Every code other than 1000 and 1001 reaches the Facebook CallbackManager, including
            // the user-name login code.
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.g_plus_sign_in_button) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // A non-recoverable Play services error ends the click with no dialog and no
                // callback. A recoverable one shows the platform dialog, whose result returns
                // under REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR.
                int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

                if (errorCode != ConnectionResult.SUCCESS) {
                    if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                        showErrorDialog(errorCode);
                    }
                } else {
                    pickUserAccount();
                }
            }
        } else if (id == R.id.btn_apus_login) {
            // The result arrives in onActivityResult under REQUEST_CODE_APUS_LOGIN.
            startActivityForResult(new Intent(getActivity(), ApusSdkLoginActivity.class), REQUEST_CODE_APUS_LOGIN);
        }
    }

    private void pickUserAccount() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            AccountManager accountManager = AccountManager.get(getActivity());

            Account accounts[] = accountManager
                    .getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            // Exactly one Google account is used without asking. Zero or several accounts open the
            // system chooser with alwaysPromptForAccount set, so the choice is shown even when one
            // was made before.
            if (accounts != null) {
                if (accounts.length == 1) {
                    mEmail = accounts[0].name;
                    fetchToken();
                } else {
                    startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                            new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, true, null, null, null, null),
                            REQUEST_CODE_PICK_ACCOUNT);
                }
            }
        }
    }

    /**
     * Called from FetchTokenTask's background thread, so the UI work is posted to the main thread;
     * exceptions of any other type are ignored here.
     */
    public void handleException(final Exception e) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (e instanceof GooglePlayServicesAvailabilityException) {
                        // The Google Play services APK is old, disabled, or not present.
                        // Show a dialog created by Google Play services that allows
                        // the user to update the APK
                        int statusCode = ((GooglePlayServicesAvailabilityException) e)
                                .getConnectionStatusCode();
                        showErrorDialog(statusCode);
                    } else if (e instanceof UserRecoverableAuthException) {
                        // Unable to authenticate, such as when the user has not yet granted
                        // the app access to the account; launch the provided
                        // intent so the user can resolve it
                        Intent intent = ((UserRecoverableAuthException) e).getIntent();
                        startActivityForResult(intent,
                                REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                    }
                }
            });
        }
    }

    /**
     * Shows the Google Play services error dialog for the given status code, for example
     * to let the user install or update Google Play services.
     */
    private void showErrorDialog(final int code) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The dialog is kept in a field so onDestroy can dismiss it, and it is null-checked
            // before use.
            mPlayServicesErrorDialog = GooglePlayServicesUtil.getErrorDialog(
                    code, getActivity(), REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
            if (null != mPlayServicesErrorDialog) {
                try {
                    // skip showing when the dialog's activity is already finishing
                    Context context = mPlayServicesErrorDialog.getContext();
                    // Any exception thrown while checking or showing the dialog is swallowed.
                    if (context == null || !(context instanceof Activity) || !((Activity) context).isFinishing()) {
                        if (mPlayServicesErrorDialog == null || !mPlayServicesErrorDialog.isShowing()) {
                            mPlayServicesErrorDialog.show();
                        }
                    }
                } catch (Throwable ignore) {

                }
            }
        }
    }

    /**
     * Kept so onDestroy can cancel a token fetch that is still running.
     */
    private FetchTokenTask mFetchTokenTask;
    /**
     * The Google account name, set by the single-account shortcut or the chooser result; it stays
     * set, so later fetches skip the picker.
     */
    private String mEmail;

    /**
     * If the account is not yet known, invoke the picker. Once the account is known,
     * start an instance of the AsyncTask to get the auth token and do work with it.
     */
    private void fetchToken() {
        if (mEmail == null) {
            pickUserAccount();
        } else {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // With no network no task starts and ERROR_NET is reported; onPrePrepare is not
                // called on that path.
                if (SdkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                    // A new task is created for each fetch, since an AsyncTask instance can run
                    // only once.
                    mFetchTokenTask = new FetchTokenTask(getActivity(), mEmail);
                    mFetchTokenTask.execute();
                } else {
                    if (mLoginCallback != null) {
                        mLoginCallback.onLoginFailed(ILoginCallback.ERROR_NET);
                    }
                }
            }
        }

    }

    /**
     * Fetches the Google auth token off the main thread and starts registration on the main
     * thread. A null token ends the progress there and reports the failure, unless the user is
     * resolving a recoverable error.
     */
    final class FetchTokenTask extends AsyncTask<Void, Void, String> {
        private Activity activity;
        private String email;
        /** The failure reported for a null token; 0 while the user resolves a recoverable error. */
        private int error = ILoginCallback.ERROR_OTHER;

        FetchTokenTask(Activity activity, String name) {
            this.activity = activity;
            this.email = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background fetch, so the caller can show progress
            // for the Google path.
            if (mLoginCallback != null) {
                mLoginCallback.onPrePrepare(Constants.UTYPE_GOOGLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchAuthToken();
        }

        @Override
        protected void onPostExecute(String token) {
            // A token hands over to registerViaGooglePlus, whose own callbacks end the progress;
            // only the null case calls onPrepareFinish here.
            if (null != token) {
                registerViaGooglePlus(token);
            } else if (mLoginCallback != null) {
                mLoginCallback.onPrepareFinish();
                // Error 0 means the recovery intent has been launched, so any failure is left to
                // its onActivityResult branch.
                if (error != 0) {
                    mLoginCallback.onLoginFailed(error);
                }
            }
        }

        /**
         * Gets an authentication token from Google and handles any
         * GoogleAuthException that may occur.
         */
        private String fetchAuthToken() {
            try {
                // A token is requested, the cached copy invalidated, and a second request made, so
                // the returned token is not the cached one. If the first request yields null, null
                // is returned without a second try.
                String token = requestToken();
                if (token != null) {
                    // Invalidate the cached token so that the next request
                    // fetches a fresh one.
                    try {
                        GoogleAuthUtil.invalidateToken(activity, token);
                    } catch (Exception e) {
                    }
                    return requestToken();
                }
            } catch (Exception e) {
                // An IOException sets ERROR_NET; any other exception, such as one from a missing
                // configuration, keeps the code already set, which is ERROR_OTHER by default.
                if (e instanceof IOException) {
                    error = ILoginCallback.ERROR_NET;
                }
            }
            return null;
        }

        private String requestToken() throws IOException {
            // Asks for a token for the configured Google server client id with the listed API
            // scopes. A null SdkManager configuration throws here, and fetchAuthToken catches it.
            String tokenUrl = "oauth2:server:client_id:" + SdkManager.getConfig().getGoogleClientId()
                    + ":api_scope:https://www.googleapis.com/auth/plus.login profile";
            try {
                return GoogleAuthUtil.getToken(activity, email, tokenUrl);
            } catch (UserRecoverableAuthException e) {
                // Recoverable, so let the user resolve it through the provided flow
                error = 0;
                // handleException posts the recovery intent to the main thread, and the null
                // returned below reaches onPostExecute with error 0.
                handleException(e);
            } catch (GoogleAuthException e) {
                // Other Google auth failures become ERROR_AUTHORIZATION; IOException is not caught
                // here and passes up to fetchAuthToken.
                error = ILoginCallback.ERROR_AUTHORIZATION;
            }
            return null;
        }
    }

    /**
     * onPreRegister is always followed by onPrepareFinish, whether the request succeeds or errors.
     * The "1" argument is passed as key_need.
     */
    private void registerViaFacebook(String fbTokenString) {
        // Once the activity is gone or finishing, nothing is sent and no callback fires.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mLoginCallback != null) {
                mLoginCallback.onPreRegister(Constants.UTYPE_FACEBOOK);
            }
            // The source app is read from SdkManager's configuration, so this path needs the SDK
            // to be initialized.
            mUserApi.registerViaFacebook(androidId, clientId, fbTokenString, SdkManager.getConfig().getSourceApp(), "1",
                    new UserApi.FacebookRegisterResponseWrapper(getActivity().getApplicationContext()) {
                        @Override
                        public void onResponseSuccess(int state, String message,
                                                      ApusAccountManager.Account account, JSONObject jsonData, Bundle extraBundle) {
                            if (mLoginCallback != null) {
                                mLoginCallback.onPrepareFinish();
                            }
                            // State 0 guarantees a non-null account, because the wrapper reports
                            // parse failures through onError; any other state is reported as
                            // ERROR_OTHER.
                            if (state == 0) {
                                // Stored as the current account, as the user-name login screen
                                // does, so its session signs the later requests.
                                account.persist(mContext, true);
                                if (mLoginCallback != null) {
                                    mLoginCallback.onRegisterSuccess(account);
                                }
                            } else {
                                if (mLoginCallback != null) {
                                    mLoginCallback.onLoginFailed(ILoginCallback.ERROR_OTHER);
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // Progress ends here before the inherited error handling runs; this
                            // fragment sends no onLoginFailed for such errors.
                            if (mLoginCallback != null) {
                                mLoginCallback.onPrepareFinish();
                            }
                            super.onError(e);
                        }
                    });
        }
    }

    private void registerViaGooglePlus(String tokenString) {
        // Same guards and callback order as registerViaFacebook, using the Google user type and
        // the Google wrapper.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mLoginCallback != null) {
                mLoginCallback.onPreRegister(Constants.UTYPE_GOOGLE);
            }
            mUserApi.registerViaGooglePuls(androidId, clientId, tokenString, SdkManager.getConfig().getSourceApp(), "1",
                    new UserApi.GooglePlusRegisterResponseWrapper(getActivity().getApplicationContext()) {
                        @Override
                        public void onResponseSuccess(int state, String message,
                                                      ApusAccountManager.Account account, JSONObject jsonData, Bundle extraBundle) {
                            if (mLoginCallback != null) {
                                mLoginCallback.onPrepareFinish();
                            }
                            // As on the Facebook path, a zero state carries a parsed account,
                            // which is stored as current before onRegisterSuccess.
                            if (state == 0) {
                                // Stored as the current account, as the user-name login screen
                                // does, so its session signs the later requests.
                                account.persist(mContext, true);
                                if (mLoginCallback != null) {
                                    mLoginCallback.onRegisterSuccess(account);
                                }
                            } else {
                                if (mLoginCallback != null) {
                                    mLoginCallback.onLoginFailed(ILoginCallback.ERROR_OTHER);
                                }
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                            // Ends the progress for request or parse errors, then passes the
                            // exception to the inherited error handling.
                            if (mLoginCallback != null) {
                                mLoginCallback.onPrepareFinish();
                            }
                            super.onError(ex);
                        }
                    });
        }
    }
}
