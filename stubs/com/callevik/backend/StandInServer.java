/*
 * Stand-in for the platform's back end (account, pay and statistics server), which cannot be had
 * here: it is a sign-in and billing service run by the platform. This is a small HTTP server on
 * loopback, built on the JDK's com.sun.net.httpserver, that keeps accounts, SMS codes and orders
 * in memory and answers every path the SDK calls in the shape its callers read. It is started in
 * the same process by the tests and by the demo's start command.
 */
package com.callevik.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * API answers are {"code":200,"msg":"...","data":{...}}; any other code is a failure. Every POST
 * must carry a valid sign; GET requests (pages, images, files) need none.
 *
 * Settings (strings, restored by reset()): see defaults(). "captcha", "force888" and "force889"
 * take "0" (off), "1" (every /passport/ request) or one path (only that path).
 */
public class StandInServer {

    /** A passport account. The platform login (/user/login) issues pfToken for the game. */
    public static class Account {
        public String name, password, uid, token, mobile = "", pfToken = "";
        public boolean realNamed;
    }

    /** An order made through /pay/order; unpaid until markPaid. */
    public static class Order {
        public String id, cpOrderId, goodsId, goodsName, uid;
        public int amount;
        public boolean paid;
    }

    private static final Map<Integer, StandInServer> RUNNING = new HashMap<>();
    private static final String PAY_SUCCESS = "belsano_e9jGvY8C_success";
    private static final String PAY_FAIL = "belsano_e9jGvY8C_fail";

    public final int port;
    public final String gameKey;
    /** Base URL of this server, e.g. http://127.0.0.1:18080. */
    public final String host;

    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** Accounts by name. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Last SMS code issued per phone; removed once used. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Params of the last request per path, and of every request per path in order. */
    public final Map<String, Map<String, String>> lastRequest = new ConcurrentHashMap<>();
    public final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

    private final Map<String, String> authCodes = new HashMap<>();
    private final Set<String> challenges = ConcurrentHashMap.newKeySet();
    private final Map<String, LinkedList<String>> udidUsers = new HashMap<>();
    private final Random random = new Random();
    private int nextUid;
    private int nextOrder;

    private HttpServer server;
    private ExecutorService executor;

    private StandInServer(int port, String gameKey) {
        this.port = port;
        this.gameKey = gameKey;
        this.host = "http://127.0.0.1:" + port;
        reset();
    }

