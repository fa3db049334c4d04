/*
 * Static getters and setters over one private SharedPreferences file, each bound to a fixed key
 * string; every getter returns null for a key that was never written, except getSessionID. This
 * class has no setters for appId, appKey, channel or deviceId. Key strings are case-sensitive and
 * are shared with any code that opens the same file by name, as LoginTest does when it reads
 * lastaccountpwd.
 */
package cn.caldelor.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK在"Surfdream"偏好中保存的数据；appId、channel、deviceId由初始化写入
 */
public class CmSharedPrefManager {

	private static final String PREFS = "Surfdream";

	private static SharedPreferences prefs(Context context) {
		// Looked up on every call; within a process, Android returns the same cached instance for
		// the same file name.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String get(Context context, String key) {
		// The null default lets callers tell an unset key apart from an empty string.
		return prefs(context).getString(key, null);
	}

	private static void set(Context context, String key, String value) {
		// commit() writes to disk before returning and blocks the calling thread; its success flag
		// is ignored, and passing a null value removes the key.
		prefs(context).edit().putString(key, value).commit();
	}

	public static String GetAppId(Context context) {
		return get(context, "appId");
	}

	public static String GetAppKey(Context context) {
		return get(context, "appKey");
	}

	public static String GetChannel(Context context) {
		return get(context, "channel");
	}

	public static String GetDeviceID(Context context) {
		return get(context, "deviceId");
	}

	public static String GetUUID(Context context) {
		return get(context, "uuid");
	}

	public static void SetUUID(Context context, String uuid) {
		set(context, "uuid", uuid);
	}

	/**
	 * CmPayThirdActivity reads this to show the account name on the pay screen.
	 */
	public static String GetUserName(Context context) {
		return get(context, "userName");
	}

	public static void SetUserName(Context context, String userName) {
		set(context, "userName", userName);
	}

	public static String GetPhoneNum(Context context) {
		return get(context, "phoneNum");
	}

	public static void SetPhoneNum(Context context, String phoneNum) {
		set(context, "phoneNum", phoneNum);
	}

	public static void setOrderToken(Context context, String token) {
		set(context, "orderToken", token);
	}

	public static String getStatisticToken(Context context) {
		return get(context, "statisticToken");
	}

	public static void setStatisticToken(Context context, String token) {
		set(context, "statisticToken", token);
	}

	public static String getRoleName(Context context) {
		return get(context, "roleName");
	}

	public static void setRoleName(Context context, String roleName) {
		set(context, "roleName", roleName);
	}

	public static String getRoleLevel(Context context) {
		return get(context, "roleLevel");
	}

	public static void setRoleLevel(Context context, String roleLevel) {
		set(context, "roleLevel", roleLevel);
	}

	public static String getServerID(Context context) {
		return get(context, "serverId");
	}

	public static void setServerID(Context context, String serverId) {
		set(context, "serverId", serverId);
	}

	public static void setServerName(Context context, String serverName) {
		set(context, "serverName", serverName);
	}

	// 未保存时为""
	public static String getSessionID(Context context) {
		return prefs(context).getString("sessionId", "");
	}

	public static void saveSessionID(Context context, String sessionId) {
		set(context, "sessionId", sessionId);
	}

	public static String getNewGameUrl(Context context) {
		return get(context, "newGameUrl");
	}

	public static void setNewGameUrl(Context context, String url) {
		set(context, "newGameUrl", url);
	}
}
