/*
 * Tests session actions after a visitor login: the float menu's settings page, switchLogin, the
 * exit dialog, and the logout call from the web page's JavaScript bridge. Each test drives views
 * found on screen by resource name through the base class. It then asserts on what Unity received,
 * the heard listener calls and the centre's status.
 */
package com.valvobex.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Switch;

import com.valvobex.center.widget.WebActivity;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Settings, logout, exit and the web page's JS logout. */
public class CentreSessionTest extends CentreTestBase {

    @Test
    public void settingsSaveAutoLoginAndRemoveTheFloat() {
        visitorLogin();
        tap("game_float_iv");
        click("float_menu_ll4");
        // Auto-login starts on; clicking sw_auto turns it off, sw_float turns the float off, and
        // title_right saves both.
        assertTrue(((Switch) onScreen("sw_auto")).isChecked());
        click("sw_auto");
        click("sw_float");
        click("title_right");
        // The default passed is true, so the assert fails unless false was actually written.
        assertFalse(SDKUtils.getSP(game, "isAutoLogin", true));
        assertNull(onScreen("game_float_iv"));
        // Removing the float only hides it; the user stays logged in.
        assertEquals(SSCenter.Status.Logined, SSCenter.getInstance().getStatus());
    }

    @Test
    public void switchLoginLogsOut() {
        visitorLogin();
        game.switchLogin();
        idle();
        assertLoggedOut();
        // The anti-addiction query still answers once logged out, with 0.
        game.queryAntiAddiction();
        idle();
        assertTrue(unityGot("queryAgeSuccess::0"));
    }

    @Test
    public void exitDialogEndsTheCentreOnlyWhenConfirmed() {
        visitorLogin();
        game.exit();
        idle();
        assertEquals(str("ssc_exit_tips"), text("tv_msg"));
        // btn_left dismisses the dialog without ending the centre, so no onExit is heard.
        click("btn_left");
        assertFalse(heard.contains("onExit[1000]"));
        // The instance is kept to show that confirming the exit replaces the SSCenter singleton.
        SSCenter centre = SSCenter.getInstance();
        game.exit();
        idle();
        click("btn_right");
        assertTrue(heard.contains("onExit[1000]"));
        assertNull(onScreen("game_float_iv"));
        assertNotSame(centre, SSCenter.getInstance());
    }

    @Test
    public void webPageLogsOutThroughTheBridge() {
        visitorLogin();
        tap("game_float_iv");
        click("float_menu_ll1");
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Robolectric records started activities without launching them, so the page is built here
        // from the same intent.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(
                ResourceHelper.getIdByName(page, "id", "ssc_web_act_container"))).getChildAt(0);
        assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // Calls logout on the object registered under the name android, the same entry the page's
        // JavaScript would call.
        ReflectionHelpers.callInstanceMethod(shadowOf(web).getJavascriptInterface("android"), "logout");
        idle();
        assertLoggedOut();
    }
}
