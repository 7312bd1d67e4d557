/*
 * Drives login for a single shared controller: login chooses among guest login, one-key login,
 * token auto-login and the saved-accounts dialog. Every successful response goes through
 * loginSuccess, which merges it into the stored user, saves it, notifies the SSCenter listener and
 * builds the floating menu. It then chains a phone-binding prompt, real-name verification and the
 * anti-addiction checks. For minors the checks run a per-minute timer in AACHandler, whose message
 * code is the limit in minutes; each tick adds one played minute to currUser and persists it
 * through DBHelper. destroy resets all of this state, including the singleton.
 */
package com.valvobex.center.controller;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.valvobex.center.SSCenter;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.widget.AccountsDialog;
import com.valvobex.center.widget.AntiTipsDialog;
import com.valvobex.center.widget.BaseDialog;
import com.valvobex.center.widget.MainLoginDialog;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.center.widget.PhoneBindDialog;
import com.valvobex.center.widget.ProtocolDialog;
import com.valvobex.center.widget.RealNameDialog;
import com.valvobex.center.widget.SSToast;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {
	/**
	 * destroy clears this, so the next getInstance call builds a fresh controller.
	 */
	private static LoginController mLogin;
	private UserBean currUser;
	/**
	 * Created lazily by getDialogs. removeAllDialog dismisses the entries and empties the list.
	 */
	private List<BaseDialog> dialogs;
	/**
	 * Holds the stored user's previous login time in milliseconds. It is captured before
	 * loginSuccess overwrites it and is used to decide whether this is the first login of the day.
	 */
	private long lastLoginedTime;

	/**
	 * These limits are in minutes. Each one also serves as the timer's message code, so the
	 * handler can tell which limit a tick counts toward: 60 for users of age 0, 180 on holidays
	 * and 90 on other days.
	 */
	private static final int GUEST_TOTAL_TIME = 60;
	private static final int HOLIDAY_TOTAL_TIME = 180;
	private static final int NON_HOLIDAY_TOTAL_TIME = 90;

	public static synchronized LoginController getInstance() {
		if (mLogin == null)
			mLogin = new LoginController();
		return mLogin;
	}

	public UserBean getCurrUser() {
		// Falls back to the last user saved in the database, and can still return null when none
		// is saved.
		if (currUser == null)
			currUser = DBHelper.getInstance().getLastLoginUser();
		return currUser;
	}

	public List<BaseDialog> getDialogs() {
		if (dialogs == null)
			dialogs = new ArrayList<BaseDialog>();
		return dialogs;
	}

	/**
	 * @Description 发起登录
	 * @param activity
	 */
	public void login(final Activity activity) {
		// Dialogs left over from an earlier attempt are cleared before this flow opens its own.
		removeAllDialog();
		currUser = DBHelper.getInstance().getLastLoginUser();
		if (currUser == null) {
			// Guest login is used only when visitor mode and visitor auto-login are both on.
			// Otherwise the one-key login runs.
			if (SSCenter.getInstance().isVisitorOn() && SSCenter.getInstance().isVisitorAutoLogin()) {
				guestLogin(activity, null);
			} else {
				ThirdLoginController.loginByOneKey(activity, null);
			}
		} else {
			// 自动登录
			if (SDKUtils.getSP(activity, "isAutoLogin", true)
					&& SSCenter.getInstance().getStatus().ordinal() != SSCenter.Status.Logouted.ordinal()) {
				// Token auto-login runs only when the isAutoLogin preference (default true) is set
				// and the status is not Logouted. After a logout, the account list is shown
				// instead.
				UserAction.token(activity, currUser.getToken(), new HttpListener() {
					@Override
					public void onResponse(JSONObject response) throws JSONException {
						loginSuccess(activity, response);
					}

					@Override
					public void onFailed(int code, String msg) {
						// CODE_ANTI_LOGIN differs from other failures only in the third toast argument.
						// Both then show the main login dialog.
						if (code == UserAction.CODE_ANTI_LOGIN) {
							SSToast.showToast(activity, msg, true, true);
						} else {
							SSToast.showToast(activity, msg, false, true);
						}
						new MainLoginDialog(activity, false, true).show();
					}
				});
			} else {
				// 显示登录列表对话框
				AccountsDialog dialog = new AccountsDialog(activity);
				dialog.show();
			}
		}
	}

	/**
	 * dialog is the dialog that started the guest login. It is dismissed only on success; on
	 * failure a main login dialog opens only when no dialog was passed, because otherwise the
	 * caller's dialog is still on screen.
	 */
	public void guestLogin(final Context activity, final BaseDialog dialog) {
		if (SSCenter.getInstance().isVisitorShowP()) {
			new ProtocolDialog(activity, SSCenter.getInstance().getProtocolUrl(), new ProtocolDialog.ReadCallBack() {

				@Override
				public void denial() {
				}

				@Override
				public void agree() {
					UserAction.visitorLogin(activity, new HttpListener() {

						@Override
						public void onResponse(JSONObject response) throws JSONException {
							if (dialog != null) {
								dialog.dismiss();
							}
							// The context is cast to Activity here, so guestLogin must be given an
							// Activity or this cast throws ClassCastException.
							loginSuccess((Activity) activity, response);
						}

						@Override
						public void onFailed(int code, String msg) {
							SSToast.showToast(activity, msg, false, true);
							if (dialog == null)
								new MainLoginDialog(activity, false, false).show();
						}
					});
				}
			}).show();
		} else {
			UserAction.visitorLogin(activity, new HttpListener() {

				@Override
				public void onResponse(JSONObject response) throws JSONException {
					if (dialog != null) {
						dialog.dismiss();
					}
					loginSuccess((Activity) activity, response);
				}

				@Override
				public void onFailed(int code, String msg) {
					SSToast.showToast(activity, msg, false, true);
					if (dialog == null)
						new MainLoginDialog(activity, false, false).show();
				}
			});
		}
	}

	public void loginSuccess(final Activity activity, JSONObject response) throws JSONException {
		// userId, token, userName, age and phone are read with getters that throw JSONException
		// when the key is missing. The user is first looked up by id so that stored fields, such
		// as the last login time and the played minutes, carry over.
		currUser = DBHelper.getInstance().getUserById(response.getLong("userId"));
		String firstDialogStr = "";
		String firstDialogType = "";
		String firstDialogUrl = "";
		JSONObject floatObject = response.optJSONObject("floatInfo");
		if (floatObject != null)
			firstDialogStr = floatObject.optString("popup");
		// popup is "type|url", split on a literal '|'. A non-empty value must contain at least one
		// '|'; the url part may be empty.
		if (!firstDialogStr.equals("")) {
			String[] firstArr = firstDialogStr.split("\\|", -1);
			firstDialogType = firstArr[0];
			firstDialogUrl = firstArr[1];
		}
		// For example, popup "1|x" gives type "1" and url "x", so the url is set. With "2|x" the
		// url is set only for a new user, as below.
		if (firstDialogType.equals("1"))
			SSCenter.getInstance().setFirstDialogUrl(firstDialogUrl);
		// A user not yet in the database is treated as new and gets the first-dialog url whatever
		// the popup type.
		if (currUser == null) {
			currUser = new UserBean();
			SSCenter.getInstance().setFirstDialogUrl(firstDialogUrl);
		}
		// The stored value is in seconds and is converted to milliseconds. The assignment below
		// replaces it with the current time.
		lastLoginedTime = currUser.getLastLoginTime() * 1000L;
		currUser.setUId(response.getLong("userId"));
		currUser.setToken(response.getString("token"));
		currUser.setUName(response.getString("userName"));
		currUser.setLastLoginTime(System.currentTimeMillis() / 1000L);
		currUser.setAge(response.getInt("age"));
		String phone = response.getString("phone");
		if (!TextUtils.isEmpty(phone)) {
			// When areaCode is missing, phone "123" becomes "86+123". An empty phone is stored as
			// it is.
			phone = response.optInt("areaCode", 86) + "+" + phone;
		}
		currUser.setPhone(phone);
		String password = response.optString("password");
		// A non-empty password marks user type 1 and is also passed to bindPhone as hasUser.
		if (!password.equals("")) {
			currUser.setPwd(password);
			currUser.setUserType(1);
		}
		DBHelper.getInstance().saveUser(currUser);
		SSToast.showAutoLoginToast(activity, currUser.getUName(), currUser.getPhoneNum());
		SSCenter.getInstance().setStatus(SSCenter.Status.Logined);
		if (SSCenter.getInstance().getListener() != null)
			SSCenter.getInstance().getListener().onLogin(1000, currUser.getToken());
		// The floating menu is built only when floatInfo is present. createFloat replaces any
		// earlier menu.
		if (floatObject != null)
			Floating.getInstance().createFloat(activity, floatObject.optString("account"),
					floatObject.optString("customer"), floatObject.optString("sidebar"));
		int band = response.optInt("band");
		bindPhone(activity, band, response.optJSONObject("antiAddiction"), !password.equals(""));
	}

	/**
	 * When band is 1, a prompt is shown. Skipping, closing the bind dialog and cancelling all end
	 * in doVerifyUID, so the verification and anti-addiction checks still run. Any other band
	 * value goes straight there.
	 */
	private void bindPhone(final Activity activity, int band, JSONObject antiAddiction, boolean hasUser) {
		if (band == 1) {
			NormalDialog dialog = new NormalDialog(activity, ResourceHelper.getStringById(activity, "ssc_bind_tip"),
					ResourceHelper.getStringById(activity, "ssc_bind_not"), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							doVerifyUID(activity, antiAddiction);
						}
					}, ResourceHelper.getStringById(activity, "ssc_bind_now"), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							PhoneBindDialog pDialog = new PhoneBindDialog(activity, new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									doVerifyUID(activity, antiAddiction);
								}
							});
							pDialog.show();
						}
					}).configPwd(hasUser);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					doVerifyUID(activity, antiAddiction);
				}
			});
			dialog.show();
		} else {
			doVerifyUID(activity, antiAddiction);
		}
	}

	/**
	 * Stops when antiAddiction is absent or isOpenedVerify is 0. Age 0 counts as unverified and
	 * shows the real-name dialog. In mode 2 that dialog gets no click callback, so doAntiAddiction
	 * is not chained from here; in other modes its click continues into doAntiAddiction.
	 */
	private void doVerifyUID(final Activity activity, JSONObject antiObject) {
		if (antiObject == null)
			return;
		if (antiObject.optInt("isOpenedVerify") == 0)
			return;
		int age = currUser.getAge();
		if (age == 0) {
			RealNameDialog rDialog = null;
			if (antiObject.optInt("antiAddicationMode") == 2) {
				rDialog = new RealNameDialog(activity, null);
			} else {
				rDialog = new RealNameDialog(activity, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doAntiAddiction(activity, antiObject);
					}
				});
			}
			rDialog.show();
		} else {
			doAntiAddiction(activity, antiObject);
		}
	}

	public void doAntiAddiction(final Activity activity, final JSONObject antiObject) {
		/** 防沉迷模式，0为不开启 */
		final int antiAddictionMode = antiObject.optInt("antiAddicationMode");
		boolean isHoliday = antiObject.optInt("isHoliday") == 1;
		int age = currUser.getAge();
		// Checks run only when the mode is non-zero and the age is under 18. Age 0 uses the
		// 60-minute guest limit: for example, with 45 minutes played a toast shows 15 and the
		// timer counts on toward 60.
		if (antiAddictionMode != 0 && age < 18) {
			if (age == 0) {
				if (currUser.getLoginedTime() >= GUEST_TOTAL_TIME) {
					// 玩够60分钟后对话框
					NormalDialog dialog = new NormalDialog(activity,
							ResourceHelper.getStringById(activity, "ssc_time_over_tip1"), ResourceHelper.getStringById(activity, "ssc_left_no"),
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Modes 1 and 2 log out. Mode 3 resets the played minutes to
									// zero and restarts the 60-minute count. The other button
									// returns to verification, which shows the real-name dialog
									// again because the age is still 0.
									if (antiAddictionMode == 1 || antiAddictionMode == 2)
										SSCenter.getInstance().logout();
									if (antiAddictionMode == 3) {
										currUser.setLoginedTime(0);
										DBHelper.getInstance().updateLoginedTime(currUser);
										startTimer(activity, GUEST_TOTAL_TIME, antiObject);
									}
								}
							}, ResourceHelper.getStringById(activity, "ssc_right_ok"), new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									doVerifyUID(activity, antiObject);
								}
							});
					dialog.show();
				} else {
					SSToast.showToast(activity,
							String.format(ResourceHelper.getStringById(activity, "ssc_time_remaining"),
									GUEST_TOTAL_TIME - currUser.getLoginedTime()), true, true);
					startTimer(activity, GUEST_TOTAL_TIME, antiObject);
				}
			} else {
				// Played minutes reset to zero on the first login of a day, judged by the previous
				// login time captured in loginSuccess.
				if (SDKUtils.isFirstLoginedInToday(lastLoginedTime)) {
					currUser.setLoginedTime(0);
					DBHelper.getInstance().updateLoginedTime(currUser);
				}
				// Night time is checked before the limit. For example, a holiday with 100 minutes
				// played is under 180, so this falls through to the mode 2 tip or to the timer.
				int totalTime = isHoliday ? HOLIDAY_TOTAL_TIME : NON_HOLIDAY_TOTAL_TIME;
				BaseDialog baseDialog = null;
				if (SDKUtils.isNightTime()) {
					baseDialog = new AntiTipsDialog(activity,
							ResourceHelper.getStringById(activity, "ssc_play_fail_tips3"), ResourceHelper.getStringById(activity, "ssc_over"),
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (antiAddictionMode == 1 || antiAddictionMode == 2)
										SSCenter.getInstance().logout();
									if (antiAddictionMode == 3) {
										currUser.setLoginedTime(0);
										DBHelper.getInstance().updateLoginedTime(currUser);
									}
								}
							});
				} else if (currUser.getLoginedTime() >= totalTime) {
					// The message depends on minutes played: 180 or more gives tips2, 90 or more
					// gives tips1, and anything less gives an empty message.
					String tips = currUser.getLoginedTime() >= NON_HOLIDAY_TOTAL_TIME
							? ResourceHelper.getStringById(activity, "ssc_play_fail_tips1") : "";
					tips = currUser.getLoginedTime() >= HOLIDAY_TOTAL_TIME ? ResourceHelper.getStringById(activity, "ssc_play_fail_tips2") : tips;
					baseDialog = new AntiTipsDialog(activity, tips, ResourceHelper.getStringById(activity, "ssc_over"),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (antiAddictionMode == 1 || antiAddictionMode == 2)
										SSCenter.getInstance().logout();
									if (antiAddictionMode == 3) {
										currUser.setLoginedTime(0);
										DBHelper.getInstance().updateLoginedTime(currUser);
										startTimer(activity, totalTime, antiObject);
									}
								}
							});
				} else if (antiAddictionMode == 2) {
					// For example, a limit of 90 with 25 minutes played leaves 65, shown as
					// "1小时5分钟". In mode 2 the timer starts only after the button is pressed.
					String timeLeft = (totalTime - currUser.getLoginedTime()) / 60 + "小时" + (totalTime - currUser.getLoginedTime()) % 60 + "分钟";
					String tips = String.format(ResourceHelper.getStringById(activity, "ssc_real_name_tips2"), timeLeft);
					baseDialog = new AntiTipsDialog(activity, tips, ResourceHelper.getStringById(activity, "ssc_over"),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startTimer(activity, totalTime, antiObject);
								}
							});
				} else {
					startTimer(activity, totalTime, antiObject);
				}
				if (baseDialog != null) {
					// The dialog is not cancelable, so only its button closes it.
					baseDialog.setCancelable(false);
					baseDialog.show();
				}
			}
		}
	}

	/**
	 * Each queued message stands for one minute. what is the limit in minutes and obj is the
	 * anti-addiction JSON. The activity is held weakly, and dialog keeps the last dialog shown so
	 * that the next tick can replace it.
	 */
	private class AACHandler extends Handler {
		private WeakReference<Activity> mActivity;
		private int what;
		private BaseDialog dialog;

		private AACHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final Activity activity = mActivity.get();
			what = msg.what;
			// Each tick adds one played minute and saves it before any limit is checked.
			currUser.setLoginedTime(currUser.getLoginedTime() + 1);
			DBHelper.getInstance().updateLoginedTime(currUser);
			final JSONObject antiObject = (JSONObject) msg.obj;
			final int antiAddictionMode = antiObject.optInt("antiAddicationMode");
			// Clears any other queued tick for this limit, so at most the one sent below stays
			// pending.
			removeMessages(what);
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog = null;
			}
			if (what == GUEST_TOTAL_TIME) {
				if (currUser.getLoginedTime() >= GUEST_TOTAL_TIME) {
					// 玩够60分钟后对话框
					dialog = new NormalDialog(activity, ResourceHelper.getStringById(activity, "ssc_time_over_tip2"),
							ResourceHelper.getStringById(activity, "ssc_left_no"), new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (antiAddictionMode == 1 || antiAddictionMode == 2)
										SSCenter.getInstance().logout();
									if (antiAddictionMode == 3) {
										currUser.setLoginedTime(0);
										DBHelper.getInstance().updateLoginedTime(currUser);
										// Mode 3 resets the played minutes and schedules the next
										// tick 60 s later under the same limit.
										AACHandler.this.sendMessageDelayed(AACHandler.this.obtainMessage(AACHandler.this.what, antiObject),
												60000L);
									}
								}
							}, ResourceHelper.getStringById(activity, "ssc_right_ok"), new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// This button opens the real-name dialog, whose click applies
									// the same logout-or-reset choice.
									RealNameDialog rDialog = new RealNameDialog(activity, new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											if (antiAddictionMode == 1 || antiAddictionMode == 2)
												SSCenter.getInstance().logout();
											if (antiAddictionMode == 3) {
												currUser.setLoginedTime(0);
												DBHelper.getInstance().updateLoginedTime(currUser);
												AACHandler.this.sendMessageDelayed(
														AACHandler.this.obtainMessage(AACHandler.this.what, antiObject), 60000L);
											}
										}
									});
									rDialog.show();
								}
							});
				} else {
					// Below the limit, the next one-minute tick is scheduled.
					sendMessageDelayed(obtainMessage(what, antiObject), 60000L);
				}
			} else {
				// At night no further tick is sent in this branch, so the chain ends. In mode 3
				// the button also resets the minutes and cancels any pending ticks.
				if (SDKUtils.isNightTime()) {
					dialog = new AntiTipsDialog(activity, ResourceHelper.getStringById(activity, "ssc_play_fail_tips3"),
							ResourceHelper.getStringById(activity, "ssc_over"), new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (antiAddictionMode == 1 || antiAddictionMode == 2)
										SSCenter.getInstance().logout();
									if (antiAddictionMode == 3) {
										currUser.setLoginedTime(0);
										DBHelper.getInstance().updateLoginedTime(currUser);
										cancelTimer();
									}
								}
							});
				} else if (currUser.getLoginedTime() >= what) {
					String tips = "";
					// The message follows the limit itself: 90 gives tips1 and 180 gives tips2.
					tips = NON_HOLIDAY_TOTAL_TIME == what ? ResourceHelper.getStringById(activity, "ssc_play_fail_tips1") : tips;
					tips = HOLIDAY_TOTAL_TIME == what ? ResourceHelper.getStringById(activity, "ssc_play_fail_tips2") : tips;
					dialog = new AntiTipsDialog(activity, tips, ResourceHelper.getStringById(activity, "ssc_over"),
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (antiAddictionMode == 1 || antiAddictionMode == 2)
										SSCenter.getInstance().logout();
									if (antiAddictionMode == 3) {
										currUser.setLoginedTime(0);
										DBHelper.getInstance().updateLoginedTime(currUser);
										AACHandler.this.sendMessageDelayed(AACHandler.this.obtainMessage(AACHandler.this.what, antiObject),
												60000L);
									}
								}
							});
				} else {
					// In mode 2 a warning is shown when exactly 10 minutes remain, for example 80
					// played against a limit of 90. The ticks keep going either way.
					if (antiAddictionMode == 2 && what - currUser.getLoginedTime() == 10) {
						dialog = new AntiTipsDialog(activity,
								ResourceHelper.getStringById(activity, "ssc_time_remaining2"), ResourceHelper.getStringById(activity, "ssc_over"),
								null);
					}
					sendMessageDelayed(obtainMessage(what, antiObject), 60000L);
				}
			}
			if (dialog != null) {
				dialog.setCancelable(false);
				dialog.show();
			}
		}
	}

	/**
	 * One handler is shared by every timer. It is created on the first startTimer call and dropped
	 * by destroy.
	 */
	private AACHandler mHandler;

	/**
	 * The handler is reused and moved to the Activity of this login. Pending ticks of all limits
	 * are cleared so only one chain runs. The first tick comes after 60 s.
	 */
	private void startTimer(Activity activity, int what, JSONObject antiObject) {
		if (mHandler == null) {
			mHandler = new AACHandler(activity);
		} else {
			cancelTimer();
			mHandler.mActivity = new WeakReference<Activity>(activity);
		}
		Message msg = mHandler.obtainMessage(what, antiObject);
		mHandler.sendMessageDelayed(msg, 60000L);
	}

	/**
	 * Removes queued ticks for all three limits but keeps the handler, so startTimer can reuse it.
	 */
	private void cancelTimer() {
		if (mHandler != null) {
			mHandler.removeMessages(GUEST_TOTAL_TIME);
			mHandler.removeMessages(HOLIDAY_TOTAL_TIME);
			mHandler.removeMessages(NON_HOLIDAY_TOTAL_TIME);
		}
	}

	/**
	 * A dialog is dismissed only while showing; when its base context is an Activity, that
	 * Activity must also be neither finishing nor destroyed. Every entry is removed through the
	 * iterator whether or not it was dismissed, which avoids a ConcurrentModificationException.
	 */
	private void removeAllDialog() {
		for (Iterator<BaseDialog> it = getDialogs().iterator(); it.hasNext();) {
			BaseDialog dialog = it.next();
			if (dialog != null && dialog.isShowing()) {
				Context dc = ((ContextWrapper) dialog.getContext()).getBaseContext();
				if (dc instanceof Activity) {
					Activity da = (Activity) dc;
					if (!da.isFinishing() && !da.isDestroyed())
						dialog.dismissNotRemove();
				} else {
					dialog.dismissNotRemove();
				}
			}
			it.remove();
		}
	}

	/**
	 * Stops the timer and closes the dialogs before dropping the state. After this, getInstance
	 * builds a new controller and getCurrUser reloads the user from the database.
	 */
	public void destroy() {
		cancelTimer();
		removeAllDialog();
		dialogs = null;
		mHandler = null;
		currUser = null;
		mLogin = null;
	}
}
