/*
 * Walks the login dialogs by typing and tapping on the Robolectric main looper, against the server
 * held by the base class, and checks what reaches Lua, the saved account rows and the preferences.
 * Each test starts with launch(); waitForLua and waitUntil let queued work and server replies
 * finish before the assertions run.
 */
package cn.caldelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.caldelor.tool.CmDBManager;
import cn.caldelor.tool.CmSharedPrefManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdk.SDKManager;

/** Jobs 3, 4, 5 and 9: auto login, account login, new-user login and one-key register, logout. */
public class LoginTest extends SdkTestCase {

    @Test
    public void oneKeyRegisterLogsInAndLogoutTellsLua() {
        launch();
        SDKManager.startLogin(5);
        // One-key register creates an account and logs in without any typing.
        tap(showing(NomalNewUserDialog.class), R.id.normalLogin_oneKeyReg_new_user);
        waitForLua("release 5");
        String uid = CmSharedPrefManager.GetUUID(activity);
        // The login callback carrying the saved UUID comes before the release call for the same
        // function id.
        assertEquals(Arrays.asList("function 5: {\"id\":\"" + uid + "\"}", "release 5"), lua());
        String username = CmSharedPrefManager.GetUserName(activity);
        assertTrue(new CmDBManager(activity).queryExistByUsername(username));

        SDKManager.startLogout(6);
        waitForLua("global SDKManagerSdklogout: ");
        assertFalse(CaldeLorPlatform.getInstance().getIsLogin());
        // Logout leaves the UUID as an empty string rather than removing the key.
        assertEquals("", CmSharedPrefManager.GetUUID(activity));

        SDKManager.startLogout(6);
        waitUntil(() -> "已经登出！".equals(ShadowToast.getTextOfLatestToast()));
        // The second logout only shows a toast; Lua still has exactly one global logout call.
        assertEquals(1, lua().stream().filter(call -> call.startsWith("global")).count());
    }

    @Test
    public void savedNameLogsInAfterChecksAndAWrongPassword() throws Exception {
        launch();
        String uid = registerOnServer("player01", "secret01");
        launch();
        // The list that one start merges gives the next start its last account.
        launch();
        SDKManager.startLogin(3);
        NomalDialog dialog = showing(NomalDialog.class);
        dialog.onWindowFocusChanged(true);
        assertEquals("player01", ((TextView) dialog.findViewById(R.id.normalLogin_username)).getText().toString());
        type(dialog, R.id.normalLogin_username, "");
        tap(dialog, R.id.normalLogin_enterGame);
        assertEquals(activity.getString(R.string.login_normal_nameNoNull), ShadowToast.getTextOfLatestToast());

        type(dialog, R.id.normalLogin_username, "player01");
        type(dialog, R.id.normalLogin_password, "wrong01");
        tap(dialog, R.id.normalLogin_enterGame);
        waitUntil(() -> logged("登录失败"));
        // A wrong password is logged as a failure and clears the password field, so the password
        // must be typed again.
        assertEquals("", ((TextView) dialog.findViewById(R.id.normalLogin_password)).getText().toString());

        type(dialog, R.id.normalLogin_password, "secret01");
        tap(dialog, R.id.normalLogin_enterGame);
        waitForLua("function 3: {\"id\":\"" + uid + "\"}");
        assertEquals("secret01", new CmDBManager(activity).queryByUsername("player01"));
        // After a successful login the password is kept both in the account table and under
        // lastaccountpwd in the preferences.
        assertEquals("secret01", activity.getSharedPreferences("Surfdream", 0).getString("lastaccountpwd", null));
    }

