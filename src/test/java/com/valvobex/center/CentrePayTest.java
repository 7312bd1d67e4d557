/*
 * Checks the mother package's pay path from the game's JSON pay call to the onPay answer. Pay is
 * refused before login, and again before real-name verification, with no order created. After
 * verification it creates an order on the server, opens the cashier web page for that order
 * number, and polls the check endpoint until it reports unpaid or paid. Each test starts the game
 * itself through the CentreTestBase helpers, and asserts on the server's recorded requests and the
 * heard callbacks.
 */
package com.valvobex.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

/** The mother package's pay (SSCPay). */
public class CentrePayTest extends CentreTestBase {
    private static final String CREATE = "/fusion-order/fusion/order/create";
    private static final String CHECK = "/fusion-order/fusion/order/check";

    /**
     * Only cpOrderId varies; price 600 and roleID r1 are what the order test reads back from the
     * server, and idle() runs the queued main-looper work so the callbacks have fired before the
     * test asserts.
     */
    private void pay(String cpOrderId) {
        game.Pay("{\"cpOrderId\":\"" + cpOrderId + "\",\"itemId\":\"i1\",\"itemName\":\"60元宝\",\"itemDes\":\"d\","
                + "\"ratio\":10,\"price\":600,\"roleID\":\"r1\",\"serverID\":\"s1\",\"serverName\":\"S1\",\"roleName\":\"n\"}");
        idle();
    }

    @Test
    public void refusedBeforeLogin() {
        startMotherPackage();
        pay("cp-1");
        assertTrue(heard.contains("onPay[1001, user not logged in]"));
        // An empty create list shows the refusal happens before any network call.
        assertTrue(server.requests(CREATE).isEmpty());
    }

    @Test
    public void unverifiedUserIsAskedForTheRealName() {
        visitorLogin();
        pay("cp-1");
        assertTrue(heard.contains("onPay[1001, user not verified by real name]"));
        assertEquals(str("ssc_pay_tip1"), text("tv_msg"));
        click("btn_right");
        assertNotNull(onScreen("ssc_et_name"));
        assertTrue(server.requests(CREATE).isEmpty());
    }

    @Test
    public void orderOpensTheCashierAndThePollAnswersThePayment() throws Exception {
        // Noon on the server clock keeps the order clear of the night refusals that the clock
        // drives.
        serverHour(12);
        server.verifyOn = true;
        visitorLogin();
        verify("110101199003071233");

        pay("cp-1");
        waitFor("order", () -> server.orders().size() == 1);
        JSONObject order = server.orders().get(0);
        assertEquals("cp-1 600 r1 " + game.GetSDKToken(), order.getString("cpOrderId") + " " + order.getInt("price")
                + " " + order.getString("roleId") + " " + order.getString("ftoken"));
        // peek rather than get leaves the intent queued, so webPage() can still take it on the
        // next line.
        waitFor("cashier", () -> shadowOf(game).peekNextStartedActivity() != null);
        assertTrue(webPage().endsWith("/cashier?orderNo=" + order.getString("orderNo")));
        waitFor("most polls", () -> server.requests(CHECK).size() >= 8);
        waitFor("unpaid answer", () -> heard.contains("onPay[1001, 订单未支付]"));
        // Exactly ten check requests were made by the time the unpaid answer arrived, so the poll
        // stops after ten tries rather than going on.
        assertEquals(10, server.requests(CHECK).size());

        pay("cp-2");
        waitFor("second order", () -> server.orders().size() == 2);
        // Marking the second order paid on the server makes a later check answer paid, and onPay
        // then reports 1000 with the cp order id.
        server.markPaid(server.orders().get(1).getString("orderNo"));
        waitFor("paid answer", () -> heard.contains("onPay[1000, cp-2]"));
    }
}
