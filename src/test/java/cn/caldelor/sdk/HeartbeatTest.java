/*
 * Checks the heartbeat posts to /app/gameOnline: none before a role level is known, one on the
 * next tick after a level is set, another after a logout and a new login, then the spacing between
 * later posts in ticks. Once the real timer is stopped, the test sends empty messages straight to
 * the non-public myHandler and idles the main looper after each one, so each message counts as one
 * tick. Heartbeats are counted from log lines.
 */
package cn.caldelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import sdk.SDKManager;

/** Job 12: heartbeat. */
public class HeartbeatTest extends SdkTestCase {

    private static long heartbeats() {
        // ShadowLog keeps every line logged during the test, so this count only grows, and callers
        // compare it against a value taken before they act.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains("发送心跳数据记录")).count();
    }

    /** Ticks, as the init timer gives them once a second, until the next heartbeat; returns how many. */
    private static int ticksToNextHeartbeat(Handler timerTarget) {
        long before = heartbeats();
        for (int ticks = 1; ticks <= 1000; ticks++) {
            timerTarget.sendEmptyMessage(0);
            shadowOf(Looper.getMainLooper()).idle();
            if (heartbeats() > before) {
                return ticks;
            }
        }
        // Returns -1 after 1000 ticks without a heartbeat, which fails the assertions that follow.
        return -1;
    }

    @Test
    public void heartbeatStartsWithALevelThenEverySixtyTicksThenTheInterval() throws Exception {
        launch();
        SDKManager.startLogin(1);
        tap(showing(NomalNewUserDialog.class), R.id.normalLogin_oneKeyReg_new_user);
        waitForLua("release 1");
        // A second of ticks with no role level yet.
        pause(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.received("/app/gameOnline").size());

        // The timer's next tick sends one at once.
        CaldeLorPlatform.getInstance().RoleLevelUpgradeRecord("3");
        waitUntil(() -> server.received("/app/gameOnline").size() == 1);
        // A logout, a new login and a level: the heartbeat goes on in the same run.
        SDKManager.startLogout(1);
        SDKManager.startLogin(2);
        waitForLua("release 2");
        SDKManager.setGameRoleNameAndLevel("{\"roleName\":\"铁壁守卫\",\"v_level\":21}");
        waitUntil(() -> server.received("/app/gameOnline").size() == 2);
        CaldeLorPlatform.getInstance().stopTimer();
        Field field = CaldeLorImp.class.getDeclaredField("myHandler");
        field.setAccessible(true);
        Handler timerTarget = (Handler) field.get(CaldeLorPlatform.getInstance());

        int first = ticksToNextHeartbeat(timerTarget);
        // The range allows for up to four ticks that the real timer already gave after the second
        // heartbeat.
        assertTrue("ticks " + first, first > 55 && first <= 60);
        List<Integer> gaps = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            gaps.add(ticksToNextHeartbeat(timerTarget));
        }
        int interval = Integer.parseInt(activity.getString(R.string.heartbeat_timeinterval));
        // Three gaps of 60 ticks, then one of heartbeat_timeinterval; with the two earlier posts
        // and the one after the first gap, that makes 7 posts in all.
        assertEquals(List.of(60, 60, 60, interval), gaps);

        waitUntil(() -> server.received("/app/gameOnline").size() == 7);
        List<Map<String, String>> sent = server.received("/app/gameOnline");
        assertEquals("1", sent.get(0).get("is_first"));
        assertEquals("0", sent.get(6).get("is_first"));
        // The seventh post carries v_level 21 from the role JSON sent earlier.
        assertEquals("21", sent.get(6).get("level"));
    }
}
