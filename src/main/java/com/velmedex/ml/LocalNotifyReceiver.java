/*
 * Turns an alarm broadcast into a status-bar notification. onReceive reads the id and text extras
 * and, on API 26 and later, makes sure the notification channel exists. It then posts a
 * notification titled with the app's label that opens the launcher activity when tapped.
 */
package com.velmedex.ml;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Posts the local notice that GameMiscSingleton.add_notify scheduled with AlarmManager; a tap on
 * it opens the game.
 */
public class LocalNotifyReceiver extends BroadcastReceiver {

	/**
	 * The action and extra names must match what the scheduling side puts into the alarm intent.
	 * The id doubles as the notification id, so a new notice with the same id replaces the old
	 * one.
	 */
	static final String ACTION_NOTIFY = "com.velmedex.ml.action.LOCAL_NOTIFY";
	static final String EXTRA_ID = "notify_id";
	static final String EXTRA_TEXT = "notify_text";
	static final String CHANNEL_ID = "game_notify";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id reads as 0, so every notice sent without one shares slot 0.
		int id = intent.getIntExtra(EXTRA_ID, 0);
		String text = intent.getStringExtra(EXTRA_TEXT);
		Log.d("tag", "local notify " + id + ": " + text);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating a channel that already exists only updates its name, so repeating this on
			// every alarm keeps a single channel.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// An app with no declared icon gives 0 here, and the platform info icon is used then,
		// because a notification needs a small icon.
		int icon = context.getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(text)
				.setAutoCancel(true);
		// This is null when the package has no launcher activity, and the notice is then posted
		// without a tap action. The id is the PendingIntent request code, so notices with
		// different ids keep separate intents.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		nm.notify(id, builder.build());
	}
}
