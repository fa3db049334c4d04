/*
 * Shows a full-screen, non-cancelable dialog where a new user can log in with a username and
 * password, register with one tap, or switch to a separate registration dialog. Each button acts
 * when the finger lifts, and all three share one click timestamp that throttles rapid presses.
 * Network work runs on a background thread that tries up to three times, pausing 500 ms after each
 * exception. Worker threads report back only by sending one of three codes to the Handler built in
 * onCreate, which closes the progress dialog and, on success or a server rejection, passes code
 * 200 or 201 with the user id and name to the platform's login listener. One-tap registration
 * saves the new account and then chains into an automatic login that reuses the password held in a
 * static field.
 */
package cn.caldelor.sdk;

import android.app.Dialog;
import android.app.ProgressDialog;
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

public class NomalNewUserDialog extends Dialog {
	private static final String TAG = "NomalNewUserDialog";
	/**
	 * Codes that worker threads send to mHandler; each has its own case in handleMessage.
	 */
	private static final int NEWUSERLOGINSUCCESS = 0;
	private static final int NEWUSERLOGINFAILED = 1;
	private static final int NETWORK_BREAK = 2;
	
	private EditText normalLogin_username_new_user;
	private EditText normalLogin_password_new_user;
	private ImageButton normalLogin_oneKeyReg_new_user;
	private ImageButton normalLogin_register_new_user;
	private ImageButton normalLogin_enterGame_new_user;
	/**
	 * Static, so this one timestamp covers all three buttons and every instance of the dialog; a
	 * press that comes too soon after the last accepted press on any button is rejected.
	 */
	private static long lastClick = 0;//用于统计页面按钮点击时间，避免频繁点击
	/**
	 * Overwritten by the "msg" field of each parsed server reply and sent as obj of the listener
	 * message; being static, the value carries over between instances.
	 */
	private static String returnMsg = "网络不给力";
	/**
	 * Set by oneKeyRegister from the server reply and read by oneKeyLogin, which is started only
	 * after the value has been set.
	 */
	private static String password = null;
	/**
	 * Both bounds are read from string resources in onCreate; login rejects lengths below
	 * minLength and at or above maxLength, so with bounds 6 and 16 a length of 15 passes but 16
	 * fails.
	 */
	private static int minLength;//用户名密码合法性：最小长度
	private static int maxLength;//用户名密码合法性：最大长度
	private Handler mHandler;
	/**
	 * Created by loadingStart and closed by loadingEnd; each flow that starts it ends with exactly
	 * one handler message, and that message closes it.
	 */
	private ProgressDialog mProgressbar;// 等待提示框 
	
	private CmDBManager dbManager;
	
	public NomalNewUserDialog(Context context) {
		super(context);
	}

	protected NomalNewUserDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public NomalNewUserDialog(Context context, int theme) {
		super(context, theme);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.cm_login_normal_new_user);
		this.setCancelable(false);
		
		// Integer.valueOf throws NumberFormatException if the resource text is not a plain
		// integer.
		minLength = Integer.valueOf(this.getContext().getString(R.string.input_edittext_minLength));
		maxLength = Integer.valueOf(this.getContext().getString(R.string.input_edittext_maxLength));
		
