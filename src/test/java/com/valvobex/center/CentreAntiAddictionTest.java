/*
 * Checks real-name verification and the play limits the account centre enforces for visitors and
 * minors under the server's anti-addiction modes. login() sets the server's hour to noon, turns
 * verification on and logs a visitor in, leaving the real-name form open. minutes(n) lets n
 * minutes of play pass, and playedMinutes() reads the total saved in the local database. Tests
 * that depend on the device clock branch on SDKUtils.isNightTime(): at night the refusal shows
 * right after verification, so the daytime countdown steps are skipped and only the final tip is
 * checked.
 */
package com.valvobex.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.utils.SDKUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Real name and anti-addiction (modes 1, 2 and 3; the night rule by the hour it runs). */
public class CentreAntiAddictionTest extends CentreTestBase {
    private static final String ADULT = "110101199003071233"; // born 1990-03-07: 35 on the server's 2025-06-01
    private static final String MINOR = "110101201205011239"; // born 2012-05-01: 13

    private void login(int mode, boolean holiday) {
        serverHour(12);
        server.verifyOn = true;
        server.antiMode = mode;
        server.holiday = holiday;
        visitorLogin();
        assertNotNull(onScreen("ssc_et_name"));
    }

    private int playedMinutes() {
        return DBHelper.getInstance().getUserById(LoginController.getInstance().getCurrUser().getUId()).getLoginedTime();
    }

    @Test
    public void realNameChecksThenVerifiesAndGivesTheAge() throws Exception {
        login(0, false);
        game.queryAntiAddiction();
        idle();
        assertTrue(unityGot("queryAgeSuccess::0"));
        click("ssc_btn_id_bind");
        assertEquals(str("ssc_real_name_hint"), ShadowToast.getTextOfLatestToast());
        // A Latin name and then a number differing from ADULT in its last digit are both refused
        // locally, so no idVerify request is sent.
        type("ssc_et_name", "Tom");
        click("ssc_btn_id_bind");
        assertEquals(str("ssc_real_name_hint"), ShadowToast.getTextOfLatestToast());
        type("ssc_et_name", "张三");
        type("ssc_et_id_num", "110101199003071234");
        click("ssc_btn_id_bind");
        assertEquals(str("ssc_id_card_hint"), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("/user/s/u/idVerify"));
        verify(ADULT);
        assertEquals("张三 " + ADULT, server.lastRequest("/user/s/u/idVerify").getString("realName") + " "
                + server.lastRequest("/user/s/u/idVerify").getString("idCard"));
        assertEquals(str("ssc_real_name_success"), ShadowToast.getTextOfLatestToast());
        assertTrue(heard.contains("onRealName[1000]"));
        // The age the server returns is saved on the user row and is what the next query reports.
        assertEquals(35, DBHelper.getInstance().getUserById(LoginController.getInstance().getCurrUser().getUId()).getAge());
        game.queryAntiAddiction();
        idle();
        assertTrue(unityGot("queryAgeSuccess::35"));
    }

    @Test
    public void minorRefusedAtNightIsLoggedOut() {
        login(1, false);
        // The server's hour moves to 23 after login, so the refusal comes with the verification
        // itself: the form closes, the user is logged out and no success is reported.
        serverHour(23);
        type("ssc_et_name", "张三");
        type("ssc_et_id_num", MINOR);
        click("ssc_btn_id_bind");
        waitFor("refusal", () -> unityGot("onSwitchAccount"));
        assertEquals("未成年人22时至次日8时不能进入游戏", ShadowToast.getTextOfLatestToast());
        assertNull(onScreen("ssc_et_name"));
        assertFalse(heard.contains("onRealName[1000]"));
        assertLoggedOut();
    }

    @Test
    public void visitorSixtyMinutesThenLogout() {
        login(1, false);
        // Closing the form as a visitor starts a 60-minute allowance: at 59 minutes nothing shows,
        // at 60 the time-over tip appears, and its left button logs out.
        click("title_right");
        assertEquals(String.format(str("ssc_time_remaining"), 60), ShadowToast.getTextOfLatestToast());
        minutes(59);
        assertEquals(59, playedMinutes());
        assertNull(onScreen("tv_msg"));
        minutes(1);
        assertEquals(str("ssc_time_over_tip2"), text("tv_msg"));
        click("btn_left");
        assertLoggedOut();
    }