    @Test
    public void dropdownListsNewestFirstFillsAndDeletes() throws Exception {
        launch();
        CmDBManager accounts = new CmDBManager(activity);
        // Times 100 and 200 seconds: the later account must come first in the dropdown.
        accounts.add(new cn.caldelor.tool.CmAccount("older001", "pass0001", 100));
        accounts.add(new cn.caldelor.tool.CmAccount("newer001", "pass0002", 200));
        SDKManager.startLogin(3);
        // The account login dialog is reached through the register dialog and its return button.
        tap(showing(NomalNewUserDialog.class), R.id.normalLogin_register_new_user);
        tap(showing(RegisterDialog.class), R.id.register_returnLogin);
        NomalDialog dialog = showing(NomalDialog.class);
        dialog.onWindowFocusChanged(true);
        // A press on the dropdown button opens the account list in a PopupWindow.
        touch(dialog.findViewById(R.id.normalLogin_dropdown_btn), MotionEvent.ACTION_DOWN);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView().findViewById(R.id.list);
        assertEquals(Arrays.asList("newer001", "older001"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));

        // A fresh row from getView carries the listeners, so clicking its text sends selection
        // message 1 for position 1; idling the looper delivers the message and fills both fields.
        list.getAdapter().getView(1, null, list).findViewById(R.id.item_text).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("older001", ((TextView) dialog.findViewById(R.id.normalLogin_username)).getText().toString());
        assertEquals("pass0001", ((TextView) dialog.findViewById(R.id.normalLogin_password)).getText().toString());

        // Clicking the delete image on row 0 sends message 2; afterwards one row remains and the
        // name is gone from the table.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delImage).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(accounts.queryExistByUsername("newer001"));
        assertNull(accounts.queryByUsername("newer001"));
    }

    @Test
    public void autoLoginAfterOneAndAHalfSecondsThenWrongPasswordOpensLogin() throws Exception {
        launch();
        SDKManager.startLogin(5);
        NomalNewUserDialog newUser = showing(NomalNewUserDialog.class);
        // The account is registered after the new-user dialog shows and is then used to log in
        // from that dialog.
        String uid = registerOnServer("player01", "secret01");
        type(newUser, R.id.normalLogin_username_new_user, "player01");
        type(newUser, R.id.normalLogin_password_new_user, "secret01");
        tap(newUser, R.id.normalLogin_enterGame_new_user);
        waitForLua("release 5");
        // The success log line joins the uid and the name with a slash.
        assertTrue(logged("登录成功" + uid + "/player01"));
        SDKManager.startLogout(5);
        waitUntil(() -> !CaldeLorPlatform.getInstance().getIsLogin());

        launch();
        SDKManager.startLogin(8);
        AutoLoginDialog auto = showing(AutoLoginDialog.class);
        assertEquals("player01", ((TextView) auto.findViewById(R.id.autologin_currentaccount)).getText().toString());
        // With a saved account, the next login shows the auto-login dialog and completes without
        // any tap, closing the dialog.
        waitForLua("function 8: {\"id\":\"" + uid + "\"}");
        assertFalse(auto.isShowing());

        SDKManager.startLogout(8);
        waitUntil(() -> !CaldeLorPlatform.getInstance().getIsLogin());
        SDKManager.startLogin(9);
        tap(showing(AutoLoginDialog.class), R.id.autologin_changeaccount);
        // Dismissing the login dialog that change account opened, then waiting 1.5 s, leads to the
        // cancel log line.
        showing(NomalDialog.class).dismiss();
        pause(1500);
        waitUntil(() -> logged("自动登录取消"));

        changePasswordOnServer(uid, "secret01", "changed1");
        SDKManager.startLogin(10);
        showing(AutoLoginDialog.class);
        showing(NomalDialog.class).dismiss();
        // After the password is changed on the server, the saved password fails: a login dialog
        // appears and Lua gets no release for id 10.
        assertTrue(logged("登录失败"));
        assertFalse(lua().contains("release 10"));

        // "Change account" while the tries are under way: their end opens no second login dialog.
        server.stop();
        SDKManager.startLogin(11);
        AutoLoginDialog late = showing(AutoLoginDialog.class);
        pause(1300);
        tap(late, R.id.autologin_changeaccount);
        waitUntil(() -> logged("AutoLoginDialog: 异常"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof NomalDialog && d.isShowing()).count());
    }

    @Test
    public void unreachableServerEndsInTheNetworkBreakToast() {
        launch();
        SDKManager.startLogin(5);
        NomalNewUserDialog dialog = showing(NomalNewUserDialog.class);
        type(dialog, R.id.normalLogin_username_new_user, "player01");
        type(dialog, R.id.normalLogin_password_new_user, "secret01");
        // The server is stopped before the tap, so the login request cannot connect.
        server.stop();
        tap(dialog, R.id.normalLogin_enterGame_new_user);
        waitUntil(() -> activity.getString(R.string.network_break).equals(ShadowToast.getTextOfLatestToast()));
        // A connection failure leaves the new-user dialog open.
        assertTrue(dialog.isShowing());
    }
}
