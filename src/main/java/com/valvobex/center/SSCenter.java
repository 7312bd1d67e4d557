/*
 * Holds one process-wide SDK state and routes the game's calls through it. That state is the
 * activity, listener, Status, role and visitor flags. init fetches remote configuration through
 * UserAction, stores the contact and reward fields with SDKUtils.saveSP, and reads the visitor
 * flags. It then either moves Status to Initialized or shows the blocking emulator tip. login,
 * bindPhone, getUserAge and logout check the Status ordinal before acting, and Logined is never
 * assigned here: it arrives only through setStatus. exit and the tip's exit button release
 * DBHelper and drop the singleton, so the next getInstance starts fresh.
 */
package com.valvobex.center;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.valvobex.center.bean.RoleBean;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.Floating;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.center.widget.ContactDialog;
import com.valvobex.center.widget.FirstWebDialog;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.center.widget.PhoneBindDialog;
import com.valvobex.center.widget.RealNameDialog;
import com.valvobex.center.widget.SSToast;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.SignUtils;
import com.valvobex.utils.http.HttpListener;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSCenter {
    /**
     * Compared with the package signature from SignUtils.getPackageSign; only a match lets init
     * store aliPhoneAuthKey.
     */
    private static final String KEY_MD5 = "750145CE82221E88A04602203197E9C3";
    /**
     * volatile so that a null written by exit or the emulator tip is seen by later getInstance
     * calls on other threads.
     */
    private static volatile SSCenter mCenter;

    private Activity mActivity;
    private SDKListener mListener;
    /**
     * Epoch seconds of the last login call that passed every check; it stays 0 until then.
     */
    private long lastLoginCallTime;
    private RoleBean roleBean;
    /**
     * Checks compare ordinals, so the enum order Default, Initialized, Logined, Logouted is part
     * of the logic.
     */
    private Status status = Status.Default;
    private boolean visitorOn;
    private boolean visitorAutoLogin;
    private boolean visitorShowP;
    private String protocolUrl;
    /**
     * Empty means no pending dialog; setRoleBean shows a non-empty URL once and then clears it.
     */
    private String firstDialogUrl = "";

    /**
     * Creates the instance lazily; after mCenter is set to null, the next call builds a new one
     * with Status Default.
     */
    public static synchronized SSCenter getInstance() {
        if (mCenter == null) {
            mCenter = new SSCenter();
        }
        return mCenter;
    }

    public void setFirstDialogUrl(String url) {
        this.firstDialogUrl = url;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public SDKListener getListener() {
        return mListener;
    }

    public RoleBean getRoleBean() {
        return roleBean;
    }

    public boolean isVisitorOn() {
        return visitorOn;
    }

    public boolean isVisitorAutoLogin() {
        return visitorAutoLogin;
    }

    public boolean isVisitorShowP() {
        return visitorShowP;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }

    /**
     * Must run before login, because it records the activity and listener that every other method
     * uses; the result reaches onInit as 1000 on success, or 1001 with the error code or message.
     */
    public void init(final Activity activity, SDKListener listener) {
        mActivity = activity;
        this.mListener = listener;
        DBHelper.getInstance().init(mActivity);
        UserAction.init(activity, new HttpListener() {
            @Override
            public void onResponse(JSONObject object) {
                Map<String, String> map = new ArrayMap<>();
                map.put("customerQQ", object.optString("customerQQ"));
                map.put("customerURL", object.optString("customerURL"));
                map.put("customerTEL", object.optString("customerTEL"));
                map.put("wxOfficeNo", object.optString("wxOfficeNo"));
                // The phone-auth key is put in the map only when the running package carries the
                // expected signature.
                if (Objects.equals(KEY_MD5, SignUtils.getPackageSign(mActivity))) {
                    map.put("aliPhoneAuthKey", object.optString("aliPhoneAuthKey"));
                }
                JSONArray areas = object.optJSONArray("areaCode");
                // A missing areaCode array is stored as an empty string instead of being left out
                // of the map.
                map.put("areas", areas == null ? "" : areas.toString());
                map.put("activeTime", object.optString("activeTime"));
                JSONObject reward = object.optJSONObject("idCardCertReward");
                // Both reward keys go into every map, as empty strings when idCardCertReward is
                // absent.
                if (reward != null) {
                    map.put("rewardsDesc", reward.optString("description"));
                    map.put("rewardsUrl", reward.optString("imageUrl"));
                } else {
                    map.put("rewardsDesc", "");
                    map.put("rewardsUrl", "");
                }
                SDKUtils.saveSP(mActivity, map);
                String errorCode = object.optString("errorCode");
                // A flag is on only for the value 1; a missing key defaults to 0, so tourist 2 and
                // an absent tourist both give false.
                visitorOn = object.optInt("tourist", 0) == 1;
                visitorAutoLogin = object.optInt("touristAutoLogin", 0) == 1;
                visitorShowP = object.optInt("touristProtocol", 0) == 1;
                // The fixed URL is used only when the response has no protocolUrl.
                protocolUrl = object.optString("protocolUrl", "https://protocol.example/web/agreement.html");
                // An empty errorCode means success; any non-empty value leaves Status unchanged
                // and shows the emulator tip with that code appended.
                if (TextUtils.isEmpty(errorCode)) {
                    status = Status.Initialized;
                    mListener.onInit(1000, "init success!");
                    UserAction.report(activity, 1, 1, "SDK初始化成功");
                } else {
                    mListener.onInit(1001, errorCode);
                    UserAction.report(activity, 1, 0, "模拟器环境启动");
                    emulatorTip(errorCode);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                SSToast.showToast(mActivity, msg, false, true);
                mListener.onInit(1001, msg);
                UserAction.report(activity, 1, 0, msg);
            }
        });
    }

    /**
     * The dialog is non-cancelable and has two ways out. The contact button opens ContactDialog
     * and shows this tip again once that dialog is dismissed. The exit button tears down DBHelper,
     * drops the listener and singleton, and finishes the activity.
     */
    private void emulatorTip(String errCode) {
        String tips = ResourceHelper.getStringById(mActivity, "ssc_emulator_tips");
        tips = tips + errCode;
        NormalDialog dialog = new NormalDialog(mActivity, tips,
                ResourceHelper.getStringById(mActivity, "ssc_contact_us_title"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactDialog contactDialog = new ContactDialog(mActivity);
                contactDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        emulatorTip(errCode);
                    }
                });
                contactDialog.show();
            }
        }, ResourceHelper.getStringById(mActivity, "ssc_exit_yes"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DBHelper.getInstance().destroy();
                mListener = null;
                mCenter = null;
                mActivity.finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reports with first code 2, where init's own reports use 1.
     */
    public void gameInitReport(int code, String msg) {
        UserAction.report(mActivity, 2, code, msg);
    }

    public void login() {
        // Rejects Default only; any later Status, Logouted included, passes this check.
        if (status.ordinal() < Status.Initialized.ordinal()) {
            if (mListener != null) {
                mListener.onLogin(1001, "not init success!");
            }
            return;
        }
        // Throttle in whole seconds. If the last accepted call was at 100 s, a call at 102 s is
        // rejected and one at 103 s passes. lastLoginCallTime starts at 0, so the first call
        // passes.
        if ((System.currentTimeMillis() / 1000) - lastLoginCallTime < 3) {
            if (mListener != null) {
                mListener.onLogin(1001, "frequently call login!");
            }
            return;
        }
        // A repeated login from the Logined state removes the floating view first.
        if (status.ordinal() == Status.Logined.ordinal()) {
            Floating.getInstance().destroyFloat();
        }
        // The time is stored only after both checks pass, so a rejected call does not move the
        // throttle window forward.
        lastLoginCallTime = System.currentTimeMillis() / 1000;
        // Clears the previous role so it does not carry over to the account that logs in next.
        roleBean = null;
        LoginController.getInstance().login(mActivity);
    }

    /**
     * Does nothing unless Status is Logined and a current user exists. A bound phone is reported
     * straight to the listener with its area code; otherwise the bind dialog opens on the UI
     * thread.
     */
    public void bindPhone() {
        UserBean userBean = LoginController.getInstance().getCurrUser();
        if (status.ordinal() != Status.Logined.ordinal() || userBean == null) {
            return;
        }
        if (!TextUtils.isEmpty(userBean.getPhone())) {
            mListener.onBandPhone(userBean.getPhoneArea());
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new PhoneBindDialog(mActivity,
                            ResourceHelper.getStringById(mActivity, "ssc_bind_text2")).show();
                }
            });
        }
    }

    /**
     * Returns 0 in any state other than Logined, so a result of 0 also covers not being logged in.
     */
    public int getUserAge() {
        if (status.ordinal() != Status.Logined.ordinal()) {
            return 0;
        }
        return LoginController.getInstance().getCurrUser().getAge();
    }

    /**
     * The left button has no listener; only the right one opens RealNameDialog, whose own click
     * listener is empty.
     */
    public void realName() {
        new NormalDialog(mActivity, ResourceHelper.getStringById(mActivity, "ssc_pay_tip1"),
                ResourceHelper.getStringById(mActivity, "ssc_left_no"), null,
                ResourceHelper.getStringById(mActivity, "ssc_right_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RealNameDialog(mActivity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
            }
        }).show();
    }

    /**
     * Any bean replaces the stored role, so bean must not be null. Only dataType 2 refreshes the
     * red point and, when a URL is pending, shows the web dialog on the main thread 3000 ms later.
     */
    public void setRoleBean(RoleBean bean) {
        this.roleBean = bean;
        if (bean.getDataType() == 2) {
            Floating.getInstance().hasRedPoint(mActivity);
            if (!firstDialogUrl.equals("")) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new FirstWebDialog(mActivity, firstDialogUrl).show();
                        // Cleared after showing, so later dataType 2 reports do not open the
                        // dialog again.
                        firstDialogUrl = "";
                    }
                }, 3000);
            }
        }
    }

    public void onConfigurationChanged() {
        // 监听横竖屏的变化
        Floating.getInstance().onConfigurationChanged();
    }

    /**
     * Returns early only in Default and Initialized. It releases LoginController and the floating
     * view before moving to Logouted and reporting 1000.
     */
    public void logout() {
        if (status.ordinal() < Status.Logined.ordinal()) {
            return;
        }
        LoginController.getInstance().destroy();
        Floating.getInstance().destroyFloat();
        status = Status.Logouted;
        if (mListener != null) {
            mListener.onLogout(1000, "logout success!");
        }
    }

    /**
     * Only the confirm button tears down state. Unlike the emulator tip, it calls onExit and
     * leaves finishing the activity to the caller.
     */
    public void exit() {
        new NormalDialog(mActivity, ResourceHelper.getStringById(mActivity, "ssc_exit_tips"),
                ResourceHelper.getStringById(mActivity, "ssc_exit_no"), null,
                ResourceHelper.getStringById(mActivity, "ssc_exit_yes"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginController.getInstance().destroy();
                Floating.getInstance().destroyFloat();
                DBHelper.getInstance().destroy();
                if (mListener != null) {
                    mListener.onExit();
                }
                mListener = null;
                // After this, the next getInstance call returns a new instance that needs init
                // again.
                mCenter = null;
            }
        }).show();
    }

    public enum Status {
        Default, Initialized, Logined, Logouted
    }
}
