/*
 * Cocos2d-x launcher activity that starts SDK initialisation right after the base onCreate has
 * run.
 */
package org.cocos2dx.lua;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import sdk.SDKManager;

/**
 * 游戏启动界面：启动时初始化SDK
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKManager.initSDK();
    }
}
