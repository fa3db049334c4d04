/*
 * Runs the account login dialog. The username and password fields are prefilled from the last
 * account saved in the "Surfdream" preferences. A dropdown of saved accounts comes from the local
 * database. Login, one-key registration and the follow-up login each run on a worker thread, make
 * up to three request attempts, and report back by sending a message code to the dialog's own
 * Handler. handleMessage then runs on the UI thread: it fills or deletes accounts chosen in the
 * dropdown, or closes the progress dialog and reports the login result to the platform listener.
 * The Handler and the popup width exist only after the window first gains focus.
 */
package cn.caldelor.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.caldelor.http.HttpInvoker;
import cn.caldelor.tool.CmAccount;
import cn.caldelor.tool.CmDBManager;
import cn.caldelor.tool.CmSharedPrefManager;
import cn.caldelor.tool.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements Handler.Callback so that messages from worker threads and from the dropdown adapter
 * all land in handleMessage on the thread that created the handler.
 */
@SuppressLint({ "ClickableViewAccessibility", "InflateParams" }) 
public class NomalDialog extends Dialog implements Handler.Callback {
	private CmDBManager dbManager;
	// Static, so the throttle carries over to later instances of this dialog, and one timestamp is
	// shared by every button: a tap on one button also throttles the others.
	private static long lastClick; //上次点击的时间，用于防止快速重复点击
	private TextView normalLogin_changePwd;
	// Codes 3 to 5 come from worker threads; codes 1 and 2 are sent by the dropdown adapter, so
	// these values must not collide with them.
	private static final int NORMALLOGIN_LOGINSUCCESS = 0x003;
	private ImageButton enterGame;
	private static final int NORMALLOGIN_LOGINFAILED = 0x004;
	private static final int NETWORK_BREAK = 0x005;
	public NomalDialog(Context context) {
		super(context);
	}
	public NomalDialog(Context context, int theme) {
		super(context, theme);
	}
	protected NomalDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	private static final String TAG = "NomalDialog";
	private EditText normalLogin_username,normalLogin_password;
	// Read from string resources in onCreate; a length is accepted when minLength <= length <
	// maxLength, e.g. min 6 and max 16 accept 6 to 15 characters.
	private static int minLength;
	private static int maxLength;
	// Overwritten by the "msg" field of every parsed server response on a worker thread, then
	// passed as the callback's obj; it is not used on network failure.
	private static String returnMsg = "网络不给力！";
	private ImageButton normalLogin_toNormalRegister,normalLogin_oneKeyLogin;
	// Password returned by fast registration; oneKeyLogin reads it to sign in to the new account.
	private static String webPassword;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the window feature to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.cm_login_normal);
		// Integer.valueOf throws NumberFormatException if the resource text is not a plain
		// integer.
		minLength = Integer.valueOf(getContext().getString(R.string.input_edittext_minLength));
		maxLength = Integer.valueOf(getContext().getString(R.string.input_edittext_maxLength));
		// Login type 1 is the default; login() may switch it to 3 just before sending.
		CaldeLorPlatform.getInstance().setLoginFashion(1);
		dbManager = new CmDBManager(getContext());
		// With cancel disabled, the back key cannot close the dialog; it closes only on login
		// success or when another dialog is opened.
		this.setCancelable(false);
		// At this point handler is still unassigned and pwidth is 0, so the adapter built here
		// gets no handler; initWidget rebuilds the popup once the window has focus.
		initPopupWindow();
		enterGame = findViewById(R.id.normalLogin_enterGame);
		normalLogin_toNormalRegister = findViewById(R.id.normalLogin_toNormalRegister);
		normalLogin_username = findViewById(R.id.normalLogin_username);
		normalLogin_username.setSelection(normalLogin_username.getText().length());
		normalLogin_password = findViewById(R.id.normalLogin_password);
		normalLogin_changePwd = findViewById(R.id.normalLogin_changePwd);
		normalLogin_oneKeyLogin = findViewById(R.id.normalLogin_oneKeyLogin);
		SharedPreferences setting = CaldeLorPlatform.getInstance().mainActivity.getSharedPreferences(
				"Surfdream", Context.MODE_PRIVATE); // 访问sp
		String wholepwd = setting.getString("lastaccountpwd", null);
		String wholeusername = setting.getString("lastaccountusername", null);
		// A stored password without a stored username falls through to the last branch, which
		// clears both fields.
		if (wholeusername != null && wholepwd != null) {
			normalLogin_username.setText(wholeusername);
			normalLogin_username.setSelection(normalLogin_username.getText().length());
			normalLogin_password.setText(wholepwd);
		}else if(wholeusername!=null&&wholepwd==null){
			normalLogin_username.setText(wholeusername);
			normalLogin_username.setSelection(normalLogin_username.getText().length());
			normalLogin_password.setText("");
		}else {
			normalLogin_username.setText("");
			normalLogin_password.setText("");
		}
		// Closes this dialog before opening the password-change dialog, so only one of them is on
		// screen.
		normalLogin_changePwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Tool.isFastDoubleClick(lastClick)){
					Tool.showToast(getContext(), "慢点点击");
				}else{
					lastClick = System.currentTimeMillis();
					dismiss();
					AccountChangePassDialog mDialog = new AccountChangePassDialog(getContext());
					mDialog.show();
				}
			}
			
		});
		// Acts only on ACTION_UP and returns false so the button's own touch handling, such as its
		// pressed state, still runs.
		enterGame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if(Tool.isFastDoubleClick(lastClick)){
						Tool.showToast(getContext(), "慢点点击");
					}else{
						lastClick = System.currentTimeMillis();
						login();
					}
					break;
				}
				return false;
			}
		});
		// Swaps this dialog for the registration dialog; the registration dialog is then
		// responsible for coming back.
		normalLogin_toNormalRegister.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if(Tool.isFastDoubleClick(lastClick)){
						Tool.showToast(getContext(), "慢点点击");
					}else{
						lastClick = System.currentTimeMillis();
						dismiss();
						RegisterDialog registerDialog = new RegisterDialog(getContext());
						registerDialog.show();
					}
					break;
				}
				return false;
			}
		});
		normalLogin_oneKeyLogin.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if(Tool.isFastDoubleClick(lastClick)){
						Tool.showToast(getContext(), "慢点点击");
					}else{
						lastClick = System.currentTimeMillis();
						oneKeyRegister();
					}
					break;
				}
				return false;
			}
		});
	}
	
	// Checks run in a fixed order, and the first failing one shows its toast and stops, e.g. an
	// empty username is reported before any password problem.
	private void login(){
		if (normalLogin_username.getText().toString().isEmpty()) {
			Toast.makeText(getContext(), R.string.login_normal_nameNoNull,  Toast.LENGTH_LONG).show();
		}else if (normalLogin_username.getText().toString().length() < minLength) {
			Toast.makeText(getContext(), R.string.login_normal_nameTooShort, 
					Toast.LENGTH_LONG).show();
		}else if (normalLogin_username.getText().toString().length() >= maxLength) {
			Toast.makeText(getContext(), R.string.login_normal_nameTooLong,
					Toast.LENGTH_LONG).show();
		} else if (normalLogin_password.getText().toString().isEmpty()) {
			Toast.makeText(getContext(), R.string.login_normal_pwdNoNull,
					Toast.LENGTH_LONG).show();
		} else if (normalLogin_password.getText().toString().length() < minLength) {
			Toast.makeText(getContext(), R.string.login_normal_pwdTooShort,
					Toast.LENGTH_LONG).show();
		} else if (normalLogin_password.getText().toString().length() >= maxLength) {
			Toast.makeText(getContext(), R.string.login_normal_pwdTooLong,
					Toast.LENGTH_LONG).show();
		} else{
			
			// The username test picks the login_type sent to the server: type 3 when isPureData
			// accepts it, otherwise type 1.
			if(Tool.isPureData(normalLogin_username.getText().toString())){
				CaldeLorPlatform.getInstance().setLoginFashion(3);
			}else{
				CaldeLorPlatform.getInstance().setLoginFashion(1);
			}
			loadingStart("登录中……");
			// Any exception, whether network or JSON, sleeps 500 ms and retries; after the third
			// attempt (i == 2) fails, NETWORK_BREAK is posted. If attempts 0 and 1 throw and
			// attempt 2 parses, one result message is sent after about 1 s of sleep.
			new Thread(new Runnable(){
				@Override
				public void run() {
					for (int i = 0;i< 3;i++){
						try {
							String authorizeURL = "https://passport.sdk.example/login/userLogin";
							Map<String, String> parameter = new HashMap<String, String>();
							parameter.put("username",normalLogin_username.getText().toString());
							parameter.put("password",normalLogin_password.getText().toString());
							parameter.put("udid", CmSharedPrefManager.GetDeviceID(getContext()));
							parameter.put("login_type",String.valueOf(CaldeLorPlatform.getInstance().getLoginFashion()));
							parameter.put("gid",CmSharedPrefManager.GetAppId(getContext()));
							parameter.put("chid",CmSharedPrefManager.GetChannel(getContext()));
							parameter.put("device_type",Tool.userDeviceType());
							String response = HttpInvoker.doHttpsPost(authorizeURL, parameter);
							CaldeLorPlatform.getInstance().CmDebug(TAG, "login,返回数据＝" + response);
							JSONObject result = new JSONObject(response);
							int code = result.getInt("code");
							returnMsg = result.getString("msg");
							// Only code 200 counts as success. A missing "uid", "st" or "ot" key
							// throws JSONException, which is handled like a failed attempt and
							// retried.
							if (code == 200) {
								JSONObject data = result.getJSONObject("data");
								CmSharedPrefManager.SetUUID(getContext(), data.getString("uid"));
								CmSharedPrefManager.SetUserName(getContext(),normalLogin_username.getText().toString());
								CmSharedPrefManager.setStatisticToken(getContext(),	data.getString("st"));
								CmSharedPrefManager.setOrderToken(getContext(),data.getString("ot"));
								// Refreshes the local account record and its timestamp, so this
								// account sorts first in the dropdown built by queryAllDescTime.
								dbManager.update(new CmAccount(normalLogin_username.getText().toString(),
										normalLogin_password.getText().toString(),Tool.currentTimeStamp()));  //用登录成功的账号密码替换缓存中数据
								SharedPreferences setting = CaldeLorPlatform.getInstance().mainActivity.getSharedPreferences(
										"Surfdream", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = setting.edit();
								editor.putString("lastaccountpwd", normalLogin_password.getText().toString());
								editor.putString("lastaccountusername", normalLogin_username.getText().toString());
								// commit writes synchronously, which blocks only this worker
								// thread.
								editor.commit();	//修改内存中数据为最新登录账户
								handler.sendEmptyMessage(NORMALLOGIN_LOGINSUCCESS);
							} else {
								CaldeLorPlatform.getInstance().CmDebug(TAG, code + "/" + returnMsg);
								handler.sendEmptyMessage(NORMALLOGIN_LOGINFAILED);
							}
							// Any parsed response, success or error code, ends the retry loop so
							// exactly one result message is sent.
							break;
						} catch (Exception e) {	
							try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							if(i == 2){
								handler.sendEmptyMessage(NETWORK_BREAK);
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
		}
	}
	// Created by loadingStart and closed by loadingEnd; each worker path ends in a message that
	// calls loadingEnd.
	private ProgressDialog mProgressbar;
	private Handler handler;
	private ImageView image;
	private ListView listView = null;
	// Width of the username field, taken in initWidget and used as the popup width.
	private int pwidth;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The loop body runs at most once, because it sets flag: only the first focus change
		// builds the widgets. flag also enables the dropdown touch.
		while (flag == false) {
			initWidget();
			flag = true;
		}
	}
	
	// 实现listView下拉选项
	private PopupWindow selectPopupWindow = null;
	// Usernames ordered newest first; the adapter's positions index this list in messages 1 and 2.
	private ArrayList<String> datas = new ArrayList<String>();
	private OptionsAdapter optionsAdapter = null;
	private boolean flag = false;

	@SuppressLint("ClickableViewAccessibility")
	private void initWidget() {
		// The Handler binds to the current thread's looper, so messages from worker threads are
		// processed here on the UI thread.
		handler = new Handler(this);
		image = findViewById(R.id.normalLogin_dropdown_btn);
		// Taken after focus, when the field has been laid out and has a nonzero width.
		pwidth = normalLogin_username.getWidth();
		image.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 有历史账号时才显示下拉列表
					if (datas.size() != 0) {
						if (flag) {
							popupWindowShowing();
						}
					}
					break;
				}
				return false;
			}
		});
		initPopupWindow();

	}

	// Rebuilds the username list from the database on every call, so deleted or new accounts are
	// picked up.
	public void initDatas() {
		datas.clear(); // 清空集合数据
		List<CmAccount> accounts = dbManager.queryAllDescTime();
		CaldeLorPlatform.getInstance().CmDebug(TAG, "所有账号：" + accounts);
		for (CmAccount account : accounts) {
			String username = account.getUsername();
			CaldeLorPlatform.getInstance().CmDebug(TAG, username);
			datas.add(username);
		}
	}

	private void initPopupWindow() {
		initDatas();
		CaldeLorPlatform.getInstance().CmDebug(TAG, "login,初始化了");
		View loginwindow = getLayoutInflater().inflate(R.layout.cm_options,
				null);
		listView = loginwindow.findViewById(R.id.list);
		optionsAdapter = new OptionsAdapter(getContext(), handler, datas); 
		// 动态改变listView长度
		 // 当有数据时
			if (datas.size() != 0) 
			{ 
				// The first row is built only to measure its height; measure(0, 0) passes
				// UNSPECIFIED specs so the row takes its natural size.
				View item = optionsAdapter.getView(0, null, listView);      
				//测量这个view       
				item.measure(0, 0);//计算宽高之后我们就可以拿到需要的数据
				int height = item.getMeasuredHeight(); //选项栏高度
 				android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
				// Caps the list at three rows plus 3 pixels, e.g. 40 px rows give 123 px. The cap
				// is applied only with three or more accounts; shorter lists keep the layout's
				// height and the extra rows scroll.
				params.height = height*3 + 3;
				if (datas.size() >= 3) {
					listView.setLayoutParams(params);
				}
			} 
		listView.setAdapter(optionsAdapter);
		// Focusable popup matching the username field's width; its height wraps the list.
		selectPopupWindow = new PopupWindow(loginwindow, pwidth,ViewGroup.LayoutParams.WRAP_CONTENT, true);
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setTouchable(true);
		// Both branches return false, so touches are only logged and never consumed.
		selectPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CaldeLorPlatform.getInstance().CmDebug(TAG, "login,点击");
				int action = event.getAction();
				if (action == MotionEvent.ACTION_OUTSIDE) {
					return false;
				}
				return false;
			}
		});
		// 下拉列表背景
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	// 显示popupWindow方法
	public void popupWindowShowing() {
		// Anchors the list directly below the username field.
		selectPopupWindow.showAsDropDown(normalLogin_username);
	}

	// 隐藏popupWindow方法
	public void dismissed() {
		selectPopupWindow.dismiss();
	}

	@Override
	public boolean handleMessage(Message message) { // 操作界面必须放在此方法中
		Bundle data = message.getData();
		Map<String, String> content = new HashMap<String, String>();
		// Result message for the platform listener: what is 200 on success or 201 on failure, and
		// obj carries the server's msg.
		Message mMessage = new Message();
		switch (message.what) {
		case 1: // 选择账号进行自动填充密码
			int selIndex = data.getInt("selIndex");
			normalLogin_username.setText(datas.get(selIndex));
			normalLogin_password.setText(dbManager.queryByUsername(datas.get(selIndex)));
			normalLogin_username.setSelection(normalLogin_username.getText().length());
			dismissed();
			break;
		case 2: // 删除
			int delIndex = data.getInt("delIndex");
			CmAccount account = new CmAccount(datas.get(delIndex));
			dbManager.delete(account);
			datas.remove(delIndex);
			optionsAdapter.notifyDataSetChanged();
			if(datas.size()==0){
				dismissed();
				normalLogin_username.setText("");
				normalLogin_password.setText("");
			}
			break;
		case NORMALLOGIN_LOGINSUCCESS:			//普通登录成功
			loadingEnd();
			dismiss();
			CaldeLorPlatform.getInstance().setIsLogin(true);
			mMessage.what = 200;
			mMessage.obj = returnMsg;
			content.put("userId",CmSharedPrefManager.GetUUID(getContext()));
			content.put("userName", CmSharedPrefManager.GetUserName(getContext()));
			CaldeLorPlatform.getInstance().listener.onLoginCallback(mMessage, content);
			break;
		case NETWORK_BREAK:	//网络断开
			loadingEnd();
			// The hint text can be overridden through the "Surfdream" preferences; otherwise a
			// built-in default is shown.
			SharedPreferences sp = getContext().getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
			String netErroHint = sp.getString("netErroHint", "网络不给力");
			Tool.showToast(getContext(), netErroHint);
			break;
		case NORMALLOGIN_LOGINFAILED://普通登录失败
			loadingEnd();
			// A failed login clears only the password, keeping the username for another try, and
			// reports null user fields.
			normalLogin_password.setText("");
			CaldeLorPlatform.getInstance().setIsLogin(false);
			mMessage.what = 201;
			mMessage.obj = returnMsg;
			content.put("userId", null);
			content.put("userName", null);
			CaldeLorPlatform.getInstance().listener.onLoginCallback(mMessage, content);
			break;
		// Any other code just closes the progress dialog.
		default:
			loadingEnd();
			break;
		}
		return false;
	}
	// Asks the server to create an account for this device using only udid, gid and chid, retrying
	// on exceptions just as login() does.
	private void oneKeyRegister(){
		loadingStart("一键注册中……");
		new Thread(new Runnable(){
			@Override
			public void run() {
				for (int i = 0;i< 3  ;i++){
					try {
						String requestURL = "https://passport.sdk.example/register/fastReg";
						Map<String, String> parameter = new HashMap<String, String>();
						parameter.put("udid", CmSharedPrefManager.GetDeviceID(getContext()));
						parameter.put("gid",CmSharedPrefManager.GetAppId(getContext()));
						parameter.put("chid",CmSharedPrefManager.GetChannel(getContext()));
						CaldeLorPlatform.getInstance().CmDebug(TAG, CmSharedPrefManager.GetDeviceID(getContext()));
						String response = HttpInvoker.doHttpsPost(requestURL, parameter);
						JSONObject  result = new JSONObject(response);
						int code = result.getInt("code");
						CaldeLorPlatform.getInstance().CmDebug(TAG, "返回数据＝" + code);
						returnMsg = result.getString("msg");
						if (code == 200) {
							JSONObject data = result.getJSONObject("data");
							CmSharedPrefManager.SetUserName(getContext(),
									data.getString("username"));
							CmSharedPrefManager.SetUUID(getContext(), data.getString("uid"));
							// Kept in a static so the separate thread started by oneKeyLogin can
							// send it.
							webPassword = data.getString("password");
							SharedPreferences setting = CaldeLorPlatform.getInstance().mainActivity.getSharedPreferences(
									"Surfdream", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = setting.edit();
							editor.putString("lastaccountpwd", data.getString("password"));
							editor.putString("lastaccountusername", data.getString("username"));
							editor.commit();	//修改内存中数据为最新登录账户
							// Adds the generated account to the local list so it appears in the
							// dropdown next time.
							dbManager.add(new CmAccount(data.getString("username"),data.getString("password"),Tool.currentTimeStamp()));
							// Starts the login on another thread and leaves the progress dialog
							// open; that thread's result message closes it.
							oneKeyLogin();
							CaldeLorPlatform.getInstance().CmDebug(TAG, data.getString("username")+"&"+
									data.getString("uid"));
						} else {
							CaldeLorPlatform.getInstance().CmDebug(TAG, code + "/" + returnMsg);
							handler.sendEmptyMessage(NORMALLOGIN_LOGINFAILED);
						}
						break;
					} catch (Exception e) {	
						CaldeLorPlatform.getInstance().CmDebug(TAG, "网络不给力");
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						if(i == 2){
							handler.sendEmptyMessage(NETWORK_BREAK);
							e.printStackTrace();
						}
						
					}
				}
			}
		}).start();
	}

	//一键注册登录
	private void oneKeyLogin(){
		// Signs in to the account just created, always with login type 1 and the stored username
		// and webPassword, using the same three-attempt loop. It does not touch the database,
		// since registration already added the account.
		new Thread(new Runnable(){
			@Override
			public void run() {
				for (int i = 0;i< 3  ;i++){
					try {
						String authorizeURL = "https://passport.sdk.example/login/userLogin";
						Map<String, String> parameter = new HashMap<String, String>();
						parameter.put("username",CmSharedPrefManager.GetUserName(getContext()));
						parameter.put("password",webPassword);
						parameter.put("login_type", String.valueOf(1));
						parameter.put("udid", CmSharedPrefManager.GetDeviceID(getContext()));
						parameter.put("gid",CmSharedPrefManager.GetAppId(getContext()));
						parameter.put("chid",CmSharedPrefManager.GetChannel(getContext()));
						parameter.put("device_type",Tool.userDeviceType());
						String response = HttpInvoker.doHttpsPost(authorizeURL, parameter);
						CaldeLorPlatform.getInstance().CmDebug(TAG, "login,返回数据＝" + response);
						JSONObject result = new JSONObject(response);
						int code = result.getInt("code");
						returnMsg = result.getString("msg");
						if (code == 200) {
							CaldeLorPlatform.getInstance().CmDebug(TAG, returnMsg);
							JSONObject data = result.getJSONObject("data");
							CmSharedPrefManager.setStatisticToken(getContext(),	data.getString("st"));
							CmSharedPrefManager.setOrderToken(getContext(),data.getString("ot"));
							SharedPreferences setting = CaldeLorPlatform.getInstance().mainActivity.getSharedPreferences(
									"Surfdream", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = setting.edit();
							editor.putString("lastaccountpwd", webPassword);
							editor.putString("lastaccountusername", CmSharedPrefManager.GetUserName(getContext()));
							editor.commit();	//修改内存中数据为最新登录账户
							handler.sendEmptyMessage(NORMALLOGIN_LOGINSUCCESS);
						} else {
							CaldeLorPlatform.getInstance().CmDebug(TAG, code + "/" + returnMsg);
							handler.sendEmptyMessage(NORMALLOGIN_LOGINFAILED);
						}
						break; //跳出循环体
					} catch (Exception e) {	
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						if(i == 2){
							handler.sendEmptyMessage(NETWORK_BREAK);
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	// Replaces the reference on every call, so loadingEnd closes only the most recently shown
	// progress dialog.
	private void loadingStart(String msg) {
		this.mProgressbar = ProgressDialog.show(getContext(), null, msg);
	}
	private void loadingEnd() {
		this.mProgressbar.dismiss();
	}
}
