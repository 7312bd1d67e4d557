/*
 * Tests CommonHttpTask's POST and GET, which hand the page body to a listener, against pages of
 * the test server. Its failure path is checked against a refused port and a missing page. The file
 * also checks that cancelling an HttpTask closes the loading dialog passed to it, and covers the
 * map-to-form and map-to-JSON helpers. Answers arrive off the test thread, so each test polls with
 * waitFor rather than asserting at once.
 */
package com.valvobex.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalneria.qyzj.GameTestBase;
import com.dalneria.qyzj.MainActivity;
import com.valvobex.center.widget.BaseDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The SDK's plain HTTP task against pages of the platform server's stand-in, and a cancelled platform request. */
public class CommonHttpTaskTest extends GameTestBase {

    /** What the task handed its listener. */
    private static class Answer implements CommonHttpTask.CommonHttpListener {
        /**
         * volatile because the task's thread writes these fields while the test thread polls them
         * in waitFor.
         */
        volatile String body;
        volatile boolean failed;

        @Override
        public void onSuccess(String result) {
            body = result;
        }

        @Override
        public void onFail() {
            failed = true;
        }
    }

    @Test
    public void postAndGetAPage() throws Exception {
        Answer post = new Answer();
        // The echo page returns the posted body; the server's record then shows the request went
        // out as POST.
        new CommonHttpTask().httpPost(domain() + "/page/echo", "a=1&b=2", "application/x-www-form-urlencoded", post);
        waitFor("post", () -> post.body != null);
        assertTrue(post.body, post.body.contains("echo<br>a=1&b=2"));
        assertEquals("POST", server.lastRequest("/page/echo").getString("method"));

        Answer get = new Answer();
        new CommonHttpTask().httpGet(domain() + "/page/help?x=1", get);
        waitFor("get", () -> get.body != null);
        assertTrue(get.body, get.body.contains("<body>help</body>"));
        JSONObject request = server.lastRequest("/page/help");
        assertEquals("GET", request.getString("method"));
        assertEquals("x=1", request.getString("query"));
    }

    @Test
    public void failsWhenNothingAnswers() {
        Answer refused = new Answer();
        // Nothing listens on port 1 of the loopback address, so the connection is refused and
        // onFail is called.
        new CommonHttpTask().httpGet("http://127.0.0.1:1/page/help", refused);
        waitFor("refused", () -> refused.failed);
        Answer missing = new Answer();
        // An unknown order number gives a 404, which counts as a failure: onSuccess is never
        // called, so body stays null.
        new CommonHttpTask().httpGet(domain() + "/cashier?orderNo=none", missing);
        waitFor("404", () -> missing.failed);
        assertNull(missing.body);
    }

    @Test
    public void cancelledRequestClosesItsLoadingDialog() {
        MainActivity game = startGame();
        BaseDialog loading = new BaseDialog(game, false);
        HttpTask task = new HttpTask(game);
        // The dialog is shown as soon as doPost is called, so it can be checked right away without
        // waiting.
        task.doPost("/user/s/init", null, new HttpListener() {
            @Override
            public void onResponse(JSONObject data) {
            }
        }, 0, loading);
        assertTrue(loading.isShowing());
        task.cancel(true);
        waitFor("loading dialog closed", () -> !loading.isShowing());
    }

    @Test
    public void mapsToJsonAndForm() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", "x y&z");
        params.put("b", null);
        params.put("c", 3);
        // Spaces become +, & becomes %26, a null value becomes an empty value and 3 is written as
        // text; LinkedHashMap keeps the a, b, c order.
        assertEquals("a=x+y%26z&b=&c=3", CommonHttpTask.map2form(params));
        assertEquals("", CommonHttpTask.map2form(new HashMap<String, Object>()));
        // The JSON keeps the original characters unescaped, and c stays a number.
        JSONObject json = new JSONObject(CommonHttpTask.map2json(params));
        assertEquals("x y&z", json.getString("a"));
        assertEquals(3, json.getInt("c"));
    }
}
