/*
 * Shows a full-screen, slightly transparent prompt whose only button starts the game upgrade. An
 * accepted tap closes this dialog and opens UpgradeProgressbarDialog, which does the download.
 * That dialog reopens this one when a download fails, so the two form a retry loop.
 */
package cn.caldelor.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import cn.caldelor.tool.Tool;

/**
 * 游戏内容升级前提示
 */
public class UpgradeConfirmDialog extends Dialog{

	private static final String TAG = "UpgradeConfirmDialog";
	
	private ImageButton upgrade_confirm_button;
	/**
	 * Static and separate from RegisterDialog's timestamp, so only taps on this class's button are
	 * limited.
	 */
	private static long lastClick = 0;
	
	public UpgradeConfirmDialog(Context context){
		super(context);
	}
	
	protected UpgradeConfirmDialog(Context context, boolean flag,OnCancelListener listener){
		super(context, flag, listener);
	}
	
	public UpgradeConfirmDialog(Context context,int defStyle){
		super(context, defStyle);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏，并隐藏状态栏
		getWindow().getAttributes().alpha = 0.95F;//设置透明度
		setContentView(R.layout.cm_upgrade_confirm);
		setCancelable(false);//点击其他区域，画面不消失
		
		upgrade_confirm_button = findViewById(R.id.upgrade_confirm_button);
		
		upgrade_confirm_button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// Acts on ACTION_UP; a tap too close to the last accepted one gives only a
					// toast and does not start the upgrade.
					if(Tool.isFastDoubleClick(lastClick)){
						Tool.showToast(getContext(), "慢点点击");
					}else{
						lastClick = System.currentTimeMillis();
						CaldeLorPlatform.getInstance().CmDebug(TAG, "升级开始");
						dismiss();
						new UpgradeProgressbarDialog(getContext()).show();
					}
					break;
				}
				return false;
			}
		});
	}
}
