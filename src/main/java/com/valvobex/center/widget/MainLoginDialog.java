/*
 * A login dialog that offers two forms: phone number plus SMS code, and account name plus
 * password. A third button runs either guest login or one-key login. The constructor builds the
 * views and creates every click listener in initListener, then setPwdLogin picks the starting
 * form. isPwdLogin decides which fields the login button reads, and areaCode, picked from a popup
 * list built from stored preferences, goes with both code requests and SMS logins. Each login
 * request needs the agreement box ticked first; on success the dialog dismisses itself and passes
 * the response JSON to LoginController.
 */
package com.valvobex.center.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvobex.center.SSCenter;
import com.valvobex.center.adapter.AreaListAdapter;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.ThirdLoginController;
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
 * 模块：主账户登录页面
 */
public class MainLoginDialog extends BaseDialog {
    /**
     * ll_code_login holds the SMS-code form and ll_pwd_login the password form; setPwdLogin shows
     * exactly one of them, and the area-code popup is anchored on ll_code_login.
     */
    private LinearLayout ll_code_login, ll_pwd_login;
    private ImageView iv_clear_phone, iv_clear_name, iv_show_pwd, title_left;
    private EditText et_phone, et_vcode, et_name, et_pwd;
    private Button btn_login;
    private TextView tv_acode, tv_vcode, tv_left, tv_right, tv_other_bt;
    private CheckBox prCheckBox;//协议
    private boolean showPwd = false;//默认隐藏密码
    private boolean isPwdLogin = false;//默认是验证码登录
    private PopupWindow popupWindow;
    /**
     * Dialing code sent with code requests and SMS logins. It starts at 86, the only code for
     * which the phone format is checked, and is replaced when an entry is picked in the area
     * popup.
     */
    private int areaCode = 86;
    /**
     * Read once in the constructor, so a later change to the SSCenter setting does not change
     * which login the third button runs while this dialog is open.
     */
    private final boolean visitorOn;
    /**
     * Static, so the one-second guard on guest login covers every instance of this dialog in the
     * process, not just this one.
     */
    private static long lastClick;//上次点击时间

