/*
 * Stand-in for the Cocos2d-x engine's Lua bridge. There is no Lua here: each call prints what the
 * game's Lua would receive and keeps it in {@link #received}, in order, where a run can read it.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxLuaJavaBridge {

    /** What reached Lua, e.g. "function 3: {"id":"1001"}", "release 3", "global SDKManagerSdklogout: ". */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        return record("function " + luaFunctionId + ": " + value);
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        return record("global " + luaFunctionName + ": " + value);
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        return record("release " + luaFunctionId);
    }

    private static int record(String call) {
        System.out.println("Lua <- " + call);
        received.add(call);
        return 0;
    }
}
