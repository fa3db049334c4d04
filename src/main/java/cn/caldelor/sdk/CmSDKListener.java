package cn.caldelor.sdk;

import android.os.Message;

import java.util.Map;

//游戏方自行提供的Listener接口，用于接收登录、注册等结果的回调
public interface CmSDKListener {

	/**
	 *初始化完成的回调。
	 * @param msg 具体初始化结果信息。
	 */
	public void onInitCallback(Message msg);

	/**
	 * Login方法的回调。
	 * @param msg 具体登录结果信息。
	 * @param content 登录结果内容，如userId（用户的唯一ID号）和userName（用户登录名）。
	 */
	public void onLoginCallback(Message msg, Map<String, String> content);

	/**
	 * 注销时的回调。
	 * @param msg 具体结果信息。
	 */
	public void onLogoutCallBack(Message msg);

	/**
	 * 注册方法的回调。
	 * @param msg 具体注册结果信息。
	 * @param content 注册结果内容。
	 */
	public void onRegisterCallback(Message msg, Map<String, String> content);

	/**
	 * Same shape as onRegisterCallback, with a result message plus a content map.
	 */
	public void onPhoneRegisterCallback(Message msg, Map<String, String> content);

	public void onChangPwdCallback(Message msg);

	/**
	 * Pay results arrive as a Message only, with no content map.
	 */
	public void onAlipayCallback(Message msg);

	public void onOtherPayCallback(Message msg);

}
