/*
 * Keeps one device ID in a static field loaded from its own preferences file. sync must run before
 * getOpenUDID, which returns null until then; the first sync creates the ID and stores it.
 */
package cn.caldelor.tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备唯一ID：第一次生成后保存在本机，之后一直使用同一个
 */
public class OpenUDID_manager {

	private static final String PREFS = "openudid_prefs";

	private static final String KEY = "openudid";

	private static String openUDID = null;

	public static void sync(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		openUDID = sp.getString(KEY, null);
		if (openUDID == null) {
			// After the dashes are removed, the ID is 32 lowercase hex characters.
			openUDID = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY, openUDID).commit();
		}
	}

	public static boolean isInitialized() {
		return openUDID != null;
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}
