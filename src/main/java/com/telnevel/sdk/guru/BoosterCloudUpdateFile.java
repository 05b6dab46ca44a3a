/*
 * Gives GuruAdConfigItem as the item type for cloud update files, and handles each received file
 * path by doing nothing, since the callback body is empty.
 */
package com.telnevel.sdk.guru;

import org.ralvitix.ad.GuruAdConfigItem;
import org.ralvitix.openapi.AbstractRecevierCloudUpdateFile;

public final class BoosterCloudUpdateFile extends AbstractRecevierCloudUpdateFile {
    public BoosterCloudUpdateFile() {
        super(GuruAdConfigItem.class);
    }

    @Override
    protected final void onRecevierUpdateFile(String xmlFilePath) {
    }
}
