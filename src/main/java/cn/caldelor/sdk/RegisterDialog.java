/*
 * Shows a full-screen username and password sign-up dialog, checks the input locally, and then
 * posts it to the register endpoint on a background thread. The worker thread only sends message
 * codes to mHandler. mHandler runs on the thread that called onCreate and does all the UI work:
 * the progress dialog, toasts, the platform listener callback and switching dialogs. On success
 * the worker stores the new account before it posts the message, so the handler can read the saved
 * UUID. The three buttons share one static click timestamp, so a tap on any of them blocks a quick
 * second tap on another.
 */
package cn.caldelor.sdk;

import android.annotation.SuppressLint;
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.caldelor.http.HttpInvoker;
import cn.caldelor.tool.CmAccount;
import cn.caldelor.tool.CmDBManager;
import cn.caldelor.tool.CmSharedPrefManager;
import cn.caldelor.tool.Tool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 自定义注册弹窗
 * 包括输入用户名和用户密码
 */
@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" })
public class RegisterDialog extends Dialog{
	
	private static final String TAG = "RegisterDialog";
	// Message codes that the worker thread posts to mHandler; only their what value is used, with
	// no payload.
	private static final int REGISTER_SUCCESS = 0;
	private static final int REGISTER_FAILED = 1;
	private static final int LOADING_START = 2;
	private static final int LOADING_END = 3;
	private static final int NETWORK_BREAK = 4;
	
	private ImageView register_confirm;//注册确认
	private ImageView register_returnLogin;//返回已有账号登录
	private EditText register_loginname;//用户名
	private EditText register_passwd;//密码
	private EditText register_passwd_verify;//确认密码

	private ImageView register_phoneLogin;
	
	private CmDBManager dbManager;
	//用户名最小长度
	private static int minLength;
	//用户名最大长度
	private static int maxLength;
	
	// Static and overwritten with the server's msg field on each reply, then read by the handler
	// as the callback text; it keeps the default only until a reply arrives.
	private static String returnMsg = "网络不给力";
	
	private ProgressDialog mProgressbar;
	// Static, so it is shared by every RegisterDialog and by all three buttons; each accepted tap
	// stores its own time here.
	private static long lastClick = 0;
	
	protected Handler mHandler;
	
	public RegisterDialog(Context context){
		super(context);
	}
	
	protected RegisterDialog(Context context, boolean flag,OnCancelListener listener){
		super(context, flag, listener);
	}
	
