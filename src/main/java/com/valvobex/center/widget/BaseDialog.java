/*
 * Base for all account-center dialogs: it applies the ssc_dialog style and keeps LoginController's
 * dialog list in step with what is showing. show() adds the dialog once, dismiss() removes it, and
 * dismissNotRemove() closes it while leaving the list untouched, so that code looping over the
 * list can close every dialog. Subclasses set their own layout, then optionally fill the shared
 * title bar and buttons.
 */
package com.valvobex.center.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvobex.center.controller.LoginController;
import com.valvobex.utils.ResourceHelper;

/**
 * 账号中心对话框的基类：无标题的对话框主题，显示期间登记在 LoginController 的对话框列表里，
 * 以便登录、登出时统一关闭。
 */
public class BaseDialog extends Dialog {
    /**
     * The context the dialog was built with, kept for resource lookups and system services;
     * several subclasses cast it to Activity.
     */
    protected Context mContext;

    /** 子类自行 setContentView。 */
    public BaseDialog(Context context) {
        // The theme id is resolved by name at run time, so the ssc_dialog style must exist in the
        // host's resources.
        super(context, ResourceHelper.getIdByName(context, "style", "ssc_dialog"));
        mContext = context;
    }

    /** 加载中对话框：只有一个转圈的进度条。 */
    public BaseDialog(Context context, boolean cancelable) {
        this(context);
        setCancelable(cancelable);
        // The loading variant sets its own content, so a subclass must not call setView on it;
        // that method needs title-bar ids that a bare ProgressBar lacks.
        setContentView(new ProgressBar(context));
    }

    /**
     * 填充标题栏（ssc_title_bar）：标题文字，左右按钮是否显示；两个按钮默认都关闭对话框，
     * 子类可再设置自己的点击事件。
     */
    public void setView(String title, boolean showLeft, boolean showRight) {
        ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_name"))).setText(title);
        // One shared listener for both title buttons; subclasses can replace it afterwards with
        // their own.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        ImageView left = findViewById(ResourceHelper.getIdByName(mContext, "id", "title_left"));
        // INVISIBLE rather than GONE, so a hidden button keeps its layout space.
        left.setVisibility(showLeft ? View.VISIBLE : View.INVISIBLE);
        left.setOnClickListener(close);
        ImageView right = findViewById(ResourceHelper.getIdByName(mContext, "id", "title_right"));
        right.setVisibility(showRight ? View.VISIBLE : View.INVISIBLE);
        right.setOnClickListener(close);
    }

    /** 按钮 id 的文字设为 text；点击先关闭对话框，再执行 listener（可为 null）。 */
    protected void initButton(String id, String text, final View.OnClickListener listener) {
        Button button = findViewById(ResourceHelper.getIdByName(mContext, "id", id));
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The contains check stops repeated show() calls from adding the same dialog twice.
        if (!LoginController.getInstance().getDialogs().contains(this)) {
            LoginController.getInstance().getDialogs().add(this);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after super.dismiss(), so even a dialog that was never shown is removed from the
        // list without error.
        LoginController.getInstance().getDialogs().remove(this);
    }

    /** 只关闭，不从列表移除：供 LoginController 遍历列表时调用。 */
    public void dismissNotRemove() {
        super.dismiss();
    }

    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both checks guard against a missing service or a dialog without a window; when either is
        // missing the call does nothing.
        if (imm != null && getWindow() != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
