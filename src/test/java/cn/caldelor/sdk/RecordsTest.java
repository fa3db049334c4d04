package cn.caldelor.sdk;

import static org.junit.Assert.assertEquals;

import cn.caldelor.tool.CmSharedPrefManager;

import java.util.Map;

import org.junit.Test;

import sdk.SDKManager;

/** Job 11: game records. */
public class RecordsTest extends SdkTestCase {

    @Test
    public void recordsPostTheGamesFieldsAndSkipMissingKeys() {
        launch();
        SDKManager.startLogin(1);
        tap(showing(NomalNewUserDialog.class), R.id.normalLogin_oneKeyReg_new_user);
        waitForLua("release 1");

        SDKManager.setLoginServer("{\"serid\":\"s1\",\"sername\":\"一区\"}");
        SDKManager.setGameRoleNameAndLevel("{\"roleName\":\"hero\",\"v_level\":3}");
        SDKManager.setLoginServer("{\"serid\":\"s2\"}");
        SDKManager.setGameRoleNameAndLevel("{\"roleName\":\"hero2\"}");
        CaldeLorPlatform.getInstance().OpenGameRecord();
        CaldeLorPlatform.getInstance().LoadEnterGame();
        waitUntil(() -> server.received("/app/appLoad").size() == 1);

        assertEquals(1, server.received("/api/gameServer").size());
        Map<String, String> serverRecord = server.received("/api/gameServer").get(0);
        assertEquals("s1", serverRecord.get("server_id"));
        assertEquals("一区", serverRecord.get("server_name"));
        assertEquals("10001", serverRecord.get("gid"));

        assertEquals(1, server.received("/app/gameRole").size());
        Map<String, String> level = server.received("/app/gameLevel").get(0);
        assertEquals("hero", level.get("role"));
        assertEquals("3", level.get("level"));
        assertEquals("s1", level.get("psid"));
        assertEquals(CmSharedPrefManager.GetUUID(activity), level.get("uid"));
        assertEquals(CmSharedPrefManager.getStatisticToken(activity), level.get("st"));
        assertEquals(CmSharedPrefManager.GetDeviceID(activity), level.get("udid"));
        assertEquals("5100001", level.get("chid"));
        assertEquals(1, server.received("/app/gameLevel").size());
        assertEquals(CmSharedPrefManager.GetDeviceID(activity), server.received("/app/appStart").get(0).get("udid"));
    }
}
