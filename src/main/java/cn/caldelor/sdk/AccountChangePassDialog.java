/*
 * Changes the account password in two server steps and reports each outcome to the platform
 * listener. A tap on the commit button validates the four fields, shows a progress dialog and, on
 * a worker thread, posts the username and old password to a login endpoint. On code 200 the uid is
 * stored and commitChangePassword posts the uid with the old and new passwords from a second
 * worker thread. Both threads report to mHandler with one of four codes, passing the server text
 * through the static returnMsg. The handler closes the progress dialog, notifies the listener, and
 * on success clears the saved session and opens NomalDialog.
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
import android.view.KeyEvent;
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

public class AccountChangePassDialog extends Dialog {
	// 验证用户名密码的长度
	private static int minLength;
	private static int maxLength;
	private static final String TAG = "AccountChangePassDialog";
	private EditText show_account_change,inputText_password_old_change,
	inputText_password_new_change,inputText_password_new_verify_change;
	private ImageButton chang_password_back,  commit_password_change;
	
	/**
	 * Time of the last accepted tap; it is static, so both buttons and every instance of this
	 * dialog share it.
	 */
	private static long lastClick = 0;
	private CmDBManager dbManager;//本地数据库helper
	/**
	 * Set by the worker threads to the server's "msg" text and read by mHandler; the default text
	 * stays only until a response has been parsed.
	 */
	private static String returnMsg =  "网络不给力";
	/**
	 * Codes the worker threads send to mHandler; each one selects a branch of handleMessage.
	 */
	private static final int CHANGEPWDSUCCESS = 0,//变更密码成功
							 CHANGEPWDFAIL    = 1,//变更密码失败
							 LOGINFIRSTFAIL   =  2 ,//登录失败
							 NETWORK_BREAK = 3;
	/**
	 * Created by loadingStart and closed by loadingEnd; every handler branch calls loadingEnd, so
	 * this must exist before any message arrives.
	 */
	private ProgressDialog mProgressbar;
	protected Handler mHandler;
	protected AccountChangePassDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	public AccountChangePassDialog(Context context, int theme) {
		super(context, theme);
	}
	public AccountChangePassDialog(Context context) {
		super(context);
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getAttributes().alpha = 0.95f;
        setContentView(R.layout.cm_account_change_pass_dialog);
        // The dialog cannot be cancelled, so it closes through the back image button, a successful
        // change or the key handling in onKeyDown.
        setCancelable(false);
        //限制用户名与密码的长度
        minLength=Integer.valueOf(this.getContext().getString(R.string.input_edittext_minLength));
        maxLength=Integer.valueOf(this.getContext().getString(R.string.input_edittext_maxLength));
        dbManager   = new CmDBManager(this.getContext());
		show_account_change = findViewById(R.id.show_account_change);
		show_account_change.setSelection(show_account_change.getText().length());
		inputText_password_old_change  = findViewById(R.id.inputText_password_old_change);
		inputText_password_new_change  = findViewById(R.id.inputText_password_new_change);
		inputText_password_new_verify_change  = findViewById(R.id.inputText_password_new_verify_change);
		commit_password_change  = findViewById(R.id.commit_password_change);
		
		chang_password_back  = findViewById(R.id.chang_password_back);
		// The no-argument Handler binds to the looper of the thread running onCreate, so the
		// worker threads touch the UI only through these messages.
		mHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				Message msgNew;
				switch (msg.what) {
				case CHANGEPWDSUCCESS://变更成功
					msgNew = new Message();
					msgNew.what = 600;
					msgNew.obj = returnMsg;
					//清除本地登录信息
					CaldeLorPlatform.getInstance().setIsLogin(false);
					CmSharedPrefManager.SetUUID(getContext(), "");
					CmSharedPrefManager.setOrderToken(getContext(), "");
					CmSharedPrefManager.setStatisticToken(getContext(), "");
					CmSharedPrefManager.setRoleLevel(getContext(), "");
					// The listener gets code 600 and the server text; this dialog is dismissed
					// before NomalDialog is shown.
					CaldeLorPlatform.getInstance().listener.onChangPwdCallback(msgNew);
					dismiss();
					loadingEnd();
					new NomalDialog(getContext()).show();
					break;
				case CHANGEPWDFAIL://失败
					msgNew = new Message();
					msgNew.what = 601;
					msgNew.obj = returnMsg;
					loadingEnd();
					// The dialog stays open after a rejected change, so the user can edit the
					// fields and retry.
					CaldeLorPlatform.getInstance().listener.onChangPwdCallback(msgNew);
					break;
				case LOGINFIRSTFAIL://登录失败
					Toast.makeText(getContext(), returnMsg, Toast.LENGTH_LONG).show();
					msgNew = new Message();
					msgNew.what = 601;
					msgNew.obj = returnMsg;
					loadingEnd();
					// A failed check of the old password is reported through the login callback
					// with code 601 and a null second argument.
					CaldeLorPlatform.getInstance().listener.onLoginCallback(msgNew, null);
					break;
				case NETWORK_BREAK://网络错误
					loadingEnd();
					SharedPreferences sp = getContext().getSharedPreferences("Surfdream", Context.MODE_PRIVATE); 
					// The hint comes from the "Surfdream" preferences under "netErroHint", with a
					// fixed text when that key is absent.
					Tool.showToast(getContext(),sp.getString("netErroHint","网络不给力"));
					break;
				default:
					// None of the shown senders uses any other code; such a message only closes
					// the progress dialog and logs.
					loadingEnd();
					CaldeLorPlatform.getInstance().CmDebug(TAG,"新密码格式有误");
					break;
				}
				
			}
		};
		show_account_change.setText(CmSharedPrefManager.GetUserName(getContext()));
		commit_password_change.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Only ACTION_UP triggers the action; returning false leaves the touch event
				// unconsumed.
				case MotionEvent.ACTION_UP:
					// When Tool.isFastDoubleClick rejects the tap, lastClick is left unchanged, so
					// later taps are still measured from the last accepted one.
					if(Tool.isFastDoubleClick(lastClick)){
						Tool.showToast(getContext(), "慢点点击");
						return false;
					}
					lastClick = System.currentTimeMillis();//更新时间值
					changPasswordLoginFirst();
					break;
				}
				return false;
			}
		});
		chang_password_back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if(Tool.isFastDoubleClick(lastClick)){
						Tool.showToast(getContext(), "慢点点击");
						return false;
					}
					lastClick = System.currentTimeMillis();//更新时间值
					// The back button swaps this dialog for NomalDialog without any request.
					dismiss();
					new NomalDialog(getContext()).show();
					break;
				}
				return false;
			}
		});
	}
	/*
	 * 验证用编辑框输入的信息是否符合格式
	 */
	private boolean verifyInputEditText(){
		// The checks run in a fixed order and stop at the first failure, showing one toast; with a
		// minimum of 6 and a maximum of 20, a 5-character name fails as too short and a
		// 20-character one fails as too long.
		boolean  flg =false;
		//用户名
		if(show_account_change.getText().toString().isEmpty()){//用户名不能为空
			Toast.makeText(getContext(), R.string.change_password_nameNoNull, Toast.LENGTH_SHORT).show();
		} else if (show_account_change.getText().toString().length() < minLength) {
			Toast.makeText(getContext(), R.string.change_password_nameTooShort, Toast.LENGTH_SHORT).show();
		} else if (show_account_change.getText().toString().length() >= maxLength) {
			Toast.makeText(getContext(), R.string.change_password_nameTooLong, Toast.LENGTH_SHORT).show();
			//旧密码
	    } else if (inputText_password_old_change.getText().toString().equals("")) {
	    	Toast.makeText(getContext(), R.string.change_password_oldPwdNoNull, Toast.LENGTH_SHORT).show();
		} else if (inputText_password_old_change.getText().toString().length() < minLength) {
			Toast.makeText(getContext(), R.string.change_password_oldPwdTooShort, Toast.LENGTH_SHORT).show();
		} else if (inputText_password_old_change.getText().toString().length() >= maxLength) {
			Toast.makeText(getContext(), R.string.change_password_oldPwdTooLong, Toast.LENGTH_SHORT).show();
			//新密码
		}else if (inputText_password_new_change.getText().toString().equals("")) {
			Toast.makeText(getContext(), R.string.change_password_newPwdNoNull, Toast.LENGTH_SHORT).show();
		} else if (inputText_password_new_change.getText().toString().length() < minLength) {
			Toast.makeText(getContext(), R.string.change_password_newPwdTooShort, Toast.LENGTH_SHORT).show();
		} else if (inputText_password_new_change.getText().toString().length() >= maxLength) {
			Toast.makeText(getContext(), R.string.change_password_newPwdTooLong, Toast.LENGTH_SHORT).show();
		}else if (inputText_password_old_change.getText().toString().equals(inputText_password_new_change.getText().toString())) {
			Toast.makeText(getContext(), R.string.change_password_oldPwdEqualNewPwd, Toast.LENGTH_SHORT).show();
		}else if (inputText_password_new_verify_change.getText().toString().equals("")) {
			Toast.makeText(getContext(), R.string.change_password_verifyNewPwdNoNull, Toast.LENGTH_SHORT).show();
		} else if (inputText_password_new_verify_change.getText().toString().length() < minLength) {
			Toast.makeText(getContext(), R.string.change_password_verifyNewPwdTooShort, Toast.LENGTH_SHORT).show();
		} else if (inputText_password_new_verify_change.getText().toString().length() >= maxLength) {
			Toast.makeText(getContext(), R.string.change_password_verifyNewPwdTooLong, Toast.LENGTH_SHORT).show();
		}else if (!inputText_password_new_change.getText().toString().equals(inputText_password_new_verify_change.getText().toString())) {
			Toast.makeText(getContext(), R.string.change_password_verifyNewPwdNotEqualNewPwd, Toast.LENGTH_SHORT).show();
		} else {
			flg = true;
		}
		return flg;
	}
	/**
	 * 	首先通过登录接口验证用户输入的旧密码是否对
	 * 	通过后如果再确认修改
	 */
	private void changPasswordLoginFirst(){
		//验证输入
		if(verifyInputEditText() ){//通过验证
			//通过验证，先检测旧密码是否输入正确，再确认修改
			if(Tool.isPureData(show_account_change.getText().toString())){
				CaldeLorPlatform.getInstance().setLoginFashion(3);
			}else{
				CaldeLorPlatform.getInstance().setLoginFashion(1);
			}
			// The progress dialog opens here and stays up across both requests until mHandler
			// handles a result.
			loadingStart();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String requestUrl = "https://passport.sdk.example/login/userLogin";
				// Field values are read on the worker thread when the request is built.
				Map<String, String> parameter   = new HashMap<String, String>();
    			parameter.put("username", show_account_change.getText().toString());
    			parameter.put("udid",CmSharedPrefManager.GetDeviceID(getContext()));
    			parameter.put("login_type", CaldeLorPlatform.getInstance().getLoginFashion()+"");
    			parameter.put("password", inputText_password_old_change.getText().toString());
    			parameter.put("gid", CmSharedPrefManager.GetAppId(getContext()));
    			parameter.put("chid", CmSharedPrefManager.GetChannel(getContext()));
    			parameter.put("device_type", Tool.userDeviceType());
				// Up to three attempts: an exception waits 500 ms and retries, while any parsed
				// response ends the loop whichever code it carries.
				for (int i = 0; i < 3; i++) {
					try {
						String responseString = HttpInvoker.doHttpsPost(requestUrl, parameter);
						JSONObject jobjTop = new JSONObject(responseString);
						int code = jobjTop.getInt("code");
						// returnMsg is assigned before the code check, so both the success and
						// failure branches report the server's own text.
						returnMsg = jobjTop.getString("msg");
						if (code == 200) {// 成功
							JSONObject jobjSec = jobjTop.getJSONObject("data");
							String uid = jobjSec.getString("uid");
							// The uid has to be saved before commitChangePassword runs, because
							// that method reads it back from preferences.
							CmSharedPrefManager.SetUUID(getContext(), uid);
							CmSharedPrefManager.SetUserName(getContext(), show_account_change.getText().toString());
							CaldeLorPlatform.getInstance().CmDebug(TAG,  returnMsg);
							commitChangePassword();
						}else{
							CaldeLorPlatform.getInstance().CmDebug(TAG,  code+"/"+returnMsg);
							mHandler.sendEmptyMessage(LOGINFIRSTFAIL);
						}
						break;
					} catch (Exception e) {
						CaldeLorPlatform.getInstance().CmDebug(TAG,  returnMsg);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// On the third failed attempt NETWORK_BREAK is sent and the break below
						// ends the loop.
						if(i == 2){
							e.printStackTrace();
							mHandler.sendEmptyMessage(NETWORK_BREAK);
						}else{
							continue;
						}
					}
					break;
				 }
			}
		}).start();
		}
	}
	/*
	 * 修改密码
	 */
	private void commitChangePassword(){
		// Started from the login worker thread, this opens a second thread, and its result closes
		// the progress dialog opened earlier.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String requestUrl = "https://passport.sdk.example/register/modifyPasswd";
				Map<String, String> parameter   = new HashMap<String, String>();
    			parameter.put("uid", CmSharedPrefManager.GetUUID(getContext()));
    			parameter.put("old_passwd", inputText_password_old_change.getText().toString());
    			parameter.put("new_passwd", inputText_password_new_change.getText().toString());
    			// Same retry pattern as the login step, but with no break after the catch block;
    			// after the third failure the loop ends because i reaches 3.
    			for (int i = 0; i < 3; i++) {
    			try{
					String responseString = HttpInvoker.doHttpsPost(requestUrl, parameter);
					JSONObject jobjTop = new JSONObject(responseString);
					int code = jobjTop.getInt("code");
					returnMsg = jobjTop.getString("msg");
					if (code == 200) {// 成功
						CaldeLorPlatform.getInstance().CmDebug(TAG,  "修改成功");
						//修改本地的密码记录
						dbManager.update(new CmAccount(show_account_change.getText().toString(), inputText_password_new_change.getText().toString(),Tool.currentTimeStamp()));
						//再将本次用户名与新密码存储进偏好
						SharedPreferences setting = CaldeLorPlatform.getInstance().mainActivity.getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
						SharedPreferences.Editor sharedata = setting.edit();// 创建编辑器对象
						sharedata.putString("lastaccountpwd", inputText_password_new_change.getText().toString());
						sharedata.putString("lastaccountusername", show_account_change.getText().toString());
						// commit writes synchronously on this worker thread before
						// CHANGEPWDSUCCESS is sent.
						sharedata.commit();// 提交数据保存
						mHandler.sendEmptyMessage(CHANGEPWDSUCCESS);
					}else{
						CaldeLorPlatform.getInstance().CmDebug(TAG, code+returnMsg);
						mHandler.sendEmptyMessage(CHANGEPWDFAIL);
					}
					break;
					}catch (Exception e) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if(i == 2){
						e.printStackTrace();
						mHandler.sendEmptyMessage(NETWORK_BREAK);
					}else{
						continue;
					}
    			}
    			 }
			}
		}).start();
	}
	/*
	 * 加载条
	 */
	private void loadingStart(){
		// The spinner is created with no title and belongs to this dialog's context.
		mProgressbar = ProgressDialog.show(getContext(), null, "密码修改中……");
	}
	private void loadingEnd(){
		// loadingStart must have run first, since mProgressbar starts out null.
		mProgressbar.dismiss();
	}
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Only KEYCODE_UNKNOWN replaces this dialog with PhoneDialog and returns false; every
	        // other key goes to the default Dialog handling.
	        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
	            dismiss();
	            new PhoneDialog(getContext()).show();
	        } else {
	            return super.onKeyDown(keyCode, event);
	        }
	        return false;
	    };
}
