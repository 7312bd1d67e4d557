/*
 * Shows the saved accounts that are read from DBHelper, one inflated row each, inside a dialog
 * that cannot be cancelled. Tapping a row logs in with that account's token through UserAction and
 * hands the result to LoginController. The delete icon removes the account from the database, from
 * the list and from the view. When no accounts are left, or when "other account" is tapped, this
 * dialog gives way to a MainLoginDialog. Because show() checks the list first, an empty list never
 * displays this dialog at all.
 */
package com.valvobex.center.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.http.HttpListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已保存账号列表：点选一个账号用它的 token 登录，点删除移除该账号，"其他账号" 打开登录对话框。
 * 没有已保存的账号时直接打开登录对话框。context 须为 Activity。
 */
public class AccountsDialog extends BaseDialog {
    /**
     * Loaded once in the constructor; delete taps change it in place, and show() reads it to
     * decide whether to display anything.
     */
    private final List<UserBean> users;
    private LinearLayout ll_accounts;

    public AccountsDialog(Context context) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_accounts"));
        setView(ResourceHelper.getStringById(mContext, "ssc_accounts_title"), false, false);
        // 只能选择账号或改用其他账号登录
        setCancelable(false);
        // The content view must be set before setView and before findViewById, because both look
        // up ids inside the ssc_accounts layout.
        users = DBHelper.getInstance().getAllUsers();
        ll_accounts = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_accounts"));
        if (users != null) {
            for (UserBean user : users) {
                addItem(user);
            }
        }
        findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_other_account")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is dismissed before the login dialog opens, so only one of the two
                // stays registered with LoginController.
                dismiss();
                new MainLoginDialog(mContext, true, false).show();
            }
        });
    }

    private void addItem(final UserBean user) {
        final View item = LayoutInflater.from(mContext).inflate(ResourceHelper.getIdByName(mContext, "layout", "ssc_account_item"), ll_accounts, false);
        ((TextView) item.findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_account_name")))
                .setText(TextUtils.isEmpty(user.getPhoneNum()) ? user.getUName() : user.getPhoneNum());
        // A row's label is the bound phone number, or the username when no phone is bound.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open while the request runs and closes only on success, or on a
                // token error that switches to the login dialog.
                UserAction.token(mContext, user.getToken(), new HttpListener() {
                    @Override
                    public void onResponse(JSONObject json) throws JSONException {
                        dismiss();
                        LoginController.getInstance().loginSuccess((Activity) mContext, json);
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        // Every failure shows a toast, and an anti-addiction refusal shows it
                        // longer. Failures other than a token error leave the list open for
                        // another choice.
                        SSToast.showToast(mContext, msg, code == UserAction.CODE_ANTI_LOGIN, true);
                        // token 失效时改用密码登录
                        if (code == UserAction.CODE_TOKEN_ERROR) {
                            // The token-error path opens MainLoginDialog with (true, true), while
                            // "other account" opens it with (true, false).
                            dismiss();
                            new MainLoginDialog(mContext, true, true).show();
                        }
                    }
                });
            }
        });
        item.findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_delete")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DBHelper.getInstance().deleteUser(user);
                // UserBean does not override equals, so remove matches by reference; this works
                // because user is the same object taken from users.
                users.remove(user);
                ll_accounts.removeView(item);
                // Deleting the last account switches to the login dialog with (false, false), the
                // same arguments show() uses for an empty list.
                if (users.isEmpty()) {
                    dismiss();
                    new MainLoginDialog(mContext, false, false).show();
                }
            }
        });
        ll_accounts.addView(item);
    }

    @Override
    public void show() {
        // Skipping super.show() means this dialog is never registered in LoginController's list
        // when it has nothing to show.
        if (users == null || users.isEmpty()) {
            new MainLoginDialog(mContext, false, false).show();
            return;
        }
        super.show();
    }
}
