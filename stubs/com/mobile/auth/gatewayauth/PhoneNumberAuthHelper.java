// Stand-in for the one-key phone login service's SDK (com.mobile.auth.gatewayauth): the carrier
// sign-in that reads the device's own phone number. There is no carrier here: the stand-in's
// phone number is a test hook (setTestPhoneNumber, default 13800000000; null = no mobile network).
// The login token it issues is "onekey-<phone>", which the platform server's stand-in maps back to
// the phone. Answers go to the TokenResultListener on the main thread, as JSON {"code","msg","token"}.
package com.mobile.auth.gatewayauth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumberAuthHelper {
    private static final String TOKEN_PREFIX = "onekey-";
    private static PhoneNumberAuthHelper sInstance;
    private static String sPhoneNumber = "13800000000";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<AuthRegisterXmlConfig> mXmlConfigs = new ArrayList<>();
    private TokenResultListener mListener;
    private String mKey;
    private AuthUIConfig mUIConfig = new AuthUIConfig.Builder().create();
    private Dialog mPage;
    private Button mLoginBtn;
    private ProgressBar mLoading;

    /** One helper per process; each call sets the listener that hears the answers. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (sInstance == null) {
            sInstance = new PhoneNumberAuthHelper();
        }
        sInstance.mListener = listener;
        return sInstance;
    }

    /** Test hook: the device's phone number; null means the mobile network is off. */
    public static void setTestPhoneNumber(String phone) {
        sPhoneNumber = phone;
    }

    public void setAuthSDKInfo(String key) {
        mKey = key;
    }

    /** Answers 600024 when the key is set and the mobile network is on. */
    public void checkEnvAvailable(int type) {
        // The type argument is ignored here, so every service type gets the same answer; the
        // service's own SDK checks support for the service type it is given.
        if (envAvailable()) {
            answer(true, "600024", "终端支持认证", null);
        }
    }

    /**
     * Opens the login page (answers 600001); its login button answers 600000 with the token. The
     * page opens at once, so the timeout never runs out.
     */
    public void getLoginToken(Context context, int timeout) {
        if (!envAvailable()) {
            return;
        }
        quitLoginPage();
        final String phone = sPhoneNumber;
        final AuthUIConfig ui = mUIConfig;
        FrameLayout root = new FrameLayout(context);
        int bg = drawableId(context, ui.pageBackgroundPath);
        if (bg != 0) {
            root.setBackgroundResource(bg);
        }

        TextView number = new TextView(context);
        number.setText(phone.length() >= 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone);
        number.setTextSize(TypedValue.COMPLEX_UNIT_SP, ui.numberSize);
        root.addView(number, params(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP, ui.numFieldOffsetY));

        mLoginBtn = new Button(context);
        mLoginBtn.setText(ui.logBtnText);
        mLoginBtn.setTextColor(ui.logBtnTextColor);
        int btnBg = drawableId(context, ui.logBtnBackgroundPath);
        if (btnBg != 0) {
            mLoginBtn.setBackgroundResource(btnBg);
        }
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the login loading until the app calls hideLoginLoading.
                mLoginBtn.setEnabled(false);
                mLoading.setVisibility(View.VISIBLE);
                answer(true, "600000", "获取token成功", TOKEN_PREFIX + phone);
            }
        });
        root.addView(mLoginBtn, params(context, dp(context, ui.logBtnWidth), dp(context, ui.logBtnHeight),
                Gravity.TOP, ui.logBtnOffsetY));
        mLoading = new ProgressBar(context);
        mLoading.setVisibility(View.GONE);
        root.addView(mLoading, params(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP, ui.logBtnOffsetY));

        root.addView(privacyView(context, ui), params(context, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM, ui.privacyOffsetY_B));

        for (AuthRegisterXmlConfig config : mXmlConfigs) {
            View view = LayoutInflater.from(context).inflate(config.layoutId, root, false);
            root.addView(view);
            config.delegate.setRootView(view);
            config.delegate.onViewCreated(view);
        }

        mPage = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mPage.setContentView(root);
        // Leaving the page with the back key cancels the login.
        mPage.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPage = null;
                answer(false, "700000", "用户取消登录", null);
            }
        });
        mPage.getWindow().setGravity(ui.dialogBottom ? Gravity.BOTTOM : Gravity.CENTER);
        mPage.show();
        mPage.getWindow().setLayout(ui.dialogWidth > 0 ? dp(context, ui.dialogWidth) : ViewGroup.LayoutParams.MATCH_PARENT,
                ui.dialogHeight > 0 ? dp(context, ui.dialogHeight) : ViewGroup.LayoutParams.MATCH_PARENT);
        answer(true, "600001", "唤起授权页成功", null);
    }

    public void hideLoginLoading() {
        if (mPage != null) {
            mLoading.setVisibility(View.GONE);
            mLoginBtn.setEnabled(true);
        }
    }

    public void quitLoginPage() {
        if (mPage != null) {
            mPage.dismiss();
            mPage = null;
        }
    }

    public void removeAuthRegisterXmlConfig() {
        mXmlConfigs.clear();
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        mXmlConfigs.add(config);
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        mUIConfig = config;
    }

    /** Answers the failure and returns false when the key is missing or the network is off. */
    private boolean envAvailable() {
        if (TextUtils.isEmpty(mKey)) {
            answer(false, "600017", "AppID、Appkey解析失败", null);
            return false;
        }
        if (sPhoneNumber == null) {
            answer(false, "600008", "移动网络未开启", null);
            return false;
        }
        return true;
    }

    private void answer(final boolean success, String code, String msg, String token) {
        final String json;
        try {
            json = new JSONObject().put("code", code).put("msg", msg).putOpt("token", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final TokenResultListener listener = mListener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    listener.onTokenSuccess(json);
                } else {
                    listener.onTokenFailed(json);
                }
            }
        });
    }

    /** "登录即同意《认证服务条款》和<app privacy>", the names in the privacy colour; a tap opens the app's page. */
    private TextView privacyView(final Context context, final AuthUIConfig ui) {
        SpannableStringBuilder text = new SpannableStringBuilder("登录即同意");
        appendColored(text, ui.vendorPrivacyPrefix + "认证服务条款" + ui.vendorPrivacySuffix, ui.privacyColor);
        if (!TextUtils.isEmpty(ui.appPrivacyName)) {
            text.append("和");
            appendColored(text, ui.appPrivacyName, ui.privacyColor);
        }
        TextView privacy = new TextView(context);
        privacy.setText(text);
        privacy.setTextColor(ui.privacyBaseColor);
        privacy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        if (!TextUtils.isEmpty(ui.appPrivacyUrl)) {
            privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ui.appPrivacyUrl)));
                    } catch (Exception e) {
                        // no browser on this device
                    }
                }
            });
        }
        return privacy;
    }

    private static void appendColored(SpannableStringBuilder text, String part, int color) {
        int start = text.length();
        text.append(part);
        text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static FrameLayout.LayoutParams params(Context context, int width, int height, int verticalGravity, int offsetDp) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, verticalGravity | Gravity.CENTER_HORIZONTAL);
        if (verticalGravity == Gravity.BOTTOM) {
            lp.bottomMargin = dp(context, offsetDp);
        } else {
            lp.topMargin = dp(context, offsetDp);
        }
        return lp;
    }

    private static int drawableId(Context context, String name) {
        return TextUtils.isEmpty(name) ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
