/*
 * Drives a one-key phone-number login through PhoneNumberAuthHelper, falling back to
 * MainLoginDialog when no auth key is stored or a check fails, and also provides a thread that
 * downloads an image for a Handler. loginByOneKey creates the shared helper with a listener, gives
 * it the stored key and starts an environment check. On the UI thread, the listener branches on
 * the result code to style and open the auth page, exchange the returned token with the server
 * through UserAction.thirdLogin, or report and show the failure. The helper, the auth-page flag,
 * the loading dialog and its timer are static fields shared by every call, so loginByOneKey must
 * run before configLoginTokenLandDialog or any callback touches the helper.
 */
package com.valvobex.center.controller;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.valvobex.center.SSCenter;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.widget.BaseDialog;
import com.valvobex.center.widget.MainLoginDialog;
import com.valvobex.center.widget.SSToast;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginController {
    private static final String TAG = ThirdLoginController.class.getSimpleName();
    private static final int TYPE_THIRD_ALI = 1;
    /**
     * Replaced on each loginByOneKey call; callbacks read this field when they run, so they act on
     * the most recently created helper.
     */
    private static PhoneNumberAuthHelper mAlicomAuthHelper;
    /**
     * Set true when a 600001 result arrives, and false again after a successful server login or a
     * 700000 failure; onTokenFailed uses it to choose between a toast and opening MainLoginDialog.
     */
    private static boolean isShowedAuthPage;
    /**
     * Time of the last accepted visitor-login click, used to ignore a repeat within 1000 ms.
     */
    private static long lastClick;
    /**
     * Public flag, set true when the check returns 600024 and false on a 600013 or 600008 failure.
     */
    public static boolean checkRet;
    private static BaseDialog loadingDialog;
    private static CountDownTimer timer;

    /**
     * The call needs a stored key or a caller dialog; with neither, it opens MainLoginDialog and
     * returns without touching the helper. A given dialog stays open until the check passes.
     * Before the auth page shows, it also decides whether a failure opens MainLoginDialog (null)
     * or only toasts (non-null).
     */
    public static void loginByOneKey(final Activity activity, final BaseDialog dialog) {
        String key = SDKUtils.getSP(activity, "aliPhoneAuthKey", "");
        if(TextUtils.isEmpty(key)&&dialog==null) {
            new MainLoginDialog(activity, false, false).show();
            return;
        }
        mAlicomAuthHelper = PhoneNumberAuthHelper.getInstance(activity,new TokenResultListener() {
            @Override
            public void onTokenSuccess(final String json) {
                // Work is posted to the UI thread because every branch shows or dismisses dialogs,
                // toasts or the auth page.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SDKLogger.d(TAG, "onTokenSuccess:" + json);
                        final TokenRet ret = TokenRet.fromJson(json);
                        // The same listener receives the environment check result and the later
                        // getLoginToken results. Only this branch calls getLoginToken, with a 5000
                        // ms timeout, and only after the loading dialog and the page layout are
                        // set up.
                        if ("600024".equals(ret.getCode())) {
                            checkRet = true;
                            if(dialog!=null) dialog.dismiss();
                            showLoadingDialog(activity);
                            configLoginTokenLandDialog(activity);
                            mAlicomAuthHelper.getLoginToken(activity, 5000);
                        } else if ("600001".equals(ret.getCode())) {
                            // Reported with status 1; the auth page is now on screen, so the
                            // loading dialog and its timeout timer are stopped.
                            isShowedAuthPage = true;
                            hideLoadingDialog();
                            UserAction.report(activity, 3, 1, ret.getMsg());
                        } else if ("600000".equals(ret.getCode())) {
                            // The token is sent as type TYPE_THIRD_ALI. The auth page stays open
                            // with the helper's loading indicator until the server answers, and it
                            // closes only on success.
                            UserAction.thirdLogin(activity, TYPE_THIRD_ALI, ret.getToken(), new HttpListener() {
                                @Override
                                public void onResponse(JSONObject object) throws JSONException {
                                    mAlicomAuthHelper.hideLoginLoading();
                                    mAlicomAuthHelper.quitLoginPage();
                                    isShowedAuthPage = false;
                                    LoginController.getInstance().loginSuccess(activity, object);
                                }

                                @Override
                                public void onFailed(int code, String message) {
                                    mAlicomAuthHelper.hideLoginLoading();
                                    // The toast's third argument is true only for CODE_ANTI_LOGIN;
                                    // on any failure the auth page is left open for another try.
                                    if(code==UserAction.CODE_ANTI_LOGIN)
                                        SSToast.showToast(activity, message, true, true);
                                    else SSToast.showToast(activity, message, false, true);
                                }
                            });
                        } else {
                            // Any other code stops the wait and is reported with status 0 and the
                            // returned message.
                            hideLoadingDialog();
                            UserAction.report(activity, 3, 0, ret.getMsg());
                        }
                    }
                });
            }

            @Override
            public void onTokenFailed(final String json) {
                SDKLogger.d(TAG, "onTokenFailed:" + json);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The failure is reported, and both loading indicators are cleared, before
                        // the code is checked, so even 700000 is reported.
                        hideLoadingDialog();
                        mAlicomAuthHelper.hideLoginLoading();
                        TokenRet ret = TokenRet.fromJson(json);
                        UserAction.report(activity,3,0, ret.getMsg());
                        if ("600013".equals(ret.getCode()) || "600008".equals(ret.getCode()))
                            checkRet = false;
                        // 700000 only resets the page flag, with no toast and no fallback dialog.
                        if ("700000".equals(ret.getCode())) {
                            isShowedAuthPage = false;
                            return;
                        }
                        // After the auth page has shown, the error is a toast. Before that, a
                        // caller with no dialog gets MainLoginDialog instead, for example when the
                        // environment check started with dialog null fails.
                        if (isShowedAuthPage)
                            SSToast.showToast(activity,ret.getMsg(),true,true);
                        else {
                            if(dialog==null) {
                                new MainLoginDialog(activity, false, false).show();
                            }
                            else
                                SSToast.showToast(activity,ret.getMsg(),true,true);
                        }
                    }
                });
            }

        });
        mAlicomAuthHelper.setAuthSDKInfo(key);
        mAlicomAuthHelper.checkEnvAvailable(2);
    }

    /**
     * Runs each time the environment check passes. It resets the custom layout config, adds the
     * layout whose onViewCreated wires the extra buttons, and then sets the page style.
     */
    private static void configLoginTokenLandDialog(final Activity activity) {
        mAlicomAuthHelper.removeAuthRegisterXmlConfig();
        mAlicomAuthHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                .setLayout(ResourceHelper.getIdByName(activity, "layout", "ssc_other_login"), new AbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View view) {
                        //其他方式登陆
                        TextView tvOtherLogin = (TextView) findViewById(ResourceHelper.getIdByName(activity, "id", "tv_other_login"));
                        tvOtherLogin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closes the auth page first, then opens the full login dialog.
                                mAlicomAuthHelper.quitLoginPage();
                                new MainLoginDialog(activity,false,false).show();
                            }
                        });
                        TextView tvVisitorLogin = (TextView) findViewById(ResourceHelper.getIdByName(activity, "id", "tv_visitor_login"));
                        tvVisitorLogin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A stored visitor logs in again with its token. Without one, a
                                // new visitor account is requested, limited to one request per
                                // second.
                                UserBean user = DBHelper.getInstance().getVisitor();
                                if(user!=null) {
                                    UserAction.token(activity, user.getToken(), new HttpListener() {
                                        @Override
                                        public void onResponse(JSONObject object) throws JSONException {
                                            LoginController.getInstance().loginSuccess(activity, object);
                                            mAlicomAuthHelper.quitLoginPage();
                                        }

                                        @Override
                                        public void onFailed(int code, String message) {
                                            SSToast.showToast(activity, message, false, true);
                                            // On CODE_TOKEN_ERROR the page closes and the main
                                            // dialog opens with its third argument true.
                                            if (code == UserAction.CODE_TOKEN_ERROR) {
                                                mAlicomAuthHelper.quitLoginPage();
                                                new MainLoginDialog(activity, false, true).show();
                                            }
                                        }
                                    });
                                }else {
                                    // Example: clicks at 0 ms and 600 ms send one request, because
                                    // the 600 ms click is ignored and lastClick stays at 0; a
                                    // click at 1200 ms sends another.
                                    if (System.currentTimeMillis() - lastClick < 1000) return;
                                    lastClick = System.currentTimeMillis();
                                    UserAction.visitorLogin(activity, new HttpListener() {
                                        @Override
                                        public void onResponse(JSONObject object) throws JSONException {
                                            // The page closes only after loginSuccess has handled
                                            // the answer; on failure it stays open.
                                            LoginController.getInstance().loginSuccess(activity, object);
                                            mAlicomAuthHelper.quitLoginPage();
                                        }

                                        @Override
                                        public void onFailed(int code, String message) {
                                            SSToast.showToast(activity, message, false, true);
                                        }
                                    });
                                }
                            }
                        });
                        if(SSCenter.getInstance().isVisitorOn())
                            tvVisitorLogin.setVisibility(View.VISIBLE);
                        else{
                            // With visitor login off, the visitor button is removed and
                            // other-login is aligned to the start of its parent.
                            tvVisitorLogin.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) tvOtherLogin.getLayoutParams();
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_START);
                            tvOtherLogin.setLayoutParams(rlp);
                        }
                        // 145 dp is converted to pixels for the screen density and set as the icon
                        // container's top margin; the layout params object is changed in place.
                        int topMargin = SDKUtils.dip2px(getContext(),145);
                        View iconView = findViewById(ResourceHelper.getIdByName(activity, "id", "container_icon"));
                        ((RelativeLayout.LayoutParams)iconView.getLayoutParams()).topMargin = topMargin;
                    }
                })
                .build());
        // Styles the page as a 326 x 250 dialog not anchored to the bottom. It hides the nav bar,
        // checkbox, logo, slogan and account switch, and lists the user agreement, in 《》 brackets
        // like the vendor's, as the single app privacy link.
        mAlicomAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setPageBackgroundPath("ssc_bg_dialog")
                .setDialogWidth(326)
                .setDialogHeight(250)
                .setDialogBottom(false)
                .setAuthPageActIn("ssc_in_activity", "ssc_out_activity")
                .setAuthPageActOut("ssc_in_activity", "ssc_out_activity")
                .setNavHidden(true)
                .setCheckboxHidden(true)
                .setLogoHidden(true)
                .setSloganHidden(true)
                .setSwitchAccHidden(true)
                .setNumberLayoutGravity(Gravity.CENTER_VERTICAL)
                .setNumFieldOffsetY(10)
                .setNumberSize(20)
                .setLogBtnBackgroundPath("ssc_sel_pos_btn")
                .setLogBtnLayoutGravity(Gravity.CENTER_VERTICAL)
                .setLogBtnOffsetY(60)
                .setLogBtnWidth(280)
                .setLogBtnHeight(36)
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextColor(Color.parseColor("#282828"))
                .setProtocolGravity(Gravity.CENTER_VERTICAL)
                .setPrivacyOffsetY_B(20)
                .setAppPrivacyOne("《"+ResourceHelper.getStringById(activity,"ssc_protocol_user")+"》", UserAction.URL_PROTOCOL)
                .setAppPrivacyColor(Color.GRAY, Color.parseColor("#282828"))
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .create());

    }

    /**
     * The loading dialog is created once per activity and reused, but a new 5 s timer is made on
     * each call, replacing the one before. If no result cancels the timer first, it closes the
     * dialog and reports a timeout.
     */
    private static void showLoadingDialog(final Activity context) {
        // A dialog's context wraps the activity it was built for, so the base context is compared;
        // a dialog made for another activity is replaced rather than shown here.
        if(loadingDialog==null || ((ContextWrapper) loadingDialog.getContext()).getBaseContext()!=context){
            loadingDialog = new BaseDialog(context, false);
        }
        loadingDialog.show();
        // Example: a call at 0 s and another at 3 s cancel the first timer, so the timeout fires
        // at 8 s, not at 5 s.
        if (timer != null) {
            timer.cancel();
        }
        // 5000 ms in total; the 1000 ms tick does nothing, and only onFinish hides the dialog and
        // reports, with status 0 and a fixed message.
        timer = new CountDownTimer(5*1000,1*1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                hideLoadingDialog();
                UserAction.report(context, 3, 0, "一键登录唤起超时");
            }
        };
        timer.start();
    }

    /**
     * May be called when nothing is showing. Cancelling the timer here stops the timeout report
     * from firing after a result has arrived.
     */
    private static void hideLoadingDialog() {
        if (loadingDialog != null) {
            if(loadingDialog.isShowing())
                loadingDialog.dismiss();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Downloads an image on its own thread and hands it to the Handler; mWhat sets the form of
     * what is sent.
     */
    public static class LoadThumbImgTask extends Thread {
        private Context mContext;
        private String mUrl;
        private Handler mHandler;
        /**
         * 0 sends PNG bytes with a fallback drawable, 1 sends the Bitmap or what -1, and any other
         * value sends nothing.
         */
        private int mWhat;

        public LoadThumbImgTask(Context context, String url, Handler handler) {
            // Defaults to mode 0.
            this(context, url, 0, handler);
        }

        public LoadThumbImgTask(Context context, String url, int what, Handler handler) {
            mContext = context;
            mUrl = url;
            mWhat = what;
            mHandler = handler;
        }

        @Override
        public void run() {
            byte[] result;
            Bitmap bmp = null;
            HttpURLConnection conn = null;
            try {
                // Only URLs ending in .png or .jpg are fetched. Anything else, including null or
                // empty, goes to the catch below and leaves bmp null, as does a network error or
                // data that cannot be decoded.
                if (TextUtils.isEmpty(mUrl)||(!mUrl.endsWith(".png")&&!mUrl.endsWith(".jpg"))) {
                    throw new IllegalArgumentException();
                }
                URL url = new URL(mUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream is = conn.getInputStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                SDKLogger.d(TAG, "load image exception: " + e.getLocalizedMessage());
            } finally {
                // Also on a failed read, so the connection and its stream are not left open.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // In mode 0 a failed download falls back to the bundled drawable. The bitmap is
            // re-encoded as PNG, where the quality value is ignored, and sent as msg.obj with what
            // 0.
            if (mWhat == 0) {
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(mContext.getResources(),
                            ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_float_img"));
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                result = bos.toByteArray();
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Message msg = mHandler.obtainMessage();
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
            if (mWhat == 1) {
                // Mode 1 sends the decoded Bitmap with what 0, or what -1 and no obj on failure,
                // so the receiver must check what first.
                Message msg = mHandler.obtainMessage();
                if (bmp == null) {
                    msg.what = -1;
                } else {
                    msg.obj = bmp;
                }
                mHandler.sendMessage(msg);
            }
        }
    }
}
