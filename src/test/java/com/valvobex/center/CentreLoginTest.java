/*
 * Covers the account centre's login flows once the server's switchVersion makes the channel user
 * start SSCenter: init results, one-key login, code and password login, the saved-accounts list,
 * forgotten password and visitor login. startCentre() waits for a new init request and for the
 * centre to answer with a status, a toast or a dialog. restart() clears the process-wide
 * singletons while keeping the database file, preferences and server state, as a fresh launch
 * would. Dialogs are awaited by class through shown(), and a login counts as done once Unity
 * receives loginSuccess.
 */
package com.valvobex.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.unity3d.player.UnityPlayer;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.Floating;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.widget.AccountsDialog;
import com.valvobex.center.widget.BaseDialog;
import com.valvobex.center.widget.ContactDialog;
import com.valvobex.center.widget.ForgetPwdDialog;
import com.valvobex.center.widget.MainLoginDialog;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.center.widget.ProtocolDialog;
import com.valvobex.center.widget.RealNameDialog;
import com.valvobex.psdk.SSPUser;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The account centre as a channel package joins it after the server's switch (odd version):
 * SSPUser makes SSCUser(1), whose SSCenter inits against /user/s/init; MainActivity.login() opens
 * the centre's login and its answer reaches Unity through the fusion login.
 */
public class CentreLoginTest extends CentreTestBase {

    private void startCentre() {
        // The count is taken before starting so the wait only passes on a request made by this
        // start, not one from an earlier start in the same test.
        int inits = server.requests("/user/s/init").size();
        server.switchVersion = 1;
        game = startGame();
        waitFor("centre init", () -> server.requests("/user/s/init").size() > inits
                && (SSCenter.getInstance().getStatus() != SSCenter.Status.Default || ShadowToast.shownToastCount() > 0
                || ShadowDialog.getLatestDialog() != null));
    }

    /** The game starts again on this device: saved files and the server stay, the process' state goes. */
    private void restart() {
        // The database helper is destroyed first so the next start reopens the file from disk;
        // each singleton field is nulled so the next start has to build it again.
        DBHelper.getInstance().destroy();
        ReflectionHelpers.setStaticField(SSPUser.class, "instance", null);
        ReflectionHelpers.setStaticField(SSCenter.class, "mCenter", null);
        ReflectionHelpers.setStaticField(LoginController.class, "mLogin", null);
        ReflectionHelpers.setStaticField(Floating.class, "sFloat", null);
        resetLoginStatics();
        ShadowDialog.reset();
        ShadowToast.reset();
        UnityPlayer.clearMessages();
        startCentre();
    }

