package push.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cm.sds2.cm.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 14: push alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void alarm(String text, String excludeWeek) {
        Intent intent = new Intent(app, AlarmReceiver.class);
        intent.putExtra("Key_AlarmContext", text);
        intent.putExtra("Key_RepeatCycle", excludeWeek == null ? null : "exclude_week");
        intent.putExtra("Key_ExcludeWeek", excludeWeek);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmNotifiesAndOpensTheGame() {
        alarm("今晚八点开战", null);
        Notification note = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(note).getContentTitle());
        assertEquals("今晚八点开战", shadowOf(note).getContentText());
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());

        AlarmNotification.cancel(app);
        assertEquals(0, notifications.size());
        alarm(null, "[]");
        assertTrue(shadowOf(notifications.getAllNotifications().get(0)).getContentText().length() > 0);
    }

    @Test
    public void excludedWeekdayInChinaShowsNothing() {
        int today = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00")).get(Calendar.DAY_OF_WEEK);
        alarm("今晚八点开战", "[" + today + "]");
        assertEquals(0, notifications.size());
        alarm("今晚八点开战", "[" + (today % 7 + 1) + "]");
        assertEquals(1, notifications.size());
    }
}
