/*
 * Runs the second step of phone sign-in: it shows the saved number, checks the SMS code the user
 * types, and lets them ask for a new code after a countdown. A daemon Timer posts TIMER to
 * mHandler once a second. TimeButton runs on the UI thread, counts secondsLeft down, and calls
 * StopTime when it reaches zero, which re-enables the resend button. verifyAuthCode and SendOauth
 * each run a worker thread that makes up to three tries and reports through mHandler. The uid
 * saved by PhoneDialog, or replaced by a resend, is what verifyAuthCode sends with the code. Every
 * exit path calls StopTime before leaving, so no ticks outlive the dialog.
 */
package cn.caldelor.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.caldelor.http.HttpInvoker;
import cn.caldelor.tool.CmSharedPrefManager;
import cn.caldelor.tool.Tool;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" })
public class PhoneDialogOauth extends Dialog {

	// 校验验证码按钮
	private ImageButton login_phone_oauth_bindPhone; 
	
	// 收手机号
	private TextView login_phone_oauth_phonenumber; 
	// 验证码
	private EditText login_phone_oauth_oauthcode; 
	
	// 重新获取
	private Button login_phone_oauth_reObtainOauth; 
	
	// 返回注册窗口
	private ImageButton login_phone_oauth_backRegister; 
	// 关闭窗口
	private ImageButton login_phone_oauth_backCauseClose; 
	
	// Static and shared by the four buttons and all instances of this class. It is separate from
	// PhoneDialog's own timestamp.
	private static long lastClick = 0;
	
	private ProgressDialog mProgressbar;
	
	// 定时器的一系列变量
	private Timer timer = null;
	// Kept with timer so that StopTime can cancel both and StartTime can build fresh ones.
	private TimerTask task = null;
	// Message code posted by the timer task once per second.
	private static final int TIMER = 6;

	// Seconds left before a resend is allowed. It is decremented once per tick by TimeButton.
	private int secondsLeft;

	private static final String TAG = "PhoneDialogOauth";

	// 验证码验证成功
	private static final int VERIFYCODESUCCESS = 0;
	// 验证码验证失败
	private static final int VERIFYCODEFAILED = 1;

	// 重新发送验证码成功
	private static final int SENDSMSSUCCESS = 2;
	// 重新发送验证码失败
	private static final int SENDSMSFAILED = 4;

	private static final int SMSFAILED = 5;
	
	private static final int NETWORK_BREAK = 7;
	
	private Handler mHandler;
	
	public PhoneDialogOauth(Context context) {
		super(context);
	}

	public PhoneDialogOauth(Context context, int theme) {
		super(context, theme);
	}

