/*
 * Exercises the account centre's in-game features after a visitor login: the float's menu with its
 * long-press logout, the web side panel and its JavaScript bridge, the notice and red point that
 * follow a created role, and the phone-binding prompt. Each test sets flags on the server before
 * visitorLogin(), then drives views by name through the CentreTestBase helpers and idles the main
 * looper so queued UI work has run before each assertion. Pages opened from the float are checked
 * by their URL, which carries the logged-in user's id and token.
 */
package com.valvobex.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The float, the first-login notice, the red point and phone binding after login. */
public class CentreAfterLoginTest extends CentreTestBase {
    /** The role the game reports as created (type 3). */
    private static final String ROLE = "{\"serverID\":\"s1\",\"roleID\":\"r1\",\"roleName\":\"n\"}";

    /**
     * Reads the first item of the primary clip as text; it assumes something has been copied, as
     * there is no check for an empty clipboard.
     */
    private String clip() {
        ClipData clip = ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        return clip.getItemAt(0).getText().toString();
    }

    /**
     * Every entry is reached by tapping the float icon and then the item, so each call opens the
     * menu afresh.
     */
    private void menu(String item) {
        tap("game_float_iv");
        click(item);
    }

    /**
     * A down event, one second of looper time so the view's long-press handling can fire, then an
     * up event sharing the same down time; the check after the cancel shows that this release does
     * not also count as a click.
     */
    private static void longPress(String name) {
        View v = onScreen(name);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    @Test
    public void floatMenuOpensPagesCopiesTheAccountAndLogsOut() {
        server.wxOfficeNo = "gzh-test";
        visitorLogin();
        String token = LoginController.getInstance().getCurrUser().getToken();
        menu("float_menu_ll1");
        // matches() must cover the whole URL, so nothing may follow the token; the user id is any
        // run of digits.
        assertTrue(webPage().matches(".*/page/account\\?userId=\\d+&token=" + token));
        menu("float_menu_ll2");
        assertTrue(webPage().matches(".*/page/customer\\?userId=\\d+&token=" + token + "&sdkVersion=4\\.2\\.0"));
        menu("float_menu_rl");
        // The tip's placeholder account name is replaced by the server's wxOfficeNo, and the same
        // name is copied to the clipboard.
        assertEquals(str("ssc_start_wx_tips2").replace("示例公众号", "gzh-test"), text("tv_msg"));
        assertEquals("gzh-test", clip());
        click("btn_left");

        tap("game_float_iv");
        // A long press on the logout item asks to confirm: the left button cancels and leaves the
        // user logged in, the right one logs out, which tells Unity onSwitchAccount and removes
        // the float.
        longPress("float_menu_ll4");
        assertEquals(str("ssc_logout_tips"), text("tv_msg"));
        click("btn_left");
        tap("game_float_iv");
        assertNull(onScreen("sw_auto")); // the long press left no click on the settings item behind
        longPress("float_menu_ll4");
        click("btn_right");
        assertTrue(unityGot("onSwitchAccount"));
        assertNull(onScreen("game_float_iv"));
    }

    /**
     * Calls the named method on the object the panel registered as its "android" JavaScript
     * interface, as page script would; an Integer is passed as an int parameter and anything else
     * as a String, so only those two signatures can be reached.
     */
    private void js(String method, Object arg) {
        Object bridge = shadowOf((WebView) onScreen("wv_float")).getJavascriptInterface("android");
        ReflectionHelpers.callInstanceMethod(bridge, method,
                ClassParameter.from(arg instanceof Integer ? int.class : String.class, arg));
        idle();
    }

    /**
     * Hands the panel's WebViewClient a 404 for url. The request is a dynamic proxy whose getUrl()
     * returns that URL and whose other methods answer mainFrame, which is how it reports whether
     * the failed load was the page itself.
     */
    private static void httpError(WebView page, String url, boolean mainFrame) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, request,
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        idle();
    }