	public RegisterDialog(Context context,int defStyle){
		super(context, defStyle);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏，并隐藏状态栏
		setContentView(R.layout.cm_register);
		CaldeLorPlatform.getInstance().setLoginFashion(1);
		setCancelable(false);//点击其他区域，画面不消失
		
		// Read again on every onCreate; the checks in verifyInputEditText accept lengths from
		// minLength up to maxLength minus one.
		minLength = Integer.valueOf(getContext().getString(R.string.input_edittext_minLength));
		maxLength = Integer.valueOf(getContext().getString(R.string.input_edittext_maxLength));
		dbManager = new CmDBManager(getContext());
		
		register_loginname = findViewById(R.id.register_loginname);
		register_passwd = findViewById(R.id.register_passwd);
		register_passwd_verify = findViewById(R.id.register_passwd_verify);
		register_confirm = findViewById(R.id.register_confirm);
		register_returnLogin = findViewById(R.id.register_returnLogin);
		
		register_phoneLogin = findViewById(R.id.register_phoneLogin);
		
		// Built here so that messages sent from the registration thread are handled on the UI
		// thread that created the dialog.
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Message mMessage = new Message();
				Map<String, String> content = new HashMap<String, String>();
				switch (msg.what) {
				// Closes the spinner, reports the UUID that the worker saved before it posted this
				// message, then replaces this dialog with NomalDialog.
				case REGISTER_SUCCESS:
					loadingEnd();
					mMessage.what = 500;
					mMessage.obj = returnMsg;
					content.put("userId", CmSharedPrefManager.GetUUID(getContext()));
					CaldeLorPlatform.getInstance().listener.onRegisterCallback(mMessage, content);
					dismiss();
					new NomalDialog(getContext()).show();
					break;
				// Reports a null userId but leaves the register dialog open so the user can edit
				// the input and try again.
				case REGISTER_FAILED:
					loadingEnd();
					mMessage.what = 501;
					mMessage.obj = returnMsg;
					content.put("userId", null);
					CaldeLorPlatform.getInstance().listener.onRegisterCallback(mMessage, content);
					break;
				case LOADING_START:
					loadingStart();
					break;
				case LOADING_END:
					loadingEnd();
					break;
				// Sent only after every retry has thrown; the hint text comes from the shared
				// preferences, with the built-in text as the fallback.
				case NETWORK_BREAK:
					loadingEnd();
					SharedPreferences sp = getContext().getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
					Tool.showToast(getContext(), sp.getString("netErroHint", "网络不给力"));
					break;
				default:
					break;
				}
				
			}
		};
		
		register_confirm.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// Acts only on ACTION_UP; a tap that comes too soon after the last accepted
					// one only shows a toast, and lastClick stays unchanged.
					if(Tool.isFastDoubleClick(lastClick)){
						Tool.showToast(getContext(), "慢点点击");
					}else{
						lastClick = System.currentTimeMillis();
						register();
					}
					break;
				}
				return false;
			}
		});
		
		// Returns to a login dialog; isNewUser picks which one is shown once this dialog is
		// dismissed.
		register_returnLogin.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if(Tool.isFastDoubleClick(lastClick)){
						Tool.showToast(getContext(), "慢点点击");
					}else{
						lastClick = System.currentTimeMillis();
						dismiss();
						//是否是新用户
						if(CaldeLorPlatform.getInstance().isNewUser()){
							new NomalNewUserDialog(getContext()).show();
						}else{
							new NomalDialog(getContext()).show();
						}
					}
					break;
				}
				return false;
			}
		});
		
		
		register_phoneLogin.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if(Tool.isFastDoubleClick(lastClick)){
						Tool.showToast(getContext(), "慢点点击");
					}else{
						lastClick = System.currentTimeMillis();
						dismiss();
						new PhoneDialog(getContext()).show();
					}
					break;
				}
				return false;
			}
		});
		
	}
	
	/**
	 * 注册
	 */
	private void register(){
		// Nothing is sent unless every field passes; the spinner starts on the UI thread before
		// the worker begins, and a terminal handler message closes it.
		if(verifyInputEditText()){
			loadingStart();
			new Thread(new Runnable(){
				@Override
				public void run() {
					// Up to three attempts, but only an exception leads to another one. Any parsed
					// reply, whether code 200 or not, reaches the break at the end of the body.
					// For example, if attempts 0 and 1 throw and attempt 2 gets a reply, that
					// reply is handled normally.
					for (int i = 0; i < 3; i++) {
						try {
			
							String requestURL = "https://passport.sdk.example/register/normalReg";
							//封装需要提交的参数
							Map<String, String> parameter = new HashMap<String, String>();
							parameter.put("username", register_loginname.getText().toString());
							parameter.put("password", register_passwd.getText().toString());
							parameter.put("udid", CmSharedPrefManager.GetDeviceID(getContext()));
							parameter.put("gid", CmSharedPrefManager.GetAppId(getContext()));
							parameter.put("chid", CmSharedPrefManager.GetChannel(getContext()));
							// Field values are read from the EditTexts again on each attempt, so
							// they are not captured at the moment of the tap.
							String response = HttpInvoker.doHttpsPost(requestURL,parameter);
							JSONObject result = new JSONObject(response);
							CaldeLorPlatform.getInstance().CmDebug(TAG, "返回数据＝" + result);
							int code = result.getInt("code");
							//返回信息
							returnMsg = result.getString("msg");
							//如果返回值是200 则注册成功
							if (code == 200) {
								//设置登录之前的用户名
								CmSharedPrefManager.SetUserName(getContext(), register_loginname.getText().toString());
								
								// The uid inside data is stored as the UUID before the success
								// message, because the handler reads it back through GetUUID.
								JSONObject uidJson = result.getJSONObject("data");
								CmSharedPrefManager.SetUUID(getContext(), uidJson.getString("uid"));
								
								//将账号和密码存入数据库
								dbManager.add(new CmAccount(register_loginname.getText().toString(), register_passwd.getText().toString()));

								// commit writes the preferences synchronously, so the last-account
								// values are saved before the success message is queued.
								SharedPreferences setting = CaldeLorPlatform.getInstance().mainActivity.getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = setting.edit();
								editor.putString("lastaccountpwd", register_passwd.getText().toString());
								editor.putString("lastaccountusername", register_loginname.getText().toString());
								editor.commit();
								
								mHandler.sendEmptyMessage(REGISTER_SUCCESS);
							}else{
								CaldeLorPlatform.getInstance().CmDebug(TAG, code+"/"+returnMsg);
								mHandler.sendEmptyMessage(REGISTER_FAILED);
							}
						} catch (Exception e) {
							// A failed request, a bad JSON reply, or a missing code, msg or
							// data.uid all end up here, and the thread waits 500 ms before
							// deciding.
							CaldeLorPlatform.getInstance().CmDebug(TAG, "RegisterDialog exception");
							try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							//前两次失败后重试
							if(i != 2){
								continue;
							}
							mHandler.sendEmptyMessage(NETWORK_BREAK);
							e.printStackTrace();
						} 
						break;
					}
					
				}
				
			}).start();
		}
	}
	
	private void loadingStart(){
		// Each call creates a new progress dialog and keeps only the latest one, which loadingEnd
		// dismisses.
		mProgressbar = ProgressDialog.show(getContext(), null, "注册中……");
	}
	
	private void loadingEnd(){
		mProgressbar.dismiss();
	}
	
	/**
	 * 点击手机的返回键
	 * 返回上一层
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to NomalDialog in every case, ignoring isNewUser, unlike the return-login
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			new NomalDialog(getContext()).show();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * 验证用户名、密码和确认密码的输入
	 */
	private boolean verifyInputEditText(){
		//用户名
		/**判断用户名是否为空*/
		if(register_loginname.getText().toString().isEmpty()){
			CaldeLorPlatform.getInstance().CmDebug(TAG,"账号不能为空！");
			Toast.makeText(getContext(), R.string.register_normal_nameNoNull, Toast.LENGTH_LONG).show();
			return false;
		}else if(register_loginname.getText().toString().length()<minLength){
			CaldeLorPlatform.getInstance().CmDebug(TAG,"账号长度为6！");
			Toast.makeText(getContext(), R.string.register_normal_nameTooShort, Toast.LENGTH_LONG).show();
			return false;
		}else if(register_loginname.getText().toString().length()>=maxLength){
			CaldeLorPlatform.getInstance().CmDebug(TAG,"账号长度为16！");
			Toast.makeText(getContext(), R.string.register_normal_nameTooLong, Toast.LENGTH_LONG).show();
			return false;
		}else if(!(Tool.isPureDataAndAlphabet(register_loginname.getText().toString()))){
			CaldeLorPlatform.getInstance().CmDebug(TAG,"请输入字母数字组合！");
			Toast.makeText(getContext(), R.string.register_normal_nameFormatWrong, Toast.LENGTH_LONG).show();
			return false;
		}
		//密码
		/**判断密码是否为空*/
		if(register_passwd.getText().toString().isEmpty()){
			CaldeLorPlatform.getInstance().CmDebug(TAG,"密码不能为空！");
			Toast.makeText(getContext(), R.string.register_normal_pwdNoNull, Toast.LENGTH_LONG).show();
			return false;
		}else if(register_passwd.getText().toString().length()<minLength){/**判断密码长度是否小于最短长度*/
			CaldeLorPlatform.getInstance().CmDebug(TAG,"密码太短！");
			Toast.makeText(getContext(), R.string.register_normal_pwdTooShort, Toast.LENGTH_LONG).show();
			return false;
		}else if(register_passwd.getText().toString().length()>=maxLength){/**判断密码长度是否达到最长长度*/
			CaldeLorPlatform.getInstance().CmDebug(TAG,"密码太长！");
			Toast.makeText(getContext(), R.string.register_normal_pwdTooLong, Toast.LENGTH_LONG).show();
			return false;
		}else if(!(Tool.isPureDataOrAlphabet(register_passwd.getText().toString()))){/**判断密码格式是否错误*/
			CaldeLorPlatform.getInstance().CmDebug(TAG,"密码格式错误！");
			Toast.makeText(getContext(), R.string.register_normal_pwdFormatWrong, Toast.LENGTH_LONG).show();
			return false;
		}
		//确认密码
		/**判断确认密码是否为空*/
		if(register_passwd_verify.getText().toString().isEmpty()){
			CaldeLorPlatform.getInstance().CmDebug(TAG,"确认密码不能为空！");
			Toast.makeText(getContext(), R.string.register_normal_verifyPwdNoNull, Toast.LENGTH_LONG).show();
			return false;
		}else if(register_passwd_verify.getText().toString().length()<minLength){/**判断确认密码长度是否小于最短长度*/
			CaldeLorPlatform.getInstance().CmDebug(TAG,"确认密码太短！");
			Toast.makeText(getContext(), R.string.register_normal_verifyPwdTooShort, Toast.LENGTH_LONG).show();
			return false;
		}else if(register_passwd_verify.getText().toString().length()>=maxLength){/**判断确认密码长度是否达到最长长度*/
			CaldeLorPlatform.getInstance().CmDebug(TAG,"确认密码太长！");
			Toast.makeText(getContext(), R.string.register_normal_verifyPwdTooLong, Toast.LENGTH_LONG).show();
			return false;
		}else if(!(register_passwd_verify.getText().toString().equals(register_passwd.getText().toString()))){/**判断两次密码是否一致*/
			CaldeLorPlatform.getInstance().CmDebug(TAG,"两次密码不一致！");
			Toast.makeText(getContext(), R.string.register_normal_pwdNoEqualNewPwd, Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Reached only when all three fields passed every check, in the order username, password,
		// confirm.
		return true;
	}

}
