/*
 * Upgrade client info builder that passes the application context rather than the caller's, so an
 * Activity passed in is not retained; create adds nothing to the superclass.
 */
package com.telnevel.sdk.guru;

import android.content.Context;

import org.ralvitix.cloud.upgrade.mode.UpgradeClientInfo;

public final class BoosterUpgradeClientInfoBuilder extends UpgradeClientInfo.Builder {

    public BoosterUpgradeClientInfoBuilder(Context context) {
        super(context.getApplicationContext(), null, "", 100);
    }

    @Override
    public final UpgradeClientInfo create() {
        return super.create();
    }
}
