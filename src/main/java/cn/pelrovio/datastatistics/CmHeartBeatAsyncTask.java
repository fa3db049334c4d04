/*
 * Sends a heartbeat map over HTTPS off the UI thread, making at most three attempts, and on
 * success sends IS_FIRST_HEARTBEAT to the given Handler. The loop stops at the first JSON reply
 * whose code is 200. A reply with any other code uses an attempt at once, and an exception uses
 * one after a 500 ms pause. The last parsed code and msg are logged on the UI thread whatever the
 * outcome.
 */
package cn.pelrovio.datastatistics;

import android.os.AsyncTask;
import android.os.Handler;

import cn.caldelor.http.HttpInvoker;
import cn.caldelor.sdk.CaldeLorImp;
import cn.caldelor.sdk.CaldeLorPlatform;

import java.util.HashMap;

import org.json.JSONObject;

public class CmHeartBeatAsyncTask extends AsyncTask<HashMap<String, String>, String, Boolean>{
	
	private static String TAG = CmHeartBeatAsyncTask.class.getSimpleName();
	
	private String url = "";
	private boolean isSuccess = false;
	private String returnMsg = "";
	private int returnCode = -999;
	/**
	 * Attempts left. With 3, the sequence exception, code 500, exception ends with false after
	 * three posts.
	 */
	private int count = 3;
	private Handler handler;
	
	public CmHeartBeatAsyncTask(String mUrl, Handler mhandler)
	{
		this.url = mUrl;
		this.handler = mhandler;
		this.isSuccess 	= false;
		this.count 		= 3;
	}
	@Override protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(HashMap<String, String>... params) {
		while (isSuccess == false && count > 0) {
			try {
				CaldeLorPlatform.getInstance().CmDebug(TAG, "有心跳");
				// Only params[0] is posted; other maps passed to execute are ignored.
				String resultJson = HttpInvoker.doHttpsPost(url, params[0]);
				JSONObject json = new JSONObject(resultJson);
				returnCode = json.getInt("code");
				returnMsg = json.getString("msg");
				CaldeLorPlatform.getInstance().CmDebug(TAG, returnCode+"/"+returnMsg);
				if (returnCode != 200) {
					count--;
				}else {
					isSuccess = true;
					break;
				}
			} catch (Exception e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// The attempt is counted after the pause, so an interrupted sleep still uses it.
				count--;
				if (count == 0) {
					e.printStackTrace();
				}
			}
		}
		return isSuccess;
	}
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// On failure nothing is sent to the handler, so a missing IS_FIRST_HEARTBEAT is the only failure
		// signal.
		if(result == true)
		{
			handler.sendEmptyMessage(CaldeLorImp.IS_FIRST_HEARTBEAT);
			CaldeLorPlatform.getInstance().CmDebug(TAG, returnMsg+"/"+returnCode);
		}
		else {
			// If every attempt fails before a reply is parsed, this logs the initial empty message
			// and -999.
			CaldeLorPlatform.getInstance().CmDebug(TAG, returnMsg+"/"+returnCode);
		}
	}
}