	protected PhoneDialogOauth(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 用来实现背景半透明
		getWindow().getAttributes().alpha = 0.95f;
		setContentView(R.layout.cm_login_phone_oauth);
		setCancelable(false);
		// The starting value is parsed from a string resource, so a non-numeric value throws
		// NumberFormatException while the dialog is being created.
		secondsLeft = Integer.valueOf(getContext().getResources().getString(R.string.veriry_oauthcode_time_interval));
		CaldeLorPlatform.getInstance().setLoginFashion(3);
		login_phone_oauth_bindPhone = findViewById(R.id.login_phone_oauth_bindPhone);
		login_phone_oauth_backRegister = findViewById(R.id.login_phone_oauth_backRegister);
		login_phone_oauth_backCauseClose = findViewById(R.id.login_phone_oauth_backCauseClose);
		login_phone_oauth_oauthcode = findViewById(R.id.login_phone_oauth_oauthcode);
		login_phone_oauth_phonenumber = findViewById(R.id.login_phone_oauth_phonenumber);
		login_phone_oauth_reObtainOauth = findViewById(R.id.login_phone_oauth_reObtainOauth);
		
		// Shows the number PhoneDialog saved just before opening this dialog.
		login_phone_oauth_phonenumber.setText(CmSharedPrefManager.GetPhoneNum(getContext()));
		
		// 开启倒计时
		StartTime();
			
		// Timer threads cannot touch views, so the ticks and the worker results all arrive here on
		// the dialog's thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Stops the countdown before dismissing, so that no more TIMER messages target the
				// closed dialog.
				case VERIFYCODESUCCESS: {
					loadingEnd();
					Toast.makeText(getContext(), "验证码验证成功", Toast.LENGTH_LONG)
							.show();
					// 关闭验证码倒计时
					StopTime();
					dismiss();
					new PhoneDialogPassword(getContext()).show();
					break;
				}
				case VERIFYCODEFAILED: {
					loadingEnd();
					Toast.makeText(getContext(), "验证码验证失败", Toast.LENGTH_LONG)
							.show();
					break;
				}
				// The resend path shows no progress dialog, so this case and SENDSMSFAILED skip
				// loadingEnd.
				case SENDSMSSUCCESS: {
					Toast.makeText(getContext(), "已重新发送，请注意查收",
							Toast.LENGTH_LONG).show();
					break;
				}
				case SENDSMSFAILED: {

					Toast.makeText(getContext(), "重新发送失败，请重试！", Toast.LENGTH_LONG)
							.show();
					break;
				}
				case SMSFAILED: {
					Toast.makeText(getContext(), "短信验证码错误！", Toast.LENGTH_LONG)
							.show();
					break;
				}
				// Each tick runs TimeButton, which updates the label and stops the timer at zero.
				case TIMER: {
					TimeButton();
					break;
				}
				case NETWORK_BREAK: {
					loadingEnd();
					// 界面执行
					SharedPreferences sp = getContext().getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
					Tool.showToast(getContext(),sp.getString("netErroHint", "网络不给力"));
					break;
				}
				default: {
					break;
				}
				}

			}
		};

		// 重新获取按钮，倒计时重置为60秒并重新发送验证码
		login_phone_oauth_reObtainOauth.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					break;
				case MotionEvent.ACTION_UP:
					// double click
					if (Tool.isFastDoubleClick(lastClick)) {
						Tool.showToast(getContext(), "慢点点击");
						break;
					}
					lastClick = System.currentTimeMillis();
					// A resend restarts the countdown from a fixed 60, not from the resource value
					// read in onCreate.
					secondsLeft = 60;
					SendOauth();

					break;
				default:
					break;
				}
				return false;
			}
		});

		// 绑定手机
		login_phone_oauth_bindPhone.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					break;
				case MotionEvent.ACTION_UP:
					// double click
					if (Tool.isFastDoubleClick(lastClick)) {
						Tool.showToast(getContext(), "慢点点击");
						break;
					}
					lastClick = System.currentTimeMillis();
					verifyAuthCode();

					break;

				default:
					break;
				}
				return false;
			}

		});

		// 返回手机号输入界面按钮
		login_phone_oauth_backRegister.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					break;
				case MotionEvent.ACTION_UP:
					// double click
					if (Tool.isFastDoubleClick(lastClick)) {
						Tool.showToast(getContext(), "慢点点击");
						break;
					}
					lastClick = System.currentTimeMillis();
					// Stops the countdown, then dismisses this dialog and goes back to the number
					// screen.
					StopTime();
					dismiss();
					new PhoneDialog(getContext()).show();

					break;
				default:
					break;
				}
				return false;
			}

		});

		// 返回关闭窗口按键
		login_phone_oauth_backCauseClose.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					break;
				case MotionEvent.ACTION_UP:
					// double click
					if (Tool.isFastDoubleClick(lastClick)) {
						Tool.showToast(getContext(), "慢点点击");
						break;
					}
					lastClick = System.currentTimeMillis();
					StopTime();
					dismiss();
					new PhoneDialog(getContext()).show();

					break;

				default:
					break;
				}
				return false;
			}

		});

	}

	/**
	 * 重新发送验证码
	 */
	private void SendOauth() {
		// 开启定时器
		StartTime();
		// StartTime has already disabled the resend button, so it stays disabled until this new
		// countdown ends.
		CaldeLorPlatform.getInstance().CmDebug(TAG, "重新发送验证码");

		new Thread(new Runnable() {
			public void run() {
				int failmaxtime = 0;
				// 失败时最多重试3次
				while (failmaxtime < 3) {
					try {
						
						String mURL = "https://passport.example/register/authCode";
						Map<String, String> parameter = new HashMap<String, String>();
						// Sends the saved number, the same one shown in the dialog.
						parameter.put("cell_phone", CmSharedPrefManager.GetPhoneNum(getContext()));
						String returnData = HttpInvoker.doHttpsPost(mURL,parameter);
						CaldeLorPlatform.getInstance().CmDebug(TAG,"返回数据＝"+returnData);
						JSONObject js = new JSONObject(returnData);
						CaldeLorPlatform.getInstance().CmDebug(TAG,"返回数据＝"+js);
						int code = js.getInt("code");
						String msg = js.getString("msg");
						if (code == 200) {
							CaldeLorPlatform.getInstance().CmDebug(TAG,""+code+msg);
							JSONObject body = js.getJSONObject("data");
							String uid = body.getString("uid");
							// A successful resend replaces the stored uid, so the next
							// verifyAuthCode sends the uid from the latest request.
							CmSharedPrefManager.SetUUID(getContext(),uid);
							mHandler.sendEmptyMessage(SENDSMSSUCCESS);
						} else {
							CaldeLorPlatform.getInstance().CmDebug(TAG,""+code+"/"+msg);
							mHandler.sendEmptyMessage(SENDSMSFAILED);
						}
					} catch (Exception e) {
						CaldeLorPlatform.getInstance().CmDebug(TAG, "网址异常");
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// On the third exception in a row, failmaxtime is 2, so NETWORK_BREAK is
						// posted and the loop stops. Earlier failures sleep 500 ms and try again.
						if (failmaxtime == 2) {
							mHandler.sendEmptyMessage(NETWORK_BREAK);
							e.printStackTrace();
							break;
						} else {
							failmaxtime++;
							continue;
						}
					}
					break;
				}
			}
		}).start();
	}

	/**
	 * 验证验证码
	 */
	private void verifyAuthCode() {

		// Only an empty field is rejected here; checking the code's format and value is left to
		// the server.
		if (login_phone_oauth_oauthcode.getText().toString().equals("")) {
			Toast.makeText(getContext(), "验证码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			loadingStart();
			new Thread(new Runnable() {
				public void run() {
					int failmaxtime = 0;
					// 失败时最多重试3次
					while (failmaxtime < 3) {
						try {
							Map<String, String> parameter = new HashMap<String, String>();
							// Pairs the uid from the latest code request with the digits typed
							// now. The field is read on the worker thread on each try.
							parameter.put("uid", CmSharedPrefManager.GetUUID(getContext()));
							parameter.put("auth_code",login_phone_oauth_oauthcode.getText().toString());
							String returnData = HttpInvoker.doHttpsPost("https://passport.example/register/verifyAuthCode",parameter);
							System.out.println("返回数据＝"+returnData);
							JSONObject js = new JSONObject(returnData);
							int code = js.getInt("code");
							String msg = js.getString("msg");
							// Only code 200 counts as verified. Any other parsed code posts
							// VERIFYCODEFAILED and ends the loop with no retry.
							if (code == 200) {
								CaldeLorPlatform.getInstance().CmDebug(TAG,msg);
								mHandler.sendEmptyMessage(VERIFYCODESUCCESS);
							} else {
								CaldeLorPlatform.getInstance().CmDebug(TAG,""+code+"/"+msg);
								mHandler.sendEmptyMessage(VERIFYCODEFAILED);
							}
						} catch (Exception e) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							if (failmaxtime == 2) {
								mHandler.sendEmptyMessage(NETWORK_BREAK);
								e.printStackTrace();
								break;
							} else {
								failmaxtime++;
								continue;
							}
						}
						break;
					}
				}
			}).start();
		}
	}

	// 显示文本框倒计时
	protected void TimeButton() {
		// 定时器方法
		CaldeLorPlatform.getInstance().CmDebug(TAG, "PhoneDialogOauth TimeButton");
		// 在按钮中显示倒计时
		secondsLeft--;
		// Example: with secondsLeft 3, ticks show 2, then 1, and the third tick resets the text and stops.
		if (secondsLeft > 0) {
			// Shows the remaining seconds on a second line, for example "(59)" one second after a
			// countdown starts from 60.
			String text = "重新获取\n(" + secondsLeft + ")";
			login_phone_oauth_reObtainOauth.setText(text);
			login_phone_oauth_reObtainOauth.setTextColor(Color.GRAY);
		} else {
			// Reached when the decrement brings secondsLeft to zero or below, so the label goes
			// back to its plain form.
			login_phone_oauth_reObtainOauth.setText("重新获取");
			login_phone_oauth_reObtainOauth.setTextColor(Color.RED);
			// 停止计时
			StopTime();
		}
	}

	// 开启定时器
	protected void StartTime() {
		// 倒计时期间禁用重新获取按钮
		login_phone_oauth_reObtainOauth.setEnabled(false);
		// While the button is disabled, its touch listener is not called, so no second StartTime
		// can run while this task is still scheduled. Timer and task are created only when
		// StopTime has cleared them.
		if (timer == null) {
			timer = new Timer(true);
		}
		if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					CaldeLorPlatform.getInstance().CmDebug(TAG, "定时器");
					mHandler.sendEmptyMessage(TIMER);
				}
			};
		}
		// The first tick comes after 1000 ms, then one per second. Starting from 60, the label
		// shows 59 after one second and resets after 60 ticks.
		timer.schedule(task, 1000, 1000);

	}

	// 停止定时器
	protected void StopTime() {
		// Re-enables the resend button, whether the countdown ended or the dialog is closing.
		login_phone_oauth_reObtainOauth.setEnabled(true);
		if (timer != null) {
			// A cancelled Timer cannot schedule again, so both fields are cleared and the next
			// StartTime builds new ones.
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	// 返回键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean phonetag;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back stops the countdown and returns to PhoneDialog, and returns false without
			// calling super.
			StopTime();
			dismiss();
			new PhoneDialog(getContext()).show();
			phonetag = false;
		} else {
			phonetag = super.onKeyDown(keyCode, event);
		}
		return phonetag;

	}

	private void loadingStart() {
		// 弹出加载中效果
		mProgressbar = ProgressDialog.show(getContext(), null, "校验中……");
	}

	// Checks for null because the progress dialog may never have been shown.
	private void loadingEnd() {
		// 关闭加载中效果（重新发送时未弹出加载框）
		if (mProgressbar != null) {
			mProgressbar.dismiss();
		}
	}

}
