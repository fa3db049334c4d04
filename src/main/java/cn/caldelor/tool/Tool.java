/*
 * Static helpers: an MD5 hex digest, time in seconds, toasts, a click-interval check, regex checks
 * on account input, and descriptions of the device, screen and network.
 */
package cn.caldelor.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Tool {

	// 两次点击的最短间隔（毫秒）
	private static final long CLICK_INTERVAL = 500;

	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the number positive and %032x restores leading zeros, so a digest
			// that starts with a zero byte still gives 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// 当前时间（秒）
	public static long currentTimeStamp() {
		// Integer division drops the milliseconds: 1999 ms gives 1.
		return System.currentTimeMillis() / 1000;
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean isFastDoubleClick(long lastClick) {
		// With CLICK_INTERVAL at 500, a click 499 ms after lastClick counts as fast and one 500 ms
		// after does not.
		return System.currentTimeMillis() - lastClick < CLICK_INTERVAL;
	}

	// 纯数字（手机号账号）
	public static boolean isPureData(String str) {
		// "0123" passes; the empty string fails because + needs at least one digit.
		return str.matches("[0-9]+");
	}

	// 只有字母和数字，且两者都有
	public static boolean isPureDataAndAlphabet(String str) {
		// matches() needs the whole string to fit: abc123 passes, while abc, 123 and the empty
		// string all fail.
		return str.matches("(?=.*[0-9])(?=.*[A-Za-z])[0-9A-Za-z]+");
	}

	// 只有字母和/或数字
	public static boolean isPureDataOrAlphabet(String str) {
		return str.matches("[0-9A-Za-z]+");
	}

	// 大陆手机号：1开头，第二位3到9，共11位
	public static boolean isMobileNO(String str) {
		return str.matches("1[3-9][0-9]{9}");
	}

	public static String userDeviceType() {
		return Build.MODEL;
	}

	// 新的会话ID
	public static String getSerialNo() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String getDeviceSysVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDisplayMetrics(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width comes first, for example 1080*1920.
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getCurrentNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns the empty string when no network is active.
		return info == null ? "" : info.getTypeName();
	}

	// 运营商名称，没有时为""
	public static String getCurrentMarketType(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String name = tm == null ? null : tm.getNetworkOperatorName();
		return name == null ? "" : name;
	}
}
