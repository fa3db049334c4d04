/*
 * Downloads the new game package from the URL stored in shared preferences into a fixed file on
 * external storage, then opens the package installer for it. onCreate builds the handler and then
 * starts the download thread, so the handler exists before the first message. The worker writes
 * curProgress and sends message codes. The handler, on the UI thread, updates the bar, calls
 * installApp on completion, or on failure shows a toast and reopens UpgradeConfirmDialog.
 */
package cn.caldelor.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.caldelor.tool.CmSharedPrefManager;
import cn.caldelor.tool.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 游戏内容升级进度条
 */
public class UpgradeProgressbarDialog extends Dialog{

	private static final String TAG = "UpgradeProgressbarDialog";
	
	private static final int UPDATE_TOKEN = 0x29;
	private static final int INSTALL_TOKEN = 0x31;
	/**
	 * Message codes between the download thread and mHandler; no data travels in them, and
	 * progress is read from curProgress.
	 */
	private static final int FAILED_TOKEN = 0x32;
	
	private static final String FILE_SEPARATOR = "/";//路径分隔符
	/**
	 * The folder under external storage where the download is saved; FILE_NAME in that folder is
	 * overwritten on each download.
	 */
	private static final String FILE_PATH = Environment.getExternalStorageDirectory() + FILE_SEPARATOR + "SurfDream" + "/";
	private static final String FILE_NAME = FILE_PATH + "newCMGame.apk";
	//整个包的进度
	private int curProgress;
	
	private ProgressBar mProgressbar;
	private TextView upgrade_hint;
	
	protected Handler mHandler;
	
	public UpgradeProgressbarDialog(Context context){
		super(context);
	}
	
	protected UpgradeProgressbarDialog(Context context, boolean flag,OnCancelListener listener){
		super(context, flag, listener);
	}
	
	public UpgradeProgressbarDialog(Context context,int defStyle){
		super(context, defStyle);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏，并隐藏状态栏
		getWindow().getAttributes().alpha = 0.95F;//设置透明度
		setContentView(R.layout.cm_upgrade_progressbar);
		setCancelable(false);//点击其他区域，画面不消失
		
		mProgressbar = findViewById(R.id.upgrade_progressBar);
		upgrade_hint = findViewById(R.id.upgrade_hint);
		CaldeLorPlatform.getInstance().CmDebug(TAG, "升级中......");
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				/**更新进度条*/
				case UPDATE_TOKEN:
					upgrade_hint.setText("游戏包下载完成（" + curProgress + "）%");
					mProgressbar.setProgress(curProgress);
					break;
				/**下载完毕后，提示用户安装*/
				case INSTALL_TOKEN:
					CaldeLorPlatform.getInstance().CmDebug(TAG,"游戏包下载完成");
					upgrade_hint.setText("游戏包下载完成");
					dismiss();
					installApp();
					break;
				/**下载失败：提示网络不给力，可重新升级*/
				case FAILED_TOKEN:
					dismiss();
					SharedPreferences sp = getContext().getSharedPreferences("Surfdream", Context.MODE_PRIVATE);
					Tool.showToast(getContext(), sp.getString("netErroHint", "网络不给力"));
					new UpgradeConfirmDialog(getContext()).show();
					break;
				default:
					break;
				}
				
			}
		};
		downloadApp();
		
	}
	
	/**
	 * 下载新的游戏包
	 */
	public void downloadApp(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream in = null;
				FileOutputStream out = null;
				try {
					URL url = new URL(CmSharedPrefManager.getNewGameUrl(getContext()));
					conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					
					// getContentLength returns -1 when the server sends no length; that case skips
					// the percentage and the exact-length test below.
					long fileLength = conn.getContentLength();
					in = conn.getInputStream();
					File filePath = new File(FILE_PATH);
					if(!filePath.exists()){
						// mkdir creates only the last folder level.
						filePath.mkdir();
					}
					out = new FileOutputStream(new File(FILE_NAME));
					byte[] buffer = new byte[1024];
					int len = 0;
					long readedLength = 0l;
					
					while((len = in.read(buffer)) != -1){
						out.write(buffer, 0, len);
						readedLength += len;
						if (fileLength > 0) {//长度未知(-1)时不计算进度
							// Example: with 2000 bytes declared, after one 1024-byte chunk the
							// value is 1024/2000*100 = 51.2, cut to 51.
							curProgress = (int)(((float)readedLength / fileLength) * 100);
						}
						mHandler.sendEmptyMessage(UPDATE_TOKEN);
						// Stops as soon as the declared length is reached, so the check after the
						// loop sees equal counts and sends nothing more.
						if (readedLength == fileLength){
							mHandler.sendEmptyMessage(INSTALL_TOKEN);
							break;
						}
					}
					out.flush();
					if (fileLength < 0) {//长度未知时读完即下载完毕
						mHandler.sendEmptyMessage(INSTALL_TOKEN);
					} else if (readedLength != fileLength) {//连接提前断开
						mHandler.sendEmptyMessage(FAILED_TOKEN);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(FAILED_TOKEN);
				}finally{
					if(out != null){
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(in != null){
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (conn != null){
						conn.disconnect();
					}
				}
			}
		}).start();
	}
	
	/**
	 * 安装应用
	 * 
	 */
	public void installApp(){
		//安装应用
		File appFile = new File(FILE_NAME);
		if(appFile.exists()){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + appFile.toString()), "application/vnd.android.package-archive");
			getContext().startActivity(intent);
		}
	}
	
}
