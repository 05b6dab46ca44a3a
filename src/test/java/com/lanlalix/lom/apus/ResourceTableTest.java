/*
 * Resolves resources under Robolectric through the ids in the R classes of the app and its
 * libraries. It checks that each id yields the expected string, entry name, inflated view or
 * styled input settings.
 */
package com.lanlalix.lom.apus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvavik.usercenter.ui.CommonEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource table aapt builds must answer to the numbers in the committed R classes. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {

    @Test
    public void committedNumbersFindTheirResources() {
        Application app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // The ellipsis is a single character, so the text must match exactly.
        assertEquals("Loading…", app.getString(com.telnevel.sdk.R.string.telnevel_loading));
        assertEquals("telnevel_press_back_again",
                res.getResourceEntryName(com.telnevel.sdk.R.string.telnevel_press_back_again));
        // app_version is looked up by name rather than through an R field.
        assertEquals("1.0", res.getString(res.getIdentifier("app_version", "string", app.getPackageName())));
        // The application label must be the same text as the SDK's app_name.
        assertEquals(app.getString(com.telnevel.sdk.R.string.app_name),
                app.getString(app.getApplicationInfo().labelRes));

        View progress = LayoutInflater.from(app).inflate(
                com.lanvavik.sdk.im.R.layout.loading_progress, new FrameLayout(app), false);
        // The content id must resolve to a TextView in loading_progress.
        assertTrue(progress.findViewById(com.lanvavik.sdk.im.R.id.content) instanceof TextView);

        // The styleable's attr numbers and the flag values pass through CommonEditText.
        View reg = LayoutInflater.from(app).inflate(
                com.lanvavik.sdk.im.R.layout.apus_reg_act, new FrameLayout(app), false);
        CommonEditText password = (CommonEditText) reg.findViewById(com.lanvavik.sdk.im.R.id.et_password);
        // The layout's attributes must yield a text class with the password variation and
        // apus_reg_pwd as the hint.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                password.getEditText().getInputType());
        assertEquals(app.getString(com.lanvavik.sdk.im.R.string.apus_reg_pwd),
                password.getEditText().getHint().toString());
    }
}
