/*
 * One-button notice dialog that shows a tips text. It uses the base dialog's button handling, so
 * the dialog is always dismissed before the listener runs.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valvobex.utils.ResourceHelper;

/**
 * 防沉迷提示：一段提示和一个按钮。点击按钮先关闭对话框，再执行监听（可为 null）。
 */
public class AntiTipsDialog extends BaseDialog {

    public AntiTipsDialog(Context context, String tips, String buttonText, View.OnClickListener listener) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_anti_tips"));
        ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_tips"))).setText(tips);
        // The text and click handling both go through initButton, so this button gets the shared
        // dismiss-then-listener order.
        initButton("btn_ok", buttonText, listener);
    }
}
