package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import cn.caldelor.http.HttpInvoker;
import cn.caldelor.sdk.CaldeLorPlatform;

import java.time.Duration;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import sdk.SDKManager;
import vendor.VendorServer;

/**
 * The start. It plays the host's part and nothing more: it starts the stand-in vendor server on a
 * free loopback port and points HttpInvoker's server setting at it, has Android (Robolectric, run
 * through JUnit's runner) launch the launcher activity AppActivity, which sets the SDK going, and
 * then makes the call that the game's Lua makes next, SDKManager.startLogin, so the login dialog
 * shows. It prints the log lines and every value that reaches Lua.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Passed to startLogin; here it only appears in the log.
     */
    private static final int LOGIN_FUNCTION_ID = 1;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Android's main thread would keep the JVM running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Android's main loop: runs what is due while the given time passes. */
    private static void loop(long millis) throws InterruptedException {
        // Each step runs the main looper's due work for 100 ms while real time passes too, so HTTP
        // threads can finish and post back. The time rounds up to a multiple of 100.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        VendorServer server = new VendorServer();
        // Port 0 takes any free port; start returns the base URL.
        String url = server.start(0);
        // Must be set before the activity starts, since every request reads it.
        System.setProperty(HttpInvoker.SERVER_PROPERTY, url);
        System.out.println("start: stand-in vendor server at " + url);

        Robolectric.buildActivity(AppActivity.class).setup();
        // Four seconds for the SDK's start-up requests before login.
        loop(4000);
        System.out.println("start: the game's Lua calls SDKManager.startLogin(" + LOGIN_FUNCTION_ID + ")");
        SDKManager.startLogin(LOGIN_FUNCTION_ID);
        loop(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("start: showing " + dialog.getClass().getSimpleName() + ", showing=" + dialog.isShowing());

        // Stops the SDK timer so it posts no more work once the run ends.
        CaldeLorPlatform.getInstance().stopTimer();
        server.stop();
    }
}
