/*
 * Stand-in for the Facebook SDK's LoginButton (the Facebook SDK is not to be had here): a Button
 * whose click starts LoginManager's login for the fragment it was given.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private Fragment mFragment;
    private List<String> mPermissions = new ArrayList<String>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick(v);
            }
        });
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        mPermissions = permissions;
    }

    protected boolean customStyle() {
        return false;
    }

    protected void onLoginClick(View v) {
        getLoginManager().logInWithReadPermissions(mFragment, mPermissions);
    }

    public LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }
}
