/*
 * Shows one web page in an in-app browser screen: the URL comes from the launching intent's "url"
 * extra and is loaded into a WebView built in code. initView adds the WebView to the layout
 * container and wires up the title text, the progress line and the toolbar buttons. It then calls
 * initWebView, which sets the WebView's settings and clients and starts the load. The page clients
 * send the title and load progress back to those views and hand non-http links to other apps.
 * File-chooser requests go out and come back through onActivityResult using the
 * uploadMessageAboveL callback.
 */
package com.valvobex.center.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.center.SSCenter;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;

public class WebActivity extends Activity {

    /**
     * Request code that links the chooser started in onShowFileChooser to its result in
     * onActivityResult; results with any other code are ignored there.
     */
    private static final int RC_OPEN_FILE_SYSTEM = 10101;

    private WebView mWeb;

    /**
     * Pending file-chooser callback from the page. It is non-null while a chooser is open, and
     * onShowFileChooser refuses a new request until onActivityResult delivers a value and clears
     * it.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceHelper.getIdByName(this, "layout", "ssc_web_act"));
        setStatusBar();
        initView();
    }

    /**
     * 修改状态栏颜色，主要是兼容4.4以上版本
     */
    protected void setStatusBar() {
        // On 5.0 and later the layout runs under a transparent status bar; on 4.4 only the
        // translucent-status flag is set on the window attributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            int uiOptions =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        //android6.0以后可以对状态栏文字颜色和图标进行修改
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setSystemUiVisibility replaces the flags set above rather than adding to them, so on
            // 6.0 and later the final set is light status bar plus layout fullscreen.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void initView() {
        LinearLayout container = findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_container"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Created with the application context, so the view's context is not this activity; the
        // view is added to the container in code rather than declared in the layout.
        mWeb = new WebView(getApplicationContext());
        mWeb.setLayoutParams(params);
        container.addView(mWeb);

        LineProgressBar lineProgressBar = findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_lpb"));
        lineProgressBar.setColor(ResourceHelper.getColorById(this, "ssc_main_color"));
        // The bar starts empty; onProgressChanged advances it, and the page start and finish hooks
        // switch its color between the main color and transparent to show or hide it.
        lineProgressBar.setProgress(0);

        TextView tvTitle = findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_title"));

        // Must run after mWeb exists, because it configures that view and starts loading the page.
        initWebView(mWeb, tvTitle, lineProgressBar);

        findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps through page history first and closes the screen only when there is
                // none, the same rule as onBackPressed.
                if (mWeb.canGoBack()) {
                    mWeb.goBack();
                } else {
                    finish();
                }
            }
        });

        findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_about")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSToast.showToast(WebActivity.this, "更多功能，敬请期待！", false, true);
            }
        });

        findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //使用WebView加载显示url
    @SuppressLint({"SetJavaScriptEnabled"})
    private void initWebView(WebView webView, final TextView tvTitle, final LineProgressBar lineProgressBar) {
        //设置与JS交互的权限
        webView.addJavascriptInterface(new ObjectJS(), "android");

        // The ObjectJS bridge added above is reachable from page scripts as the android object
        // only because JavaScript is enabled below.
        WebSettings webSettings = webView.getSettings();
        //如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        // 设置默认编码
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //支持自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        // 开启DOM storage API 功能
        webSettings.setDomStorageEnabled(true);

        // 不支持缩放
        webSettings.setSupportZoom(false);
        // 不显示缩放工具
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        //将图片调整到适合WebView的大小
        webSettings.setUseWideViewPort(true);

        // 缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);

        // Single-column layout reflows the page to the screen width, together with the
        // wide-viewport and overview settings above.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        //隐藏垂直滚动条
        webView.setVerticalScrollBarEnabled(false);

        // 设置默认使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 设置应用缓存路径
        webSettings.setAppCachePath(getExternalCacheDir().getPath());
        // 设置webview缓存的最大值--缓存的大小
        webSettings.setAppCacheMaxSize(20971520);
        // 开启应用缓存
        webSettings.setAppCacheEnabled(true);
        // 是否使用数据库存储webview的缓存
        webSettings.setDatabaseEnabled(true);

        // 不加载http和https融合的内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A page loaded over https may not load http subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // File access is turned off, including from file: URLs, so pages cannot read local files
        // through this WebView.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        //禁止webView的滑动边缘发光效果
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        webView.setWebViewClient(new WebViewClient() {

            //增加对包名scheme(weixin://,JDMobile://)的处理
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector leaves resolution to the URI and the
                        // browsable category, so only activities that accept browsable links can
                        // open it.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // When no app can handle the scheme, startActivity throws and a "target
                        // app not installed" toast appears; returning true still keeps the WebView
                        // from loading the URL.
                        SSToast.showToast(WebActivity.this, "未安装跳转目标程序", false, true);
                    }
                    return true;
                } else {
                    //加载的url有http或https
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            // Same handling for API 24 and later, where the system calls this request-based
            // overload; the URL is read from the request.
            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SSToast.showToast(WebActivity.this, "未安装跳转目标程序", false, true);
                    }
                    return true;
                } else {
                    //加载的url有http或https
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            // Any certificate error cancels the load instead of continuing it.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //证书错误时中止加载
                handler.cancel();
            }

            //开始加载页面
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                //显示进度
                lineProgressBar.setColor(ResourceHelper.getColorById(webView.getContext(), "ssc_main_color"));
                // Restores the main color, so the progress line shows again after onPageFinished
                // made it transparent.
                super.onPageStarted(webView, url, bitmap);
            }

            //页面加载完成
            @Override
            public void onPageFinished(WebView webView, String url) {
                //隐藏进度
                lineProgressBar.setColor(Color.TRANSPARENT);
                super.onPageFinished(webView, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            //获取网站的标题
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Puts each title the WebView reports into the toolbar text.
                tvTitle.setText(title);
            }

            //获取加载网页的进度百分比
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // 动画显示加载进度
                lineProgressBar.setProgress(newProgress);
                super.onProgressChanged(webView, newProgress);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                // Only one chooser at a time: while a callback is still pending, this request is
                // refused and its callback is not stored.
                if (uploadMessageAboveL != null) {
                    return false;
                }

                // The callback is stored before the chooser opens; onActivityResult must call it
                // once and then clear it so the next request can go ahead.
                uploadMessageAboveL = filePathCallback;
                // createIntent builds the picking intent from the page's accept types and options,
                // and the chooser wrapper lets the user pick the app.
                Intent intent = fileChooserParams.createIntent();
                startActivityForResult(Intent.createChooser(intent, ""), RC_OPEN_FILE_SYSTEM);
                return true;
            }
        });

        SDKLogger.d("webAct", "loadUrl: " + getIntent().getStringExtra("url"));
        // Loads the URL taken from the launching intent's "url" extra.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 调用web选择照片后的回调
        if (requestCode == RC_OPEN_FILE_SYSTEM && uploadMessageAboveL != null) {
            // results stays null when the user cancels or no data comes back; passing null still
            // ends the page's pending request.
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    // A multi-select result comes as ClipData with one URI per item; for example,
                    // three picked images give a three-element array.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    // When getDataString is non-null, results becomes that single URI.
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // The callback is called once and then cleared, which lets the next onShowFileChooser
            // proceed.
            uploadMessageAboveL.onReceiveValue(results);
            uploadMessageAboveL = null;
        }
    }

    //同步一下cookie
    private void syncCookie(String url, String cookie) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        CookieManager.getInstance().setCookie(url, cookie);
    }

    @Override
    public void onBackPressed() {
        if (mWeb.canGoBack()) {
            mWeb.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWeb != null) {
            // Teardown order: blank the page and stop loading, drop the clients so no more
            // callbacks reach this activity, detach the view from its parent, clear its state,
            // then destroy it; nulling mWeb makes this block run only once.
            mWeb.loadUrl("about:blank");
            mWeb.stopLoading();
            mWeb.setWebChromeClient(null);
            mWeb.setWebViewClient(null);
            mWeb.removeAllViews();
            ViewParent parent = mWeb.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWeb);
            }
            mWeb.setTag(null);
            mWeb.clearHistory();
            mWeb.clearFormData();
            mWeb.clearCache(true);
            mWeb.destroy();
            mWeb = null;
        }
        super.onDestroy();
    }

    // web与sdk交互类
    class ObjectJS {
        @JavascriptInterface
        public void logout() {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    SSCenter.getInstance().logout();
                }
            });
        }
    }
}
