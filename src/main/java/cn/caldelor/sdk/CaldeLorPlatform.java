/*
 * Gives the game a single shared SDK object created on first use. Each override here passes its
 * arguments unchanged to the matching CaldeLorImp method.
 */
package cn.caldelor.sdk;

import android.app.Activity;

public class CaldeLorPlatform extends CaldeLorImp {
    /**
     * Public and writable, so code can read or replace the shared object directly without going
     * through getInstance.
     */
    public static CaldeLorPlatform instance;

    /**
     * Creates the object on the first call and returns that same object on later calls;
     * AutoLoginDialog reads mainActivity, listener and login state from it.
     */
    public static CaldeLorPlatform getInstance() {
        if (instance == null) {
            instance = new CaldeLorPlatform();
        }
        return instance;
    }

    /**
     * 实例化SDK。
     */
    @Override
    public void init(Activity mActivity, String ChannelId,
                     CmSDKListener mlistener) {
        super.init(mActivity, ChannelId, mlistener);
    }

    /**
     * 调用登录接口，登录结果通过回调函数onLoginCallback返回。
     */
    @Override
    public void Login() {
        super.Login();
    }

    /**
     * 注销当前登录账号。
     */
    @Override
    public void Logout() {
        super.Logout();
    }

    @Override
    public void ThirdPay(String gameName, String subject, String body,String price, String gameOrder, String extra) {
        // Passes all six strings to the base method in their given order.
        super.ThirdPay(gameName, subject, body, price, gameOrder, extra);
    }

    /**
     * 请在角色创建的时候调用此接口进行角色创建记录上报。
     *
     *
     * @param roleName
     *            角色名称
     */
    @Override
    public void CreateRoleRecord(String roleName) {
        super.CreateRoleRecord(roleName);
    }

    /**
     * 请在角色升级的时候调用此接口进行角色升级记录上报。
     *
     * @param level
     *            角色级别,以字符串的形式进入此方法
     */
    @Override
    public void RoleLevelUpgradeRecord(String level) {
        super.RoleLevelUpgradeRecord(level);
    }

    /**
     * 请在选择区服之后调用此接口对您游戏方的区服ID、名称进行统计。
     *
     * @param serverId
     *            区服ID
     * @param serverName
     *            区服名称
     */
    @Override
    public void ServerIDNameCommit(String serverId, String serverName) {
        super.ServerIDNameCommit(serverId, serverName);
    }

}