		dbManager = new CmDBManager(this.getContext());
		//注册页面登录方式为平台账号登录
		CaldeLorPlatform.getInstance().setLoginFashion(1);
		//获取UI控件
		normalLogin_username_new_user = this.findViewById(R.id.normalLogin_username_new_user);
		normalLogin_password_new_user = this.findViewById(R.id.normalLogin_password_new_user); 
		normalLogin_oneKeyReg_new_user = this.findViewById(R.id.normalLogin_oneKeyReg_new_user);
		normalLogin_register_new_user = this.findViewById(R.id.normalLogin_register_new_user);
		normalLogin_enterGame_new_user = this.findViewById(R.id.normalLogin_enterGame_new_user);
		// Built on the UI thread inside onCreate, so handleMessage runs there and may touch views;
		// worker threads send only a code, and the result data reaches it through static fields
		// and shared preferences.
		mHandler = new Handler() {
			public void handleMessage(Message msg){
				Map<String,String> content = new HashMap<String,String>();
                switch (msg.what) {
                // Dismisses the dialog before calling the listener; the user id and name are read
                // back from shared preferences, which the worker wrote just before it sent this
                // code.
                case NEWUSERLOGINSUCCESS://登录成功
                	loadingEnd();	                	
                    NomalNewUserDialog.this.dismiss();
                    Message logSuc = new Message();
                    logSuc.what = 200;
                    logSuc.obj = returnMsg;
                    CaldeLorPlatform.getInstance().setIsLogin(true);
					content.put("userId", CmSharedPrefManager.GetUUID(getContext()));
					content.put("userName", CmSharedPrefManager.GetUserName(getContext()));
					CaldeLorPlatform.getInstance().listener.onLoginCallback(logSuc,content);
					
                	break;
                // Clears only the password field and keeps the dialog open; the listener gets code
                // 201 with a null id and name.
                case NEWUSERLOGINFAILED://登录失败
                	loadingEnd();
                	normalLogin_password_new_user.setText("");
            		Message logFai = new Message();
                    logFai.what = 201;
                    logFai.obj = returnMsg;
					content.put("userId", null);
					content.put("userName", null);
					CaldeLorPlatform.getInstance().listener.onLoginCallback(logFai,content);
                	break;
                // Reached after three failed attempts; it shows a toast and does not call the
                // listener. The hint text comes from the "netErroHint" preference, with a built-in
                // fallback when that preference is absent.
                case NETWORK_BREAK:
                	loadingEnd();
                	SharedPreferences sp = getContext().getSharedPreferences("Surfdream", Context.MODE_PRIVATE); 
                	String netErrorHint = sp.getString("netErroHint", "网络不给力");
                	Tool.showToast(getContext(), netErrorHint);
                	break;
                // No code sent in this class reaches this case.
                default:
                	loadingEnd();
                	CaldeLorPlatform.getInstance().CmDebug(TAG, "密码格式有误");
                }
			}
		};
		// Acts only on ACTION_UP; returning false leaves the event unconsumed, so the view's own
		// touch handling still runs.
		normalLogin_oneKeyReg_new_user.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					if(Tool.isFastDoubleClick(lastClick))
					{
						Tool.showToast(getContext(), "慢点点击");
					}else{
						// The timestamp changes only when a press is accepted, so rejected presses
						// do not extend the waiting window.
						lastClick = System.currentTimeMillis();
						oneKeyRegister();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		
		normalLogin_register_new_user.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					if(Tool.isFastDoubleClick(lastClick))
					{
						Tool.showToast(getContext(), "慢点点击");
					}else{
						lastClick = System.currentTimeMillis();
						// Dismisses this dialog before showing RegisterDialog, so the two are
						// never on screen together.
						NomalNewUserDialog.this.dismiss();
						new RegisterDialog(getContext()).show();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		normalLogin_enterGame_new_user.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					if(Tool.isFastDoubleClick(lastClick))
					{
						Tool.showToast(getContext(), "慢点点击");
					}else{
						lastClick = System.currentTimeMillis();
						login();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}
	/**
	 * 功能：登录
	 * 进行账号密码的合法性判断，正确则向服务器拿取数据
	 */
	private void login() {
		// The username is checked before the password; the first rule that fails shows its toast
		// and returns before any request starts.
		if(normalLogin_username_new_user.getText().toString().isEmpty()){
			Toast.makeText(getContext(), R.string.login_normal_newuser_nameNoNull, Toast.LENGTH_LONG).show();
			return;
		}
		else if(normalLogin_username_new_user.getText().toString().length()<minLength){
			Toast.makeText(getContext(), R.string.login_normal_newuser_nameTooShort, Toast.LENGTH_LONG).show();
			return;
		}
		else if(normalLogin_username_new_user.getText().toString().length()>=maxLength){
			Toast.makeText(getContext(), R.string.login_normal_newuser_nameTooLong, Toast.LENGTH_LONG).show();
			return;
		}
		if(normalLogin_password_new_user.getText().toString().isEmpty()){
			Toast.makeText(getContext(), R.string.login_normal_newuser_pwdNoNull, Toast.LENGTH_LONG).show();
			return;
		}
		else if(normalLogin_password_new_user.getText().toString().length()<minLength){
			Toast.makeText(getContext(), R.string.login_normal_newuser_pwdTooShort, Toast.LENGTH_LONG).show();
			return;
		}
		else if(normalLogin_password_new_user.getText().toString().length()>=maxLength){
			Toast.makeText(getContext(), R.string.login_normal_newuser_pwdTooLong, Toast.LENGTH_LONG).show();
			return;
		}
		//判断登录方式：纯数字用户名为3，否则为1
		if(Tool.isPureData(normalLogin_username_new_user.getText().toString())){
			// The chosen type is stored on the platform singleton and read back when the request
			// parameters are built, for example "123456" gives 3 and "abc123" gives 1.
			CaldeLorPlatform.getInstance().setLoginFashion(3);
		}else{
			CaldeLorPlatform.getInstance().setLoginFashion(1);
		}
		
		loadingStart("登录中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Up to three attempts; the break after any parsed reply stops the retries, so
				// only an exception such as a network or JSON error leads to another try. For
				// example, failures on attempts 0 and 1 followed by success on attempt 2 still
				// succeed, while three failures send NETWORK_BREAK.
				for(int i = 0;i<3;i++)
				{
					//开始发送请求
					final String loginname = normalLogin_username_new_user.getText().toString();
					final String passWd = normalLogin_password_new_user.getText().toString();
					String authorizeURL = "https://passport.sdk.example/login/userLogin";
					try{
						/*
						username	用户名
						password	密码
						login_type	登录类型
						udid	设备唯一ID
						gid	游戏ID
						chid	渠道ID
						device_type	设备类型
						*/
						Map<String, String> parameter = new HashMap<String, String>();
						parameter.put("username", loginname);
						parameter.put("password", passWd);
						parameter.put("login_type", String.valueOf(CaldeLorPlatform.getInstance().getLoginFashion()));
						parameter.put("udid", CmSharedPrefManager.GetDeviceID(getContext()));
						parameter.put("gid", CmSharedPrefManager.GetAppId(getContext()));
						parameter.put("chid", CmSharedPrefManager.GetChannel(getContext()));
						parameter.put("device_type", Tool.userDeviceType());
						//请求返回结果
						String response = HttpInvoker.doHttpsPost(authorizeURL, parameter);
						CaldeLorPlatform.getInstance().CmDebug("NomalDialog", "login,返回数据＝" + response);
						JSONObject jsonObjs = new JSONObject(response);
						// getInt and getString throw JSONException when a key is missing, which is
						// then handled like a network failure and retried.
						int code =jsonObjs.getInt("code");
						returnMsg = jsonObjs.getString("msg");
						
						if(code == 200){
							//登录成功后将账号密码信息、返回的uid，stkey的值存储到sharedpreference中			
							JSONObject result = jsonObjs.getJSONObject("data");
							CmSharedPrefManager.SetUUID(getContext(), result.getString("uid"));
							CmSharedPrefManager.SetUserName(getContext(), loginname);
							//统计token
							CmSharedPrefManager.setStatisticToken(getContext(), result.getString("st"));	
							//订单token
							CmSharedPrefManager.setOrderToken(getContext(), result.getString("ot"));	
														
							//更新数据库中的账号
							CmAccount newUser = new CmAccount(loginname,passWd,Tool.currentTimeStamp());
							// The login path calls dbManager.update, while one-tap registration
							// calls add for the account it has just created.
							dbManager.update(newUser);
							
							//记录最后一次登录的账号名称和密码
							SharedPreferences setting = CaldeLorPlatform.getInstance().mainActivity.getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
					        SharedPreferences.Editor editor = setting.edit();
					        editor.putString("lastaccountpwd",passWd);
					        editor.putString("lastaccountusername", loginname);
							// commit writes synchronously on this worker thread, so the
							// preferences are saved before the success message is sent.
							editor.commit();
							
							mHandler.sendEmptyMessage(NEWUSERLOGINSUCCESS);
						}else{
							CaldeLorPlatform.getInstance().CmDebug(TAG, code+"/"+returnMsg);
							mHandler.sendEmptyMessage(NEWUSERLOGINFAILED);
						}
						break;
					}catch(Exception e){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// Only when i reaches 2, the last attempt, does the loop fall through and
						// report NETWORK_BREAK.
						if(i!=2)
							continue;
						mHandler.sendEmptyMessage(NETWORK_BREAK);
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	/**
	 * 功能：一键注册
	 * 点击【一键注册】按钮，向服务器索取账号信息，成功后自动登录
	 */
	private void oneKeyRegister() {
		// The progress dialog stays open through the chained oneKeyLogin; only the message sent by
		// that login closes it.
		loadingStart("一键注册中……");
		new Thread(new Runnable() {
			@Override
			public void run() {
				for(int i = 0;i<3;i++)
				{
				//开始发送请求
				String requestURL = "https://passport.sdk.example/register/fastReg";
				
				try{
					String response;
					/*
					udid	唯一设备ID
					gid	游戏id
					chid	渠道id
					*/
					Map<String, String> parameter = new HashMap<String, String>();
					parameter.put("udid", CmSharedPrefManager.GetDeviceID(getContext()));
					parameter.put("gid", CmSharedPrefManager.GetAppId(getContext()));
					parameter.put("chid", CmSharedPrefManager.GetChannel(getContext()));
					CaldeLorPlatform.getInstance().CmDebug(TAG, CmSharedPrefManager.GetDeviceID(getContext())+":"+CmSharedPrefManager.GetAppKey(getContext()));
					response = HttpInvoker.doHttpsPost(requestURL, parameter);
					
					JSONObject jsonObjs = new JSONObject(response);
					CaldeLorPlatform.getInstance().CmDebug(TAG, "返回数据＝" + jsonObjs);
					
					int code =jsonObjs.getInt("code");
					returnMsg = jsonObjs.getString("msg");
					
					// On success this thread sends no message itself; oneKeyLogin starts its own
					// thread and sends the final code.
					if (code == 200) { 
						CaldeLorPlatform.getInstance().CmDebug(TAG, 200+returnMsg);
						//注册成功后保存账号信息
						JSONObject result = jsonObjs.getJSONObject("data");
						// The user name must be saved before oneKeyLogin runs, because that login
						// reads it back from shared preferences.
						CmSharedPrefManager.SetUserName(getContext(), result.getString("username"));
						CmSharedPrefManager.SetUUID(getContext(), result.getString("uid"));
						password = result.getString("password");

						//记录最后一次登录的账号名称和密码
						SharedPreferences setting = CaldeLorPlatform.getInstance().mainActivity.getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
				        SharedPreferences.Editor editor = setting.edit();
				        editor.putString("lastaccountpwd",password);
				        editor.putString("lastaccountusername", result.getString("username"));
						editor.commit();
						
						//将账号信息存入数据库
						CmAccount newUser = new CmAccount(result.getString("username"),password,Tool.currentTimeStamp());
						// The generated account is added to the database with the current
						// timestamp before the automatic login begins.
						dbManager.add(newUser);
						
						//注册成功自动登录
						oneKeyLogin();
						
						CaldeLorPlatform.getInstance().CmDebug(TAG, result.getString("username")+"&"+result.getString("uid"));
					}else{
						CaldeLorPlatform.getInstance().CmDebug(TAG, code+"/"+returnMsg);
						mHandler.sendEmptyMessage(NEWUSERLOGINFAILED);
					}
					// Also breaks after a server rejection, so only exceptions cause a retry.
					break;
				}catch(Exception e){
					CaldeLorPlatform.getInstance().CmDebug(TAG, "你妹，网址异常");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if(i!=2)
						continue;
					// Sent only after the third attempt has also thrown.
					mHandler.sendEmptyMessage(NETWORK_BREAK);
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	/**
	 * 注册成功后自动登录
	 */
	private void oneKeyLogin() {
		//开始登录
		new Thread(new Runnable() {
    		@Override
			public void run() {
    			for(int i = 0;i<3;i++)
				{
    			//开始发送请求
				String authorizeURL = "https://passport.sdk.example/login/userLogin";
				try {
					/*
					username	用户名
					password	密码
					login_type	登录类型
					udid	设备唯一ID
					gid	游戏ID
					chid	渠道ID
					device_type	设备类型
					*/
					
					Map<String, String> parameter = new HashMap<String, String>();
					parameter.put("username", CmSharedPrefManager.GetUserName(getContext()));
					// Takes the password from the static field set by oneKeyRegister.
					parameter.put("password", password);
					// Always login type 1, whatever the platform's stored login fashion is.
					parameter.put("login_type", String.valueOf(1));
					parameter.put("udid", CmSharedPrefManager.GetDeviceID(getContext()));
					parameter.put("gid", CmSharedPrefManager.GetAppId(getContext()));
					parameter.put("chid", CmSharedPrefManager.GetChannel(getContext()));
					parameter.put("device_type", Tool.userDeviceType());
					CaldeLorPlatform.getInstance().CmDebug(TAG, "authorizeURL:"+authorizeURL+",username:"+CmSharedPrefManager.GetUserName(getContext())+",udid:"+ CmSharedPrefManager.GetDeviceID(getContext()));
					String response = HttpInvoker.doHttpsPost(authorizeURL, parameter);
					CaldeLorPlatform.getInstance().CmDebug(TAG, "login,返回数据＝" + response);
					JSONObject jsonObjs = new JSONObject(response);
					
					int code =jsonObjs.getInt("code");
					returnMsg = jsonObjs.getString("msg");
					
					// Stores only the two tokens here; oneKeyRegister has already stored the uid
					// and user name.
					if(code ==200){
						CaldeLorPlatform.getInstance().CmDebug(TAG, returnMsg);
						//登录成功后单独存储st和ot的值到sharedpreference中			
						JSONObject result = jsonObjs
								.getJSONObject("data");
						
						//统计token
						CmSharedPrefManager.setStatisticToken(getContext(), result.getString("st"));	
						//订单token
						CmSharedPrefManager.setOrderToken(getContext(), result.getString("ot"));
						
						// This success also goes through the handler, which dismisses the dialog
						// and the progress dialog from registration.
						mHandler.sendEmptyMessage(NEWUSERLOGINSUCCESS);
					}else{
						CaldeLorPlatform.getInstance().CmDebug(TAG, code+"/"+ returnMsg);
						mHandler.sendEmptyMessage(NEWUSERLOGINFAILED);
					}
					break;
				} catch (Exception e) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if(i!=2)
						continue;
					mHandler.sendEmptyMessage(NETWORK_BREAK);
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	//显示进度条
	private void loadingStart(String msg){
		// Replaces the reference on each call, so loadingEnd closes only the most recent progress
		// dialog.
		mProgressbar = ProgressDialog.show(getContext(), null, msg); // 显示mProgressbar对话框
	}
	//关闭进度条
	private void loadingEnd(){
		// Requires that loadingStart ran first; otherwise mProgressbar is null and this throws
		// NullPointerException.
		mProgressbar.dismiss(); // 关闭loading
	}
}
