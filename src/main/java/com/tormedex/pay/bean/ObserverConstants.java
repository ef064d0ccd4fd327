/*
 * Defines int result codes for observer messages. Codes 200 to 208 signal success or a next step
 * such as login, ordering or recharge, and codes 400 to 402 signal failures.
 */
package com.tormedex.pay.bean;

/**
 * MsgResult.what starts at FAIL from this class. These codes stay apart from ErrType's numbers,
 * which use 0 to 99.
 */
public class ObserverConstants {

	/**
	 * 成功
	 */
	public static final int SUCESS = 200;

	/**
	 * 需要登录
	 */
	public static final int NEED_LOGIN = 201;

	/**
	 * 跳转订购
	 */
	public static final int GOTO_ORDER = 202;

	/**
	 * 需要充值
	 */
	public static final int GOTO_RECHARGE = 203;

	/**
	 * 需要充值
	 */
	public static final int GOTO_RECHARGE_WEBVIEW = 204;

	/**
	 * 上传cookie
	 */
	public static final int UPLOAD_COOKIES = 205;

	/**
	 * 跳转联通充值
	 */
	public static final int GOTO_UNICOM_RECHARGE = 206;
	/**
	 * 跳转电信充值
	 */
	public static final int GOTO_TELCOM_RECHARGE = 207;

	/**
	 * 失败
	 */
	public static final int FAIL = 400;

	/**
	 *登录发生异常
	 */
	public static final int LOGIN_FAIL = 401;

	/**
	 * 失败手机停机
	 */
	public static final int PHONE_STOP = 402;


	/**
	 * 缴费成功
	 */
	public static final int RECHARGE_SUCESS = 208;
}
