/*
 * Lets game code read the channel stored in the SDK preferences, using the Cocos2d-x activity
 * context.
 */
package tools;

import org.cocos2dx.lib.Cocos2dxActivity;

import cn.caldelor.tool.CmSharedPrefManager;

public class GameTools {

    // SDK初始化时确定的渠道号
    public static String getChannel() {
        return CmSharedPrefManager.GetChannel(Cocos2dxActivity.getContext());
    }
}
