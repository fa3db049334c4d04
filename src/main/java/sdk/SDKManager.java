/*
 * Connects the Cocos2d-x Lua layer to an account and payment SDK. initSDK must run first: it reads
 * the channel ID from channel.txt in assets and registers the listener that turns login, logout
 * and payment results into Lua calls. Lua calls the static entry points and passes Lua function
 * handles. The login and payment handles are kept in static fields until the listener reports
 * back. SDK screens are opened on the UI thread, and every call into Lua is posted to the GL
 * thread.
 */
package sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;

import cn.caldelor.sdk.CaldeLorPlatform;
import cn.caldelor.sdk.CmSDKListener;

import com.cm.sds2.cm.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.Header;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import tools.GameTools;

public class SDKManager {
    private static final String TAG = "SDKManager";

    /**
     * Returned by getChannel when GameTools reports no channel.
     */
    private static final String defaultChannelId = "";

    private static final String loginVerifyApi = "";
    private static final String payCallbackApi = "";

    /**
     * Lua handle for the current payment. startGamePay releases the old handle and stores the new
     * one, and payCallback reads it when a result arrives.
     */
    private static int curPayCallbackFunId = 0;
    /**
     * Lua handle stored by startLogin and released by loginFinishCallback after it has delivered
     * the login result.
     */
    private static int curLoginFuncId = 0;

    /**
     * Every thread hop in this class goes through this cast, so it relies on the Cocos2dx context
     * being the running activity.
     */
    public static Cocos2dxActivity rootActivity() {
        return (Cocos2dxActivity)Cocos2dxActivity.getContext();
    }

