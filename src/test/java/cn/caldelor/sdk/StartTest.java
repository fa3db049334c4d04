package cn.caldelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;

import cn.caldelor.tool.CmDBManager;
import cn.caldelor.tool.CmSharedPrefManager;

import java.io.File;
import java.util.Arrays;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdk.SDKManager;

/** Jobs 1, 2 and 13: start and SDK init, version check and upgrade, exit and channel. */
public class StartTest extends SdkTestCase {

    @Test
    public void initMergesTheDevicesAccountsAndReportsOnce() throws Exception {
        launch();
        Dialog splash = ShadowDialog.getShownDialogs().get(0);
        assertEquals(Dialog.class, splash.getClass());
        assertFalse(splash.isShowing());
        assertNull(find(UpgradeConfirmDialog.class));
        // No channel.txt in the assets: the default channel.
        assertEquals("5100001", SDKManager.getChannel());
        String deviceId = CmSharedPrefManager.GetDeviceID(activity);
        assertNotNull(deviceId);
        waitUntil(() -> server.received("/device/userDevice").size() == 1);

        registerOnServer("player01", "secret01");
        // A failed version check is no failed init.
        server.version = 0;
        launch();
        assertEquals(deviceId, CmSharedPrefManager.GetDeviceID(activity));
        assertEquals("player01", new CmDBManager(activity).queryLastLoginAccount().username);
        waitUntil(() -> server.received("/device/userDevice").size() == 2);
        assertEquals(1, server.received("/device/midActive").size());
        assertEquals("5100001", server.received("/device/midActive").get(0).get("chid"));
        waitUntil(() -> logged("1008/没有版本信息"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(logged("初始化失败"));
    }

    @Test
    public void unreachableServerRetriesWhenAsked() throws Exception {
        String url = server.url();
        server.stop();
        Robolectric.buildActivity(AppActivity.class).setup();
        AlertDialog dialog = showing(AlertDialog.class);
        assertEquals("重试", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertTrue(logged("请求列表异常"));

        server.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> logged("初始化成功"));
        assertEquals(1, server.received("/api/accountList").size());
    }

    @Test
    public void unreachableServerQuitReportsFailure() {
        server.stop();
        Robolectric.buildActivity(AppActivity.class).setup();
        AlertDialog dialog = showing(AlertDialog.class);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> logged("初始化失败"));
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    @Test
    public void newerServerVersionDownloadsAndInstalls() throws Exception {
        server.version = 2;
        launch();
        UpgradeConfirmDialog confirm = showing(UpgradeConfirmDialog.class);
        // The download fails: the player is told and asked again.
        String url = server.url();
        server.stop();
        tap(confirm, R.id.upgrade_confirm_button);
        UpgradeProgressbarDialog failed = showing(UpgradeProgressbarDialog.class);
        waitUntil(() -> find(UpgradeConfirmDialog.class) != null);
        assertFalse(failed.isShowing());
        assertEquals(activity.getString(R.string.network_break), ShadowToast.getTextOfLatestToast());

        server.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        tap(showing(UpgradeConfirmDialog.class), R.id.upgrade_confirm_button);
        UpgradeProgressbarDialog progress = showing(UpgradeProgressbarDialog.class);
        waitUntil(() -> !progress.isShowing());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.upgrade_progressBar)).getProgress());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(64 * 1024, new File(install.getData().getPath()).length());
    }

    @Test
    public void packageWithNoLengthIsDownloadedWhole() {
        server.version = 2;
        server.packageLength = false;
        launch();
        tap(showing(UpgradeConfirmDialog.class), R.id.upgrade_confirm_button);
        UpgradeProgressbarDialog progress = showing(UpgradeProgressbarDialog.class);
        waitUntil(() -> !progress.isShowing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(64 * 1024, new File(install.getData().getPath()).length());
    }

    @Test
    public void exitIsReportedToLuaAndReleased() {
        launch();
        assertEquals(0, SDKManager.hasExitPage());
        SDKManager.showSdkExitUI(7);
        waitForLua("release 7");
        assertEquals(Arrays.asList("function 7: 1", "release 7"), lua());
    }
}