    @Test
    public void sidePanelBridgeItems() {
        server.sidebar = true;
        server.wxOfficeNo = "gzh-test";
        visitorLogin();
        String token = LoginController.getInstance().getCurrUser().getToken();
        tap("game_float_wv");
        WebView panel = (WebView) onScreen("wv_float");
        String side = shadowOf(panel).getLastLoadedUrl();
        assertTrue(side.matches(".*/page/side\\?userId=\\d+&token=" + token));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, panel.getSettings().getMixedContentMode());
        // A missing image keeps the page; a missing page shows the tips, and reload brings it back.
        httpError(panel, side.replace("/page/side", "/img/a.png"), false);
        assertNull(onScreen("ll_tips"));
        httpError(panel, side, true);
        assertNull(onScreen("wv_float"));
        click("bt_reload");
        // Reload loads the same side URL again and puts the panel back in place of the tips.
        assertEquals(side, shadowOf(panel).getLastLoadedUrl());
        assertNotNull(onScreen("wv_float"));
        ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "gift-1"));
        js("showItem", 0);
        assertEquals("javascript:icCallBack(\"gift-1\")", shadowOf(panel).getLastLoadedUrl());
        // Item 5 is not one the bridge handles, so it answers callBack with an empty string.
        js("showItem", 5);
        assertEquals("javascript:callBack('')", shadowOf(panel).getLastLoadedUrl());
        js("shareWx", "code");
        assertEquals(str("ssc_no_wx_appId"), ShadowToast.getTextOfLatestToast());
        js("openUrl", "http://127.0.0.1/x");
        // openUrl starts an ACTION_VIEW activity for the link rather than loading it in the panel.
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/x", browser.getAction() + " " + browser.getDataString());
        js("showItem", 3);
        assertEquals(str("ssc_start_wx_tips2").replace("示例公众号", "gzh-test"), text("tv_msg"));
        click("btn_left");
        // Items 1 and 4 open the account and customer pages and close the panel, so the float is
        // tapped again before the next item; item 2 opens settings, whose title_right closes it.
        js("showItem", 1);
        assertTrue(webPage().contains("/page/account?"));
        assertNull(onScreen("wv_float"));
        tap("game_float_wv");
        js("showItem", 4);
        assertTrue(webPage().contains("/page/customer?"));
        tap("game_float_wv");
        js("showItem", 2);
        assertNotNull(onScreen("sw_auto"));
        click("title_right");
        tap("game_float_wv");
        game.switchLogin();
        idle();
        assertNull(onScreen("wv_float"));
        assertNull(onScreen("game_float_wv"));
    }

    @Test
    public void sidePanelRecreatedWithTheActivityLoadsItsPageAgain() {
        server.sidebar = true;
        visitorLogin();
        tap("game_float_wv");
        String side = shadowOf((WebView) onScreen("wv_float")).getLastLoadedUrl();
        // The panel view is rebuilt with the activity; the new WebView must load the same side
        // URL.
        gameController.recreate();
        idle();
        assertEquals(side, shadowOf((WebView) onScreen("wv_float")).getLastLoadedUrl());
    }

    @Test
    public void createdRoleGetsTheNoticeAndTheRedPoint() throws Exception {
        server.sidebar = true;
        server.hasRewards = true;
        visitorLogin();
        game.SubmitExtraData(ROLE, 3);
        waitFor("red point", () -> onScreen("float_red_point") != null);
        // The red-point request carries the role's serverID and roleID along with the current
        // user's token.
        JSONObject tips = server.lastRequest("/red-envelope/sdk/redEnvelope/tips");
        assertEquals("s1 r1 " + LoginController.getInstance().getCurrUser().getToken(),
                tips.getString("serverId") + " " + tips.getString("roleId") + " " + tips.getString("token"));
        // The first-login notice is posted with a delay: after 2900 ms of looper time it is still
        // absent, and after 100 ms more, 3 s in all, its WebView shows the notice page.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(onScreen("wv_first"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf((WebView) onScreen("wv_first")).getLastLoadedUrl().contains("/page/notice?userId="));
    }

    @Test
    public void redPointAnsweredAfterLogoutIsDropped() throws Exception {
        server.sidebar = true;
        server.hasRewards = true;
        visitorLogin();
        List<Runnable> held = new ArrayList<>();
        // The tips request's background work is queued in held instead of running; it runs only
        // after switchLogin has logged out, so the answer reaches a logged-out centre and must not
        // bring up the red point.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        game.SubmitExtraData(ROLE, 3);
        idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        game.switchLogin();
        idle();
        held.forEach(Runnable::run); // the answers reach the main looper after the logout
        idle();
        assertNotNull(server.lastRequest("/red-envelope/sdk/redEnvelope/tips"));
        assertLoggedOut();
        assertNull(onScreen("float_red_point"));
    }

    @Test
    public void popupWithoutAPageLogsInWithoutANotice() throws Exception {
        // With notice off on the server there is no page, so 3 s after the role is created nothing
        // opens.
        server.notice = false;
        visitorLogin();
        game.SubmitExtraData(ROLE, 3);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(onScreen("wv_first"));
    }

    /**
     * Logs a visitor in while the server asks for a phone bind, with real name on and mode 1, and
     * returns the user once the bind tip shows its account and password; each test then picks one
     * of the tip's exits.
     */
    private UserBean bindAskedLogin() {
        server.bindAsked = true;
        server.verifyOn = true;
        server.antiMode = 1;
        visitorLogin();
        hearCentre();
        UserBean user = LoginController.getInstance().getCurrUser();
        assertEquals(str("ssc_bind_tip"), text("tv_msg"));
        assertEquals(String.format(str("ssc_account_pwd"), user.getUName(), user.getPwd()), text("tv_account_pwd"));
        return user;
    }

    @Test
    public void bindNowBindsThePhoneAndGoesOn() {
        UserBean user = bindAskedLogin();
        click("btn_right");
        // Ten digits are refused with a toast before any code request; eleven are accepted.
        type("et_phone", "1391234567");
        click("tv_vcode");
        assertEquals(str("ssc_phone_error"), ShadowToast.getTextOfLatestToast());
        type("et_phone", "13912345678");
        click("tv_vcode");
        waitFor("code sent", () -> str("ssc_send_success").equals(ShadowToast.getTextOfLatestToast()));
        // Binding with no code typed is refused locally with the code hint.
        click("btn_bind");
        assertEquals(str("ssc_hint_num"), ShadowToast.getTextOfLatestToast());
        type("et_code", server.lastCode("13912345678"));
        click("btn_bind");
        waitFor("bound", () -> heard.contains("onBandPhone[86]"));
        assertEquals(str("ssc_bind_success"), ShadowToast.getTextOfLatestToast());
        // The bound phone is saved with its area prefix as "86+number", and the real-name form
        // follows.
        assertEquals("86+13912345678", DBHelper.getInstance().getUserById(user.getUId()).getPhone());
        assertNotNull(onScreen("ssc_et_name"));
        // Asked again once bound, bindPhone reports the bound phone a second time.
        SSCenter.getInstance().bindPhone();
        assertEquals(2, Collections.frequency(heard, "onBandPhone[86]"));
    }

    @Test
    public void skipGoesOnAndBindPhoneOpensTheDialog() {
        bindAskedLogin();
        click("btn_left");
        assertNotNull(onScreen("ssc_et_name"));
        // After skipping, bindPhone opens the binding dialog, showing its second description text.
        SSCenter.getInstance().bindPhone();
        idle();
        assertEquals(str("ssc_bind_text2"), text("tv_bind_desc"));
    }

    @Test
    public void cancelGoesOn() {
        bindAskedLogin();
        // Backing out of the bind tip works like skipping: the tip goes and the real-name form
        // opens.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertNull(onScreen("tv_account_pwd"));
        assertNotNull(onScreen("ssc_et_name"));
    }
}
