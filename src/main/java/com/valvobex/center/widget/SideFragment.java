/*
 * Shows a dialog fragment that hosts a RoundWebView. The WebView loads a URL passed to show() or
 * kept in the arguments. In portrait the dialog slides up from the bottom at 70% of the screen
 * height; in landscape it comes in from the left at full height. Page scripts reach native code
 * through ObjectJS, registered as "android". It opens account or customer-service pages in
 * WebActivity, opens settings, copies a WeChat official-account name, reads the clipboard or opens
 * a browser. A main-frame load failure swaps the web area for a tips panel with a reload button
 * and QQ and WeChat contacts. The isShow flag, set in show and cleared in onDismiss, blocks
 * showing the dialog twice.
 */
package com.valvobex.center.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

import org.json.JSONObject;

public class SideFragment extends DialogFragment {

    private static final String TAG = "SideFragment";

    /**
     * Either onAttach overload stores the host, so it is set before onCreate reads resources and
     * preferences through it.
     */
    protected Activity mActivity;

    private boolean isShow;
    private RoundWebView webView;
    private ProgressBar pb_loading;
    private LinearLayout ll_tips;
    private RelativeLayout rl_web;
    /**
     * tempUrl is the page the reload button loads. It starts from the arguments or from show() and
     * is replaced by each URL the WebView navigates to.
     */
    private String tempUrl, accountUrl, customerUrl, wxOfficeNo;
    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here in onCreate, before the dialog is created, for STYLE_NO_TITLE
        // and the ssc_dialog_frag theme to apply.
        setStyle(STYLE_NO_TITLE, ResourceHelper.getIdByName(mActivity, "style", "ssc_dialog_frag"));
        // getArguments() must be non-null: the fragment has to be created with a Bundle, and
        // show() also writes into it.
        accountUrl = getArguments().getString("accountUrl");
        customerUrl = getArguments().getString("customerUrl");
        tempUrl = getArguments().getString("tempUrl");
        // Falls back to a placeholder name when no account is stored. focusWXOffice replaces the
        // same placeholder text inside its tip strings with this value.
        wxOfficeNo = SDKUtils.getSP(mActivity, "wxOfficeNo", "示例公众号");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        // Removing the decor padding lets the dialog reach the screen edges set by the width and
        // height below.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        View view;
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            attributes.gravity = Gravity.BOTTOM;
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Uses the real display height, which includes the system bars; a 2400-pixel-tall
            // screen gives a 2400 * 7 / 10 = 1680-pixel sheet.
            attributes.height = getRealScreenHeight() * 7 / 10;
            attributes.windowAnimations = ResourceHelper.getIdByName(mActivity, "style", "ssc_bottom_fade");
            view = inflater.inflate(ResourceHelper.getIdByName(mActivity, "layout", "ssc_pop_ver"), container);
        } else {
            // In landscape the dialog is pinned to the top-start edge at full height, with its
            // width taken from the inflated layout.
            attributes.gravity = Gravity.START | Gravity.TOP;
            attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.windowAnimations = ResourceHelper.getIdByName(mActivity, "style", "ssc_left_fade");
            view = inflater.inflate(ResourceHelper.getIdByName(mActivity, "layout", "ssc_pop_hor"), container);
        }
        // The attributes must be written back for the gravity, size and animation changes to take
        // effect.
        window.setAttributes(attributes);
        initView(view);
        return view;
    }

    private void initView(View view) {
        pb_loading = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "pb_loading"));
        // The reload handler hides the tips panel, shows the web area again and clears the cache.
        // It then reloads tempUrl, which is the last URL navigated to rather than necessarily the
        // first. It reads ll_tips, rl_web and webView, which are assigned further down, so it
        // relies on initView having completed before any click.
        view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "bt_reload")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_tips.setVisibility(View.GONE);
                rl_web.setVisibility(View.VISIBLE);
                pb_loading.setVisibility(View.VISIBLE);
                SDKLogger.d(TAG, "webUrl: " + tempUrl);
                webView.clearCache(true);
                webView.loadUrl(tempUrl);
            }
        });

        rl_web = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "rl_web"));
        webView = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "wv_float"));
        // initWebView ends by loading tempUrl, so webView must be found before this call and
        // tempUrl must already be set by onCreate or show.
        initWebView();
        ll_tips = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "ll_tips"));
        TextView tv_qq = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "tv_qq"));
        // The QQ number is read from preferences with a fixed default and captured in a final
        // local, so the click handler uses the value shown.
        final String qq = SDKUtils.getSP(mActivity, "customerQQ", "100000000");
        tv_qq.setText(qq);
        tv_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SDKUtils.qqChat(mActivity, qq);
            }
        });

        TextView tv_wx = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "tv_wx"));
        tv_wx.setText(wxOfficeNo);
        tv_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusWXOffice();
            }
        });

        view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "rl_float_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show(FragmentManager manager, String tempUrl) {
        // A call while the dialog is shown returns without touching the URL, so the page already
        // open keeps its state.
        if (isShow) {
            return;
        }
        // The second parameter is the URL to load, not a fragment tag; DialogFragment is given the
        // fixed TAG instead.
        this.tempUrl = tempUrl;
        // Kept with the arguments too, so a fragment recreated with the activity loads it again.
        getArguments().putString("tempUrl", tempUrl);
        super.show(manager, TAG);
        isShow = true;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The keyboard is hidden before the dialog is torn down, so an input field in the page
        // does not leave it open over the activity.
        hideSoftInput();
        super.onDismiss(dialog);
        // Clearing isShow here lets show() work again. The outside listener therefore runs with
        // the flag already false.
        isShow = false;
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public boolean isShow() {
        return isShow;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: blank the page and stop loading so scripts stop. Drop the clients so no
        // callback reaches this fragment. Detach the view from its parent, since destroy is meant
        // to run after the view leaves the hierarchy. Clear the stored data, then destroy the view
        // and null the field.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeAllViews();
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.setTag(null);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Methods marked JavascriptInterface are called from page scripts on a WebView background
     * thread. Each one therefore posts its work to the UI thread before touching views, dialogs or
     * activities.
     */
    class ObjectJS {

        /**
         * Dispatches a menu action by type code; codes outside 0 to 5 do nothing. The Intent is
         * built for every code, but only codes 1 and 4 start it, after closing this dialog.
         */
        @JavascriptInterface
        public void showItem(final int type) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(mActivity, WebActivity.class);
                    switch (type) {
                        case 0:
                            //剪切板
                            sendClipItem();
                            break;
                        case 1:
                            //账号
                            dismiss();
                            intent.putExtra("url", accountUrl);
                            mActivity.startActivity(intent);
                            break;
                        case 2:
                            //设置
                            dismiss();
                            new SettingDialog(mActivity).show();
                            break;
                        case 3:
                            //关注微信
                            focusWXOffice();
                            break;
                        case 4:
                            //客服
                            dismiss();
                            intent.putExtra("url", customerUrl);
                            mActivity.startActivity(intent);
                            break;
                        // Code 5 answers the page by calling its global callBack function with an
                        // empty string.
                        case 5:
                            //点击关闭
                            webView.loadUrl("javascript:callBack('')");
                            break;
                    }
                }
            });

        }

        /**
         * Only shows a toast built from the ssc_no_wx_appId string resource.
         */
        @JavascriptInterface
        public void shareWx(String giftCode) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SSToast.showToast(mActivity, ResourceHelper.getStringById(mActivity, "ssc_no_wx_appId"), false, true);
                }
            });

        }

        @JavascriptInterface
        public void openUrl(final String url) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any exception from SDKUtils.openBrowser is printed and swallowed, so the
                    // page gets no error back.
                    try {
                        SDKUtils.openBrowser(mActivity, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // Page scripts see ObjectJS as the global object android; for example, android.showItem(2)
        // opens the settings dialog.
        webView.addJavascriptInterface(new ObjectJS(), "android");

        WebSettings settings = webView.getSettings();
        // 启用JavaScript
        settings.setJavaScriptEnabled(true);
        // 设置字符集
        settings.setDefaultTextEncodingName("UTF-8");
        // 提高渲染优先级
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 支持自动加载图片
        settings.setLoadsImagesAutomatically(true);
        // 设置DOM storage API是否可用
        settings.setDomStorageEnabled(true);
        // 是否允许用户对webview进行缩放
        settings.setSupportZoom(false);
        // 缩放控制器
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // 是否使用UserAgent中的wide viewport
        settings.setUseWideViewPort(true);
        // 缩放至屏幕大小
        settings.setLoadWithOverviewMode(true);
        // 单列布局
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 禁止垂直滚动条
        webView.setVerticalScrollBarEnabled(false);
        // WebView内Cache相关的设置
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置Application Caches缓存目录
        settings.setAppCachePath(mActivity.getExternalCacheDir().getPath());
        // 缓存文件的最大尺寸
        settings.setAppCacheMaxSize(20 * 1024 * 1024);
        // 开启 Application Caches 功能
        settings.setAppCacheEnabled(true);
        // 是否允许webview使用数据库存储
        settings.setDatabaseEnabled(true);
        // 不允许混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting exists only from API 21, hence the version check.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        /* ---------------------------------- 安全配置 --------------------------------------- */
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        /* --------------------------------------------------------------------------- */

        //固定文字缩放比例
        settings.setTextZoom(100);
        //开启硬件加速
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The client keeps tempUrl in step with navigation, hands non-web schemes to other apps,
        // and toggles the progress bar and the tips panel.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Recorded before the scheme check, so any URL the page navigates to, web or not,
                // becomes the reload target.
                tempUrl = url;
                // A URL without the http prefix, such as an app scheme, is sent to an ACTION_VIEW
                // intent. Returning true keeps the WebView from loading it itself. If no activity
                // accepts the intent, startActivity throws and a toast is shown instead.
                if (url.startsWith("http") || url.startsWith("https")) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SSToast.showToast(mActivity, "未安装跳转目标程序", false, true);
                    }
                    return true;
                }
            }

            // The request-based overload is the one used from API 24; the string overload keeps
            // the same handling on earlier versions.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                tempUrl = request.getUrl().toString();
                String url = request.getUrl().toString();
                if (url.startsWith("http") || url.startsWith("https")) {
                    return super.shouldOverrideUrlLoading(view, request);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SSToast.showToast(mActivity, "未安装跳转目标程序", false, true);
                    }
                    return true;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                //断网或者网络连接超时等会走这个方法
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (request.isForMainFrame()) {
                        //仅针对主页面的错误
                        view.loadUrl("about:blank");
                        // Only a main-frame failure swaps in the tips panel; a failed image or
                        // script leaves the page as it is. Loading about:blank first replaces the
                        // WebView's built-in error page.
                        rl_web.setVisibility(View.GONE);
                        ll_tips.setVisibility(View.VISIBLE);
                    }
                } else {
                    view.loadUrl("about:blank");
                    rl_web.setVisibility(View.GONE);
                    ll_tips.setVisibility(View.VISIBLE);
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Subresource favicon misses go straight to the base class, so a missing site
                    // icon never triggers the tips panel.
                    if (!request.isForMainFrame() && request.getUrl().getPath()
                            .endsWith("/favicon.ico")) {
                        super.onReceivedHttpError(view, request, errorResponse);
                        return;
                    }
                    int statusCode = errorResponse.getStatusCode();
                    // Only 404 and 500 on the main frame show the tips panel; other statuses such
                    // as 403 or 503 leave the page displayed.
                    if (request.isForMainFrame() && (404 == statusCode || 500 == statusCode)) {
                        //主页面404或者500错误时会走这个方法
                        SDKLogger.d(TAG, "web request error code: " + statusCode);
                        view.loadUrl("about:blank");
                        rl_web.setVisibility(View.GONE);
                        ll_tips.setVisibility(View.VISIBLE);
                    }
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar is shown at every page start, including link navigations, and hidden
                // again in onPageFinished.
                pb_loading.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pb_loading.setVisibility(View.GONE);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }
        });
        webView.loadUrl(tempUrl);
    }

    /**
     * 微信公众号
     */
    private void focusWXOffice() {
        // Takes the ssc_start_wx_tips2 text and copies wxOfficeNo to the clipboard. If any step
        // throws, it falls back to the ssc_start_wx_tips1 text instead. In both cases the
        // placeholder name inside the resource text is replaced by wxOfficeNo.
        String normalTips;
        try {
            normalTips = ResourceHelper.getStringById(mActivity, "ssc_start_wx_tips2").replace("示例公众号", wxOfficeNo);
            ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(null, wxOfficeNo);
            cm.setPrimaryClip(clipData);
        } catch (Exception e) {
            normalTips = ResourceHelper.getStringById(mActivity, "ssc_start_wx_tips1").replace("示例公众号", wxOfficeNo);
        }
        // The cancel button has no handler of its own; the open button launches WeChat through
        // SDKUtils.startWXClient.
        NormalDialog dialog = new NormalDialog(mActivity,
                normalTips, ResourceHelper.getStringById(mActivity, "ssc_cancel"), null,
                ResourceHelper.getStringById(mActivity, "ssc_open"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*打开微信*/
                SDKUtils.startWXClient(mActivity);
            }
        });
        dialog.show();
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Besides hiding the keyboard now, this sets the activity window to keep it hidden when
        // focus returns there.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void sendClipItem() {
        // Starts empty, so a missing clipboard service, an empty clip or a first item without text
        // all send "" to the page. Text is quoted as a JSON string; clipboard text a"b reaches the
        // page as icCallBack("a\"b").
        String clipText = "";
        ClipboardManager myClipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (myClipboard != null) {
            ClipData clipData = myClipboard.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                ClipData.Item item = clipData.getItemAt(0);
                if (item != null && item.getText() != null)
                    clipText = item.getText().toString();
            }
        }
        // 以JS字符串字面量传入，避免剪切板内容破坏脚本
        webView.loadUrl("javascript:icCallBack(" + JSONObject.quote(clipText) + ")");
    }

    private int getRealScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the full display size, status and navigation bars included.
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }

}