    @Test
    public void timeOverTipShowsOnTheActivityOfTheLastLogin() {
        login(1, false);
        click("title_right");
        game = startGame(); // the game's activity starts again in the same process and logs in again
        // Zeroing lastLoginCallTime lets this second login() through at once rather than being
        // held back by the centre's call interval.
        ReflectionHelpers.setField(SSCenter.getInstance(), "lastLoginCallTime", 0L);
        game.login();
        waitFor("real name asked again", () -> onScreen("ssc_et_name") != null);
        click("title_right");
        minutes(60);
        assertEquals(str("ssc_time_over_tip2"), text("tv_msg"));
        // The time-over dialog must belong to the newer activity, not the first one.
        assertSame(game, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void visitorModeThreeStartsOverOrVerifies() {
        // In mode 3 the left button on the time-over tip resets played time to 0 and another 60
        // minutes start; the right button opens real name while the user stays logged in.
        login(3, false);
        click("title_right");
        minutes(60);
        click("btn_left");
        assertEquals(0, playedMinutes());
        minutes(59);
        assertNull(onScreen("tv_msg"));
        minutes(1);
        assertEquals(str("ssc_time_over_tip2"), text("tv_msg"));
        click("btn_right");
        assertNotNull(onScreen("ssc_et_name"));
        assertEquals(SSCenter.Status.Logined, SSCenter.getInstance().getStatus());
    }

    @Test
    public void minorNinetyMinutesOnWorkdaysThenLogout() {
        login(1, false);
        verify(MINOR);
        game.queryAntiAddiction();
        idle();
        assertTrue(unityGot("queryAgeSuccess::13"));
        // On a workday a minor gets 90 minutes: nothing at 89, the first failure tip at 90.
        if (!SDKUtils.isNightTime()) {
            minutes(89);
            assertNull(onScreen("tv_tips"));
            minutes(1);
        }
        assertEquals(str(SDKUtils.isNightTime() ? "ssc_play_fail_tips3" : "ssc_play_fail_tips1"), text("tv_tips"));
        click("btn_ok");
        assertLoggedOut();
    }

    @Test
    public void minorHolidayModeTwoWarnsThenLogsOut() {
        login(2, true);
        assertNull(onScreen("title_right"));
        verify(MINOR);
        if (!SDKUtils.isNightTime()) {
            // On a holiday in mode 2 the form has no close button, and a minor gets 3 hours: the
            // remaining-time warning at 170 minutes, the failure tip at 180.
            assertEquals(String.format(str("ssc_real_name_tips2"), "3小时0分钟"), text("tv_tips"));
            click("btn_ok");
            minutes(170);
            assertEquals(str("ssc_time_remaining2"), text("tv_tips"));
            minutes(10);
        }
        assertEquals(str(SDKUtils.isNightTime() ? "ssc_play_fail_tips3" : "ssc_play_fail_tips2"), text("tv_tips"));
        click("btn_ok");
        assertLoggedOut();
    }

    @Test
    public void minorModeThreeStartsOver() {
        login(3, false);
        verify(MINOR);
        if (!SDKUtils.isNightTime()) {
            // In mode 3 the failure tip's OK resets played time to 0 without logging out, so a
            // second 90 minutes brings the tip back.
            minutes(90);
            assertEquals(str("ssc_play_fail_tips1"), text("tv_tips"));
            click("btn_ok");
            minutes(89);
            assertNull(onScreen("tv_tips"));
            minutes(1);
        }
        assertEquals(str(SDKUtils.isNightTime() ? "ssc_play_fail_tips3" : "ssc_play_fail_tips1"), text("tv_tips"));
        click("btn_ok");
        assertEquals(0, playedMinutes());
        assertEquals(SSCenter.Status.Logined, SSCenter.getInstance().getStatus());
    }
}
