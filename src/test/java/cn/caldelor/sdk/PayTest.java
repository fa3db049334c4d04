package cn.caldelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import billing.BillingService;

import cn.caldelor.tool.CmSharedPrefManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import sdk.SDKManager;

/** Job 10: pay. */
public class PayTest extends SdkTestCase {

    @After
    public void unpaid() {
        BillingService.setPaid(false);
    }

    private CmPayThirdActivity startPay(String json, int funcId) {
        SDKManager.startGamePay(json, funcId);
        waitUntil(() -> logged("startGamePay"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CmPayThirdActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CmPayThirdActivity.class, intent).setup().get();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void payShowsTheOrderAndReportsBillingsAnswer() {
        launch();
        SDKManager.startLogin(1);
        tap(showing(NomalNewUserDialog.class), R.id.normalLogin_oneKeyReg_new_user);
        waitForLua("release 1");
        SDKManager.setLoginServer("{\"serid\":\"s1\",\"sername\":\"一区\"}");

        CmPayThirdActivity screen = startPay("{\"price\":\"6\"}", 20);
        assertEquals(activity.getString(R.string.app_name), text(screen, R.id.third_pay_gamename));
        assertEquals("s1", text(screen, R.id.third_pay_gameserver));
        assertEquals(CmSharedPrefManager.GetUserName(activity), text(screen, R.id.third_pay_gameaccount));
        assertEquals("6", text(screen, R.id.third_pay_payamount));
        screen.findViewById(R.id.third_pay_confirm_charge_btn).performClick();
        waitForLua("function 20: 0");
        assertTrue(screen.isFinishing());

        BillingService.setPaid(true);
        startPay("{\"price\":\"6\"}", 21).findViewById(R.id.third_pay_confirm_charge_btn).performClick();
        waitForLua("function 21: 1");
        assertTrue(lua().contains("release 20"));

        BillingService.setPaid(false);
        screen = startPay("{\"price\":\"6\"}", 22);
        GridView ways = (GridView) screen.findViewById(R.id.third_pay_gridview);
        ways.performItemClick(null, 1, 1);
        screen.findViewById(R.id.third_pay_confirm_charge_btn).performClick();
        screen = startPay("{\"price\":\"6\"}", 23);
        screen.findViewById(R.id.third_pay_back).performClick();
        waitUntil(() -> logged("其它支付取消"));
        assertTrue(logged("其它支付失败"));
        assertTrue(lua().stream().noneMatch(call -> call.startsWith("function 22") || call.startsWith("function 23")));
    }

    @Test
    public void payNeedsALoginAndAPrice() {
        launch();
        SDKManager.startGamePay("{\"price\":\"6\"}", 20);
        waitUntil(() -> "还未登录，请先登录！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        SDKManager.startLogin(1);
        tap(showing(NomalNewUserDialog.class), R.id.normalLogin_oneKeyReg_new_user);
        waitForLua("release 1");
        SDKManager.startGamePay("{\"pid\":\"6\"}", 21);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
