/*
 * Recovers an account from a bound phone number. The user picks an area code, requests an SMS
 * code, then submits phone and code to UserAction.query. Both buttons share one onClick, which
 * first validates the phone and then branches on which view was tapped. On success, every
 * registered account-center dialog is closed and the returned JSON goes to LoginController as a
 * normal login. The area-code popup is built lazily from the JSON list saved under "areas" and
 * reused after that.
 */
package com.valvobex.center.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvobex.center.adapter.AreaListAdapter;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码：用绑定的手机号和验证码找回账号。服务器返回该手机号所绑账号的登录信息，
 * 本对话框和其下的登录对话框关闭后按登录成功处理。context 须为 Activity。
 */
public class ForgetPwdDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Two-field form: the phone number, and the verification code received by SMS.
     */
    private EditText et_phone, et_vcode;
    private TextView tv_acode, tv_vcode;
    private View ll_edit;
    /**
     * Created on the first tap that finds saved areas; while the list is empty it stays null, so
     * the next tap tries to load again.
     */
    private PopupWindow popupWindow;
    /** 只有 86 校验 11 位手机号格式，与 MainLoginDialog 相同。 */
    private int areaCode = 86;

    public ForgetPwdDialog(Context context) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_forget_pwd"));
        setView(ResourceHelper.getStringById(mContext, "ssc_forget_pwd"), false, true);
        ll_edit = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_edit"));
        et_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_phone"));
        et_vcode = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_vcode"));
        tv_acode = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_area_code"));
        tv_vcode = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_vcode"));
        tv_vcode.setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_confirm")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_area_code")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                selectAreaCode();
            }
        });
    }

    private void selectAreaCode() {
        if (popupWindow == null) {
            final List<String> areas = new ArrayList<>();
            try {
                // The saved value is parsed as a JSON array of strings; a missing or malformed
                // value leaves the list empty.
                JSONArray array = new JSONArray(SDKUtils.getSP(mContext, "areas", ""));
                for (int i = 0; i < array.length(); i++) {
                    areas.add(array.getString(i));
                }
            } catch (Exception e) {
                // 没有保存区号时列表为空
            }
            // An empty area list shows a tip and never builds the popup.
            if (areas.size() == 0) {
                SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_area_select_tip"), false, true);
                return;
            }
            ListView listView = new ListView(mContext);
            listView.setDivider(new ColorDrawable(Color.parseColor("#EEEEEE")));
            listView.setDividerHeight(1);
            listView.setAdapter(new AreaListAdapter(mContext, areas));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    popupWindow.dismiss();
                    // For an entry "Name+86", split gives ["Name", "86"], so areaCode becomes 86
                    // and the label shows "+86".
                    areaCode = Integer.parseInt(areas.get(position).split("\\+")[1]);
                    tv_acode.setText("+" + areaCode);
                }
            });
            // Fixed size of 280 by 150 dp, converted to pixels for the current density.
            popupWindow = new PopupWindow(listView, SDKUtils.dip2px(mContext, 280), SDKUtils.dip2px(mContext, 150));
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            popupWindow.setClippingEnabled(false);
        }
        // A y offset of minus the measured height lays the popup over ll_edit, starting at its top
        // edge, instead of below it.
        popupWindow.showAsDropDown(ll_edit, 0, -ll_edit.getMeasuredHeight());
    }

    @Override
    public void onClick(View v) {
        hideSoftInput();
        // 手机号校验与 MainLoginDialog 相同：不能为空，区号 86 时须为 1 开头的 11 位数字
        String phone = et_phone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_phone"), false, true);
            return;
        }
        // The pattern means a 1 followed by ten more digits, 11 in total: "13800000000" passes and
        // "1380000000" fails. Other area codes only need a non-empty number.
        if (areaCode == 86 && !Pattern.compile("^[1][0123456789]\\d{9}$").matcher(phone).matches()) {
            SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_phone_error"), false, true);
            return;
        }
        // The phone is validated before this branch, so sending a code and confirming both need a
        // valid number.
        if (v == tv_vcode) {
            // Disabled before the request, so repeated taps cannot send several codes; it is
            // re-enabled on failure or when the countdown ends.
            tv_vcode.setEnabled(false);
            UserAction.sendVCode(mContext, 3, areaCode, phone, new HttpListener() {
                @Override
                public void onResponse(JSONObject data) {
                    SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_send_success"), false, true);
                    // 60 seconds with 1-second ticks; integer division shows, for example, 59500
                    // ms remaining as "59s".
                    new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            tv_vcode.setText(millisUntilFinished / 1000 + "s");
                        }

                        @Override
                        public void onFinish() {
                            tv_vcode.setEnabled(true);
                            tv_vcode.setText(ResourceHelper.getStringById(mContext, "ssc_send_again"));
                        }
                    }.start();
                }

                @Override
                public void onFailed(int code, String msg) {
                    SSToast.showToast(mContext, msg, false, true);
                    // A failed send re-enables the button at once, with no countdown.
                    tv_vcode.setEnabled(true);
                }
            });
            // Returning here keeps a code request from also submitting the form.
            return;
        }
        String code = et_vcode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_num"), false, true);
            return;
        }
        // The code is required only for confirming, after the phone has passed validation.
        UserAction.query(mContext, areaCode, phone, code, new HttpListener() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                // 登录成功：关闭本对话框和其下仍打开的登录对话框
                for (BaseDialog dialog : new ArrayList<>(LoginController.getInstance().getDialogs())) {
                    // Each dismiss removes the dialog from the controller's list, which is why the
                    // loop walks a copy.
                    dialog.dismiss();
                }
                // Called after the dialogs are closed, so the login-success handling runs with no
                // account dialog left open.
                LoginController.getInstance().loginSuccess((Activity) mContext, json);
            }

            @Override
            public void onFailed(int code, String msg) {
                // Failure leaves the form open; an anti-addiction refusal gets a long toast.
                SSToast.showToast(mContext, msg, code == UserAction.CODE_ANTI_LOGIN, true);
            }
        });
    }
}
