/*
 * Shows a full-screen dialog that cannot be cancelled and logs in again with the last saved
 * username and password after a short delay, unless the user taps the change-account button first.
 * onCreate reads the saved credentials and starts a background thread through doLoginAfterSeconds.
 * It then installs the static handler that takes the thread's outcome back on the thread that
 * created it. The worker and the UI share the static stillAutoLogin flag and password field;
 * clearing the flag cancels a pending attempt and makes the handler ignore late results. Every
 * outcome closes the dialog: success and refusal report to the platform listener, and refusal and
 * network failure open NomalDialog.
 */
package cn.caldelor.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.caldelor.http.HttpInvoker;
import cn.caldelor.tool.CmAccount;
import cn.caldelor.tool.CmDBManager;
import cn.caldelor.tool.CmSharedPrefManager;
import cn.caldelor.tool.Tool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AutoLoginDialog extends Dialog {
    private TextView autologin_currentaccount;
    private ImageButton autologin_changeaccount;
    /**
     * Static, so the worker reaches whichever handler the latest dialog installed; it is assigned
     * at the end of onCreate after the worker starts, and the worker reads it only after its 1500
     * ms sleep and a network call.
     */
    private static Handler mHandler;
    private static final String TAG = "AutoLoginDialog";
    private CmDBManager dbManager;
    /**
     * Copied from the saved preferences in onCreate and read by the worker both for the request
     * and for saving the account again on success.
     */
    private static String password;

    /**
     * Values of msg.what that the worker sends to mHandler.
     */
    private static final int AUTOLOGIN_SUCCESS = 0;
    private static final int AUTOLOGIN_FAILED = 1;
    private static final int NETWORK_BREAK = 2;

    /**
     * Time of the last accepted tap on change-account, passed to Tool.isFastDoubleClick to reject
     * rapid repeats; being static, it carries over between dialog instances.
     */
    private static long lastClick = 0;
    /**
     * Overwritten with the server's msg field on every parsed response and forwarded as the
     * callback Message's obj.
     */
    private static String returnMsg = "网络不给力";
    /**
     * Volatile because the worker reads it after its sleep while the UI thread clears it on a
     * change-account tap.
     */
    private static volatile boolean stillAutoLogin;

    public AutoLoginDialog(Context context) {
        super(context);
    }

    protected AutoLoginDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public AutoLoginDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.cm_auto_login_dialog);
        // With cancelling off, the dialog closes only through the change-account button or a login
        // outcome.
        setCancelable(false);

        final Animation anim1 = AnimationUtils.loadAnimation(
                getContext(), R.anim.round_loading);
        // Keeps the loading circle at the animation's end state rather than snapping back.
        anim1.setFillAfter(true);
        findViewById(R.id.autologin_progresscircle).startAnimation(anim1);

        autologin_changeaccount = findViewById(R.id.autologin_changeaccount);
        autologin_currentaccount = findViewById(R.id.autologin_currentaccount);

        dbManager = new CmDBManager(getContext());

        // 取出上个账号的用户名和密码，并显示用户名
        SharedPreferences setting = CaldeLorPlatform.getInstance().mainActivity
                .getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
        // 账号的密码
        final String wholepwd = setting.getString("lastaccountpwd", null);
        // 账号的用户名
        String wholeusername = setting.getString("lastaccountusername", null);
        autologin_currentaccount.setText(wholeusername);

        // Null when no earlier login saved the lastaccountpwd key.
        password = wholepwd;

        // Set before the worker starts, so its check after the sleep sees an active attempt unless
        // the user cancels during the wait.
        stillAutoLogin = true;
        doLoginAfterSeconds();

        autologin_changeaccount.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:

                        break;

                    case MotionEvent.ACTION_CANCEL:

                        break;

                    // Only the finger lift acts; other actions fall through, and returning false
                    // leaves the event to the view's own handling.
                    case MotionEvent.ACTION_UP:
                        if(Tool.isFastDoubleClick(lastClick)) {
                            Tool.showToast(getContext(), "慢点点击");

                        } else {
                            lastClick = System.currentTimeMillis();
                            // Cleared before dismissing so a worker still sleeping skips the
                            // request, and a result already posted is dropped by the handler.
                            stillAutoLogin = false;

                            dismiss();
                            new NomalDialog(getContext()).show();

                        }

                        break;

                    default:
                        break;
                }
                return false;
            }
        });

        mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                Map<String, String> content;
                Message mMessage;
                // 已点击切换账号：迟到的登录结果不再处理
                if (!stillAutoLogin) {
                    return;
                }
                // Each branch below closes the dialog except the default, which only logs.
                switch (msg.what) {
                    case AUTOLOGIN_SUCCESS:
                        CaldeLorPlatform.getInstance().CmDebug(TAG, "自动登录成功");
                        // 把是否已登录标志置为已登录
                        CaldeLorPlatform.getInstance().setIsLogin(true);

                        // Stores the displayed name as the current user so the callback map below
                        // reads it back alongside the UUID the worker saved.
                        CmSharedPrefManager.SetUserName(getContext(),
                                autologin_currentaccount.getText().toString());
                        dismiss();

                        mMessage = new Message();
                        // 200 tells the game's onLoginCallback that login succeeded; the failure
                        // branch uses 201.
                        mMessage.what = 200;
                        mMessage.obj = returnMsg;
                        content = new HashMap<String, String>();
                        content.put("userId", CmSharedPrefManager.GetUUID(getContext()));
                        content.put("userName", CmSharedPrefManager.GetUserName(getContext()));
                        CaldeLorPlatform.getInstance().listener.onLoginCallback(
                                mMessage, content);
                        break;
                    case AUTOLOGIN_FAILED:
                        CaldeLorPlatform.getInstance().CmDebug(TAG, "自动登录失败");

                        dismiss();
                        mMessage = new Message();
                        mMessage.what = 201;
                        mMessage.obj = returnMsg;
                        content = new HashMap<String, String>();
                        // Both keys are present with null values, so the receiver gets the same
                        // map keys as on success.
                        content.put("userId", null);
                        content.put("userName", null);
                        CaldeLorPlatform.getInstance().listener.onLoginCallback(
                                mMessage, content);

                        new NomalDialog(getContext()).show();
                        break;
                    case NETWORK_BREAK:
                        // Shows the hint stored under netErroHint, or the default text if none is
                        // stored; unlike the failure branch, no login callback is sent.
                        SharedPreferences sp = getContext().getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
                        Tool.showToast(getContext(), sp.getString("netErroHint", "网络不给力"));

                        dismiss();
                        new NomalDialog(getContext()).show();
                        break;
                    default:
                        CaldeLorPlatform.getInstance().CmDebug(TAG, "自动登录失败");
                        break;
                }
            }
        };
    }

    /**
     * Picks the login type from the displayed username, then runs the request off the UI thread
     * and reports only through mHandler.
     */
    private void doLoginAfterSeconds() {
        // Type 3 when Tool.isPureData accepts the username, otherwise type 1; the worker sends
        // this value as login_type.
        if (Tool.isPureData(autologin_currentaccount.getText()
                .toString())) {
            CaldeLorPlatform.getInstance().setLoginFashion(3);
        } else {
            CaldeLorPlatform.getInstance().setLoginFashion(1);
        }

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 登录前休息1500毫秒
                    Thread.sleep(1500);
                } catch (InterruptedException e1) {
                    // An interrupted sleep is only printed; the thread goes on to the flag check.
                    e1.printStackTrace();
                }

                // Checked again after the delay, so a change-account tap during the wait prevents
                // any request.
                if (stillAutoLogin) {

                    // 最多尝试3次，均出现异常时提示网络不给力
                    for (int i = 0; i < 3; i++) {

                        String requestUrl;
                        Map<String, String> parameter;
                        // Any exception here, such as a failed request, a body that is not JSON,
                        // or a missing code, msg or data field, counts as a failed try and goes to
                        // the retry path.
                        try {
                            requestUrl = "https://passport.sdk.platform.example/login/userLogin";

                            parameter = new HashMap<String, String>();
                            parameter.put("username", autologin_currentaccount.getText()
                                    .toString());
                            parameter.put("password", password);
                            parameter.put("udid", CmSharedPrefManager.GetDeviceID(getContext()));
                            parameter.put("login_type", String.valueOf(CaldeLorPlatform.getInstance().getLoginFashion()));
                            parameter.put("gid", CmSharedPrefManager.GetAppId(getContext()));
                            parameter.put("chid", CmSharedPrefManager.GetChannel(getContext()));
                            parameter.put("device_type", Tool.userDeviceType());
                            String response = HttpInvoker.doHttpsPost(requestUrl, parameter);
                            CaldeLorPlatform.getInstance().CmDebug(TAG, "login,返回数据＝" + response);
                            JSONObject result = new JSONObject(response);
                            int code = result.getInt("code");
                            returnMsg = result.getString("msg");
                            // Only code 200 stores the tokens and account; any other code ends the
                            // loop at once as a refusal, with no retry.
                            if (code == 200) {
                                JSONObject data = result.getJSONObject("data");
                                // 把UUID存起来
                                CmSharedPrefManager.SetUUID(getContext(), data.getString("uid"));
                                CmSharedPrefManager.setStatisticToken(getContext(), data.getString("st"));
                                CmSharedPrefManager.setOrderToken(getContext(), data.getString("ot"));
                                CmSharedPrefManager.SetUserName(getContext(), autologin_currentaccount.getText()
                                        .toString());

                                // Records the account with the current timestamp in the local
                                // database, then rewrites the last-account preferences so the next
                                // auto login reuses them.
                                dbManager.update(new CmAccount(autologin_currentaccount.getText()
                                        .toString(), password, Tool.currentTimeStamp()));

                                SharedPreferences setting = CaldeLorPlatform.getInstance().mainActivity
                                        .getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = setting.edit();
                                editor.putString("lastaccountpwd", password);
                                editor.putString("lastaccountusername", autologin_currentaccount
                                        .getText().toString());
                                // commit writes synchronously, so the values are saved before
                                // success is posted.
                                editor.commit();

                                mHandler.sendEmptyMessage(AUTOLOGIN_SUCCESS);
                            } else {
                                CaldeLorPlatform.getInstance().CmDebug(TAG,
                                        code + "/" + returnMsg);

                                mHandler.sendEmptyMessage(AUTOLOGIN_FAILED);
                            }
                            // Leaves after one parsed response, success or refusal, so later
                            // iterations run only after an exception.
                            return;
                        } catch (Exception e) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // Example: three exceptions in a row give tries i = 0, 1 and 2, each
                            // followed by a 500 ms pause; NETWORK_BREAK is sent only after the
                            // third.
                            if (i == 2) {
                                mHandler.sendEmptyMessage(NETWORK_BREAK);
                                CaldeLorPlatform.getInstance().CmDebug(TAG, "异常");
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                } else {
                    CaldeLorPlatform.getInstance().CmDebug(TAG, "自动登录取消");
                }
            }
        });
        // No reference to the thread is kept, so cancellation works only through stillAutoLogin.
        thread.start();
    }

}
