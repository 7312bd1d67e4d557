/*
 * Keeps one shared holder for the floating menu window and forwards show, hide, configuration and
 * teardown calls to whichever view is currently built. createFloat first tears down both views and
 * then builds exactly one of them, the plain view or the side view, depending on whether a sidebar
 * value was given. Every other method checks for null, so calling it before createFloat or after
 * destroyFloat does nothing. Only the side view handles red points and opening by URL.
 */
package com.valvobex.center.controller;

import android.app.Activity;
import android.text.TextUtils;

import com.valvobex.center.SSCenter;
import com.valvobex.center.widget.FloatSideView;
import com.valvobex.center.widget.FloatView;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.utils.http.HttpListener;

import org.json.JSONObject;

public class Floating {
	private static Floating sFloat;
	protected FloatView mFloatView;
	protected FloatSideView mFloatSideView;

	/**
	 * Created lazily under the class lock, so concurrent first calls get the same instance.
	 */
	public static synchronized Floating getInstance() {
		if (sFloat == null)
			sFloat = new Floating();
		return sFloat;
	}

	/**
	 * @param readInfo
	 *            悬浮菜单读取信息
	 */
	public void createFloat(Activity activity, String readInfo, String info, String sidebar) {
		// Tearing down first means a second createFloat replaces the window instead of stacking
		// another one on screen.
		destroyFloat();
		// The SDK version is appended as an extra query-style parameter, so "a=1" becomes
		// "a=1&sdkVersion=" followed by the version.
		info += "&sdkVersion=" + SSPSDK.VERSION;
		// A null or empty sidebar selects the plain view, and any other value selects the side
		// view.
		if (TextUtils.isEmpty(sidebar))
			mFloatView = new FloatView(activity, readInfo, info);
		else
			mFloatSideView = new FloatSideView(activity, readInfo, info, sidebar);
	}

	/**
	 * @Description 显示悬浮窗
	 */
	public void showFloat() {
		if (mFloatView != null)
			mFloatView.showFloat();
		if (mFloatSideView != null)
			mFloatSideView.showFloat();
	}

	public void hasRedPoint(Activity activity) {
		if (mFloatSideView == null)
			return;
		// The query sends the current user's token along with the server id and role id of the
		// role bean held by SSCenter.
		UserAction.queryFloat(activity, LoginController.getInstance().getCurrUser().getToken(),
				SSCenter.getInstance().getRoleBean().getServerId(), SSCenter.getInstance().getRoleBean().getRoleId(),
				new HttpListener() {

					@Override
					public void onResponse(JSONObject object) {
						// Only 1 shows the point; a missing key reads as 0 and shows nothing. A side view
						// destroyed while the request was pending gets no point.
						if (object.optInt("hasRewards") == 1 && mFloatSideView != null)
							mFloatSideView.createRedPoint();
					}
				});
	}

	/**
	 * @Description 通过链接打开悬浮窗
	 * @param url
	 *            打开的链接
	 */
	public void openFloatByUrl(String url) {
		if (mFloatSideView != null)
			mFloatSideView.showPopByWin(url);
	}

	/**
	 * @Description 隐藏悬浮窗，但不销毁
	 */
	public void hideFloat() {
		if (mFloatView != null)
			mFloatView.hideFloat();
		if (mFloatSideView != null)
			mFloatSideView.hideFloat();
	}

	/**
	 * @Description 配置变化时更新悬浮窗布局
	 */
	public void onConfigurationChanged() {
		if (mFloatView != null)
			mFloatView.onConfigurationChanged();
		if (mFloatSideView != null)
			mFloatSideView.onConfigurationChanged();
	}

	/**
	 * Windows are removed before the references are dropped. With no views built, this only resets
	 * the two fields.
	 */
	public void destroyFloat() {
		if (mFloatView != null)
			mFloatView.removeAllWindow();
		if (mFloatSideView != null)
			mFloatSideView.removeAllWindow();
		mFloatView = null;
		mFloatSideView = null;
	}
}
