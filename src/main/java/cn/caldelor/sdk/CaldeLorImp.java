/*
 * Runs a game SDK on Android: init reads the app id and version code from the package, gets an
 * OpenUDID device id, saves ids and the last local account to the "Surfdream" preferences, shows a
 * full-screen splash dialog and fetches the server account list on a worker thread. Worker threads
 * and statistics tasks report back only through myHandler, which runs on the thread that called
 * init and drives the splash, the init callback, the upgrade dialog and the retry prompt. After a
 * successful account fetch, a one-second timer feeds startHeartBeatAgain, whose counters decide
 * when HeartBeatRecord posts. Every other public method uses mainActivity and myHandler, so init
 * must run first.
 */
package cn.caldelor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;

import cn.caldelor.http.HttpInvoker;
import cn.caldelor.tool.CmAccount;
import cn.caldelor.tool.CmDBManager;
import cn.caldelor.tool.CmSharedPrefManager;
import cn.caldelor.tool.OpenUDID_manager;
import cn.caldelor.tool.Tool;
import cn.pelrovio.datastatistics.CmDataStatisticsAsyncTask;
import cn.pelrovio.datastatistics.CmHeartBeatAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mixes instance fields with static ones; the statics such as APP_ID, DEVICE_ID and the heartbeat
 * counters are shared by every instance in the process and keep their values across repeated init
 * calls.
 */
public class CaldeLorImp {

	public final String TAG = "CMSDK";
	
	protected Activity mainActivity;
	
	private CmDBManager dbManager;
	
	//没有设置回调时，结果不通知任何人
	protected CmSDKListener listener = new CmSDKListener() {
		public void onInitCallback(Message msg) {}
		public void onLoginCallback(Message msg, Map<String, String> content) {}
		public void onLogoutCallBack(Message msg) {}
		public void onRegisterCallback(Message msg, Map<String, String> content) {}
		public void onPhoneRegisterCallback(Message msg, Map<String, String> content) {}
		public void onChangPwdCallback(Message msg) {}
		public void onAlipayCallback(Message msg) {}
		public void onOtherPayCallback(Message msg) {}
	};
	
	/**
	 * Read from the CM_APP_ID manifest meta-data entry in init; stays null when the entry or the
	 * meta-data bundle is absent.
	 */
	private static String APP_ID = null;
	
	private static String DEVICE_ID = null;

	/**
	 * Compared with the server's "ver" in checkSDKVersion; keeps the default 1 if the package
	 * lookup in init fails.
	 */
	private static int versionNo = 1;
	
	private Handler myHandler;

	private Dialog startDialog = null;
	
	private AlertDialog dialog;
	
	/**
	 * Static retry counter that is never reset, so across the whole process at most two extra
	 * OpenUDID reads are made in init.
	 */
	private static int count = 0;
	
	protected boolean isDebug = true;
	
	/**
	 * Ticks left before the next heartbeat in the steady phase; loaded from the
	 * heartbeat_timeinterval string resource, and one tick is one second of the timer.
	 */
	private int timerNum;
	
	private boolean isLogin = false;
	
	private static boolean isNewUser = false;
	
	private Timer timer;
	
	private TimerTask timerTask;
	
	private AlertDialog.Builder builder;
	
	/**
	 * Ticks between checks while no role level is stored; with the one-second timer this is ten
	 * seconds.
	 */
	private static int checkTimerNum = 10;
	
	/**
	 * Ticks between the early heartbeats that follow the first one; reset to 60 after each send.
	 */
	private static int fiveTimerNum = 60;
	
	/**
	 * Counts down the early heartbeats; when it reaches 1, fiveOK switches startHeartBeatAgain to
	 * the configured interval.
	 */
	private static int fiveNum = 5;
	
	private static Boolean fiveOK=false;
	
	/**
	 * Makes the first tick that sees a role level send a heartbeat at once; set back to true in
	 * Logout.
	 */
	private static Boolean sendImmediately=true;
	
	/**
	 * Sent as is_first in every heartbeat; becomes 0 when the handler receives IS_FIRST_HEARTBEAT
	 * and returns to 1 in Logout.
	 */
	private static int isFirstTime = 1;
	
	/**
	 * Session id kept in memory and mirrored to preferences in HeartBeatRecord; a mismatch with
	 * the stored copy makes a new one.
	 */
	private static String SessionID="";
	
