/*
 * Builds the request parameters for each user-center endpoint and posts them through HttpTask,
 * handing the result to the caller's HttpListener. Each method fills an ArrayMap, most adding the
 * stored activeTime (an empty string when unset), and calls doPost with a path constant and 1.
 * token, query, smsLogin, login, visitorLogin, bind and idVerify also pass a new BaseDialog; the
 * rest pass null. The public code and link constants are read by other controllers, such as
 * ThirdLoginController.
 */
package com.valvobex.center.controller;

import android.content.Context;
import android.util.ArrayMap;

import com.valvobex.center.SSCenter;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.widget.BaseDialog;
import com.valvobex.utils.CheckEmulatorUtil;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;
import com.valvobex.utils.http.HttpTask;

import java.util.ArrayList;
import java.util.List;

public class UserAction {
	public static final String URL_CENTER_INIT = "/user/s/init";
	private static final String URL_CENTER_TOKEN = "/user/s/u/tokenLogin";
	private static final String URL_CENTER_ISREGISTERED = "/user/s/u/isRegistered";
	private static final String URL_CENTER_PLOGIN = "/user/s/u/vcodeLogin";
	private static final String URL_CENTER_LOGIN = "/user/s/u/login";
	private static final String URL_CENTER_TLOGIN = "/user/s/u/thirdTokenLogin";
	private static final String URL_VISITOR_LOGIN = "/user/s/u/touristLogin";
	private static final String URL_CENTER_VCODE = "/user/s/u/sendVCode";
	private static final String URL_CENTER_BIND = "/user/s/u/bindPhone";
	private static final String URL_CENTER_IDCARD = "/user/s/u/idVerify";
	private static final String URL_CENTER_REPORT = "/user/report/behavior";
	private static final String URL_CENTER_HAS_REWARDS = "/red-envelope/sdk/redEnvelope/tips";
	/**
	 * These are compared against codes in failure callbacks.
	 */
	public static final int CODE_TOKEN_ERROR = 2006;
	/**
	 * ThirdLoginController sets the toast's third argument to true for this code.
	 */
	public static final int CODE_ANTI_LOGIN = 2117;
	public static final int CODE_ANTI_VERIFY = 2118;
	/**
	 * Shown as the user-agreement link on the one-key auth page.
	 */
	public static final String URL_PROTOCOL = "https://sss.game-center.example/web/agreement.html";
	public static final String URL_ANTI_RULES = "https://h5uc.game-center.example/otherAgreement";
	/**
	 * Read once when the class loads and never reassigned, so report keeps using the user found
	 * then, even after a later login.
	 */
	private static UserBean lastLoginedUser = DBHelper.getInstance().getLastLoginUser();

	/**
	 * The list is handed to the emulator check and read only after it returns, so any serial ids
	 * it adds are sent as an array. No BaseDialog is passed.
	 */
	public static void init(Context context, HttpListener listener){
		List<String> hardwareHitSerialIds = new ArrayList<String>();
		CheckEmulatorUtil.CheckResult emulator = CheckEmulatorUtil.readSysProperty(context,hardwareHitSerialIds);
		String[] hits = hardwareHitSerialIds.toArray(new String[hardwareHitSerialIds.size()]);
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("emulator", emulator.getResult());
		params.put("hardwareHitSerialId", hits);
		params.put("hardwareInfo", emulator.getValue());
		params.put("activeTime", SDKUtils.getSP(context,"activeTime",""));
		HttpTask task = new HttpTask(context);
		task.doPost(URL_CENTER_INIT, params, listener, 1, null);
	}

	/**
	 * Logs in again with a saved token. ThirdLoginController uses this for a stored visitor and
	 * reopens the main dialog on CODE_TOKEN_ERROR.
	 */
	public static void token(Context context, String token, HttpListener listener) {
		ArrayMap<String, Object> params = new ArrayMap<String,Object>();
		params.put("token", token);
		params.put("activeTime", SDKUtils.getSP(context,"activeTime",""));
		HttpTask task = new HttpTask(context);
		task.doPost(URL_CENTER_TOKEN, params, listener, 1, new BaseDialog(context, false));
	}

	/**
	 * Sends the verification code without activeTime, unlike smsLogin, which posts the same three
	 * fields plus activeTime to the code-login path.
	 */
	public static void query(Context context,int areaCode,String phone,String vcode,HttpListener listener){
		ArrayMap<String, Object> params = new ArrayMap<String,Object>();
		params.put("areaCode", areaCode);
		params.put("phone", phone);
		params.put("vcode",vcode);
		HttpTask task = new HttpTask(context);
		task.doPost(URL_CENTER_ISREGISTERED, params, listener, 1, new BaseDialog(context, false));
	}