    /** Starts the server on 127.0.0.1:port, or returns the one this JVM already runs there. */
    public static StandInServer start(int port, String gameKey) {
        synchronized (RUNNING) {
            StandInServer s = RUNNING.get(port);
            if (s != null) return s;
            s = new StandInServer(port, gameKey);
            try {
                s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            s.executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-" + port);
                t.setDaemon(true);
                return t;
            });
            s.server.setExecutor(s.executor);
            final StandInServer srv = s;
            s.server.createContext("/", srv::handle);
            s.server.start();
            RUNNING.put(port, s);
            return s;
        }
    }

    public void stop() {
        synchronized (RUNNING) {
            server.stop(0);
            executor.shutdownNow();
            RUNNING.remove(port, this);
        }
    }

    /** Forgets all accounts, codes, orders and requests, and restores the default settings. */
    public synchronized void reset() {
        accounts.clear();
        smsCodes.clear();
        orders.clear();
        lastRequest.clear();
        received.clear();
        authCodes.clear();
        challenges.clear();
        udidUsers.clear();
        nextUid = 10001;
        nextOrder = 1;
        settings.clear();
        settings.putAll(defaults());
    }

    private static Map<String, String> defaults() {
        Map<String, String> d = new HashMap<>();
        d.put("pfid", "1");                 // /game/check
        d.put("onelogin", "0");
        d.put("onelogin_phone", "13900000000");  // the phone one-login reports
        d.put("agreement", "0");
        d.put("agr_ver", "1");
        d.put("onln_invl", "120");          // seconds between online events
        d.put("stat_api_host", "");
        d.put("rp_host", "");
        d.put("pagehost", "");
        d.put("version", "");               // non-empty: version_info with a download
        d.put("min_ver", "");
        d.put("up_method", "1");
        d.put("version_intro", "发现新版本，请更新后继续游戏。");
        d.put("apk_size", "4096");          // bytes of the update file under /download/; 0: none (404)
        d.put("notice_type", "0");          // 1 text, 2 link
        d.put("notice_title", "公告");
        d.put("notice_intro", "");
        d.put("notice_url", "");
        d.put("real_auth", "0");            // /user/login: 1 ask, 2 force
        d.put("pay_real_auth", "0");        // /pay/order
        d.put("ra_tips", "根据国家规定，游戏用户需要进行实名认证。");
        d.put("bind_phone", "0");           // 1: accounts without phone must bind one
        d.put("maintenance", "0");          // /user/login "server"
        d.put("login_msg", "");
        d.put("pay_methods", "alipay,weixin");
        d.put("pay_order_id", "1");         // 0: /pay/order answers without sdk_order_id
        d.put("redpoint", "0");             // "new" of /redpoint/check, cleared by ack
        d.put("redpoint_ts", "60");
        d.put("msg_redpoint", "0");         // sidebar "msg" item's red_point (the ball's is "redpoint")
        d.put("sms_delay", "60");
        d.put("captcha", "0");
        d.put("captcha_challenge", "1");    // 0: the 887 answer carries no challenge, so no captcha can pass
        d.put("force888", "0");
        d.put("force889", "0");
        return d;
    }

    /** Number of requests received on path. */
    public int requests(String path) {
        List<Map<String, String>> l = received.get(path);
        return l == null ? 0 : l.size();
    }

    public void markPaid(String orderId) {
        orders.get(orderId).paid = true;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post) {
                p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            lastRequest.put(path, p);
            received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(p);

            if (!post) {
                get(ex, path, p);
                return;
            }
            JSONObject answer;
            synchronized (this) {
                answer = api(path, p);
            }
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /*******************************************
     **************** API (POST) ***************
     ******************************************/

    private JSONObject api(String path, Map<String, String> p) throws Exception {
        if (!sign(p).equals(p.get("sign"))) return fail(403, "签名错误");
        if (applies("force888", path)) return fail(888, "操作过于频繁，请稍后再试");
        if (applies("force889", path)) return fail(889, "当前账号存在异常，请联系客服");
        if (applies("captcha", path) && !captchaPassed(p)) {
            String challenge = newToken();
            challenges.add(challenge);
            return answer(887, "请完成安全验证", set("captcha_challenge").equals("0") ? json("success", 0, "gt", "stand-in")
                    : json("success", 1, "gt", "stand-in", "challenge", challenge, "new_captcha", true));
        }
        switch (path) {
            case "/game/check": return gameCheck();
            case "/user/login": return userLogin(p);
            case "/platform/game/sys-param": return sysParam(p);
            case "/redpoint/check": return redPoint(p, false);
            case "/redpoint/ack": return redPoint(p, true);
            case "/user/real-auth": return realAuth(p);
            case "/pay/order": return payOrder(p);
            case "/pf/weixin/order-info": return weixinOrder(p);
            case "/passport/user/udid-users": return deviceUsers(p);
            case "/passport/user/login": return passportLogin(p);
            case "/passport/user/register": return register(p);
            case "/passport/user/register-quick": return registerQuick(p);
            case "/passport/mobile/sendcode": return sendCode(p);
            case "/passport/mobile/smslogin": return smsLogin(p);
            case "/one-login/check": return oneLogin(p);
            case "/passport/user/is-bind": return isBind(p);
            case "/passport/mobile/verify": return verifyCode(p);
            case "/passport/mobile/reset-pass": return resetPass(p);
            case "/passport/user/edit-password": return editPassword(p);
            case "/passport/mobile/bind": return bindPhone(p);
            case "/belsano/device-start":
            case "/belsano/user-login":
            case "/belsano/server-role":
            case "/belsano/game-online":
            case "/belsano/user-logout":
                return ok("success", new JSONObject());  // recorded in received/lastRequest
            default:
                return null;
        }
    }

    private JSONObject gameCheck() throws JSONException {
        JSONObject d = json("pfid", set("pfid"), "onelogin", set("onelogin"),
                "parent_url", host + "/html/parent-guardian.html",
                "kefu", json("url", host + "/kf/go"),
                "onln_invl", num("onln_invl"), "stat_api_host", set("stat_api_host"),
                "rp_host", set("rp_host"), "pagehost", set("pagehost"),
                "agreement", set("agreement"), "agr_ver", num("agr_ver"));
        if (!set("version").isEmpty()) {
            d.put("version_info", json("version", set("version"), "min_ver", set("min_ver"),
                    "intro", set("version_intro"), "up_method", num("up_method"),
                    "url", host + "/download/update-" + set("version") + ".apk"));
        }
        if (num("notice_type") != 0) {
            d.put("notice", json("type", num("notice_type"), "title", set("notice_title"),
                    "intro", set("notice_intro"), "url", set("notice_url")));
        }
        return ok("success", d);
    }

    /** Platform login: checks the passport uid/token and issues the game's token. */
    private JSONObject userLogin(Map<String, String> p) throws JSONException {
        Account a = byUid(v(p, "openid"));
        if (a == null || !a.token.equals(v(p, "token"))) return fail(401, "登录验证失败，请重新登录");
        a.pfToken = newToken();
        return ok("登录成功", json("uid", a.uid, "token", a.pfToken, "extra", "",
                "msg", set("login_msg"), "server", num("maintenance"),
                "real_auth", a.realNamed ? 0 : num("real_auth"), "ra_tips", set("ra_tips")));
    }

    /** The account a game-side request (uid + the token from /user/login) belongs to. */
    private Account pfAccount(Map<String, String> p) {
        Account a = byUid(v(p, "uid"));
        return a != null && !a.pfToken.isEmpty() && a.pfToken.equals(v(p, "token")) ? a : null;
    }

    private JSONObject sysParam(Map<String, String> p) throws JSONException {
        if (pfAccount(p) == null) return fail(401, "登录已失效，请重新登录");
        JSONArray sidebar = new JSONArray()
                .put(json("keyword", "user", "desc", "账号", "url", host + "/page/user?",
                        "icon", host + "/img/icon-user.png", "target", "", "red_point", "0", "default", "1"))
                .put(json("keyword", "msg", "desc", "消息", "url", host + "/page/msg?",
                        "icon", host + "/img/icon-msg.png", "target", "", "red_point", set("msg_redpoint"), "default", "0"))
                .put(json("keyword", "kefu", "desc", "客服", "url", host + "/kf/go?",
                        "icon", host + "/img/icon-kefu.png", "target", "", "red_point", "0", "default", "0"));
        return ok("success", json("pop_tl_nomal", host + "/img/ball.png",
                "pop_tl", host + "/img/ball-translucent.png", "pop_blink", host + "/img/ball-blink.png",
                "sidebar", sidebar));
    }

    private JSONObject redPoint(Map<String, String> p, boolean ack) throws JSONException {
        if (pfAccount(p) == null) return fail(401, "登录已失效，请重新登录");
        if (ack) {
            settings.put("redpoint", "0");
            return ok("success", new JSONObject());
        }
        return ok("success", json("new", set("redpoint"), "ts", num("redpoint_ts")));
    }

    private JSONObject realAuth(Map<String, String> p) throws JSONException {
        Account a = byUid(v(p, "pf_uid"));
        if (a == null) return fail(404, "用户不存在");
        if (v(p, "rn_name").trim().length() < 2 || !v(p, "rn_id").matches("\\d{17}[\\dXx]")) {
            return fail(400, "请填写真实的姓名和身份证号");
        }
        a.realNamed = true;
        return ok("实名认证成功", new JSONObject());
    }

    private JSONObject payOrder(Map<String, String> p) throws JSONException {
        int amount;
        try {
            amount = Integer.parseInt(v(p, "order_amount"));
        } catch (NumberFormatException e) {
            return fail(400, "订单金额错误");
        }
        if (amount <= 0) return fail(400, "订单金额错误");
        Order o = new Order();
        o.id = "SO" + (System.currentTimeMillis() / 1000) + String.format("%04d", nextOrder++);
        o.cpOrderId = v(p, "cp_order_id");
        o.goodsId = v(p, "goods_id");
        o.goodsName = v(p, "goods_name");
        o.uid = v(p, "pf_uid");
        o.amount = amount;
        orders.put(o.id, o);

        JSONArray pay = new JSONArray();
        for (String m : set("pay_methods").split(",")) {
            m = m.trim();
            if (m.equals("alipay")) pay.put(json("method", m, "name", "支付宝", "intro", "推荐支付宝用户使用"));
            else if (m.equals("weixin")) pay.put(json("method", m, "name", "微信支付", "intro", "推荐微信用户使用"));
            else if (!m.isEmpty()) pay.put(json("method", m, "name", m, "intro", ""));
        }
        Account a = byUid(o.uid);
        JSONObject d = json("sdk_order_id", o.id, "sdk_order_amount", o.amount, "pf_goods_id", o.goodsId,
                "pay", pay, "real_auth", a != null && a.realNamed ? 0 : num("pay_real_auth"),
                "ra_tips", set("ra_tips"));
        if (set("pay_order_id").equals("0")) d.remove("sdk_order_id");
        return ok("下单成功", d);
    }

    private JSONObject weixinOrder(Map<String, String> p) throws JSONException {
        Order o = orders.get(v(p, "sdk_order_id"));
        if (o == null) return fail(404, "订单不存在");
        return ok("success", json("pay_url", host + "/pf/weixin/pay?sdk_order_id=" + o.id));
    }

    /*******************************************
     **************** Passport *****************
     ******************************************/

    /** Accounts that signed in on the request's device, the latest first; fp is their token. */
    private JSONObject deviceUsers(Map<String, String> p) throws JSONException {
        JSONArray users = new JSONArray();
        for (String name : udidUsers.getOrDefault(v(p, "udid"), new LinkedList<>())) {
            users.put(json("username", name, "fp", accounts.get(name).token));
        }
        return ok("success", users);
    }

    /** Password login; auto login sends the stored token as the password. */
    private JSONObject passportLogin(Map<String, String> p) throws JSONException {
        Account a = find(v(p, "username"));
        if (a == null) return fail(404, "账号不存在");
        String pwd = v(p, "password");
        if (!pwd.equals(a.password) && !pwd.equals(a.token)) return fail(401, "账号或密码错误");
        signedIn(p, a);
        return ok("登录成功", json("uid", a.uid, "token", a.token, "username", a.name, "mobile_bind", mobileBind(a)));
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String name = v(p, "username"), pwd = v(p, "password");
        if (name.length() < 4) return fail(400, "账号至少4位");
        String bad = badPassword(pwd, v(p, "password_repeat"));
        if (bad != null) return fail(400, bad);
        if (find(name) != null) return fail(402, "账号已存在");
        return registered(p, create(name, pwd, ""));
    }

    private JSONObject registerQuick(Map<String, String> p) throws JSONException {
        String name;
        do {
            name = "nb" + String.format("%06d", random.nextInt(1000000));
        } while (find(name) != null);
        return registered(p, create(name, randomText(8), ""));
    }

    private JSONObject registered(Map<String, String> p, Account a) throws JSONException {
        signedIn(p, a);
        return ok("注册成功", json("username", a.name, "password", a.password, "uid", a.uid,
                "token", a.token, "mobile_bind", mobileBind(a)));
    }

    private JSONObject sendCode(Map<String, String> p) throws JSONException {
        String mobile = v(p, "mobile");
        if (!mobile.matches("1\\d{10}")) return fail(400, "请输入正确的手机号");
        if (v(p, "codetype").equals("findpass") && byMobile(mobile) == null) return fail(404, "该手机号未绑定账号");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[stand-in] SMS code for " + mobile + ": " + code);
        return ok("验证码已发送", json("delay", num("sms_delay")));
    }

    private boolean codeOk(String mobile, String code) {
        return !code.isEmpty() && code.equals(smsCodes.get(mobile));
    }

    /** SMS login; a phone without an account gets one named after it (username is then set). */
    private JSONObject smsLogin(Map<String, String> p) throws JSONException {
        String mobile = v(p, "mobile");
        if (!codeOk(mobile, v(p, "smscode"))) return fail(401, "验证码错误");
        smsCodes.remove(mobile);
        boolean isNew = byMobile(mobile) == null;
        Account a = isNew ? create(mobile, randomText(8), mobile) : byMobile(mobile);
        String username = isNew ? a.name : "";
        signedIn(p, a);
        return ok("登录成功", json("uid", a.uid, "token", a.token, "username", username, "mobile_bind", mobileBind(a)));
    }

    /** One-login: the carrier's answer is the stand-in's phone (setting onelogin_phone). */
    private JSONObject oneLogin(Map<String, String> p) throws JSONException {
        if (v(p, "process_id").isEmpty() || v(p, "token").isEmpty()) return fail(400, "一键登录校验失败");
        String mobile = set("onelogin_phone");
        boolean isNew = byMobile(mobile) == null;
        Account a = isNew ? create(mobile, randomText(8), mobile) : byMobile(mobile);
        String username = isNew ? a.name : "";
        signedIn(p, a);
        return ok("登录成功", json("uid", a.uid, "token", a.token, "username", username, "phone", mobile));
    }

    /** The bound phone of an account, masked to its first and last three digits. */
    private JSONObject isBind(Map<String, String> p) throws JSONException {
        Account a = find(v(p, "condition"));
        if (a == null) return fail(404, "账号不存在");
        String m = a.mobile;
        return ok("success", json("mobile", m.isEmpty() ? "" : m.substring(0, 3) + "*****" + m.substring(m.length() - 3)));
    }

    private JSONObject verifyCode(Map<String, String> p) throws JSONException {
        String mobile = v(p, "mobile");
        if (!codeOk(mobile, v(p, "vcode"))) return fail(401, "验证码错误");
        smsCodes.remove(mobile);
        String auth = newToken();
        authCodes.put(mobile, auth);
        return ok("验证成功", json("auth_code", auth));
    }

    private JSONObject resetPass(Map<String, String> p) throws JSONException {
        String mobile = v(p, "mobile");
        if (v(p, "auth_code").isEmpty() || !v(p, "auth_code").equals(authCodes.get(mobile))) {
            return fail(401, "验证已失效，请重新获取验证码");
        }
        Account a = byMobile(mobile);
        if (a == null) return fail(404, "该手机号未绑定账号");
        String bad = badPassword(v(p, "password"), v(p, "password_repeat"));
        if (bad != null) return fail(400, bad);
        authCodes.remove(mobile);
        a.password = v(p, "password");
        a.token = newToken();
        return ok("密码修改成功", json("uid", a.uid));
    }

    private JSONObject editPassword(Map<String, String> p) throws JSONException {
        Account a = find(v(p, "username"));
        if (a == null) return fail(404, "账号不存在");
        if (!a.password.equals(v(p, "password_old"))) return fail(401, "原密码错误");
        String bad = badPassword(v(p, "password"), v(p, "password_repeat"));
        if (bad != null) return fail(400, bad);
        a.password = v(p, "password");
        a.token = newToken();
        return ok("密码修改成功", json("uid", a.uid));
    }

    /** Binds a phone; one bound to another account answers 300 until replace=1 confirms. */
    private JSONObject bindPhone(Map<String, String> p) throws JSONException {
        Account a = byUid(v(p, "uid"));
        if (a == null || !a.token.equals(v(p, "token"))) return fail(401, "登录已失效，请重新登录");
        String mobile = v(p, "mobile");
        if (!mobile.matches("1\\d{10}")) return fail(400, "请输入正确的手机号");
        if (!codeOk(mobile, v(p, "smscode"))) return fail(401, "验证码错误");
        Account other = byMobile(mobile);
        if (other != null && other != a) {
            if (!v(p, "replace").equals("1")) return fail(300, "该手机号已绑定其他账号，是否解绑原账号并绑定到当前账号？");
            other.mobile = "";
        }
        smsCodes.remove(mobile);
        a.mobile = mobile;
        return ok("绑定成功", json("uid", a.uid, "mobile", mobile));
    }

    private Account create(String name, String password, String mobile) {
        Account a = new Account();
        a.name = name;
        a.password = password;
        a.mobile = mobile;
        a.uid = String.valueOf(nextUid++);
        a.token = newToken();
        accounts.put(name, a);
        return a;
    }

    /** Remembers the account on the request's device for udid-users. */
    private void signedIn(Map<String, String> p, Account a) {
        LinkedList<String> names = udidUsers.computeIfAbsent(v(p, "udid"), k -> new LinkedList<>());
        names.remove(a.name);
        names.addFirst(a.name);
    }

    private String mobileBind(Account a) {
        return set("bind_phone").equals("1") && a.mobile.isEmpty() ? "1" : "0";
    }

    private static String badPassword(String pwd, String repeat) {
        if (pwd.length() < 6) return "密码至少6位";
        if (!pwd.equals(repeat)) return "两次输入的密码不一致";
        return null;
    }

    /** By name, else by bound phone. */
    private Account find(String nameOrPhone) {
        Account a = accounts.get(nameOrPhone);
        return a != null ? a : byMobile(nameOrPhone);
    }

    private Account byMobile(String mobile) {
        if (mobile.isEmpty()) return null;
        for (Account a : accounts.values()) if (a.mobile.equals(mobile)) return a;
        return null;
    }

    private Account byUid(String uid) {
        for (Account a : accounts.values()) if (a.uid.equals(uid)) return a;
        return null;
    }

    /*******************************************
     ********* Sign, captcha, settings *********
     ******************************************/

    /** HMAC-MD5 with the game key over the sorted, form-encoded fields except sign. */
    private String sign(Map<String, String> p) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (e.getKey().equals("sign")) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(gameKey.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The retry after 887 carries the challenge issued then and the captcha's seccode/validate. */
    private boolean captchaPassed(Map<String, String> p) {
        return !v(p, "captcha_seccode").isEmpty() && !v(p, "captcha_validate").isEmpty()
                && challenges.remove(v(p, "captcha_challenge"));
    }

    private boolean applies(String key, String path) {
        String s = set(key);
        return s.equals("1") ? path.startsWith("/passport/") : s.equals(path);
    }

    private String set(String key) {
        return settings.getOrDefault(key, "");
    }

    private int num(String key) {
        return Integer.parseInt(set(key).isEmpty() ? "0" : set(key));
    }

    /*******************************************
     *********** Pages and files (GET) *********
     ******************************************/

    private void get(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String html;
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", png(48, 0xFF000000 | path.hashCode()));
            return;
        } else if (path.startsWith("/download/") && path.endsWith(".apk") && num("apk_size") > 0) {
            byte[] apk = new byte[num("apk_size")];
            new Random(path.hashCode()).nextBytes(apk);
            send(ex, 200, "application/vnd.android.package-archive", apk);
            return;
        } else if (path.equals("/pf/alipay-new/")) {
            html = payPage("支付宝支付", orders.get(v(p, "sdk_order_id")), "");
        } else if (path.equals("/pf/weixin/pay")) {
            // The pay page opens only from the merchant's own pages, named by the Referer header.
            String referer = ex.getRequestHeaders().getFirst("Referer");
            html = payPage("微信支付", orders.get(v(p, "sdk_order_id")),
                    referer != null && referer.startsWith(host) ? "" : "请在商户页面中发起支付");
        } else if (path.startsWith("/pf/result/")) {
            html = page("支付结果", path.endsWith(PAY_SUCCESS) ? "<p>支付成功</p>" : "<p>支付未完成</p>");
        } else if (path.equals("/kf/go")) {
            html = page("在线客服", "<p>客服在线时间：9:00-22:00</p><p>用户：" + esc(v(p, "uid")) + "</p>");
        } else if (path.equals("/html/register-policy.html")) {
            html = page("注册协议", "<p>游戏 " + esc(v(p, "g")) + " 用户注册协议。注册即表示您同意遵守本协议。</p>");
        } else if (path.equals("/html/privacy-policy.html")) {
            html = page("隐私协议", "<p>游戏 " + esc(v(p, "g")) + " 隐私政策。我们仅为提供服务收集必要的信息。</p>");
        } else if (path.equals("/html/parent-guardian.html")) {
            html = page("家长监护", "<p>家长可通过客服申请对未成年人账号的监护。</p>");
        } else if (path.equals("/page/user")) {
            Account a = byUid(v(p, "uid"));
            html = page("账号", a == null ? "<p>未登录</p>"
                    : "<p>账号：" + esc(a.name) + "</p><p>手机：" + (a.mobile.isEmpty() ? "未绑定" : esc(a.mobile)) + "</p>");
        } else if (path.equals("/page/msg")) {
            html = page("消息", "<p>暂无新消息</p>");
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The link leads to the success marker only once the order is paid. */
    private String payPage(String title, Order o, String error) {
        if (o == null) error = "订单不存在";
        String mark = error.isEmpty() && o.paid ? PAY_SUCCESS : PAY_FAIL;
        String href = host + "/pf/result/" + (o == null ? "none" : o.id) + "/" + mark;
        String body = error.isEmpty()
                ? "<p>订单号：" + o.id + "</p><p>商品：" + esc(o.goodsName) + "</p>"
                + String.format("<p>金额：%.2f元</p>", o.amount / 100.0)
                : "<p>" + error + "</p>";
        return page(title, body + "<p><a id=\"result\" href=\"" + href + "\">"
                + (mark.equals(PAY_SUCCESS) ? "支付完成，返回游戏" : "返回游戏") + "</a></p>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A solid size x size RGB PNG. */
    private static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /*******************************************
     ***************** Helpers *****************
     ******************************************/

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (form == null || form.isEmpty()) return m;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String val = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(val, "UTF-8"));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String v(Map<String, String> p, String key) {
        String s = p.get(key);
        return s == null ? "" : s;
    }

    private static JSONObject json(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject answer(int code, String msg, Object data) throws JSONException {
        return json("code", code, "msg", msg, "data", data);
    }

    private static JSONObject ok(String msg, Object data) throws JSONException {
        return answer(200, msg, data);
    }

    private static JSONObject fail(int code, String msg) throws JSONException {
        return answer(code, msg, new JSONObject());
    }

    private String newToken() {
        return randomText(32);
    }

    private String randomText(int n) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }
}
