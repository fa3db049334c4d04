/*
 * Runs the first step of phone sign-in: it checks the typed number, posts it to the auth-code
 * endpoint on a worker thread, and reacts on the UI thread to what comes back. The worker thread
 * never touches views. It only sets the static returnMsg and the stored uid, then posts one of
 * three codes to mHandler. The handler closes the progress dialog and shows a toast. On success it
 * saves the number and swaps this dialog for PhoneDialogOauth. The back key and both back buttons
 * leave for RegisterDialog instead.
 */
package cn.caldelor.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.caldelor.http.HttpInvoker;
import cn.caldelor.tool.CmSharedPrefManager;
import cn.caldelor.tool.Tool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each button acts only on ACTION_UP, and all of them share one debounce timestamp.
 */
@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" })
public class PhoneDialog extends Dialog {

	// 获取验证码按钮
	private ImageButton phone_login_getOauthCode; 
	
	// 返回注册窗口按钮
	private ImageButton phone_login_backRegister; 

	private ProgressDialog mProgressbar;

	// 错误原因关闭窗口按钮
	private ImageButton phoneLogin_backCauseClose; 

	// 输入手机号码
	private EditText phone_login_telephoneNum; 
	// Static, so it is shared by every instance. It keeps the last server message until a response
	// overwrites it, and the SUCCESS and FAILED toasts show whatever it holds then.
	private static String returnMsg = "网络不给力！";

	private static final String TAG = "PhoneDialog";

	// Message codes that the worker thread posts to mHandler; the handler's default branch catches
	// any other code.
	private static final int SUCCESS = 0;
	private static final int FAILED = 1;
	private static final int NETWORK_BREAK = 2;
	
	protected Handler mHandler;

	// Static and shared by all three buttons, so a tap on any of them throttles the others too.
	private static long lastClick = 0;
	
	public PhoneDialog(Context context) {
		super(context);
	}

