/*
 * UI hook for the Guru library that shows each requested message as a short Android toast on the
 * given context.
 */
package com.telnevel.sdk.guru;

import android.content.Context;
import android.widget.Toast;

import org.ralvitix.openapi.AbstractGuruUiUtilities;

public class ToastUiUtilities extends AbstractGuruUiUtilities {
    @Override
    public void showToast(Context context, String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }
}
