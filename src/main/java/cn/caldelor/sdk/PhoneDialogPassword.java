/*
 * Collects a new password twice, checks it locally, then registers the phone account and logs
 * straight in over HTTPS on background threads. A tap on confirm runs phoneRegisterThenLogin,
 * whose worker thread calls phoneLogin after a 200 reply; each thread reports back only by posting
 * one of the three message codes to mHandler. The handler closes the progress dialog and passes
 * the result to the platform listener. The static returnMsg carries the latest server message from
 * the worker threads to the handler, and the static lastClick debounces all three buttons
 * together.
 */
package cn.caldelor.sdk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.caldelor.http.HttpInvoker;
import cn.caldelor.tool.CmAccount;
import cn.caldelor.tool.CmDBManager;
import cn.caldelor.tool.CmSharedPrefManager;
import cn.caldelor.tool.Tool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PhoneDialogPassword extends Dialog {
	/**
	 * Overwritten with the "msg" field of each parsed server reply and sent as the callback's obj;
	 * being static, it is shared by every instance of this dialog.
	 */
	private static String returnMsg = "手机注册成功";
	/**
	 * Filled from string resources in onCreate, so the length checks in phoneRegisterThenLogin
	 * depend on onCreate having run first.
	 */
	private static int minLength;
	private static int maxLength;
	
	private static final String TAG = "PhoneDialogPassword";
	/**
	 * One timestamp shared by all three buttons, so a tap on any button soon after an accepted tap
	 * on another is rejected too.
	 */
	private static long lastClick = 0;
	/**
	 * Message codes posted to mHandler; the worker threads in this class post only these three.
	 */
	private static final int PHONELOGINSUCCESS = 0;
	private static final int PHONELOGINFAILED = 1;
	private static final int NETWORK_BREAK = 2;
	private EditText login_phone_pwd_pwd;
	private EditText login_phone_pwd_virifypwd;
	private ImageButton login_phone_pwd_confirm;
	private ImageButton login_phone_pwd_backCodeOauth;
	private ImageButton login_phone_pwd_backCauseClose;
	private CmDBManager dbManager;
	private ProgressDialog mProgressbar;
	/**
	 * Built with the no-argument Handler constructor inside onCreate, so it binds to that thread's
	 * looper and handleMessage runs there, not on the worker threads.
	 */
	protected Handler mHandler;
	
	public PhoneDialogPassword(Context context) {
		super(context);
	}
	
	protected PhoneDialogPassword(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public PhoneDialogPassword(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().getAttributes().alpha = 0.95f;
		setContentView(R.layout.cm_login_phone_password);
		// The dialog cannot be cancelled by default; the back key is handled in onKeyDown instead.
		setCancelable(false);
		dbManager = new CmDBManager(getContext());
		//获取密码最长和最短值
		minLength = Integer.valueOf(getContext().getString(R.string.input_edittext_minLength));
		maxLength = Integer.valueOf(getContext().getString(R.string.input_edittext_maxLength));
		//设置当前界面为手机登陆界面
		CaldeLorPlatform.getInstance().setLoginFashion(3);
		//初始化UI
		login_phone_pwd_confirm = findViewById(R.id.login_phone_pwd_confirm);
		login_phone_pwd_backCodeOauth = findViewById(R.id.login_phone_pwd_backCodeOauth);
		login_phone_pwd_backCauseClose = findViewById(R.id.login_phone_pwd_backCauseClose);
		login_phone_pwd_pwd = findViewById(R.id.login_phone_pwd_pwd);
		login_phone_pwd_virifypwd = findViewById(R.id.login_phone_pwd_virifypwd);
		//初始化Handler
		mHandler = new Handler() {
			public void handleMessage(Message messagePwd) {
				// A fresh Message is built for the listener; what is 200 on success and 201 on
				// failure, and obj is the server text.
				Message messagePhone = new Message();
				Map<String, String> content = new HashMap<String, String>();
				switch (messagePwd.what) {
				// phoneLogin saves uid and the user name before posting this code, so the reads
				// below return the new account.
				case PHONELOGINSUCCESS:
					loadingEnd();
					messagePhone.what = 200;
					messagePhone.obj = returnMsg;
					CaldeLorPlatform.getInstance().setIsLogin(true);
					content.put("userId", CmSharedPrefManager.GetUUID(getContext()));
					content.put("userName", CmSharedPrefManager.GetUserName(getContext()));
					CaldeLorPlatform.getInstance().listener.onPhoneRegisterCallback(messagePhone, content);
					dismiss();
					break;

				// The dialog stays open so the user can edit the password and try again; the
				// listener gets null user fields.
				case PHONELOGINFAILED:// 密码登陆失败
					loadingEnd();
					messagePhone.what = 201;
					messagePhone.obj = returnMsg;
					content.put("userId", null);
					content.put("userName", null);
					CaldeLorPlatform.getInstance().listener.onPhoneRegisterCallback(messagePhone, content);
					break;
				case NETWORK_BREAK:// 网络异常
					loadingEnd();
					// The toast text comes from preferences, with a built-in default if no hint
					// was stored.
					SharedPreferences sp = getContext().getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
					String netErroHint = sp.getString("netErroHint", "网络不给力");
					Tool.showToast(getContext(), netErroHint);
					break;

				// Reached only if some code other than the three constants is posted.
				default:
					loadingEnd();
					CaldeLorPlatform.getInstance().CmDebug(TAG, "密码格式有误");
					break;
				}

			}
		};
		//确定按钮添加点击监听事件
		login_phone_pwd_confirm.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Only ACTION_UP acts. Returning false leaves the event unconsumed, so the view's
				// normal touch handling still runs.
				case MotionEvent.ACTION_UP:
			         if(Tool.isFastDoubleClick(lastClick))
			         {
			        	 Tool.showToast(getContext(), "慢点点击");
			        	 break;
			         }
			         // lastClick is updated only for accepted taps, so rejected taps do not extend
			         // the wait.
			         lastClick = System.currentTimeMillis();
					phoneRegisterThenLogin();
					break;

				default:
					break;
				}

				return false;
			}
		});
		//返回验证码界面按钮添加点击监听事件
		login_phone_pwd_backCodeOauth.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
			        if(Tool.isFastDoubleClick(lastClick))
			        {
				        	 Tool.showToast(getContext(), "慢点点击");
				        	 break;
				    }
			         lastClick = System.currentTimeMillis();
					// This dialog is closed before a new verification-code dialog is opened in its
					// place.
					dismiss();
					new PhoneDialogOauth(getContext()).show();
					break;
				}

				return false;
			}
		});
		//点击 x 图标 关闭当前界面
		login_phone_pwd_backCauseClose.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						if(Tool.isFastDoubleClick(lastClick))
						{
							Tool.showToast(getContext(), "慢点点击");
							break;
						}
						lastClick = System.currentTimeMillis();
						dismiss();
						new PhoneDialogOauth(getContext()).show();
						break;
				}
				return false;
			}
		});
	}

	/**
	 *  注册+登陆流程
	 */
	private void phoneRegisterThenLogin() {
		// Checks run in order and stop at the first failure: either field empty, either too short,
		// either too long, then a mismatch. A length is accepted when minLength <= length <
		// maxLength; with 6 and 16 that means 6 to 15 characters.
		if (login_phone_pwd_pwd.getText().toString().equals("")
				|| login_phone_pwd_virifypwd.getText().toString().equals("")) {// 无密码
			Toast.makeText(getContext(), R.string.login_phone_pwd_pwdNoNull, Toast.LENGTH_SHORT).show();
			return;
		}
		if (login_phone_pwd_pwd.getText().toString().length() < minLength) {// 密码太短
			Toast.makeText(getContext(), R.string.login_phone_pwd_pwdTooShort, Toast.LENGTH_LONG).show();
			return;
		}
		if (login_phone_pwd_virifypwd.getText().toString().length() < minLength) {// 验证密码太短
			Toast.makeText(getContext(), R.string.login_phone_pwd_verifyPwdTooShort, Toast.LENGTH_LONG).show();
			return;
		}
		if (login_phone_pwd_virifypwd.getText().toString().length() >= maxLength) {// 验证密码太长
			Toast.makeText(getContext(), R.string.login_phone_pwd_verifyPwdTooLong, Toast.LENGTH_LONG).show();
			return;
		}
		if (login_phone_pwd_pwd.getText().toString().length() >= maxLength) {// 密码太长
			Toast.makeText(getContext(), R.string.login_phone_pwd_pwdTooLong, Toast.LENGTH_LONG).show();
			return;
		}
		if (!login_phone_pwd_pwd.getText().toString()
				.equals(login_phone_pwd_virifypwd.getText().toString())) {// 两次密码不一致
			Toast.makeText(getContext(), "两次密码不一样", Toast.LENGTH_LONG).show();
			return;
		}
		// The progress dialog is shown before the thread starts; every handler branch closes it.
		loadingStart();
		new Thread(new Runnable() {
			public void run() {
				// i counts failed attempts. A failure at i=0 or 1 raises it, and a failure at i=2
				// posts NETWORK_BREAK, so there are at most three tries, each failure followed by
				// a 500 ms pause. Any exception, including unparsable JSON or a missing "code",
				// counts as a network failure.
				int i = 0;
				while (i < 3)// 网络异常时最多尝试三次
				{
					try {
						String requestURL = "https://passport.example/register/phoneReg";
						Map<String, String> parameter = new HashMap<String, String>();
						parameter.put("password", login_phone_pwd_pwd.getText().toString());
						parameter.put("re_password", login_phone_pwd_virifypwd.getText().toString());
						parameter.put("udid", CmSharedPrefManager.GetDeviceID(getContext()));
						parameter.put("uid", CmSharedPrefManager.GetUUID(getContext()));
						parameter.put("gid", CmSharedPrefManager.GetAppId(getContext()));
						parameter.put("chid", CmSharedPrefManager.GetChannel(getContext()));

						CaldeLorPlatform
								.getInstance()
								.CmDebug(
										TAG,
										CmSharedPrefManager
														.GetDeviceID(getContext())
												+ ":"
												+ CmSharedPrefManager
														.GetUUID(getContext()));
						String response = HttpInvoker.doHttpsPost(requestURL,
								parameter);
						JSONObject result = new JSONObject(response);
						CaldeLorPlatform.getInstance().CmDebug(TAG,
								"返回数据＝" + result);
						int code = result.getInt("code");
						returnMsg = result.getString("msg");
						// On success the chained login runs on its own thread, and the progress
						// dialog stays up until that login posts its result.
						if (code == 200)// 注册成功
						{
							CaldeLorPlatform.getInstance().CmDebug(TAG,
									code + returnMsg);
							phoneLogin();
						} else// 注册失败
						{
							CaldeLorPlatform.getInstance().CmDebug(TAG,
									code + "/" + returnMsg);
							mHandler.sendEmptyMessage(PHONELOGINFAILED);
						}
						// Any parsed reply ends the loop, so non-200 codes are never retried.
						break;
					} catch (Exception e) {
						CaldeLorPlatform.getInstance().CmDebug(TAG, "网址异常");

						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						if (i != 2) {
							i++;
						} else {
							mHandler.sendEmptyMessage(NETWORK_BREAK);
							e.printStackTrace();
							break;
						}

					}
				}
			}
		}).start();
	}

	/**
	 * @Description:手机登陆的方法（用户注册成功后进行的登陆）
	 */
	private void phoneLogin() {
		new Thread(new Runnable() {
			public void run() {
				int i = 0;
				while (i < 3)// 网络异常时最多尝试三次
				{
					try {
						String requestURL = "https://passport.example/login/userLogin";
						Map<String, String> parameter = new HashMap<String, String>();
						// The phone number stored during the earlier verification step is used as
						// the login user name.
						parameter.put(
								"username",
								CmSharedPrefManager.GetPhoneNum(getContext()));
						parameter.put("password",
								login_phone_pwd_pwd.getText().toString());
						parameter.put("login_type",
								String.valueOf(3));
						parameter.put("udid",
								CmSharedPrefManager.GetDeviceID(getContext()));
						parameter.put("gid",
								CmSharedPrefManager.GetAppId(getContext()));
						parameter.put("chid",
								CmSharedPrefManager.GetChannel(getContext()));
						parameter.put("device_type",
								Tool.userDeviceType());

						CaldeLorPlatform
								.getInstance()
								.CmDebug(
										TAG,
										CmSharedPrefManager
														.GetPhoneNum(getContext())
												+ ":"
												+ String.valueOf(3));
						String response = HttpInvoker.doHttpsPost(requestURL,
								parameter);
						JSONObject result = new JSONObject(response);
						int code = result.getInt("code");
						returnMsg = result.getString("msg");
						if (code == 200)// 登陆成功
						{
							CaldeLorPlatform.getInstance().CmDebug(TAG,
									returnMsg);
							// The "data" object must hold uid, st and ot. A missing key throws
							// JSONException, which falls into the retry branch and sends the login
							// again.
							JSONObject data = result.getJSONObject("data");
							CmSharedPrefManager.SetUUID(getContext(),
									data.getString("uid"));
							CmSharedPrefManager.setStatisticToken(getContext(),
									data.getString("st"));
							CmSharedPrefManager.setOrderToken(getContext(),
									data.getString("ot"));

							// The user name is set to the phone number; the success branch of the
							// handler reads it back.
							CmSharedPrefManager.SetUserName(getContext(), CmSharedPrefManager
									.GetPhoneNum(getContext()));
							// 保存账号信息
							dbManager.add(new CmAccount(CmSharedPrefManager
									.GetPhoneNum(getContext()),
									login_phone_pwd_pwd.getText().toString(),
									Tool.currentTimeStamp()));
							// 保存上次使用的账号密码
							SharedPreferences setting = CaldeLorPlatform
									.getInstance().mainActivity
									.getSharedPreferences("Surfdream",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = setting.edit();
							// 密码
							editor.putString("lastaccountpwd",
									login_phone_pwd_pwd.getText().toString());
							// 用户名
							editor.putString("lastaccountusername",
									CmSharedPrefManager.GetPhoneNum(getContext()));
							// commit writes synchronously on this worker thread, before success is
							// posted.
							editor.commit();
							mHandler.sendEmptyMessage(PHONELOGINSUCCESS);// 向主页面发送消息
						} else// 登陆失败
						{
							CaldeLorPlatform.getInstance().CmDebug(TAG,
									code + "/" + returnMsg);
							mHandler.sendEmptyMessage(PHONELOGINFAILED);
						}
						break;
					} catch (Exception e) {

						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						// Same retry scheme as registration: up to three tries, then
						// NETWORK_BREAK.
						if (i != 2) {
							i++;
						} else {
							mHandler.sendEmptyMessage(NETWORK_BREAK);
							break;
						}

					}
				}
			}
		}).start();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key, like the two back icons, replaces this dialog with the verification-code
		// dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			new PhoneDialogOauth(getContext()).show();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * @Description: 用户点击确定后显示注册正在进行中Dialog
	 */
	private void loadingStart() {

		// mProgressbar is assigned only here, and loadingEnd dismisses it.
		mProgressbar = ProgressDialog.show(getContext(), null, "手机号注册中……");
	}
	/**
	 * @Description: 请求结束后关闭进行中Dialog
	 */
	private void loadingEnd() {
		// Every handler branch calls this, so a message must not arrive unless loadingStart has
		// already run.
		mProgressbar.dismiss();
	}
}
