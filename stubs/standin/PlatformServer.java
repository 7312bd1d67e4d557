/*
 * Stands in for the platform server (accounts, fusion login, orders, reports), which can't be had
 * here. A small in-memory server on the JDK's HttpServer, bound to 127.0.0.1; it holds the private
 * key of the pair whose public key RsaUtil holds. Every answer is worked out from what it is sent.
 * It also stands in for the SMS gateway: each code it sends is printed and kept for a test to read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {
    private static final String PRIVATE_KEY = "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgEAAoGBAK1DjrftjikklmdpMQEfxdCPOIL+les7xee0br8tm01cCwdepy+YmVb4hiZBSCNhEsQUDsbn7R1D0KbfCR9r1gazZl1iu622ATkrWMqmyY/6zvx4OA0i/1asbDVbkpMwbVzTg1KF6bReuBTsSa4dY9ke4gICv3nGUSvixDAKUi6tAgMBAAECgYEAqvrM/wKFVGKPrdLnkgVpr0t2aAaVqUIeJW4wD6cQ58FZ/NbSQyzivSmZMG0hpBAqdaaZgn3ixwth/xqAJSrEU84/LFkoIxA9rDPmuNtLsvN3Yr/HZvLjPCr+JzI0mAoC416OmqXK9oHKjJI7VOkexLIhLwXWXNbY0RzCGWocMt0CQQDd6YDgpEI2YRobRWonpP/SusK+JwnXiz5zpyx9BO+SiOvA5r4bFVkYm3Bz1zndQLUBM89lOK496cYTGFBmgdRTAkEAx+EBgn9NegqPb1GGPl+qJYdKaCGmp95ztPJTXE/K4abwXEPmQ1ehgyNPloTtYgi7RVcDjt8BOC1J9jaXGAuQ/wJBAKE75FDT5+vc13wTDlMptlplKdPBR4xddo3PXCql6G9+nlR1EpFZDHgtkCIKsddJCXqLK1gvO6JudWUwWFJyaFMCQHYkf/DzcAcP0OI6bL/XacmO4yMTqN8WdIvio/UvULr6Ip5Wn/b0CApsR7GvVmSYxqBgo0DCfYUH9+ypLbvPsl8CQQC6WXK8chU4815x85IPnZ6GdjyNX3YqoDXYAtP7ihnSfq9gCNhwns+VNUByZgXESqNf1KpO7VKo320etvBKykIa";
    private static final String PROVINCES = "11 12 13 14 15 21 22 23 31 32 33 34 35 36 37 41 42 43 44 45 46 50 51 52 53 54 61 62 63 64 65 71 81 82 91";
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    // ---- settings a test sets before it acts ----
    /** fusion init `version`: odd makes a channel package switch to the centre's login (unless NO_SWITCH) */
    public volatile int switchVersion = 2;
    /** fusion init `report`: odd turns the heartbeat on */
    public volatile int report = 0;
    /** fusion init `crash` (odd keeps crash reports on) and `adtActive`; `adtType` of the fusion login and role report answers */
    public volatile int crash = 1;
    public volatile int adtActive = 0;
    public volatile int adtType = 0;
    /** heartbeat answer: offline 1 */
    public volatile boolean forceOffline = false;
    /** login answers `band` 1 for an account with no phone */
    public volatile boolean bindAsked = false;
    /** login answers' antiAddiction {isOpenedVerify, antiAddicationMode, isHoliday}; also idVerify's answer */
    public volatile boolean verifyOn = false;
    public volatile int antiMode = 0;
    public volatile boolean holiday = false;
    /** centre init: tourist, touristAutoLogin, touristProtocol */
    public volatile boolean tourist = false;
    public volatile boolean touristAutoLogin = false;
    public volatile boolean touristProtocol = false;
    /** centre init aliPhoneAuthKey (the one-key login key) */
    public volatile String oneKeyKey = "";
    /** centre init answers errorCode E1001 for a request with emulator 1 */
    public volatile boolean refuseEmulator = false;
    /** red-envelope tips `hasRewards` */
    public volatile boolean hasRewards = false;
    /** centre init wxOfficeNo (the WeChat account the float's tip copies) */
    public volatile String wxOfficeNo = "示例公众号";
    /** floatInfo: whether the side panel page is given, and whether the popup names the notice page (else "0|") */
    public volatile boolean sidebar = false;
    public volatile boolean notice = true;
    /** fusion login: whether it names the centre account (suserId, stoken, sname) */
    public volatile boolean centreAccount = true;
    /** a path whose answer is text that is not JSON (still encrypted where the path's answers are) */
    public volatile String nonJsonPath = null;
    /** the server's clock (night time, ages); a test may fix it */
    public volatile Clock clock = Clock.systemDefaultZone();

    // ---- state ----
    private final int port;
    private final String base;
    private final PrivateKey privateKey;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;
    private long nextUserId = 100001;
    private long nextOrder = 1;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Account> ftokens = new HashMap<>();
    private final Map<String, Account> channelUsers = new HashMap<>();
    private final List<JSONObject> codes = new ArrayList<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> requests = new HashMap<>();

    private static class Account {
        long id;
        String name, password = "", token, phone = "";
        int areaCode = 86, age;
        boolean visitor;
    }

    public PlatformServer(int port) {
        this.port = port;
        this.base = "http://127.0.0.1:" + port;
        try {
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new PlatformServer(port).start();
        System.out.println("Platform server stand-in on http://127.0.0.1:" + port);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (Exception e) {
                    System.out.println("[platform stand-in] " + ex.getRequestURI().getPath() + ": " + e);
                    send(ex, 500, "text/plain", String.valueOf(e));
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- readers for tests ----
    /** Requests received on a path, oldest first (decrypted JSON with the common fields; pages: method, query, body). */
    public synchronized List<JSONObject> requests(String path) {
        List<JSONObject> list = requests.get(path);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    public synchronized JSONObject lastRequest(String path) {
        List<JSONObject> list = requests.get(path);
        return list == null ? null : list.get(list.size() - 1);
    }

    /** The last SMS code sent to this phone (any area code or type), or null. */
    public synchronized String lastCode(String phone) {
        for (int i = codes.size() - 1; i >= 0; i--) {
            if (codes.get(i).optString("phone").equals(phone)) return codes.get(i).optString("code");
        }
        return null;
    }

    /** Orders made, oldest first: orderNo, paid, price, the create request's fields, receipt (after notify). */
    public synchronized List<JSONObject> orders() {
        return new ArrayList<>(orders.values());
    }

    /** Billing's stand-in: pays the order. */
    public synchronized void markPaid(String orderNo) throws JSONException {
        orders.get(orderNo).put("paid", true);
    }

    /** Makes an account with a user name and password (for the password login); answers its user id. */
    public synchronized long addUser(String name, String password) {
        Account a = newAccount(name);
        a.password = password;
        return a.id;
    }

    // ---- transport ----
    private void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/page/") || path.equals("/cashier")) {
            String html = page(path, ex.getRequestMethod(), ex.getRequestURI().getRawQuery(), body);
            send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", html == null ? "not found" : html);
            return;
        }
        // heartbeat: plain JSON both ways; role report: encrypted request, plain answer; others encrypted both ways
        boolean plainIn = path.equals("/report/heartbeat");
        JSONObject outer = new JSONObject(body);
        JSONObject req = plainIn ? outer : new JSONObject(decrypt(outer.getString("content")));
        if (!plainIn && outer.has("sec")) req.put("sec", outer.get("sec"));
        JSONObject reply = handle(path, req);
        String text = path.equals(nonJsonPath) ? "<html>not json</html>" : String.valueOf(reply);
        if (reply == null) {
            send(ex, 404, "text/plain", "not found");
        } else if (plainIn || path.equals("/report/role")) {
            send(ex, 200, "application/json", text);
        } else {
            send(ex, 200, "application/json", new JSONObject().put("content", encrypt(text)).toString());
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private String decrypt(String content) throws Exception {
        return new String(rsa(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(content), 128), StandardCharsets.UTF_8);
    }

    private String encrypt(String text) throws Exception {
        return Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), 117));
    }

    private byte[] rsa(int mode, byte[] in, int block) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, privateKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i += block) {
            out.write(cipher.doFinal(in, i, Math.min(block, in.length - i)));
        }
        return out.toByteArray();
    }

    // ---- endpoints ----
    private synchronized JSONObject handle(String path, JSONObject req) throws JSONException {
        record(path, req);
        Account a;
        switch (path) {
            case "/fusion-user/fusion/init":
                return ok(new JSONObject().put("version", switchVersion).put("report", report)
                        .put("crash", crash).put("adtActive", adtActive));
            case "/fusion-user/fusion/user/login":
                return fusionLogin(req);
            case "/user/s/init":
                return centreInit(req);
            case "/user/s/u/sendVCode":
                return sendCode(req);
            case "/user/s/u/vcodeLogin":
                if (!checkCode(req)) return fail(2002, "验证码错误或已失效");
                a = byPhone(req.optInt("areaCode", 86), req.optString("phone"));
                if (a == null) {
                    a = newAccount("sj" + req.optString("phone"));
                    a.areaCode = req.optInt("areaCode", 86);
                    a.phone = req.optString("phone");
                }
                return loginReply(a);
            case "/user/s/u/login":
                for (Account u : accounts) {
                    if (u.name.equals(req.optString("uname")) && !u.password.isEmpty()
                            && u.password.equals(req.optString("password"))) return loginReply(u);
                }
                return fail(2003, "账号或密码错误");
            case "/user/s/u/tokenLogin":
                a = tokens.get(req.optString("token"));
                return a == null ? fail(2006, "登录已失效，请重新登录") : loginReply(a);
            case "/user/s/u/touristLogin":
                a = newAccount("yk" + digits(8));
                a.password = digits(8);
                a.visitor = true;
                return loginReply(a);
            case "/user/s/u/thirdTokenLogin":
                Matcher m = Pattern.compile("onekey-(\\d+)").matcher(req.optString("token"));
                if (req.optInt("type") != 1 || !m.matches()) return fail(2007, "一键登录验证失败");
                a = byPhone(86, m.group(1));
                if (a == null) {
                    a = newAccount("sj" + m.group(1));
                    a.phone = m.group(1);
                }
                return loginReply(a);
            case "/user/s/u/isRegistered":
                if (!checkCode(req)) return fail(2002, "验证码错误或已失效");
                a = byPhone(req.optInt("areaCode", 86), req.optString("phone"));
                return a == null ? fail(2004, "该手机号未注册") : loginReply(a);
            case "/user/s/u/bindPhone":
                a = tokens.get(req.optString("token"));
                if (a == null) return fail(2006, "登录已失效，请重新登录");
                if (!checkCode(req)) return fail(2002, "验证码错误或已失效");
                a.areaCode = req.optInt("areaCode", 86);
                a.phone = req.optString("phone");
                return ok(new JSONObject());
            case "/user/s/u/idVerify":
                return idVerify(req);
            case "/user/report/behavior":
                return ok(new JSONObject());
            case "/red-envelope/sdk/redEnvelope/tips":
                if (!tokens.containsKey(req.optString("token"))) return fail(2006, "登录已失效，请重新登录");
                return ok(new JSONObject().put("hasRewards", hasRewards ? 1 : 0));
            case "/report/role":
                if (!ftokens.containsKey(req.optString("ftoken"))) return fail(1055, "ftoken无效");
                return ok(new JSONObject().put("adtType", adtType));
            case "/report/heartbeat":
                if (req.optInt("dataType") == 2) return ok(new JSONObject());
                return new JSONObject().put("code", 0).put("msg", forceOffline ? "您已被强制下线" : "success")
                        .put("data", new JSONObject().put("offline", forceOffline ? 1 : 0));
            case "/fusion-order/fusion/order/create":
                return createOrder(req);
            case "/fusion-order/fusion/order/check":
            case "/fusion-order/fusion/order/notify":
                JSONObject order = orders.get(req.optString("orderNo"));
                if (order == null) return fail(3002, "订单不存在");
                if (path.endsWith("/notify")) order.put("receipt", req.opt("channelInfo"));
                else if (!order.getBoolean("paid")) return fail(3001, "订单未支付");
                return ok(new JSONObject());
            default:
                return null;
        }
    }

    private JSONObject fusionLogin(JSONObject req) throws JSONException {
        JSONObject info = new JSONObject(req.optString("channelInfo"));
        Account a;
        if (info.has("userId")) {
            // the account centre's login (switch login or the mother package)
            a = tokens.get(info.optString("token"));
            if (a == null || a.id != info.optLong("userId")) return fail(1054, "账号登录已失效，请重新登录");
        } else {
            // the channel's login, taken as given: its uid maps to a fusion account
            String uid = info.optString("uid");
            a = channelUsers.get(uid);
            if (a == null) {
                a = newAccount("qd" + uid);
                channelUsers.put(uid, a);
            }
        }
        String ftoken = "F" + hex(16);
        ftokens.put(ftoken, a);
        JSONObject reply = new JSONObject().put("ftoken", ftoken).put("adtType", adtType);
        if (centreAccount) reply.put("suserId", a.id).put("stoken", a.token).put("sname", a.name);
        return ok(reply);
    }

    private JSONObject centreInit(JSONObject req) throws JSONException {
        String activeTime = req.optString("activeTime");
        if (activeTime.isEmpty()) {
            activeTime = LocalDateTime.now(clock).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
        return ok(new JSONObject().put("customerQQ", "800012345").put("customerURL", base + "/page/customer?from=init")
                .put("customerTEL", "400-000-0000").put("wxOfficeNo", wxOfficeNo).put("aliPhoneAuthKey", oneKeyKey)
                .put("areaCode", new JSONArray(Arrays.asList("中国大陆+86", "中国香港+852", "中国澳门+853", "中国台湾+886")))
                .put("activeTime", activeTime)
                .put("idCardCertReward", new JSONObject().put("description", "实名认证可领取礼包").put("imageUrl", ""))
                .put("errorCode", refuseEmulator && req.optInt("emulator") == 1 ? "E1001" : "")
                .put("tourist", tourist ? 1 : 0).put("touristAutoLogin", touristAutoLogin ? 1 : 0)
                .put("touristProtocol", touristProtocol ? 1 : 0).put("protocolUrl", base + "/page/protocol?gameId=" + req.opt("gameId")));
    }

    private JSONObject sendCode(JSONObject req) throws JSONException {
        String phone = req.optString("phone");
        int areaCode = req.optInt("areaCode", 86);
        String code = digits(6);
        codes.add(new JSONObject().put("areaCode", areaCode).put("phone", phone).put("type", req.optInt("type")).put("code", code));
        System.out.println("[SMS stand-in] +" + areaCode + " " + phone + " code " + code + " (type " + req.optInt("type") + ")");
        return ok(new JSONObject());
    }

    /** The newest unused code sent to (areaCode, phone) must equal vcode; it is used up on a match. */
    private boolean checkCode(JSONObject req) throws JSONException {
        for (int i = codes.size() - 1; i >= 0; i--) {
            JSONObject c = codes.get(i);
            if (c.optInt("areaCode") == req.optInt("areaCode", 86) && c.optString("phone").equals(req.optString("phone"))) {
                if (c.optBoolean("used") || !c.optString("code").equals(req.optString("vcode"))) return false;
                c.put("used", true);
                return true;
            }
        }
        return false;
    }

    private JSONObject idVerify(JSONObject req) throws JSONException {
        Account a = tokens.get(req.optString("token"));
        if (a == null) return fail(2006, "登录已失效，请重新登录");
        LocalDate birth = idBirthDate(req.optString("idCard"));
        if (birth == null) return fail(2110, "身份证号码无效");
        a.age = Period.between(birth, LocalDate.now(clock)).getYears();
        if (minorAtNight(a)) return fail(2118, "未成年人22时至次日8时不能进入游戏");
        return ok(new JSONObject().put("age", a.age).put("antiAddicationMode", antiMode).put("isHoliday", holiday ? 1 : 0));
    }

    private JSONObject createOrder(JSONObject req) throws JSONException {
        Account a = ftokens.get(req.optString("ftoken"));
        if (a == null) return fail(1055, "ftoken无效");
        int price = req.optInt("price");
        String orderNo = "SO" + LocalDateTime.now(clock).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", nextOrder++);
        JSONObject order = new JSONObject(req.toString()).put("orderNo", orderNo).put("userId", a.id).put("price", price).put("paid", false);
        orders.put(orderNo, order);
        return ok(new JSONObject().put("orderNo", orderNo).put("payUrl", base + "/cashier?orderNo=" + orderNo));
    }

    private JSONObject loginReply(Account a) throws JSONException {
        if (minorAtNight(a)) return fail(2117, "未成年人22时至次日8时不能进入游戏");
        String q = "?userId=" + a.id + "&token=" + a.token;
        JSONObject floatInfo = new JSONObject()
                .put("popup", "0|" + (notice ? base + "/page/notice" + q : ""))
                .put("account", base + "/page/account" + q).put("customer", base + "/page/customer" + q)
                .put("sidebar", sidebar ? base + "/page/side" + q : "");
        JSONObject data = new JSONObject().put("userId", a.id).put("token", a.token).put("userName", a.name)
                .put("age", a.age).put("phone", a.phone).put("areaCode", a.areaCode).put("floatInfo", floatInfo)
                .put("band", bindAsked && a.phone.isEmpty() ? 1 : 0)
                .put("antiAddiction", new JSONObject().put("isOpenedVerify", verifyOn ? 1 : 0)
                        .put("antiAddicationMode", antiMode).put("isHoliday", holiday ? 1 : 0));
        if (a.visitor) data.put("password", a.password);
        return ok(data);
    }

    private synchronized String page(String path, String method, String query, String body) throws Exception {
        query = query == null ? "" : query;
        record(path, new JSONObject().put("method", method).put("query", query).put("body", body));
        String text = path.substring(path.lastIndexOf('/') + 1) + ("POST".equals(method) ? "<br>" + body : "");
        if (path.equals("/cashier")) {
            Map<String, String> params = new HashMap<>();
            for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) params.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            JSONObject order = orders.get(params.get("orderNo"));
            if (order == null) return null;
            text = "订单 " + order.getString("orderNo") + "<br>" + order.optString("productName") + " ￥"
                    + String.format("%.2f", order.getInt("price") / 100.0) + "<br>" + (order.getBoolean("paid") ? "已支付" : "待支付");
        }
        return "<html><head><meta charset=\"utf-8\"></head><body>" + text + "</body></html>";
    }

    // ---- helpers ----
    private void record(String path, JSONObject rec) {
        if (!requests.containsKey(path)) requests.put(path, new ArrayList<JSONObject>());
        requests.get(path).add(rec);
    }

    private Account newAccount(String name) {
        Account a = new Account();
        a.id = nextUserId++;
        a.name = name;
        a.token = "T" + hex(16);
        accounts.add(a);
        tokens.put(a.token, a);
        return a;
    }

    private Account byPhone(int areaCode, String phone) {
        for (Account a : accounts) {
            if (!phone.isEmpty() && a.phone.equals(phone) && a.areaCode == areaCode) return a;
        }
        return null;
    }

    private boolean minorAtNight(Account a) {
        int hour = LocalDateTime.now(clock).getHour();
        return a.age > 0 && a.age < 18 && (hour >= 22 || hour < 8);
    }

    /** 18-character resident id (province code, real birth date not in the future, GB 11643 check digit): its birth date, else null. */
    private LocalDate idBirthDate(String id) {
        if (id == null || !id.matches("\\d{17}[\\dxX]") || !PROVINCES.contains(id.substring(0, 2))) return null;
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) return null;
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return birth.isAfter(LocalDate.now(clock)) ? null : birth;
        } catch (Exception e) {
            return null;
        }
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", "success").put("data", data);
    }

    private static JSONObject fail(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }
}
