/*
 * Turns PushManager's alarm broadcast into a notification titled with the app's label. Tapping it
 * opens AppActivity, and the notification then clears itself.
 */
package net.sy599.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.cocos2dx.javascript.AppActivity;

/** Posts the reminder that PushManager schedules; a tap opens the game. */
public class PushReceiver extends BroadcastReceiver {
	private static final String CHANNEL_ID = "push";

	@Override
	public void onReceive(Context context, Intent intent) {
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android 8.0 and later require a channel. Creating one whose id already exists adds no
		// second channel, so this runs on every broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Nothing fills in this intent later, so it is immutable; Android 12 and later require a
		// mutability flag on every PendingIntent.
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, AppActivity.class),
				PendingIntent.FLAG_IMMUTABLE);
		// The fixed id 1 means a new reminder replaces one still showing rather than stacking
		// beside it.
		manager.notify(1, builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(label)
				.setContentText("好久不见，主公快回来继续征战吧！").setContentIntent(open).setAutoCancel(true).build());
	}
}