    public static void initSDK() {

        CaldeLorPlatform.getInstance().isCmDebug(true);

        // Used unless channel.txt supplies a non-empty value.
        String channelId = "5100001";

        try {
            InputStreamReader inputReader = new InputStreamReader(rootActivity().getResources().getAssets().open("channel.txt"));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            String result = "";
            // Lines are joined without separators, so a file holding "51" and "00" on two lines
            // yields "5100". readLine also drops the trailing newline.
            while((line = bufReader.readLine()) != null)
                result+=line;
            bufReader.close();

            if (!result.equals("")) {
                channelId = result;
                CaldeLorPlatform.getInstance().CmDebug(TAG,channelId);
            }

        } catch (FileNotFoundException e1) {
            CaldeLorPlatform.getInstance().CmDebug(TAG,"not found channel.txt");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        //初始化sdk
        CaldeLorPlatform.getInstance().init(rootActivity(), channelId,  new CmSDKListener() {
            @Override
            //sdk初始化回调
            public void onInitCallback(Message initMessage) {
                // Message codes other than the two handled here are ignored.
                if (initMessage.what == 100) {
                    //初始化成功
                    CaldeLorPlatform.getInstance().CmDebug(TAG,"初始化成功");
                } else if (initMessage.what == 101) {
                    //初始化失败
                    CaldeLorPlatform.getInstance().CmDebug(TAG,"初始化失败");
                }
            }

            @Override
            //sdk注册回调
            public void onRegisterCallback(Message registerMessage, Map<String, String> content) {
                if (registerMessage.what == 500) {
                    //注册成功
                    String userIdString = content.get("userId");
                    String userNameString = content.get("userName");
                    CaldeLorPlatform.getInstance().CmDebug(TAG, "注册成功" + userIdString + "/" + userNameString);
                } else if (registerMessage.what == 501) {
                    //注册失败
                    CaldeLorPlatform.getInstance().CmDebug(TAG,"注册失败");
                }
            }

            @Override
            //sdk登录回调
            public void onLoginCallback(Message loginMessage, Map<String, String> content) {
                // Only success reaches Lua. Failure and cancel are just logged, so the stored
                // login handle is neither called nor released.
                if (loginMessage.what == 200) {
                    //登录成功
                    String userIdString = content.get("userId");
                    String userNameString = content.get("userName");
                    CaldeLorPlatform.getInstance().CmDebug(TAG, "登录成功" + userIdString + "/" + userNameString);
                    // Gives, for example, {"id":"12345"}. A null userId is dropped by put, which
                    // leaves "{}".
                    JSONObject sdkInfo = new JSONObject();
                    try {
                        sdkInfo.put("id", userIdString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    loginFinishCallback(sdkInfo.toString());
                } else if (loginMessage.what == 201) {
                    //登录失败
                    CaldeLorPlatform.getInstance().CmDebug(TAG,"登录失败");
                } else if (loginMessage.what == 202) {
                    //登录取消
                    CaldeLorPlatform.getInstance().CmDebug(TAG,"登录取消");
                }
            }

            @Override
            //游戏注销回调
            public void onLogoutCallBack(Message logoutMessage) {
                if (logoutMessage.what == 300) {
                    //注销成功
                    CaldeLorPlatform.getInstance().CmDebug(TAG,"注销成功");
                    logoutFinishCallback("");
                } else if (logoutMessage.what == 301) {
                    //注销失败
                    CaldeLorPlatform.getInstance().CmDebug(TAG,"注销失败");
                }
            }


            @Override
            //游戏分渠道支付回调
            public void onOtherPayCallback(Message otherpayMessage) {
                // Success reports "1" to Lua. Failure and cancel send nothing, unlike the second
                // payment callback below, which also reports "0".
                if (otherpayMessage.what == 400) {
                    //用户支付成功
                    CaldeLorPlatform.getInstance().CmDebug(TAG,"其它支付成功");
                    payCallback("1");
                } else if (otherpayMessage.what == 401) {
                    //用户支付失败
                    CaldeLorPlatform.getInstance().CmDebug(TAG,"其它支付失败");
                }else if (otherpayMessage.what == 402) {
                    //取消支付
                    CaldeLorPlatform.getInstance().CmDebug(TAG,"其它支付取消");
                }
            }

            @Override
            //手机注册回调
            public void onPhoneRegisterCallback(Message phoneMessage, Map<String, String> content) {
                if (phoneMessage.what == 200) {
                    //手机登录成功
                    String userIdString = content.get("userId");
                    CaldeLorPlatform.getInstance().CmDebug(TAG, "手机登录成功" + userIdString);
                    // Phone success shares code 200 with login success, so passing the same
                    // message on reaches the login success branch and sends the user ID to Lua.
                    onLoginCallback(phoneMessage, content);
                } else if (phoneMessage.what == 201) {
                    //手机登录失败
                    CaldeLorPlatform.getInstance().CmDebug(TAG,"手机登录失败");
                }
            }

            // 阿里支付结果回调
            @Override
            public void onAlipayCallback(Message alipayMessage) {
                // The only payment path that reports failure to Lua, as "0".
                if (alipayMessage.what == 400) {
                    // 阿里支付成功
                    CaldeLorPlatform.getInstance().CmDebug(TAG, "阿里支付成功");
                    payCallback("1");
                } else if (alipayMessage.what == 401) {
                    // 阿里支付失败
                    CaldeLorPlatform.getInstance().CmDebug(TAG, "阿里支付失败");
                    payCallback("0");
                }
            }

            @Override
            // SDK修改密码回调
            public void onChangPwdCallback(Message changeMessage) {
                if (changeMessage.what == 600) {
                    CaldeLorPlatform.getInstance().CmDebug(TAG,"修改密码成功");
                } else if (changeMessage.what ==601) {
                    CaldeLorPlatform.getInstance().CmDebug(TAG,"修改密码失败");
                }
            }

        });
    }

    /**
     * Opens a progress dialog that neither a back press nor an outside touch can dismiss, then
     * posts to loginVerifyApi. An HTTP failure or a reply that is not JSON swaps the progress
     * dialog for the retry prompt in showTryDialog.
     */
    private static void requestVerify(String verifyid) {

        progressDialog = new ProgressDialog(Cocos2dxActivity.getContext());
        progressDialog.setMessage("登录中···");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        // Timeout in milliseconds, so 30 seconds.
        client.setTimeout(30000);
        RequestParams params  = new RequestParams();
        params.put("key", "value");
        params.put("more", "data");
        client.post(loginVerifyApi, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseString = new String(responseBody);

                try {
                    // The reply is only checked to parse as JSON. A parse error leads to the retry
                    // prompt.
                    new JSONObject(responseString);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showTryDialog("账号登录验证失败，请检查网络连接或者稍后重试！");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showTryDialog("账号登录验证失败，请检查网络连接或者稍后重试！");
            }
        });
    }

    /**
     * Shared by requestVerify and showTryDialog; null whenever no verification progress dialog is
     * open.
     */
    private static ProgressDialog progressDialog;
    private static void showTryDialog(String msg)
    {
        // Closing and clearing the progress dialog first keeps it from staying under the error
        // alert.
        if(progressDialog != null)
        {
            progressDialog.cancel();
            progressDialog.hide();
            progressDialog = null;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Cocos2dxActivity.getContext());
        alertDialog.setTitle("错误");
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if(progressDialog != null)
                {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }
                // Retrying runs the whole verification again, which opens a fresh progress dialog.
                requestVerify("");
            }
        });
        alertDialog.show();
    }

    public static void startLogin(int funcId) {
        // Stored before the login UI opens because the result arrives later, through
        // onLoginCallback and then loginFinishCallback.
        curLoginFuncId = funcId;

        rootActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //弹出登录框
               CaldeLorPlatform.getInstance().Login();
            }
        });
    }


    /**
     * Reports "1" to Lua at once and releases the handle; no SDK screen is shown.
     */
    public static void showSdkExitUI(final int exitId) {
        rootActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(exitId, "1");
                Cocos2dxLuaJavaBridge.releaseLuaFunction(exitId);
            }
        });
    }

    /**
     * The logout result reaches Lua through the global function called in logoutFinishCallback,
     * not through funcId.
     */
    public static void startLogout(int funcId) {

        rootActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CaldeLorPlatform.getInstance().Logout();
            }
        });
    }


    public static int hasExitPage() {
        return 0;
    }



    //记录游戏服务器
    public static void setLoginServer(String userinfoJson) {
        // Expects string fields "serid" and "sername", for example {"serid":"3","sername":"S3"}. A
        // missing key throws JSONException, which is printed, and nothing is submitted.
        CaldeLorPlatform.getInstance().CmDebug(TAG, "setLoginServer:" + userinfoJson);
        Log.v("setLoginServer", userinfoJson);
        try {
            JSONObject jsonO = new JSONObject(userinfoJson);
            String serverid = jsonO.getString("serid");
            String servername = jsonO.getString("sername");
                //游戏要调用的统计数据接口
                CaldeLorPlatform.getInstance().CmDebug(TAG, "游戏要调用的统计数据接口");
                //上传所在的服务器
                CaldeLorPlatform.getInstance().ServerIDNameCommit(serverid,servername);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void setGameRoleNameAndLevel(String userinfoJson) {
        // Expects "roleName" and an integer "v_level". Each call submits both a role-creation
        // record and a level record: {"roleName":"A","v_level":12} sends "A" and then "12".
        CaldeLorPlatform.getInstance().CmDebug(TAG, "setGameRoleNameAndLevel:" + userinfoJson);
        Log.v("setLoginServer", userinfoJson);
        try {
            JSONObject jsonO = new JSONObject(userinfoJson);


            String roleName = jsonO.getString("roleName");
            int level = jsonO.getInt("v_level");


            //游戏要调用的统计数据接口
            CaldeLorPlatform.getInstance().CmDebug(TAG, "游戏要调用的统计数据接口");
            //上传角色名称及等级
            CaldeLorPlatform.getInstance().CreateRoleRecord(roleName);
            CaldeLorPlatform.getInstance().RoleLevelUpgradeRecord(String.valueOf(level));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void startGamePay(String pinfoJson,int funcId) {
        // Releasing the previous handle first leaves only the latest payment's Lua callback live.
        Cocos2dxLuaJavaBridge.releaseLuaFunction(curPayCallbackFunId);
        curPayCallbackFunId = funcId;

        CaldeLorPlatform.getInstance().CmDebug(TAG, "startGamePay:" + pinfoJson);

        rootActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonO = new JSONObject(pinfoJson);

                    String gameName = rootActivity().getString(R.string.app_name);
                    // Only "price" is required. pid falls back to price, type to "99", and
                    // outorderid to pid|type, so {"price":"6"} gives extra "6|99". A missing price
                    // throws, and no payment starts.
                    String subject = jsonO.optString("title", "晶石");
                    String body = jsonO.optString("desc", "晶石");
                    String price = jsonO.getString("price");
                    String pid = jsonO.optString("pid", price);
                    String ptype = jsonO.optString("type", "99");
                    // The current time in milliseconds serves as the game order number.
                    String gameOrder = String.valueOf(System.currentTimeMillis());
                    String extra = jsonO.optString("outorderid", pid+"|"+ptype);

                    CaldeLorPlatform.getInstance().ThirdPay(gameName,subject,body,price,gameOrder, extra);

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        });
    }


    public static void openForum() {
        rootActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public static void enterForeground() {

    }

    public static String getChannel(){
        String channelId = GameTools.getChannel() ;
        // Falls back to defaultChannelId when GameTools reports no channel.
        if (channelId == null || channelId == "") {
            channelId = defaultChannelId;
        }
        return channelId;
    }

    /**
     * The handle is read when the runnable runs, not when it is queued, and it is not released
     * here. It therefore keeps receiving results until the next startGamePay replaces it.
     */
    private static void payCallback(final String status){
        rootActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(curPayCallbackFunId, status);
            }
        });
    }

    /**
     * Calls the login handle once and then releases it, so each login result needs a fresh
     * startLogin.
     */
    public static void loginFinishCallback(final String loginInfo)
    {
        rootActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(curLoginFuncId, loginInfo);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(curLoginFuncId);
            }
        });
    }

    /**
     * loginInfo is not passed on. The Lua function is called by its global name, so no stored
     * handle is needed.
     */
    public static void logoutFinishCallback(final String loginInfo)
    {
        rootActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("SDKManagerSdklogout", "");
            }
        });
    }

}