	Map<String, String> parameter = new HashMap<String, String>();
	
	/**
	 * The constants below are the msg.what values that the handler's switch dispatches on.
	 */
	public static final int IS_FIRST_HEARTBEAT = 1;
	
	private static final int TIMER_COUNTER = 0;
	
	private static final int ACCOUNTS_FROM_WEB_SUCCESS = 2;
	
	private static final int ACCOUNTS_FROM_WEB_FAILED = 3;

	public static final int DATA_STATISTICS = 4;

	private static final int NETWORK_BREAK = 5;

	private static final int GAME_NEED_UPGRADE = 6;

	/*
	 * 初始化SDK
	 * */
	public void init(final Activity activity, String channelId, CmSDKListener mlistener){
		// Runs on the caller's thread and ends by starting the account-list thread; the init
		// callback fires later, from the handler.
		CmDebug("初始化开始" + "/" + Tool.currentTimeStamp());
		
		Tool.MD5("YOUR_APP_KEY#YOUR_APP_SECRET");
		
		mainActivity = activity;
		dbManager = new CmDBManager(mainActivity);
		// If the package is not found, APP_ID and versionNo keep their earlier values and init
		// goes on.
		try{
			ApplicationInfo applicationInfo =  activity.getPackageManager().getApplicationInfo (activity.getPackageName(), PackageManager.GET_META_DATA);
			if(applicationInfo != null){
				if(applicationInfo.metaData != null){
					APP_ID = applicationInfo.metaData.getString( "CM_APP_ID" );
				}
			}
			PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0); 
            versionNo = pi.versionCode;
            CmDebug("CMSDK", "APP_ID:" + APP_ID + "/versionNo:" + versionNo);
		}catch (PackageManager.NameNotFoundException e){
			CmDebug("CMSDK","参数设置错误, 请检查！");
			e.printStackTrace();
		}
		// Integer.valueOf throws NumberFormatException unless the resource holds plain integer
		// text such as "300", which gives one heartbeat every 300 ticks.
		timerNum = Integer.valueOf(mainActivity.getResources().getString(R.string.heartbeat_timeinterval));
		
		
		// sync has to run before isInitialized; if the manager is not initialized, DEVICE_ID keeps
		// its earlier static value.
		OpenUDID_manager.sync(mainActivity);
		try {
			if (OpenUDID_manager.isInitialized()) {
				DEVICE_ID = OpenUDID_manager.getOpenUDID();
				CmDebug("CMSDK",OpenUDID_manager.getOpenUDID());
				while((DEVICE_ID == null) && (count < 2)) {
					DEVICE_ID = OpenUDID_manager.getOpenUDID();
					++count;
		        }
		    }
		} catch (Exception e) {
			DEVICE_ID = null;
	        Log.e("CMSDK",e.getMessage());
		}
		// A null id only shows a toast here; initAccountList then sends NETWORK_BREAK when
		// CmSharedPrefManager reports no device id.
		if (DEVICE_ID == null){
			Tool.showToast(mainActivity, "未获取到设备ID");
		}else {
			CmDebug("CMSDK",DEVICE_ID);
		}
		
		//查询本地数据库中最后一次登录的账号
		CmAccount account = dbManager.queryLastLoginAccount();
		if (account.equals(null)) {
			CmDebug("CMSDK","服务端没有账号");
			account.password = null;
			account.username = null;
		}
		
		// commit writes synchronously, so these values are stored before the account-list thread
		// starts; Login later reads the two last-account keys saved here.
		SharedPreferences sp = mainActivity.getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("appId", APP_ID);			
		editor.putString("channel",channelId);
		editor.putString("deviceId", DEVICE_ID);					//OpenUDID
		editor.putString("lastaccountpwd", account.password);		//最后一个用户的密码
		editor.putString("lastaccountusername", account.username);	//最后一个用户的名字
		editor.putString("netErroHint", mainActivity.getResources().getString(R.string.network_break));
		editor.commit();		
		
