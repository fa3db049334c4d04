/*
 * Posts a parameter map over HTTPS off the UI thread, making at most three attempts, and reports
 * the Boolean outcome to a Handler. doInBackground loops until a JSON reply carries code 200 or
 * the attempts run out. onPostExecute then runs on the UI thread and passes the result on in a
 * message.
 */
package cn.pelrovio.datastatistics;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import cn.caldelor.http.HttpInvoker;
import cn.caldelor.sdk.CaldeLorImp;
import cn.caldelor.sdk.CaldeLorPlatform;

import java.util.HashMap;

import org.json.JSONObject;

public class CmDataStatisticsAsyncTask extends AsyncTask<HashMap<String, String>, String, Boolean>{
	
	private static String TAG = CmDataStatisticsAsyncTask.class.getSimpleName();
	
	private String url = "";
	private boolean isSuccess = false;
	private String returnMsg = "";
	private int returnCode = -999;
	/**
	 * Remaining attempts. Each non-200 reply or exception uses one, so three failures in a row end
	 * the loop and return false.
	 */
	private int count = 3;
	private Handler mHandler;
	
	
	
	public CmDataStatisticsAsyncTask(String mUrl, Handler mHandler)
	{
		this.url = mUrl;
		this.count = 3;
		this.isSuccess = false;
		this.mHandler = mHandler;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected Boolean doInBackground(HashMap<String, String>... params) {
		while (isSuccess == false && count > 0) {
			try{
				// Only params[0] is posted, so execute must be given at least one map.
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
			}catch(Exception e){
				// The 500 ms pause follows only an exception; a non-200 reply is retried at once.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				count--;
				// The stack trace is printed only for the exception that uses up the last attempt.
				if (count == 0) {
					e.printStackTrace();
				}
			}
		}
		return isSuccess;
	}
	@Override protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Message ms = new Message();
		ms.obj = result;
		// The handler receives DATA_STATISTICS with the Boolean result in obj.
		ms.what = CaldeLorImp.DATA_STATISTICS;
		mHandler.sendMessage(ms);
	}
	
}
