/*
 * Full-screen web notice that loads the given URL with JavaScript enabled and closes from its
 * close icon.
 */
package com.valvobex.center.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvobex.utils.ResourceHelper;

/**
 * 首次登录公告：网页显示 url，右上角关闭。
 */
public class FirstWebDialog extends BaseDialog {
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    public FirstWebDialog(Context context, String url) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_first_web"));
        mWebView = findViewById(ResourceHelper.getIdByName(mContext, "id", "wv_first"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(url);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_first_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The WebView is destroyed and cleared after the first dismiss, so later dismiss calls
        // skip it and never touch a destroyed view.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }
}
