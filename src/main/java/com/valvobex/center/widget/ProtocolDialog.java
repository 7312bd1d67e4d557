/*
 * Shows a terms page in a WebView, with a thin progress line and agree and deny buttons that each
 * close the dialog and report to a ReadCallBack. The constructor configures the WebView before
 * loading the given URL. show() sizes the window and the content area by screen orientation once
 * the dialog is visible. dismiss() tears the WebView down and drops the reference.
 */
package com.valvobex.center.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

public class ProtocolDialog extends BaseDialog {
    private WebView mWebView;
    private LineProgressBar linePB;

    /**
     * Both methods run only after dismiss(), so the WebView has already been destroyed when they
     * are called.
     */
    public interface ReadCallBack {
        void agree();
        void denial();
    }

    public ProtocolDialog(Context context, String url, final ReadCallBack callBack) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_user_protocol"));

        mWebView = findViewById(ResourceHelper.getIdByName(mContext, "id", "proto_webview"));
        linePB = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssp_web_dia_lpb"));
        // The progress line starts at zero in the main color. The page callbacks below recolor it
        // as loading starts and ends.
        linePB.setColor(ResourceHelper.getColorById(mContext, "ssc_main_color"));
        linePB.setProgress(0f);

        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_denial")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismiss runs before the callback, so any new dialog the callback opens comes
                // after this one has closed.
                dismiss();
                callBack.denial();
            }

        });

        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_agree")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                callBack.agree();
            }

        });

        // 加载数据
        initWebView();
        // Loading happens only after initWebView, so both clients are attached before the first
        // page event arrives.
        mWebView.loadUrl(url);

    }

    @Override
    public void show() {
        // The window attributes are changed after super.show() and written back with setAttributes
        // below.
        super.show();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        View rl_content = findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_content"));
        ViewGroup.LayoutParams params = rl_content.getLayoutParams();
        // Portrait uses a 326 by 422 dp window and landscape a 422 by 322 dp one. In both, the
        // content area is 102 dp shorter than the window (422 − 320 and 322 − 220).
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.width = SDKUtils.dip2px(mContext, 326);
            lp.height = SDKUtils.dip2px(mContext, 422);
            params.height = SDKUtils.dip2px(mContext, 320);
        }
        else {
            lp.width = SDKUtils.dip2px(mContext, 422);
            lp.height = SDKUtils.dip2px(mContext, 322);
            params.height = SDKUtils.dip2px(mContext, 220);
        }
        getWindow().setAttributes(lp);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        //优先加载
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setJavaScriptEnabled(true); // 浏览器支持JS，部分网页功能要JS支持
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");//设置网页使用的WEB编码格式
        mWebView.getSettings().setSupportZoom(false);// 设置浏览器是否支持缩放 true表示支持缩放
        mWebView.getSettings().setBuiltInZoomControls(false);// 缩放放大控件，其实就是页面右下角那两个图片
        mWebView.getSettings().setDisplayZoomControls(false);
        // 是否使用viewport
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setVerticalScrollBarEnabled(false);
        //不使用缓存
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 允许https和http混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from API 21 (Lollipop), so older devices skip this
            // call.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        //文件权限控制，禁止网页读取本地和相对路径中的文件资源
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        //取消过度滚动效果
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // 设置WebViewClient
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                linePB.setColor(ResourceHelper.getColorById(mContext, "ssc_main_color"));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Turning the line transparent hides it once loading ends, without changing its
                // progress value.
                linePB.setColor(Color.TRANSPARENT);
                // The WebView is made visible here, when the page finishes.
                mWebView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }

        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // WebChromeClient reports progress from 0 to 100, and the line receives that value
                // unchanged.
                linePB.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The null check lets dismiss run a second time without touching a destroyed WebView.
        if (mWebView != null) {
            // The teardown loads a blank page, stops loading and detaches both clients. It then
            // removes the WebView from its parent before destroy(), so a detached view is
            // destroyed.
            mWebView.loadUrl("about:blank");
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.setTag(null);
            mWebView.clearHistory();
            mWebView.clearFormData();
            mWebView.clearCache(true);
            mWebView.destroy();
            mWebView = null;
        }
    }

}
