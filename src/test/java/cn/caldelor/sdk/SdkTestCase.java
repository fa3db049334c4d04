package cn.caldelor.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.caldelor.http.HttpInvoker;
import cn.caldelor.tool.CmSharedPrefManager;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import vendor.VendorServer;

/** Runs the app as Android and the game would: the stand-in server on loopback, AppActivity launched. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected VendorServer server;
    protected AppActivity activity;

    @Before
    public void startServer() throws IOException {
        server = new VendorServer();
        System.setProperty(HttpInvoker.SERVER_PROPERTY, server.start(0));
        Cocos2dxLuaJavaBridge.received.clear();
    }

    @After
    public void stopAll() {
        CaldeLorPlatform.getInstance().stopTimer();
        CaldeLorPlatform.instance = null;
        server.stop();
        System.clearProperty(HttpInvoker.SERVER_PROPERTY);
    }

    /** Android launches the game (a new process for the SDK); waits until init reports success. */
    protected void launch() {
        CaldeLorPlatform.getInstance().stopTimer();
        CaldeLorPlatform.instance = null;
        ShadowLog.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        waitUntil(() -> logged("初始化成功"));
    }

    protected static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    protected static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause(10);
        }
    }

    protected static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The newest dialog of that class that is showing, once there is one. */
    protected static <T extends Dialog> T showing(Class<T> type) {
        waitUntil(() -> find(type) != null);
        return find(type);
    }

    protected static <T extends Dialog> T find(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    protected static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** A player's tap, after the dialogs' double-click guard has passed. */
    protected static void tap(View view) {
        touch(view, MotionEvent.ACTION_UP);
    }

    protected static void touch(View view, int action) {
        pause(550);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    protected static void tap(Dialog dialog, int id) {
        tap(dialog.findViewById(id));
    }

    protected static List<String> lua() {
        return Cocos2dxLuaJavaBridge.received;
    }

    protected void waitForLua(String call) {
        waitUntil(() -> lua().contains(call));
    }

    /** An account made on the server from this device, as another game on it would. Returns its uid. */
    protected String registerOnServer(String username, String password) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("username", username);
        form.put("password", password);
        form.put("udid", CmSharedPrefManager.GetDeviceID(activity));
        String answer = HttpInvoker.doHttpsPost("http://passport.sdk.example/register/normalReg", form);
        return new JSONObject(answer).getJSONObject("data").getString("uid");
    }

    /** The password changed from another device. */
    protected static void changePasswordOnServer(String uid, String oldPassword, String newPassword) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("uid", uid);
        form.put("old_passwd", oldPassword);
        form.put("new_passwd", newPassword);
        HttpInvoker.doHttpsPost("https://passport.sdk.example/register/modifyPasswd", form);
    }
}