    private Dialog shown(Class<? extends Dialog> type) {
        // Waits until the latest dialog is of the given class and showing, which is how the tests
        // follow the centre from one dialog to the next.
        waitFor(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void loggedIn() {
        waitFor("login", () -> unityGot("loginSuccess"));
    }

    private static void agree() {
        ((CheckBox) onScreen("check_protocol")).setChecked(true);
    }

    @Test
    public void centreInitSavesItsValues() {
        server.oneKeyKey = "KEY-1";
        startCentre();
        assertEquals(SSCenter.Status.Initialized, SSCenter.getInstance().getStatus());
        // Init saves the server's contacts, area list, rewards text and activation time in
        // preferences; rewardsUrl is saved as empty rather than left unset.
        assertEquals("800012345", SDKUtils.getSP(game, "customerQQ", ""));
        assertEquals("400-000-0000", SDKUtils.getSP(game, "customerTEL", ""));
        assertEquals("示例公众号", SDKUtils.getSP(game, "wxOfficeNo", ""));
        assertTrue(SDKUtils.getSP(game, "customerURL", "").endsWith("/page/customer?from=init"));
        assertEquals("[\"中国大陆+86\",\"中国香港+852\",\"中国澳门+853\",\"中国台湾+886\"]", SDKUtils.getSP(game, "areas", ""));
        assertEquals("实名认证可领取礼包", SDKUtils.getSP(game, "rewardsDesc", "x"));
        assertEquals("", SDKUtils.getSP(game, "rewardsUrl", "x"));
        assertFalse(SDKUtils.getSP(game, "activeTime", "").isEmpty());
        // Not the genuine package signature: the one-key key is not kept.
        assertEquals("", SDKUtils.getSP(game, "aliPhoneAuthKey", ""));
    }

    @Test
    public void failedOrRefusedInitRefusesLogin() {
        // A non-JSON init answer shows the HTTP error toast and leaves the status at Default, so
        // login fails to Unity without opening any dialog.
        server.nonJsonPath = "/user/s/init";
        startCentre();
        assertEquals(str("ssc_http_error"), ShadowToast.getTextOfLatestToast());
        game.login();
        waitFor("login refused", () -> unityGot("loginFail"));
        assertEquals(SSCenter.Status.Default, SSCenter.getInstance().getStatus());
        assertNull(ShadowDialog.getLatestDialog());

        // An emulator: the tip names the error code and only contact-us or exit leave it.
        server.nonJsonPath = null;
        server.refuseEmulator = true;
        restart();
        Dialog tip = shown(NormalDialog.class);
        assertEquals(str("ssc_emulator_tips") + "E1001", text("tv_msg"));
        // The emulator refusal tip cannot be cancelled, and login still fails while it shows.
        assertFalse(shadowOf(tip).isCancelable());
        game.login();
        waitFor("login refused", () -> unityGot("loginFail"));
        click("btn_left");
        // Contact-us opens the contact dialog; dismissing it brings the refusal tip back.
        Dialog contact = shown(ContactDialog.class);
        assertTrue(text("tv_contact_qq").endsWith("800012345"));
        contact.dismiss();
        idle();
        shown(NormalDialog.class);
        SSCenter centre = SSCenter.getInstance();
        // Exit finishes the activity and drops the SSCenter instance, so getInstance() afterwards
        // gives a different one.
        click("btn_right");
        assertTrue(game.isFinishing());
        assertNotSame(centre, SSCenter.getInstance());
    }

    /** The one-key login page of the stand-in (not one of the centre's dialogs). */
    private Dialog oneKeyPage() {
        // Excluding every BaseDialog is what separates the one-key page from the centre's own
        // dialogs and its loading dialog.
        waitFor("one-key page", () -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof BaseDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void oneKeyLoginWithStoredKey() {
        startCentre();
        // Saving the key by hand after init sends login to the one-key page, since this init kept
        // no key.
        SDKUtils.saveSP(game, "aliPhoneAuthKey", "KEY-1");
        game.login();
        oneKeyPage();
        click("tv_other_login");
        // Choosing another way opens the main login, whose alternate button now offers one-key
        // login.
        Dialog login = shown(MainLoginDialog.class);
        assertEquals(str("ssc_one_key_login"), text("tv_other_bt"));
        // No mobile network: the carrier's refusal shows and the login dialog stays.
        PhoneNumberAuthHelper.setTestPhoneNumber(null);
        click("tv_other_bt");
        assertEquals("移动网络未开启", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isShowing());
        // With a number set the page comes back and the main dialog hides; this page has no
        // visitor entry.
        PhoneNumberAuthHelper.setTestPhoneNumber("13800000000");
        click("tv_other_bt");
        Dialog page = oneKeyPage();
        assertFalse(login.isShowing());
        assertNull(onScreen("tv_visitor_login"));
        ArrayList<View> found = new ArrayList<>();
        // The page's login button has no id the helpers know, so it is found by its text.
        page.getWindow().getDecorView().findViewsWithText(found, "本机号码一键登录", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        loggedIn();
        assertFalse(page.isShowing());
        // The token sent is "onekey-" followed by the number, with type 1; the saved user gets the
        // phone with its area prefix and the name "sj" followed by the number.
        assertEquals("onekey-13800000000", server.lastRequest("/user/s/u/thirdTokenLogin").optString("token"));
        assertEquals(1, server.lastRequest("/user/s/u/thirdTokenLogin").optInt("type"));
        assertEquals(String.format(str("ssc_welcome_back"), "13800000000"), ShadowToast.getTextOfLatestToast());
        UserBean saved = DBHelper.getInstance().getLastLoginUser();
        assertEquals("86+13800000000", saved.getPhone());
        assertEquals("sj13800000000", saved.getUName());
    }

    /** The one-key login's loading dialog shown last. */
    private static Dialog loading() {
        // Takes the last shown dialog whose class is exactly BaseDialog; the exact-class check
        // skips its subclasses.
        Dialog loading = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getClass() == BaseDialog.class) loading = d;
        }
        return loading;
    }

    @Test
    public void oneKeyLoginAgainFromANewGameActivityShowsItsLoadingThere() {
        startCentre();
        SDKUtils.saveSP(game, "aliPhoneAuthKey", "KEY-1");
        game.login();
        oneKeyPage().dismiss();
        Dialog first = loading();
        // The second start keeps the same SSCenter, so the loading dialog must be a new one whose
        // base context is the new activity.
        startCentre(); // the game's activity starts again in the same process
        ReflectionHelpers.setField(SSCenter.getInstance(), "lastLoginCallTime", 0L);
        game.login();
        oneKeyPage();
        assertNotSame(first, loading());
        assertSame(game, ((ContextWrapper) loading().getContext()).getBaseContext());
    }

    private void protocol(String button) {
        // Opens the protocol dialog from its link and presses a button: denial unticks the
        // agreement box and agree ticks it.
        click("tv_check_pr");
        shown(ProtocolDialog.class);
        click(button);
    }

    @Test
    public void codeLoginChecksPhoneAndAgreementAndCountsDown() {
        startCentre();
        game.login();
        Dialog login = shown(MainLoginDialog.class);
        click("tv_vcode");
        assertEquals(str("ssc_hint_phone"), ShadowToast.getTextOfLatestToast());
        // An 8-digit number is refused under the default area, but passes once +852 is picked from
        // the four stored areas.
        type("et_phone", "61234567");
        click("tv_vcode");
        assertEquals(str("ssc_phone_error"), ShadowToast.getTextOfLatestToast());
        // Another area from the stored list: its numbers only need to be there.
        click("rl_area_code");
        ListView areas = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(4, areas.getCount());
        shadowOf(areas).performItemClick(1);
        assertEquals("+852", text("tv_area_code"));
        click("tv_vcode");
        assertFalse(onScreen("tv_vcode").isEnabled());
        waitFor("code sent", () -> str("ssc_send_success").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(852, server.lastRequest("/user/s/u/sendVCode").optInt("areaCode"));
        assertEquals(1, server.lastRequest("/user/s/u/sendVCode").optInt("type"));
        // The countdown starts at 60: after 1 s the button reads 59s and stays disabled; after 61
        // s in all it reads send-again and is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s", text("tv_vcode"));
        assertFalse(onScreen("tv_vcode").isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(str("ssc_send_again"), text("tv_vcode"));
        assertTrue(onScreen("tv_vcode").isEnabled());

        type("et_vcode", server.lastCode("61234567"));
        click("btn_login");
        assertEquals(str("ssc_tip_protocol"), ShadowToast.getTextOfLatestToast());
        CheckBox agreed = (CheckBox) onScreen("check_protocol");
        agreed.setChecked(true);
        protocol("btn_denial");
        assertFalse(agreed.isChecked());
        protocol("btn_agree");
        assertTrue(agreed.isChecked());
        // Ticking the box by hand and going through the protocol dialog sends nothing; the code
        // login request only goes out on the button press.
        assertNull(server.lastRequest("/user/s/u/vcodeLogin"));
        click("btn_login");
        loggedIn();
        assertFalse(login.isShowing());
        assertEquals(String.format(str("ssc_welcome_back"), "61234567"), ShadowToast.getTextOfLatestToast());
        assertEquals("852+61234567", DBHelper.getInstance().getLastLoginUser().getPhone());
    }

    @Test
    public void legacyDatabaseMovedInAndStaleTokenFallsBackToPasswordLogin() {
        long id = server.addUser("player01", "secret1");
        // A database with the older schema is put in the external-files location; init must move
        // it into the app's database directory.
        File legacy = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "S3SDK/YXC.db");
        legacy.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        db.execSQL("create table user (uid Long primary key, token varchar(100), uname varchar(100), pwd varchar(100),"
                + " nickname varchar(100), phone varchar(100), age integer, imageurl text, is_third integer,"
                + " last_login_time Long, logined_time integer)");
        db.execSQL("insert into user values (?, 'Tstale', 'player01', '', '', '', 0, '', 0, 1600000000, 0)", new Object[] {id});
        db.setVersion(1);
        db.close();
        startCentre();
        assertFalse(legacy.exists());
        assertTrue(game.getDatabasePath("YXC.db").exists());

        game.login();
        Dialog login = shown(MainLoginDialog.class);
        // The saved row's stale token is tried first; the server refuses it, and the password form
        // opens with the name filled in.
        assertEquals("Tstale", server.lastRequest("/user/s/u/tokenLogin").optString("token"));
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNotNull(onScreen("ll_pwd_login"));
        assertEquals("player01", text("et_name"));
        // Each row holds a name, a password and the toast it must cause: empty password, short
        // name, short password, then a valid pair without agreement; all are refused locally, so
        // no login request goes out.
        String[][] refused = {{"player01", "", "ssc_uname_null"}, {"play", "secret1", "ssc_uname_short"},
                {"player01", "12345", "ssc_pwd_short"}, {"player01", "secret1", "ssc_tip_protocol"}};
        for (String[] r : refused) {
            type("et_name", r[0]);
            type("et_pwd", r[1]);
            click("btn_login");
            assertEquals(str(r[2]), ShadowToast.getTextOfLatestToast());
        }
        assertNull(server.lastRequest("/user/s/u/login"));
        agree();
        type("et_pwd", "secret2");
        click("btn_login");
        // A wrong password is refused by the server and the dialog stays for another try.
        waitFor("refusal", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isShowing());
        type("et_pwd", "secret1");
        click("btn_login");
        loggedIn();
        // The successful login updates the moved row in place: the same uid, a new token, user
        // type 0 and a newer login time.
        List<UserBean> rows = DBHelper.getInstance().getAllUsers();
        assertEquals(1, rows.size());
        assertEquals(id, rows.get(0).getUId());
        assertFalse(rows.get(0).getToken().equals("Tstale"));
        assertEquals(0, rows.get(0).getUserType());
        assertTrue(rows.get(0).getLastLoginTime() > 1600000000L);
    }

    @Test
    public void savedUserLogsInByTokenUnlessAMinorAtNight() {
        serverHour(12);
        server.verifyOn = true;
        long id = server.addUser("player02", "secret2");
        startCentre();
        game.login();
        shown(MainLoginDialog.class);
        click("tv_left");
        type("et_name", "player02");
        type("et_pwd", "secret2");
        agree();
        click("btn_login");
        loggedIn();
        shown(RealNameDialog.class);
        // The real-name form follows the login, and verifying with this number makes the saved
        // user a minor.
        verify("110101201201011231");

        restart();
        // The activation time the first init saved goes back with the next one.
        assertEquals(SDKUtils.getSP(game, "activeTime", ""), server.lastRequest("/user/s/init").optString("activeTime"));
        game.login();
        loggedIn();
        assertEquals(String.format(str("ssc_welcome_back"), "player02"), ShadowToast.getTextOfLatestToast());
        // After the restart one token login is enough, and the saved age lies strictly between 0
        // and 18.
        assertEquals(1, server.requests("/user/s/u/tokenLogin").size());
        UserBean row = DBHelper.getInstance().getUserById(id);
        assertEquals(1, DBHelper.getInstance().getAllUsers().size());
        assertTrue(row.getAge() > 0 && row.getAge() < 18);

        // A minor's saved login at night: the refusal shows long and the password form opens.
        serverHour(23);
        restart();
        game.login();
        shown(MainLoginDialog.class);
        assertEquals("未成年人22时至次日8时不能进入游戏", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertNotNull(onScreen("ll_pwd_login"));
        assertFalse(unityGot("loginSuccess"));
    }

    /** Sends a code to the phone from the dialog on top, waits for the answer and types the code in. */
    private void code(String phone) {
        // Requests are counted first so the wait needs a new send; a success toast from an earlier
        // send would otherwise satisfy it.
        int sent = server.requests("/user/s/u/sendVCode").size();
        type("et_phone", phone);
        click("tv_vcode");
        waitFor("code", () -> server.requests("/user/s/u/sendVCode").size() > sent
                && str("ssc_send_success").equals(ShadowToast.getTextOfLatestToast()));
        type("et_vcode", server.lastCode(phone));
    }

    private View account(int i, String id) {
        View item = ((LinearLayout) onScreen("ll_accounts")).getChildAt(i);
        // With id null the whole row is returned, otherwise the view inside it whose id
        // ResourceHelper resolves by name.
        return id == null ? item : item.findViewById(ResourceHelper.getIdByName(game, "id", id));
    }

    @Test
    public void accountsDialogAfterLogoutAndForgotPassword() throws InterruptedException {
        startCentre();
        game.login();
        shown(MainLoginDialog.class);
        code("13912345678");
        agree();
        click("btn_login");
        loggedIn();
        game.switchLogin();
        waitFor("logout", () -> unityGot("onSwitchAccount"));
        UnityPlayer.clearMessages();
        Thread.sleep(3000); // SSCenter takes one login call per 3 s
        game.login();
        shown(AccountsDialog.class);
        // After logout, login opens the saved-accounts list with one row named by the phone.
        assertEquals(1, ((LinearLayout) onScreen("ll_accounts")).getChildCount());
        assertEquals("13912345678", ((TextView) account(0, "tv_account_name")).getText().toString());
        click("tv_other_account");
        shown(MainLoginDialog.class);
        click("title_left");
        shown(AccountsDialog.class);
        // Tapping the row logs in with its saved token: exactly one tokenLogin request.
        account(0, null).performClick();
        loggedIn();
        assertEquals(1, server.requests("/user/s/u/tokenLogin").size());
        assertEquals(String.format(str("ssc_welcome_back"), "13912345678"), ShadowToast.getTextOfLatestToast());

        // With auto-login off the list opens at start; forgot password logs the phone's account in.
        SDKUtils.saveSP(game, "isAutoLogin", false);
        restart();
        game.login();
        shown(AccountsDialog.class);
        click("tv_other_account");
        Dialog login = shown(MainLoginDialog.class);
        click("tv_left");
        click("tv_right");
        Dialog forget = shown(ForgetPwdDialog.class);
        code("13912345678");
        // Forgot password sends its code with type 3; confirming logs the phone's account in,
        // closes both dialogs and still keeps a single saved user.
        assertEquals(3, server.lastRequest("/user/s/u/sendVCode").optInt("type"));
        click("btn_confirm");
        loggedIn();
        assertFalse(forget.isShowing());
        assertFalse(login.isShowing());
        assertEquals(1, DBHelper.getInstance().getAllUsers().size());
    }

    @Test
    public void visitorLoginFromOneKeyPageAndFromMainLoginAfterTheProtocol() {
        server.tourist = true;
        server.touristProtocol = true;
        startCentre();
        SDKUtils.saveSP(game, "aliPhoneAuthKey", "KEY-1");
        game.login();
        Dialog page = oneKeyPage();
        click("tv_visitor_login");
        loggedIn();
        assertFalse(page.isShowing());
        // The visitor is saved with a name starting "yk" and a non-empty password.
        UserBean visitor = DBHelper.getInstance().getVisitor();
        assertTrue(visitor.getUName().startsWith("yk"));
        assertFalse(visitor.getPwd().isEmpty());

        // Removed from the list, a new visitor logs in from MainLoginDialog once the protocol is agreed.
        SDKUtils.saveSP(game, "isAutoLogin", false);
        restart();
        game.login();
        Dialog accounts = shown(AccountsDialog.class);
        // Deleting the only saved account closes the list and opens the main login; getAllUsers()
        // then gives null rather than an empty list.
        account(0, "iv_delete").performClick();
        idle();
        Dialog login = shown(MainLoginDialog.class);
        assertFalse(accounts.isShowing());
        assertNull(DBHelper.getInstance().getAllUsers());
        assertEquals(str("ssc_visitor_login"), text("tv_other_bt"));
        // The visitor button needs both the ticked box and agreement in the protocol dialog before
        // it makes a second touristLogin request.
        click("tv_other_bt");
        assertEquals(str("ssc_tip_protocol"), ShadowToast.getTextOfLatestToast());
        agree();
        click("tv_other_bt");
        shown(ProtocolDialog.class);
        click("btn_agree");
        loggedIn();
        assertFalse(login.isShowing());
        assertEquals(2, server.requests("/user/s/u/touristLogin").size());
        assertEquals(1, DBHelper.getInstance().getAllUsers().size());
    }

    @Test
    public void visitorAutoLoginThenStoredVisitorFromMainLogin() {
        server.tourist = true;
        server.touristAutoLogin = true;
        startCentre();
        game.login();
        loggedIn();
        UserBean visitor = DBHelper.getInstance().getVisitor();
        // With auto-login on, login goes through without any dialog, and the fusion login carries
        // the visitor's token and id as JSON in channelInfo.
        assertEquals(server.lastRequest("/fusion-user/fusion/user/login").optString("channelInfo"),
                "{\"token\":\"" + visitor.getToken() + "\",\"userId\":" + visitor.getUId() + "}");

        SDKUtils.saveSP(game, "isAutoLogin", false);
        restart();
        game.login();
        shown(AccountsDialog.class);
        click("tv_other_account");
        Dialog login = shown(MainLoginDialog.class);
        agree();
        click("tv_other_bt");
        loggedIn();
        // The stored visitor logs in again by its token, so no new touristLogin request is made.
        assertEquals(visitor.getToken(), server.lastRequest("/user/s/u/tokenLogin").optString("token"));
        assertEquals(1, server.requests("/user/s/u/touristLogin").size());
        assertFalse(login.isShowing());
    }
}
