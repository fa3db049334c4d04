/*
 * Handles an alarm broadcast and decides whether to post the alarm notification. When the
 * repeat-cycle extra is "exclude_week", the exclude-week extra holds a JSON array of Calendar day
 * numbers on which nothing is shown. Otherwise, or when that extra is absent, the notification is
 * posted with the context text or a built-in default text.
 */
package push.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// 当前闹铃是否有效
		boolean isShow = true;
		// 循环方式
		final String repeatCycleValue = intent.getStringExtra("Key_RepeatCycle");

		/**
		 * 每周除去几天
		 */
		if ("exclude_week".equals(repeatCycleValue)) {
			String exclude_week_value = intent
					.getStringExtra("Key_ExcludeWeek");
			if (exclude_week_value != null) {
				// 当天，中国上海的时间
				Calendar c = Calendar.getInstance();
				c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
				// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is compared as a string. On
				// a Wednesday it gives "4", which matches an array entry 4.
				String today = String.valueOf(c.get(Calendar.DAY_OF_WEEK));

				try {
					JSONArray dataArray = new JSONArray(exclude_week_value);
					for (int i = 0; i < dataArray.length(); i++) {

						// getInt throws on a non-numeric entry. That ends the scan, and the
						// decision stays as it was, so the alarm is still shown unless an earlier
						// entry matched.
						String week_index = String.valueOf(dataArray.getInt(i));
						if (week_index.equals(today)) {
							isShow = false;
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 显示闹钟
		 */
		if (isShow) {

			final String contextValue = intent
					.getStringExtra("Key_AlarmContext");

			// The default text is used only when the broadcast carries no context extra.
			final String c = (contextValue != null ? contextValue : "圣斗士II 邀请你一起守护雅典娜！");
			
			AlarmNotification.show(context, c);
		}
	}
}