    /**
     * isNextOpen goes to setView and initView, and isPwdOpen picks the starting form.
     * setCancelable(false) means the back key does not close the dialog, so it is left through a
     * login or the title_left back button.
     */
    public MainLoginDialog(Context context, boolean isNextOpen, boolean isPwdOpen) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_main_login"));
        setView(ResourceHelper.getStringById(mContext, "ssc_register_title"), isNextOpen, false);
        setCancelable(false);
        // Must be set before initView, because initVisitor at the end of initView reads it to
        // decide the third button's label and visibility.
        visitorOn = SSCenter.getInstance().isVisitorOn();
        initView(isNextOpen);
        // Runs after initView because it attaches phone_login or pwd_login to tv_left, and those
        // fields stay null until initListener has run.
        setPwdLogin(isPwdOpen);
    }

    private void initView(boolean isNextOpen) {
        ll_code_login = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_code_login"));
        ll_pwd_login = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_pwd_login"));
        tv_acode = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_area_code"));
        tv_vcode = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_vcode"));
        tv_left = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_left"));
        tv_right = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_right"));
        tv_other_bt = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_other_bt"));

        // A missing preference reads as empty and leaves the button as the layout defines it;
        // initVisitor may still make it visible afterwards.
        String authKey = SDKUtils.getSP(mContext, "aliPhoneAuthKey", "");
        if (!TextUtils.isEmpty(authKey)) {//已配置阿里一键登录时显示按钮
            tv_other_bt.setVisibility(View.VISIBLE);
        }

        iv_show_pwd = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_show_pwd"));
        title_left = findViewById(ResourceHelper.getIdByName(mContext, "id", "title_left"));
        et_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_phone"));
        et_vcode = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_vcode"));

        et_name = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_name"));
        // Prefills the account field with the last login user's phone number when it is non-empty,
        // otherwise with the user name.
        UserBean user = DBHelper.getInstance().getLastLoginUser();
        if (user != null) {
            String showName = !user.getPhoneNum().equals("") ? user.getPhoneNum() : user.getUName();
            et_name.setText(showName);
        }
        et_pwd = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_pwd"));

        btn_login = findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_login"));
        iv_clear_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_clear_phone"));
        iv_clear_name = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_clear_name"));
        prCheckBox = findViewById(ResourceHelper.getIdByName(mContext, "id", "check_protocol"));
        // The agreement starts unticked on every open; it becomes ticked by tapping the box or by
        // agreeing in ProtocolDialog, and a denial there unticks it again.
        prCheckBox.setChecked(false);
        View tv_pr = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_check_pr"));
        tv_pr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ProtocolDialog(mContext, SSCenter.getInstance().getProtocolUrl(), new ProtocolDialog.ReadCallBack() {
                    @Override
                    public void agree() {
                        prCheckBox.setChecked(true);
                    }

                    @Override
                    public void denial() {
                        prCheckBox.setChecked(false);
                    }
                }).show();
            }
        });

        // Must run before the setOnClickListener calls below, since it assigns the listener fields
        // they pass; before it runs they are null.
        initListener();
        title_left.setOnClickListener(back);
        iv_clear_phone.setOnClickListener(clear_phone);
        iv_clear_name.setOnClickListener(clear_name);
        tv_vcode.setOnClickListener(send_code);
        iv_show_pwd.setOnClickListener(show_pwd);
        tv_right.setOnClickListener(forget_pwd);
        btn_login.setOnClickListener(login);
        initVisitor();
    }

    private void initListener() {
        // Going back replaces this dialog with the accounts dialog rather than only closing it.
        back = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                new AccountsDialog(mContext).show();
            }
        };

        findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_area_code")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                selectAreaCode();
            }
        });

        // Each watcher shows its clear icon only while its field holds text; the clear buttons
        // call setText(""), which triggers the watcher again and hides the icon.
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(et_phone.getText())) {
                    iv_clear_phone.setVisibility(View.GONE);
                } else {
                    iv_clear_phone.setVisibility(View.VISIBLE);
                }
            }
        });

        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(et_name.getText())) {
                    iv_clear_name.setVisibility(View.GONE);
                } else {
                    iv_clear_name.setVisibility(View.VISIBLE);
                }
            }
        });

        clear_name = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_name.setText("");
            }
        };

        clear_phone = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_phone.setText("");
            }
        };

        send_code = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Eleven digits starting with 1: "13812345678" is 1, 3, then nine digits and
                // matches, while the ten-digit "1381234567" fails. The pattern is only applied
                // when areaCode is 86; other codes need only a non-empty number.
                Pattern p = Pattern.compile("^[1][0123456789]\\d{9}$");
                String phone = et_phone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_phone"), false, true);
                    return;
                }
                if (areaCode == 86 && !p.matcher(phone).matches()) {
                    SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_phone_error"), false, true);
                    return;
                }
                // Disabled before the request so repeated taps cannot send more codes; it is
                // enabled again on failure or when the countdown ends.
                tv_vcode.setEnabled(false);
                UserAction.sendVCode(mContext, 1, areaCode, phone, new HttpListener() {
                    @Override
                    public void onResponse(JSONObject json) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_send_success"), false, true);
                        // Counts 60000 ms in 1000 ms ticks, showing whole seconds by integer
                        // division, so 59400 ms left shows as "59s". onFinish restores the button
                        // and the resend text.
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
                        tv_vcode.setEnabled(true);
                    }
                });
            }
        };
        show_pwd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between masked and visible text, keeping TYPE_CLASS_TEXT in both;
                // setSelection puts the cursor back after the last character once the input type
                // changes.
                if (showPwd) {
                    showPwd = false;
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_pwd.setSelection(et_pwd.length());
                    iv_show_pwd.setImageResource(ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_hide_pwd"));
                } else {
                    showPwd = true;
                    et_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    et_pwd.setSelection(et_pwd.length());
                    iv_show_pwd.setImageResource(ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_show_pwd"));
                }
            }
        };

        login = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                // isPwdLogin picks which fields are read. In password mode the name is trimmed but
                // the password is not, so spaces count toward the six-character minimum. Checks
                // run in order (empty, name length, password length, agreement) and the first that
                // fails shows a toast and stops.
                if (isPwdLogin) {
                    String userName = et_name.getText().toString().trim();
                    String userPwd = et_pwd.getText().toString();
                    if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPwd)) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_uname_null"), false, true);
                        return;
                    }
                    if (userName.length() < 6) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_uname_short"), false, true);
                        return;
                    }
                    if (userPwd.length() < 6) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_pwd_short"), false, true);
                        return;
                    }

                    if (prCheckBox != null && !prCheckBox.isChecked()) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_tip_protocol"), false, true);
                        return;
                    }

                    // On success the dialog is dismissed before LoginController gets the JSON; the
                    // context is cast to Activity, so the dialog must be built with an Activity
                    // context. CODE_ANTI_LOGIN failures pass true as the third toast argument,
                    // other codes pass false.
                    UserAction.login(mContext, userName, userPwd, new HttpListener() {
                        @Override
                        public void onResponse(JSONObject json) throws JSONException {
                            dismiss();
                            LoginController.getInstance().loginSuccess((Activity) mContext, json);
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            if (code == UserAction.CODE_ANTI_LOGIN) {
                                SSToast.showToast(mContext, msg, true, true);
                            } else {
                                SSToast.showToast(mContext, msg, false, true);
                            }
                        }
                    });
                } else {
                    // The SMS branch only checks that phone and code are non-empty; the number
                    // format is checked only when a code is requested. areaCode goes with the
                    // request.
                    String userPhone = et_phone.getText().toString().trim();
                    String code = et_vcode.getText().toString().trim();
                    if (TextUtils.isEmpty(userPhone)) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_phone"), false, true);
                        return;
                    }
                    if (TextUtils.isEmpty(code)) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_num"), false, true);
                        return;
                    }

                    if (prCheckBox != null && !prCheckBox.isChecked()) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_tip_protocol"), false, true);
                        return;
                    }
                    UserAction.smsLogin(mContext, areaCode, userPhone, code, new HttpListener() {
                        @Override
                        public void onResponse(JSONObject json) throws JSONException {

                            dismiss();
                            LoginController.getInstance().loginSuccess((Activity) mContext, json);

                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            if (code == UserAction.CODE_ANTI_LOGIN) {
                                SSToast.showToast(mContext, msg, true, true);
                            } else {
                                SSToast.showToast(mContext, msg, false, true);
                            }
                        }
                    });
                }
            }
        };

        forget_pwd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                new ForgetPwdDialog(mContext).show();
            }
        };

        // setPwdLogin attaches one of these two listeners to tv_left, swapping them on each switch
        // so the link always leads to the other form.
        pwd_login = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                setPwdLogin(true);
            }
        };
        phone_login = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                setPwdLogin(false);
            }
        };

        // With visitorOn set and ThirdLoginController.checkRet false this runs guest login,
        // otherwise one-key login. Only the guest path checks the agreement box here.
        tv_other_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput();
                if (visitorOn && !ThirdLoginController.checkRet) {//ThirdLoginController.checkRet=false时走游戏游客登录
                    //协议勾选
                    if (prCheckBox != null && !prCheckBox.isChecked()) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_tip_protocol"), false, true);
                        return;
                    }
                    // A stored visitor logs in by its token. If the server answers
                    // CODE_TOKEN_ERROR, the form switches to password login after the toast.
                    UserBean visitor = DBHelper.getInstance().getVisitor();
                    if (visitor != null) {//本地有游客账号
                        UserAction.token(mContext, visitor.getToken(), new HttpListener() {
                            @Override
                            public void onResponse(JSONObject json) throws JSONException {
                                dismiss();
                                LoginController.getInstance().loginSuccess((Activity) mContext, json);
                            }

                            @Override
                            public void onFailed(int code, String msg) {
                                if (code == UserAction.CODE_ANTI_LOGIN) {
                                    SSToast.showToast(mContext, msg, true, true);
                                } else {
                                    SSToast.showToast(mContext, msg, false, true);
                                }
                                if (code == UserAction.CODE_TOKEN_ERROR) {
                                    setPwdLogin(true);
                                }
                            }
                        });
                    } else {//本地没有游客账号
                        // With no stored visitor, guest login is rate-limited to one call per
                        // second: lastClick starts at 0 so the first tap passes, and a tap at
                        // 10500 ms after one at 10000 ms is ignored because 500 is under 1000.
                        long now = System.currentTimeMillis();
                        if (now - lastClick >= 1000) {
                            lastClick = now;
                            LoginController.getInstance().guestLogin(mContext, MainLoginDialog.this);
                        }
                    }
                } else {
                    ThirdLoginController.loginByOneKey((Activity) mContext, MainLoginDialog.this);
                }
            }
        });
    }

    /**
     * Shows the third button whenever visitors are on, and gives it the visitor label only when
     * checkRet is false, matching the branch the click handler takes; otherwise the button keeps
     * its layout text.
     */
    private void initVisitor() {
        if (visitorOn) {
            tv_other_bt.setVisibility(View.VISIBLE);
            if (!ThirdLoginController.checkRet) {
                tv_other_bt.setText(ResourceHelper.getStringById(mContext, "ssc_visitor_login"));
            }
        }
    }

    private void selectAreaCode() {
        // The popup is built on the first open that finds areas and is reused after that, so later
        // opens do not re-read the stored list. The negative y offset of the anchor's measured
        // height puts the popup's top level with the top of ll_code_login, covering it rather than
        // dropping below.
        if (popupWindow != null) {
            popupWindow.showAsDropDown(ll_code_login, 0, -ll_code_login.getMeasuredHeight());
        } else {
            final List<String> areas = new ArrayList<>();
            try {
                // The "areas" preference holds a JSON array of strings. A missing or malformed
                // value is caught and leaves the list empty, which shows a toast and returns
                // without building the popup, so the next tap tries again.
                JSONArray array = new JSONArray(SDKUtils.getSP(mContext, "areas", ""));
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        areas.add(array.getString(i));
                    }
                }
            } catch (Exception e) {
            }
            if (areas.size() == 0) {
                SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_area_select_tip"), false, true);
                return;
            }
            AreaListAdapter adapter = new AreaListAdapter(mContext, areas);
            ListView listView = new ListView(mContext);
            listView.setDivider(new ColorDrawable(Color.parseColor("#EEEEEE")));
            listView.setDividerHeight(1);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    popupWindow.dismiss();
                    // The part after the first "+" becomes the code: "Name+86" splits into "Name"
                    // and "86", giving areaCode 86 and the label "+86".
                    String[] parts = areas.get(position).split("\\+");
                    areaCode = Integer.parseInt(parts[1]);
                    tv_acode.setText("+" + areaCode);
                }
            });
            // The popup is 280 dp wide and 160 dp tall, or 190 dp when the third button is
            // visible; both sizes are converted to pixels by dip2px.
            int height = 160;
            if (tv_other_bt.getVisibility() == View.VISIBLE) {
                height = 190;
            }
            popupWindow = new PopupWindow(listView, SDKUtils.dip2px(mContext, 280), SDKUtils.dip2px(mContext, height));
            // Focusable and outside-touchable with a background set, so a tap outside dismisses
            // the popup; disabling clipping lets it extend past the window's edge.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            popupWindow.setClippingEnabled(false);
            popupWindow.showAsDropDown(ll_code_login, 0, -ll_code_login.getMeasuredHeight());
        }
    }

    /**
     * Assigned in initListener and null before it runs; initView and setPwdLogin attach them to
     * views.
     */
    private View.OnClickListener clear_name, clear_phone, send_code, show_pwd, login, back, forget_pwd, pwd_login, phone_login;

    /**
     * Records the mode that the login button reads, then swaps the title, the visible form and the
     * tv_left link. tv_right, which opens forgot-password, is shown only in password mode.
     */
    private void setPwdLogin(boolean pwdLogin) {
        isPwdLogin = pwdLogin;
        if (pwdLogin) {
            //登录密码页面
            ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_name"))).setText(ResourceHelper.getStringById(mContext, "ssc_login_title"));
            ll_code_login.setVisibility(View.GONE);
            ll_pwd_login.setVisibility(View.VISIBLE);
            tv_right.setVisibility(View.VISIBLE);
            tv_right.setText(ResourceHelper.getStringById(mContext, "ssc_forget_pwd"));
            tv_left.setText(ResourceHelper.getStringById(mContext, "ssc_login_phone"));
            tv_left.setOnClickListener(phone_login);
        } else {
            //验证码登录页面-注册/登录
            ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_name"))).setText(ResourceHelper.getStringById(mContext, "ssc_register_title"));
            ll_pwd_login.setVisibility(View.GONE);
            ll_code_login.setVisibility(View.VISIBLE);
            tv_right.setVisibility(View.GONE);
            tv_left.setText(ResourceHelper.getStringById(mContext, "ssc_login_pwd"));
            tv_left.setOnClickListener(pwd_login);
        }
    }
}
