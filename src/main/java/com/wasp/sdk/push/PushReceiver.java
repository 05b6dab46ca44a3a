package com.wasp.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the push system's GCM messages (type "broadcast") and tells the app with the
 * com.wasp.push.onreceivemsg broadcast, the message's fields as extras; the other types are the
 * IM SDK's (GcmBroadcastReceiver).
 */
public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_ON_RECEIVED_PUSHMESSAGE = "com.wasp.push.onreceivemsg";
    static final String TYPE_BROADCAST = "broadcast";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TYPE_BROADCAST.equals(intent.getStringExtra("type"))) {
            return;
        }
        Intent msg = new Intent(ACTION_ON_RECEIVED_PUSHMESSAGE);
        msg.setPackage(context.getPackageName());
        msg.putExtras(intent.getExtras());
        context.sendBroadcast(msg);
    }
}
