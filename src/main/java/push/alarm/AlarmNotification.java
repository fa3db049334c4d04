/*
 * Posts one status-bar notification for the alarm; tapping it brings the game's launcher activity
 * forward. show builds the notification through create, which attaches the PendingIntent from
 * createPendingIntent and createIntent, then posts it under a fixed ID. cancel removes it under
 * that same ID. Both public methods do nothing when the context is null.
 */
package push.alarm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.cm.sds2.cm.R;

import org.cocos2dx.lua.AppActivity;

@SuppressLint("NewApi")
public class AlarmNotification {
	/**
	 * Shared by show and cancel, so a newly shown alarm replaces the previous one and cancel
	 * clears whichever alarm is showing.
	 */
	private static final int ALARM_NOTIFY_ID = 1;
	
	public static final void show(Context context, final String contextValue) {
		if (context != null) {
			NotificationManager manager = (NotificationManager)context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification note = create(context, contextValue);
			manager.cancel(ALARM_NOTIFY_ID);
			manager.notify(ALARM_NOTIFY_ID, note);
		}
	}
	
	public static final void cancel(Context context) {
		if (context != null) {
			NotificationManager manager = (NotificationManager)context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(ALARM_NOTIFY_ID);
		}
	}

	private static final Notification create(Context context, final String contextValue) {
		final String appname = context.getString(R.string.app_name);
		Notification note = new Notification(R.drawable.ic_launcher, appname, System.currentTimeMillis());
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		note.flags = Notification.FLAG_SHOW_LIGHTS
				| Notification.FLAG_AUTO_CANCEL;
		note.defaults = Notification.DEFAULT_SOUND;
		note.ledARGB = Color.GREEN;
		// The LED colour and on-time only take effect together with FLAG_SHOW_LIGHTS.
		note.ledOnMS = 5000;
		note.flags |= Notification.FLAG_SHOW_LIGHTS;

		final CharSequence contentTitle = appname;
		final CharSequence contentText = contextValue;
		final PendingIntent contentIntent = createPendingIntent(context);

		note.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		return note;
	}

	private static final PendingIntent createPendingIntent(Context context) {
		Intent intent = createIntent(context);

		// With request code 0 and no flags, repeated calls with an equal intent hand back the same
		// PendingIntent.
		return PendingIntent.getActivity(context, 0, intent, 0);

	}

	private static final Intent createIntent(Context context) {
		final ComponentName component = new ComponentName(context.getPackageName(),
				AppActivity.class.getName());

		// NEW_TASK is required because the activity is started from outside any task.
		// RESET_TASK_IF_NEEDED, together with MAIN and LAUNCHER, brings an existing game task to
		// the front the way the launcher icon does.
		final int flag = Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		intent.setComponent(component);
		intent.setFlags(flag);

		return intent;
	}

}
