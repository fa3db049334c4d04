package cn.caldelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import cn.caldelor.tool.CmDBManager;
import cn.caldelor.tool.CmSharedPrefManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import sdk.SDKManager;

/** Jobs 6, 7 and 8: account registration, phone registration, change password. */
public class RegisterTest extends SdkTestCase {

    private RegisterDialog openRegister() {
        launch();
        SDKManager.startLogin(4);
        tap(showing(NomalNewUserDialog.class), R.id.normalLogin_register_new_user);
        return showing(RegisterDialog.class);
    }

    private void registerWith(RegisterDialog dialog, String name, String password, String confirm) {
        type(dialog, R.id.register_loginname, name);
        type(dialog, R.id.register_passwd, password);
        type(dialog, R.id.register_passwd_verify, confirm);
        tap(dialog, R.id.register_confirm);
    }

    private void assertToast(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationChecksInputThenRegistersOnce() throws Exception {
        // An older account of this device, merged at the next start.
        launch();
        registerOnServer("hunter77", "secret07");
        RegisterDialog dialog = openRegister();
        registerWith(dialog, "", "secret01", "secret01");
        assertToast(R.string.register_normal_nameNoNull);
        registerWith(dialog, "player", "secret01", "secret01");
        assertToast(R.string.register_normal_nameFormatWrong);
        registerWith(dialog, "player1234567890", "secret01", "secret01");
        assertToast(R.string.register_normal_nameTooLong);
        registerWith(dialog, "player01", "secret_1", "secret_1");
        assertToast(R.string.register_normal_pwdFormatWrong);
        registerWith(dialog, "player01", "secret01", "secret02");
        assertToast(R.string.register_normal_pwdNoEqualNewPwd);

        registerWith(dialog, "player01", "secret01", "secret01");
        showing(NomalDialog.class);
        String uid = CmSharedPrefManager.GetUUID(activity);
        assertTrue(logged("注册成功" + uid));
        assertEquals("secret01", new CmDBManager(activity).queryByUsername("player01"));

        tap(showing(NomalDialog.class), R.id.normalLogin_toNormalRegister);
        RegisterDialog again = showing(RegisterDialog.class);
        registerWith(again, "player01", "other001", "other001");
        waitUntil(() -> logged("注册失败"));
        assertTrue(again.isShowing());

        // The next start offers the account just registered, not the older one.
        launch();
        SDKManager.startLogin(5);
        AutoLoginDialog auto = showing(AutoLoginDialog.class);
        assertEquals("player01", ((TextView) auto.findViewById(R.id.autologin_currentaccount)).getText().toString());
        waitForLua("release 5");
    }

    @Test
    public void phoneRegistrationVerifiesTheCodeAndLogsIn() {
        tap(openRegister(), R.id.register_phoneLogin);
        PhoneDialog phone = showing(PhoneDialog.class);
        tap(phone, R.id.phone_login_getOauthCode);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        type(phone, R.id.phone_login_telephoneNum, "1381234567");
        tap(phone, R.id.phone_login_getOauthCode);
        assertEquals("请输入正确的手机号码!", ShadowToast.getTextOfLatestToast());
        type(phone, R.id.phone_login_telephoneNum, "12812345678");
        tap(phone, R.id.phone_login_getOauthCode);
        assertEquals("请输入正确的手机号码!", ShadowToast.getTextOfLatestToast());
        type(phone, R.id.phone_login_telephoneNum, "13812345678");
        tap(phone, R.id.phone_login_getOauthCode);

        PhoneDialogOauth oauth = showing(PhoneDialogOauth.class);
        assertEquals("13812345678", ((TextView) oauth.findViewById(R.id.login_phone_oauth_phonenumber)).getText().toString());
        Button resend = (Button) oauth.findViewById(R.id.login_phone_oauth_reObtainOauth);
        waitUntil(() -> resend.getText().toString().contains("(58)"));
        assertFalse(resend.isEnabled());
        String code = server.codeSentTo("13812345678");
        type(oauth, R.id.login_phone_oauth_oauthcode, code.equals("111111") ? "222222" : "111111");
        tap(oauth, R.id.login_phone_oauth_bindPhone);
        waitUntil(() -> "验证码验证失败".equals(ShadowToast.getTextOfLatestToast()));
        type(oauth, R.id.login_phone_oauth_oauthcode, code);
        tap(oauth, R.id.login_phone_oauth_bindPhone);

        PhoneDialogPassword password = showing(PhoneDialogPassword.class);
        type(password, R.id.login_phone_pwd_pwd, "secret01");
        type(password, R.id.login_phone_pwd_virifypwd, "secret02");
        tap(password, R.id.login_phone_pwd_confirm);
        assertEquals("两次密码不一样", ShadowToast.getTextOfLatestToast());
        type(password, R.id.login_phone_pwd_virifypwd, "secret01");
        tap(password, R.id.login_phone_pwd_confirm);
        waitForLua("release 4");
        assertTrue(lua().contains("function 4: {\"id\":\"" + CmSharedPrefManager.GetUUID(activity) + "\"}"));
        assertTrue(CaldeLorPlatform.getInstance().getIsLogin());
        assertEquals("secret01", new CmDBManager(activity).queryByUsername("13812345678"));
        assertFalse(password.isShowing());
    }

    @Test
    public void changePasswordChecksTheOldOneThenLogsOut() throws Exception {
        launch();
        registerOnServer("player01", "secret01");
        SDKManager.startLogin(4);
        tap(showing(NomalNewUserDialog.class), R.id.normalLogin_register_new_user);
        tap(showing(RegisterDialog.class), R.id.register_returnLogin);
        pause(550);
        showing(NomalDialog.class).findViewById(R.id.normalLogin_changePwd).performClick();

        AccountChangePassDialog change = showing(AccountChangePassDialog.class);
        type(change, R.id.show_account_change, "player01");
        type(change, R.id.inputText_password_old_change, "wrong001");
        type(change, R.id.inputText_password_new_change, "newpass1");
        type(change, R.id.inputText_password_new_verify_change, "newpass2");
        tap(change, R.id.commit_password_change);
        assertToast(R.string.change_password_verifyNewPwdNotEqualNewPwd);
        type(change, R.id.inputText_password_new_verify_change, "newpass1");
        tap(change, R.id.commit_password_change);
        waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(change.isShowing());

        type(change, R.id.inputText_password_old_change, "secret01");
        tap(change, R.id.commit_password_change);
        showing(NomalDialog.class);
        assertTrue(logged("修改密码成功"));
        assertEquals("", CmSharedPrefManager.GetUUID(activity));
        assertEquals("newpass1", new CmDBManager(activity).queryByUsername("player01"));
        assertEquals(1, server.received("/register/modifyPasswd").size());
    }
}
