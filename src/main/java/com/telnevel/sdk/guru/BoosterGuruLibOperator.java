/*
 * Operator handed to GuruLibLoader. It takes no action on screen-on-background or screen-off
 * events and reads the upgrade URL from SdkSettingsStore. When registration ends, it reports
 * success to an optional callback. setCallback must run before registration finishes, or that
 * completion goes unreported.
 */
package com.telnevel.sdk.guru;

import android.content.Context;

import com.telnevel.sdk.util.SdkSettingsStore;

import org.ralvitix.cloud.upgrade.mode.UpgradeClientInfo;
import org.ralvitix.openapi.AbstractGuruLibOperator;
import org.ralvitix.openapi.AbstractRecevierCloudUpdateFile;

public class BoosterGuruLibOperator extends AbstractGuruLibOperator {

    private BoosterRegisterCallBack callback = null;

    public BoosterGuruLibOperator(Context context, AbstractRecevierCloudUpdateFile cloudUpdateFile, UpgradeClientInfo.Builder upgradeClientInfoBuilder) {
        super(context, cloudUpdateFile, upgradeClientInfoBuilder);
    }

    @Override
    public void onScreenOnBackground() {
        // do nothing
    }

    @Override
    protected void onScreenOff() {
        // do nothing
    }

    @Override
    protected void onRegisterFinished() {
        super.onRegisterFinished();
        // A null callback is allowed: the superclass step above still runs, and only the success
        // report is skipped.
        if (callback != null) {
            BoosterRegisterResult result = new BoosterRegisterResult(0,"Registered finished.", "{}");
            callback.onSuccess(result);
        }
    }

    @Override
    public String getUpgradeUrl() {
        return SdkSettingsStore.getInstance(mContext).getUpgradeUrl();
    }

    public final void setCallback(BoosterRegisterCallBack callback) {
        this.callback = callback;
    }
}