	public static void smsLogin(Context context,int areaCode,String phone,String vcode,HttpListener listener){
		ArrayMap<String, Object> params = new ArrayMap<String,Object>();
		params.put("activeTime", SDKUtils.getSP(context,"activeTime",""));
		params.put("areaCode", areaCode);
		params.put("phone", phone);
		params.put("vcode", vcode);
		HttpTask task = new HttpTask(context);
		task.doPost(URL_CENTER_PLOGIN, params, listener, 1, new BaseDialog(context, false));
	}

	public static void login(Context context,String uname,String password,HttpListener listener){
		ArrayMap<String, Object> params = new ArrayMap<String,Object>();
		params.put("activeTime", SDKUtils.getSP(context,"activeTime",""));
		params.put("uname",uname);
		params.put("password", password);
		HttpTask task = new HttpTask(context);
		task.doPost(URL_CENTER_LOGIN, params, listener, 1, new BaseDialog(context, false));
	}

	/**
	 * type is the provider id, 1 for the one-key flow in ThirdLoginController. No BaseDialog is
	 * passed; the one-key caller manages the helper's loading indicator itself.
	 */
	public static void thirdLogin(Context context,int type, String token, HttpListener listener) {
		ArrayMap<String, Object> params = new ArrayMap<String,Object>();
		params.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
		params.put("type", type);
		params.put("token", token);
		HttpTask task = new HttpTask(context);
		task.doPost(URL_CENTER_TLOGIN,params,listener,1,null);
	}

	public static void visitorLogin(Context context,HttpListener listener) {
		ArrayMap<String, Object> params = new ArrayMap<String,Object>();
		params.put("activeTime", SDKUtils.getSP(context,"activeTime",""));
		HttpTask task = new HttpTask(context);
		task.doPost(URL_VISITOR_LOGIN, params, listener, 1, new BaseDialog(context, false));
	}
	
	/**
	 * type is passed through unchanged, and no BaseDialog is shown.
	 */
	public static void sendVCode(Context context,int type,int areaCode,String phone,HttpListener listener) {
		ArrayMap<String, Object> params = new ArrayMap<String,Object>();
		params.put("activeTime", SDKUtils.getSP(context,"activeTime",""));
		params.put("type", type);
		params.put("areaCode", areaCode);
		params.put("phone", phone);
		HttpTask task = new HttpTask(context);
		task.doPost(URL_CENTER_VCODE, params, listener, 1, null);
	}

	/**
	 * bind and idVerify send the account token in place of activeTime.
	 */
	public static void bind(Context context,String token,int areaCode,String phone,String vcode,HttpListener listener){
		ArrayMap<String, Object> params = new ArrayMap<String,Object>();
		params.put("token", token);
		params.put("areaCode", areaCode);
		params.put("phone",phone);
		params.put("vcode", vcode);
		HttpTask task = new HttpTask(context);
		task.doPost(URL_CENTER_BIND, params, listener, 1, new BaseDialog(context, false));
	}
	
	public static void idVerify(Context context,String token,String realName,String idCard,HttpListener listener){
		ArrayMap<String, Object> params = new ArrayMap<String,Object>();
		params.put("token", token);
		params.put("realName", realName);
		params.put("idCard",idCard);
		HttpTask task = new HttpTask(context);
		task.doPost(URL_CENTER_IDCARD, params, listener, 1, new BaseDialog(context, false));
	}

	/**
	 * dataType and status are passed as given; ThirdLoginController uses dataType 3 with status 1
	 * or 0. The listener is null, so the answer is dropped.
	 */
	public static void report(Context context,int dataType,int status,String message) {
		//只在未登录且没有历史登录用户时上报
		if(SSCenter.getInstance().getStatus().ordinal()<SSCenter.Status.Logined.ordinal()&&lastLoginedUser==null){
			ArrayMap<String, Object> params = new ArrayMap<String,Object>();
			params.put("activeTime", SDKUtils.getSP(context,"activeTime",""));
			params.put("dataType",dataType);
			params.put("status", status);
			params.put("message", message);
			HttpTask task = new HttpTask(context);
			task.doPost(URL_CENTER_REPORT, params, null, 1, null);
		}
	}

	/**
	 * Queries the rewards-tips path for a role on a server, with no activeTime and no BaseDialog.
	 */
	public static void queryFloat(Context context, String token, String serverId, String roleId, HttpListener listener) {
		ArrayMap<String, Object> params = new ArrayMap<String,Object>();
		params.put("token", token);
		params.put("serverId", serverId);
		params.put("roleId", roleId);
		HttpTask task = new HttpTask(context);
		task.doPost(URL_CENTER_HAS_REWARDS, params, listener, 1, null);
	}
}
