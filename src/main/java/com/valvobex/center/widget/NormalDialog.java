/*
 * Two-button message dialog built on BaseDialog's button handling. After construction it can be
 * chained through configPwd to show the current user's generated account name and password below
 * the message.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.LoginController;
import com.valvobex.utils.ResourceHelper;

/**
 * 提示对话框：一段消息和左右两个按钮。点击按钮先关闭对话框，再执行对应的监听（可为 null）。
 */
public class NormalDialog extends BaseDialog {

    public NormalDialog(Context context, String msg, String leftText, View.OnClickListener left,
                        String rightText, View.OnClickListener right) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_normal_dialog"));
        ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_msg"))).setText(msg);
        initButton("btn_left", leftText, left);
        initButton("btn_right", rightText, right);
    }

    /**
     * show 为 true 时在消息下方显示当前用户的账号和密码（游客生成的账号）。
     */
    public NormalDialog configPwd(boolean show) {
        // Reads the user at call time, so it must be called after LoginController has a current
        // user; otherwise the account line stays hidden.
        UserBean user = LoginController.getInstance().getCurrUser();
        if (show && user != null) {
            TextView tvAccount = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_account_pwd"));
            tvAccount.setText(String.format(ResourceHelper.getStringById(mContext, "ssc_account_pwd"),
                    user.getUName(), user.getPwd()));
            tvAccount.setVisibility(View.VISIBLE);
        }
        // Returns the same dialog so the call can be chained before show().
        return this;
    }
}