		//回调接口
		if(mlistener != null){
			// A null listener keeps the no-op default, so callbacks can be called without null
			// checks.
			listener = mlistener;
		}else{
			CmDebug("没有设置回调");
		}
		// The display metrics size the splash to the full screen; setCancelable(false) means only
		// the success path or the exit button closes it.
		DisplayMetrics metric = new DisplayMetrics();  
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric); 
        //创建对话框
        startDialog = new Dialog(activity, R.style.FullScreen);
        startDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        startDialog.setContentView(R.layout.cm_splash);
        startDialog.setCancelable(false);
        startDialog.getWindow().setLayout(metric.widthPixels,metric.heightPixels);
        startDialog.show();
		
		//处理继续加载界面的Handler
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TIMER_COUNTER:
					startHeartBeatAgain();
					break;
					
				case IS_FIRST_HEARTBEAT:
					isFirstTime = 0;
					break;	
				case GAME_NEED_UPGRADE:
					new UpgradeConfirmDialog(mainActivity).show();
					break;
				// The worker thread sets obj to the parsed List<CmAccount>, which may be empty.
				case ACCOUNTS_FROM_WEB_SUCCESS:
					@SuppressWarnings("unchecked")
					List<CmAccount> nameList = (List<CmAccount>)msg.obj;
					matchDatabase(nameList);
					Handler h = new Handler();
					// The one-second delay keeps the splash visible before init is reported as
					// success with code 100.
					h.postDelayed(new Runnable(){
						@Override
						public void run() {
							startDialog.dismiss();
							CaldeLorPlatform.getInstance().checkSDKVersion();
							Message mMessage = new Message();
							mMessage.what = 100;
							mMessage.obj = "初始化成功！";
							listener.onInitCallback(mMessage);
							SharedPreferences sp = mainActivity.getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
							// Clearing the role level makes heartbeats wait for
							// RoleLevelUpgradeRecord; until then HeartBeatRecord only refreshes
							// the session id.
							CmSharedPrefManager.setRoleLevel(mainActivity, "");
							// Activation is sent only while dataStatisticsResult is false; the
							// DATA_STATISTICS case below stores that flag.
							if (sp.getBoolean("dataStatisticsResult", false) == false) {
								DeviceActiveRecord();
								CmDebug("CMSDK","设备激活统计，只统计一次");
							}
							//发送设备信息采集记录
							DeviceInfoObtain();
						    HeartBeatRecord();
							startTimer();
						}}, 1000);
					break;
				// Reports code 101 but leaves the splash showing; only the NETWORK_BREAK exit
				// button cancels it.
				case ACCOUNTS_FROM_WEB_FAILED:{
					Message mMessage = new Message();
					mMessage.what = 101;
					mMessage.obj = "初始化失败！";
					listener.onInitCallback(mMessage);
					break;
				}
				//采集设备信息
				case DATA_STATISTICS:
					// Unboxing a null obj into putBoolean below throws NullPointerException.
					Boolean result = (Boolean)msg.obj;
					CmDebug("CMSDK",""+result);
					
					SharedPreferences sp = mainActivity.getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("dataStatisticsResult", result);
					editor.commit();
					break;
					
				// Retry reruns the version check and account fetch through initAgain; Exit cancels
				// the splash and reports code 101.
				case NETWORK_BREAK:
					dialog = new AlertDialog.Builder(mainActivity)
	                        .setMessage("网络连接不稳定，初始化失败，是否重新连接？")  
	                        .setCancelable(false)
	                        .setNegativeButton("重试", new DialogInterface.OnClickListener() {
								
								@Override
								
								public void onClick(DialogInterface arg0, int arg1) {
									CaldeLorPlatform.getInstance().initAgain();
								}
								
							})
	                        .setPositiveButton("退出",   new DialogInterface.OnClickListener() {  
	                            
	                            @Override  
	                            public void onClick(DialogInterface arg0, int arg1) {
	                            	startDialog.cancel();
	                            	Message mMessage = new Message();
	                				mMessage.what = 101;
	                				mMessage.obj = "初始化失败！";
	                				listener.onInitCallback(mMessage);
	                            }  
	                        })  
	                        .show();  
					break;
					
				default:
					break;
				}
			}
		};
		
		//获得账号列表
		initAccountList();
	}
	/**
	 * Refreshes only the static DEVICE_ID, not the stored preference, and reuses the handler and
	 * splash created in init.
	 */
	public void initAgain(){
		DEVICE_ID = OpenUDID_manager.getOpenUDID();
		CaldeLorPlatform.getInstance().checkSDKVersion();
		CaldeLorPlatform.getInstance().initAccountList();
		
	};
	/**
	 * Runs on a new thread and makes up to three attempts. Only an exception causes a retry, after
	 * a 500 ms sleep; any parsed reply, including a non-200 code, ends the loop through the break.
	 * For example, with versionNo 3 and server ver 4 the URL is stored and the handler opens the
	 * upgrade dialog on the UI thread.
	 */
	public void checkSDKVersion(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String requestUrl = "https://passport.sdk-vendor.example/api/gameUpdate";
				// 3.传入要请求的参数
				HashMap<String, String> parameter = new HashMap<String, String>();
				parameter.put("gid", CmSharedPrefManager.GetAppId(mainActivity));
				parameter.put("chid", CmSharedPrefManager.GetChannel(mainActivity));
				for (int i = 0; i < 3; i++) {
					try {
						String result = HttpInvoker.doHttpsPost(requestUrl, parameter);
						JSONObject jsonResult = new JSONObject(result);
						int code = jsonResult.getInt("code");
						String msg = jsonResult.getString("msg");
						if (code == 200) {
							JSONObject data= jsonResult.getJSONObject("data");
							int version = data.getInt("ver");
							String gameUrl = data.getString("url");
							CaldeLorPlatform.getInstance().CmDebug("CMSDK",version+"++++++"+gameUrl);
							if(version>versionNo){
								CmSharedPrefManager.setNewGameUrl(mainActivity, gameUrl);
								myHandler.sendEmptyMessage(GAME_NEED_UPGRADE);
							}
						} else {
							CmDebug("CMSDK",code + "/" + msg);
						}
					} catch (Exception e) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// After the third failure the exception is only logged; no message is sent
						// to the handler.
						if (i == 2) {
							CmDebug("CMSDK","检查版本异常");
							e.printStackTrace();
						}else{
							continue;
						}
					}
					break;
				}
			}
		}).start();
		
	}
	/**
	 * Uses the same three-attempt loop as checkSDKVersion, but a non-200 reply sends
	 * ACCOUNTS_FROM_WEB_FAILED at once with no retry, and a third exception sends NETWORK_BREAK.
	 */
	public void initAccountList() {
		CmDebug("初始化账号列表");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (CmSharedPrefManager.GetDeviceID(mainActivity) != null) {
					String requestUrl = "https://passport.sdk-vendor.example/api/accountList";
					// 3.传入要请求的参数
					HashMap<String, String> parameter = new HashMap<String, String>();
					parameter.put("udid", CmSharedPrefManager.GetDeviceID(mainActivity));
					
					for (int i = 0; i < 3; i++) {
						try {
							String result = HttpInvoker.doHttpsPost(requestUrl, parameter); 
							JSONObject jsonResult = new JSONObject(result);
							int code = jsonResult.getInt("code");
							String msg = jsonResult.getString("msg");
							
							if (code == 200) {
								JSONArray data= jsonResult.getJSONArray("data");
								List<CmAccount> nameList = new ArrayList<CmAccount>();
								if (data.toString() == "") {
									CmDebug("CMSDK","服务端没有账号列表");
								}else{
									for (int j = 0; j < data.length(); j++) {
										JSONObject jsonName = data.getJSONObject(j);
										// Each entry must have "user" and "time", or getString or
										// getInt throws and the whole attempt is retried.
										CmAccount account = new CmAccount(jsonName.getString("user"),jsonName.getInt("time"));
										nameList.add(account);
										
										CaldeLorPlatform.getInstance().CmDebug("CMSDK",jsonName.getString("user"));
									}
								}
								
								//发送请求的账号列表
								Message accountsMsg = new Message();
								accountsMsg.what = ACCOUNTS_FROM_WEB_SUCCESS;
								accountsMsg.obj = nameList;
								// Sent even when the list is empty, so init still completes with
								// no server accounts.
								myHandler.sendMessage(accountsMsg);
							} else {
								myHandler.sendEmptyMessage(ACCOUNTS_FROM_WEB_FAILED);
								CmDebug("CMSDK",code + "/" + msg);
							}
						} catch (Exception e) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							if (i == 2) {
								CmDebug("CMSDK","请求列表异常");
								e.printStackTrace();
								myHandler.sendEmptyMessage(NETWORK_BREAK);
							}else{
								continue;
							}
						}
						break;
					}
				}else{
				//未获取到手机设备号
					myHandler.sendEmptyMessage(NETWORK_BREAK);
					CmDebug("CMSDK","未拿到设备号");
					
				}
			}
		}).start();
	}
	
	//服务器列表匹配本地数据库
	private void matchDatabase(List<CmAccount> nameList) {
		//比较服务器得到的账号列表是否与数据库相匹配
		for (int i = 0; i < nameList.size(); i++) {
			// Adds only usernames the local database lacks; existing rows are left unchanged.
			if (dbManager.queryExistByUsername(nameList.get(i).username) == false) {
				dbManager.add(nameList.get(i));
			}
		}
	}
	
	/**
	 * Picks a dialog from the last-account values saved in init. Both set gives auto login; a
	 * username with no password gives the account dialog; anything else, including a password with
	 * no username, gives the new-user dialog.
	 */
	public void Login(){
		if (!getIsLogin()) {
			CmDebug("Login");
			SharedPreferences setting =CaldeLorPlatform.getInstance().mainActivity.getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
			String wholepwd = setting.getString("lastaccountpwd",null);
			String wholeusername = setting.getString("lastaccountusername",null);
			if (wholepwd !=null && wholeusername !=null) {
				CmDebug("自动登录！");
				new AutoLoginDialog(mainActivity).show();
                setNewUser(false);
                
			}else if (wholeusername != null && wholepwd ==null){
				CmDebug("非自动登录，账号登录！");
				new NomalDialog(mainActivity).show();
                setNewUser(false);
			} else{
				CmDebug("非自动登录，新用户登录！");
				new NomalNewUserDialog(mainActivity).show();
			}
		}else {
			CmDebug("已经登录状态，不能再次登录！");
			Tool.showToast(mainActivity, "已经登录！");
		}
	}
	
	//登出账号信息
	public void Logout(){
		// The timer is stopped before the tokens are cleared, so no tick can send a heartbeat with
		// half-cleared values.
		if(getIsLogin()){
			CmDebug("Logout");
			
			stopTimer();
			
			setIsLogin(false);
			CmSharedPrefManager.SetUUID(mainActivity, "");
			CmSharedPrefManager.setOrderToken(mainActivity, "");
			CmSharedPrefManager.setStatisticToken(mainActivity, "");
			CmSharedPrefManager.setRoleLevel(mainActivity, "");
			// Resets the first-heartbeat flags so the next login reports is_first again; fiveOK,
			// fiveNum and fiveTimerNum keep their values.
			isFirstTime = 1;
			sendImmediately=true;
			
			if(getIsLogin()){
				// 登出失败
				Message mMessage = new Message();
				mMessage.what = 301;
				mMessage.obj = "登出失败！";
				listener.onLogoutCallBack(mMessage);
			}else{
				// 登出成功
				Message mMessage = new Message();
				mMessage.what = 300;
				mMessage.obj = "登出成功！";
				listener.onLogoutCallBack(mMessage);
			}
		}
		else{
			CmDebug("没有登录，或者已经登出！");
			Tool.showToast(mainActivity, "已经登出！");
		}
	}
	
	//发送支付信息
	public void ThirdPay(String gameName, String subject, String body, String price, String gameOrder, String extra){
		// Reads the field directly; serverId comes from what ServerIDNameCommit stored and may be
		// empty if it was never called.
		if(isLogin){
			CmDebug("已经登录，可以支付");
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("gameName", gameName);
			bundle.putString("subject", subject);
			bundle.putString("body", body);
			bundle.putString("price", price);
			bundle.putString("serverId", CmSharedPrefManager.getServerID(mainActivity));
			bundle.putString("gameOrder", gameOrder);
			bundle.putString("extra", extra);
	    	intent.putExtras(bundle);
			intent.setClass(mainActivity, CmPayThirdActivity.class);
			mainActivity.startActivity(intent);
		}
		else{
			CmDebug("没有登录，或者已经登出！");
			Tool.showToast(mainActivity, "还未登录，请先登录！");
		}
	}
	
	// 设置登录状态
	protected void setIsLogin(boolean mBoolean){
		isLogin = mBoolean;
		// Starts the timer only when logging in with no timer running, so an active countdown is
		// not restarted.
		if (mBoolean && timer == null) {
			startTimer();
		}
	}
	 // 获取登录状态
	public boolean getIsLogin(){
		return isLogin;
	}
	
	public boolean isNewUser() {
		return isNewUser;
	}
	
	/**
	 * Static, so every instance sees the same flag.
	 */
	public static void setNewUser(boolean isNewUser) {
		CaldeLorImp.isNewUser = isNewUser;
	}
	
	// 设置登录方式
	protected void setLoginFashion(int login){
		SharedPreferences settings = mainActivity.getSharedPreferences("Surfdream",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("login", login);
		editor.commit();
	}
	// 获取登录方式
	protected int getLoginFashion(){
		SharedPreferences setting = mainActivity.getSharedPreferences("Surfdream",Context.MODE_PRIVATE);
		// Returns 0 when no login type has ever been saved.
		int login = setting.getInt("login", 0);
		return login;
	}
	
	public void CmDebug(String fileName, String mString){
		// Logs at verbose level under CMSDK; isDebug starts as true.
		if(isDebug){
			Log.v(TAG, fileName+": "+mString);
		}
	}
	public void CmDebug(String mString){
		CmDebug(TAG, mString);
	}
	
	// 设置是否debug log
	public void isCmDebug(boolean debug){
		isDebug = debug;
	}
	
//游戏数据统计——接口部分
	//1.打开游戏数据记录
	public void OpenGameRecord() {
		CmDebug(TAG, "发送打开游戏数据记录");
		
		//2.准备要请求的参数
		HashMap<String, String> parameters = new HashMap<String, String>();		
		parameters.put("gid", CmSharedPrefManager.GetAppId(mainActivity));			//游戏id
		parameters.put("udid", CmSharedPrefManager.GetDeviceID(mainActivity));		//设备id		
		parameters.put("chid", CmSharedPrefManager.GetChannel(mainActivity));		//当前渠道
		parameters.put("device_type", Tool.userDeviceType());
		
		//3.传入要请求的参数
		String requestUrl = "http://tongji.sdk-vendor.example/app/appStart";
		// A new task per call, given myHandler so it can post its result back to the UI thread.
		new CmDataStatisticsAsyncTask(requestUrl, myHandler).execute(parameters);
	}

	//2.第一次进入游戏记录
	public void LoadEnterGame() {
		CmDebug(TAG, "发送第一次进入游戏数据记录");
		
		//2.准备要请求的参数
		HashMap<String, String> parameters = new HashMap<String, String>();	
		parameters.put("gid", CmSharedPrefManager.GetAppId(mainActivity));			//游戏id
		parameters.put("udid", CmSharedPrefManager.GetDeviceID(mainActivity));		//设备id		
		parameters.put("chid", CmSharedPrefManager.GetChannel(mainActivity));		//当前渠道
		parameters.put("device_type", Tool.userDeviceType());
		
		//3.传入要请求的参数
		String requestUrl = "http://tongji.sdk-vendor.example/app/appLoad";
		new CmDataStatisticsAsyncTask(requestUrl, myHandler).execute(parameters);
	}
	
	//3.创建角色记录
	public void CreateRoleRecord(String roleName) {
		CmDebug(TAG, "发送创建角色数据记录");
		// The role name is stored first so later level and heartbeat records can reuse it.
		CmSharedPrefManager.setRoleName(mainActivity, roleName);
		
		//2.准备要请求的参数
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("gid", CmSharedPrefManager.GetAppId(mainActivity));			//游戏id
		parameters.put("udid", CmSharedPrefManager.GetDeviceID(mainActivity));		//设备id
		parameters.put("chid", CmSharedPrefManager.GetChannel(mainActivity));		//当前渠道
		parameters.put("uid", CmSharedPrefManager.GetUUID(mainActivity));			//用户id
		parameters.put("st", CmSharedPrefManager.getStatisticToken(mainActivity));//发送sessionToken
		parameters.put("psid", CmSharedPrefManager.getServerID(mainActivity));		//服务器ID serverId
		parameters.put("role", roleName);											//发送角色名
		
		//3.传入要请求的参数
		String requestUrl = "http://tongji.sdk-vendor.example/app/gameRole";
		new CmDataStatisticsAsyncTask(requestUrl, myHandler).execute(parameters);
	}

	public void RoleLevelUpgradeRecord(String level) {
		CmDebug(TAG, "发送角色升级数据记录");
		// A non-empty level moves startHeartBeatAgain out of its waiting branch into the counted
		// heartbeat phases.
		CmSharedPrefManager.setRoleLevel(mainActivity, level);
		//2.准备要请求的参数
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("gid", CmSharedPrefManager.GetAppId(mainActivity));			//游戏id
		parameters.put("udid", CmSharedPrefManager.GetDeviceID(mainActivity));		//设备id
		parameters.put("chid", CmSharedPrefManager.GetChannel(mainActivity));		//当前渠道
		parameters.put("uid", CmSharedPrefManager.GetUUID(mainActivity));			//用户id
		parameters.put("st", CmSharedPrefManager.getStatisticToken(mainActivity));	//发送sessionToken
		parameters.put("psid", CmSharedPrefManager.getServerID(mainActivity));		//服务器ID serverId
		parameters.put("role", CmSharedPrefManager.getRoleName(mainActivity));		//角色名
		parameters.put("level", level);												//角色等级
		
		//3.传入要请求的参数
		String requestUrl = "http://tongji.sdk-vendor.example/app/gameLevel";
		new CmDataStatisticsAsyncTask(requestUrl, myHandler).execute(parameters);
	}

	public void HeartBeatRecord() {
		CmDebug(TAG, "发送心跳数据记录"+String.valueOf(isFirstTime));	
		// Makes a new session id if none is held in memory or the stored one differs from it; for
		// example, after ServerIDNameCommit stores "" the next call makes a new serial number.
		String tSessionID=CmSharedPrefManager.getSessionID(mainActivity);
		if(SessionID.equals("")||tSessionID.equals(SessionID)==false){
			SessionID= Tool.getSerialNo();
		}
		CmSharedPrefManager.saveSessionID(mainActivity, SessionID);
		// Nothing is sent while the role level is null or empty; only the session id is saved.
		if(CmSharedPrefManager.getRoleLevel(mainActivity) != null && !"".equals(CmSharedPrefManager.getRoleLevel(mainActivity))){

		//2.准备要请求的参数
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("gid", CmSharedPrefManager.GetAppId(mainActivity));			//游戏id
		parameters.put("udid", CmSharedPrefManager.GetDeviceID(mainActivity));		//设备id
		parameters.put("chid", CmSharedPrefManager.GetChannel(mainActivity));		//当前渠道
		parameters.put("uid", CmSharedPrefManager.GetUUID(mainActivity));			//用户id
		parameters.put("st", CmSharedPrefManager.getStatisticToken(mainActivity));					//发送sessionToken
		parameters.put("psid", CmSharedPrefManager.getServerID(mainActivity));		//服务器ID serverId
		parameters.put("role", CmSharedPrefManager.getRoleName(mainActivity));		//角色名称
		parameters.put("level", CmSharedPrefManager.getRoleLevel(mainActivity));	//角色等级
		parameters.put("device_type", Tool.userDeviceType());
		parameters.put("is_first", String.valueOf(isFirstTime));					//第一次发送心跳，首次进入游戏
		parameters.put("sessid", SessionID);										//会话ID
		//3.传入要请求的参数		
		String requestUrl = "http://tongji.sdk-vendor.example/app/gameOnline";
		CmHeartBeatAsyncTask heartBeatAsyncTask=new CmHeartBeatAsyncTask(requestUrl, myHandler);
		heartBeatAsyncTask.execute(parameters);
		}
	}

	//采集设备信息(设备激活统计)
	private void DeviceActiveRecord() {
		CmDebug(TAG, "发送设备激活记录");
		
		//2.准备要请求的参数
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("gid", CmSharedPrefManager.GetAppId(mainActivity));			//游戏id
		parameters.put("udid", CmSharedPrefManager.GetDeviceID(mainActivity));		//设备id
		parameters.put("chid", CmSharedPrefManager.GetChannel(mainActivity));		//当前渠道
		parameters.put("device_type", Tool.userDeviceType());
		
		//3.传入要请求的参数
		String requestUrl = "http://tongji.sdk-vendor.example/device/midActive";
		new CmDataStatisticsAsyncTask(requestUrl, myHandler).execute(parameters);
	}
	//发送设备信息记录
	private void DeviceInfoObtain() {
		CmDebug(TAG, "发送设备信息采集记录"+Tool.getCurrentMarketType(mainActivity));
		
		//2.准备要请求的参数
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("gid", CmSharedPrefManager.GetAppId(mainActivity));					//游戏id
		parameters.put("udid", CmSharedPrefManager.GetDeviceID(mainActivity));				//设备id
		parameters.put("chid", CmSharedPrefManager.GetChannel(mainActivity));				//当前渠道
		parameters.put("device_type", Tool.userDeviceType());
		parameters.put("platform", String.valueOf(22));										//平台
		parameters.put("osversion", Tool.getDeviceSysVersion());							//系统版本
		// Always reports 0.
		parameters.put("ispirated", String.valueOf(0));
		parameters.put("resolution", Tool.getDisplayMetrics(mainActivity));					//屏幕分辨率
		parameters.put("nettype", Tool.getCurrentNetType(mainActivity));					//网路类型
		parameters.put("netmarket", Tool.getCurrentMarketType(mainActivity));				//运营商
		parameters.put("sdkversion", mainActivity.getResources().getString(R.string.caldelor_sdk_version));//信息采集sdk的版本
		
		//3.传入要请求的参数
		String requestUrl = "http://tongji.sdk-vendor.example/device/userDevice";
		new CmDataStatisticsAsyncTask(requestUrl, myHandler).execute(parameters);
	}
	//发送游戏区服信息给服务端
	public void ServerIDNameCommit(String serverId, String serverName) {
		CmDebug(TAG, "发送区服信息记录"+Tool.getCurrentMarketType(mainActivity));
		CmSharedPrefManager.setServerID(mainActivity, serverId);
		CmSharedPrefManager.setServerName(mainActivity, serverName);
		// Clearing the stored session id makes the next HeartBeatRecord start a new session.
		CmSharedPrefManager.saveSessionID(mainActivity, "");		
		
		//2.准备要请求的参数
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("gid", CmSharedPrefManager.GetAppId(mainActivity));					//游戏id
		parameters.put("server_id", serverId);
		parameters.put("server_name", serverName);
		
		//3.传入要请求的参数
		String requestUrl = "http://passport.sdk-vendor.example/api/gameServer";
		new CmDataStatisticsAsyncTask(requestUrl, myHandler).execute(parameters);
	}

	//开始记录定时器
	public void startTimer() {
		// stopTimer first, so each call builds a new Timer and TimerTask; a cancelled TimerTask
		// cannot be scheduled again.
		stopTimer();
		if (timer == null) {
			// A daemon timer that does not keep the process alive.
			timer = new Timer(true);
		}
		if (timerTask == null) {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// Posts through the handler so the heartbeat logic runs on the UI thread.
					myHandler.sendEmptyMessage(TIMER_COUNTER);

				}
			};
		}
		// First tick after one second, then one every second.
		timer.schedule(timerTask, 1000, 1000);
	}
	
	//停止计时器
	public void stopTimer(){
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
	private void startHeartBeatAgain() {
		//等待角色创建成功启动心跳统计
		if ("".equals(CmSharedPrefManager.getRoleLevel(mainActivity))){
			checkTimerNum--;
			if (checkTimerNum == 0) {
				HeartBeatRecord();
				checkTimerNum = 10;
			}
		}else {
			//先立即发送一次，再每60秒发送一次，共五次；之后按配置的间隔发送
			if (fiveOK) {
				timerNum--;
				if (timerNum == 0) {
					HeartBeatRecord();
					CmDebug(TAG,"发送心跳数据一次");
					timerNum = Integer.valueOf(mainActivity.getResources().getString(R.string.heartbeat_timeinterval));
				}
			}else {
				if (sendImmediately) {
					HeartBeatRecord();
					CmDebug(TAG,"发送前五次心跳数据的第："+1+"次");
					sendImmediately=false;
				}
				fiveTimerNum--;
				if (fiveTimerNum == 0) {
					fiveNum--;
					if (fiveNum <= 1) {
						fiveOK=true;
					}
					HeartBeatRecord();
					CmDebug(TAG,"发送前五次心跳数据的第："+(6-fiveNum)+"次");
					fiveTimerNum = 60;
				}
			}
		}	
	}
	
	
}