	protected PhoneDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

	}

	public PhoneDialog(Context context, int theme) {
		super(context, theme);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.cm_login_phone);
		setCancelable(false);
		CaldeLorPlatform.getInstance().setLoginFashion(3);
		phone_login_backRegister = findViewById(R.id.phone_login_backRegister);
		phone_login_getOauthCode = findViewById(R.id.phone_login_getOauthCode);
		phoneLogin_backCauseClose = findViewById(R.id.phoneLogin_backCauseClose);
		phone_login_telephoneNum = findViewById(R.id.phone_login_telephoneNum);
		
		// Built in onCreate without an explicit Looper, so it attaches to the looper of the thread
		// running onCreate. That is how results from the worker thread reach the views.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// The number is read from the input field at this point and saved before the next
				// dialog opens, because PhoneDialogOauth shows and resends to the saved value.
				case SUCCESS: {
					loadingEnd();
					// 界面执行
					Toast.makeText(getContext(), returnMsg, Toast.LENGTH_SHORT)
							.show();
					// 存入手机号码
					CmSharedPrefManager.SetPhoneNum(
							getContext(),
							phone_login_telephoneNum.getText()
									.toString());
					dismiss();
					new PhoneDialogOauth(getContext()).show();
					break;
				}

				case FAILED: {
					loadingEnd();
					// 界面执行
					Toast.makeText(getContext(), returnMsg, Toast.LENGTH_SHORT)
							.show();
					break;
				}
				
				// Shows the hint stored under netErroHint in the Surfdream preferences, or the
				// built-in text when none is stored.
				case NETWORK_BREAK: {
					loadingEnd();
					// 界面执行
					SharedPreferences sp = getContext().getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
					Tool.showToast(getContext(),sp.getString("netErroHint", "网络不给力"));
					break;
				}
				
				// Any unknown code still closes the progress dialog, so the screen is never left
				// blocked.
				default: {
					loadingEnd();
					// 界面执行
					CaldeLorPlatform.getInstance().CmDebug(TAG, "语法错误");
					break;
				}
				}
			}
		};
		phone_login_getOauthCode.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					break;
				// When Tool.isFastDoubleClick rejects the tap against lastClick, a toast is shown
				// and lastClick is left unchanged.
				case MotionEvent.ACTION_UP:
					// double click
					if (Tool.isFastDoubleClick(lastClick)) {
						Tool.showToast(getContext(), "慢点点击");
						break;
					}
					lastClick = System.currentTimeMillis();
					getOauthCode();
					break;

				default:
					break;
				}
				// Returning false leaves the event to the button's own touch handling.
				return false;
			
			}
					
			
		});
		
		// 返回注册窗口监听
		phone_login_backRegister.setOnTouchListener(new View.OnTouchListener() {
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

					// Dismisses before showing RegisterDialog, so only one login dialog is on
					// screen at a time.
					dismiss();
					new RegisterDialog(getContext()).show();

					break;

				default:
					break;
				}

				return false;
			}
		});

		// 错误原因关闭窗口监听
		phoneLogin_backCauseClose.setOnTouchListener(new View.OnTouchListener() {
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

					dismiss();
					new RegisterDialog(getContext()).show();

					break;

				default:
					break;
				}
				return false;
			}

		});
		
	}

	/**
	 * 校验手机号 获取验证码
	 */
	private void getOauthCode() {

		// 检验手机号码是否为空
		if (phone_login_telephoneNum.getText().toString().equals("")) {
			// The checks run in order and the first match wins. An empty field gets the short
			// toast, a 10-character entry fails the length test, and only an 11-character entry
			// reaches Tool.isMobileNO.
			Toast.makeText(getContext(), "手机号不能为空", Toast.LENGTH_SHORT)
					.show();
		} else if(phone_login_telephoneNum.getText().toString().length() != 11){
			Toast.makeText(getContext(), "请输入正确的手机号码!", Toast.LENGTH_LONG).show();
	
		} else if(Tool.isMobileNO(phone_login_telephoneNum.getText().toString()) == false) {
			Toast.makeText(getContext(), "请输入正确的手机号码!", Toast.LENGTH_LONG).show();
		}else{
			loadingStart();
			new Thread(new Runnable() {
				public void run() {
					// Only exceptions are retried. With three failures in a row, failmaxtime goes
					// 0, 1, 2, with 500 ms sleeps between attempts, and the third failure posts
					// NETWORK_BREAK.
					int failmaxtime = 0;
					// 失败时最多重试3次
					while (failmaxtime < 3) {
						try {
							String mURL = "https://passport.example/register/authCode";
							Map<String, String> parameter = new HashMap<String, String>();
							parameter.put("cell_phone", phone_login_telephoneNum.getText().toString());
							String returnData = HttpInvoker.doHttpsPost(mURL,parameter);
							JSONObject jsonObject = new JSONObject(returnData);
							CaldeLorPlatform.getInstance().CmDebug(TAG,"返回数据＝"+jsonObject);
							int code = jsonObject.getInt("code");
							// Set before the code check, so the FAILED toast shows the server's
							// own message.
							returnMsg = jsonObject.getString("msg");
							if (code == 200) {
								CaldeLorPlatform.getInstance().CmDebug(TAG,""+code+returnMsg);
								// A 200 response without data.uid throws here, and the request is
								// retried like any other exception.
								JSONObject body = jsonObject.getJSONObject("data");
								String uid = body.getString("uid");
								// Saves the uid that PhoneDialogOauth later sends together with
								// the typed code.
								CmSharedPrefManager.SetUUID(getContext(),uid);
								CaldeLorPlatform.getInstance().CmDebug(TAG,"UID:" + uid);// 记录UID
								mHandler.sendEmptyMessage(SUCCESS);
							} else {
								CaldeLorPlatform.getInstance().CmDebug(TAG,""+code+"/"+returnMsg);
								mHandler.sendEmptyMessage(FAILED);
							}
						} catch (Exception e) {
					
							CaldeLorPlatform.getInstance().CmDebug(TAG,returnMsg);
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
						// Any response that parsed, whether code 200 or not, ends the loop after
						// posting exactly one message.
						break;
					}
				}
			}).start();
		}
	}
	
	// 返回键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean phonetag;
		// Handles back directly and returns false instead of calling super, so the dialog is
		// replaced by RegisterDialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			new RegisterDialog(getContext()).show();
			phonetag = false;
		} else {
			phonetag = super.onKeyDown(keyCode, event);
		}
		return phonetag;

	}
	
	private void loadingStart() {
		// 弹出加载中效果
		mProgressbar = ProgressDialog.show(getContext(), null, "号码验证中……");
	}

	// Relies on loadingStart having run first. In this class, every message comes from the worker
	// that getOauthCode starts right after loadingStart.
	private void loadingEnd() {
		// 关闭加载中效果
		mProgressbar.dismiss();
	}
}
