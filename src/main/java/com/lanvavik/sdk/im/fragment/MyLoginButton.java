/*
 * Facebook login button with two colour schemes and its own click handling. setStyle tints the
 * Facebook icon and the text and swaps the background selector. onLoginClick checks the current
 * access token first. It either hands that token to the registered LoginClickCallback and stops,
 * or logs out, reports null and then runs the base button's click handling.
 */
package com.lanvavik.sdk.im.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lanvavik.sdk.im.R;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.login.widget.LoginButton;

public class MyLoginButton extends LoginButton {


    public final static int STYLE_BLUE = 0;
    public final static int STYLE_WHITE = 1;
    private static final String TAG = "MyLoginButton";
    private static final boolean DEBUG = false;
    /**
     * Optional listener set through setLoginClickCallback; every use is null-checked, so clicks
     * still work without one.
     */
    private LoginClickCallback mLoginClickCallback;

    public MyLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * STYLE_WHITE gives a blue icon and blue text on the white selector; any other value,
     * including STYLE_BLUE or an unknown int, takes the white-on-blue branch.
     */
    public void setStyle(int style) {

        Drawable drawable = getResources().getDrawable(R.drawable.facebook);
        int color;

        if (style == STYLE_WHITE) {
            color = getResources().getColor(R.color.im_facebook_blue);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            setTextColor(color);
            setBackgroundResource(R.drawable.selector_btn_facebook_white);
        } else {
            color = getResources().getColor(android.R.color.white);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            setTextColor(color);
            setBackgroundResource(R.drawable.selector_btn_facebook);
        }
        // The icon goes on the left at its intrinsic size, after the colour filter has been
        // applied so the tint shows.
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    @Override
    protected boolean customStyle() {
        return true;
    }

    public void setLoginClickCallback(LoginClickCallback callback) {
        mLoginClickCallback = callback;
    }

    @Override
    protected void onLoginClick(View v) {
        // Reusing the token needs it to be non-empty and the SDK's INCLUDE_ACCESS_TOKENS logging
        // behaviour to be enabled; then only the callback fires and super is skipped, so no login
        // flow starts.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            String tokenString = accessToken.getToken();
            if (!TextUtils.isEmpty(tokenString) && FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_ACCESS_TOKENS)) {
                if (mLoginClickCallback != null) {
                    mLoginClickCallback.onLoginClick(tokenString);
                }
                return;
            } else {
                // A token that fails the check is cleared here, so the base click below runs with
                // no current session.
                getLoginManager().logOut();
            }
        }

        if (mLoginClickCallback != null) {
            mLoginClickCallback.onLoginClick(null);
        }
        super.onLoginClick(v);
    }

    /**
     * Receives the existing token when it is reused, or null just before a fresh login flow
     * begins.
     */
    public interface LoginClickCallback {
        void onLoginClick(String oldToken);
    }
}
