/*
 * Minimal AlertDialog with a message and one positive button, built through the nested Builder
 * because the constructor is private. Setters store values and return the builder for chaining;
 * create copies them onto a new dialog, which the caller must still show.
 */
package com.valvobex.psdk.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 只有一个按钮的提示框
 */
public class CustomAlertDialog extends AlertDialog {

    private CustomAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private String mMsg;
        private String mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;

        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder setMsg(String msg) {
            this.mMsg = msg;
            return this;
        }

        // listener 可为空，点击后对话框总会关闭
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.mPositiveText = text;
            this.mPositiveListener = listener;
            return this;
        }

        /**
         * Each call builds a fresh dialog from the current values, and any field never set is
         * passed on as null.
         */
        public CustomAlertDialog create() {
            CustomAlertDialog dialog = new CustomAlertDialog(mContext);
            dialog.setMessage(mMsg);
            dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            return dialog;
        }
    }
}
