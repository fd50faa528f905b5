/*
 * Local stand-in for the game's backend, NOT the real one: a small in-memory HTTP server (JDK HttpServer +
 * org.json) answering every endpoint the SDK calls (accounts, billing, config, banners, rankings, news, KOL,
 * play time, OneSignal REST, Xsolla, bad-words file). The SDK reaches it through the manifest meta-data
 * "splay.api_domain" (SplayNetworkHelper.local). Answers are computed from the request and the state below;
 * the public fields are hooks for tests (read them synchronized on the server).
 */
package com.valraren.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the SDK's HTTP calls from in-memory state: start binds a JDK HttpServer to loopback with
 * a cached thread pool, handle merges the query string and a form or JSON body into one string
 * map, and route picks the endpoint by path prefix or suffix in a fixed order, the first match
 * winning. Routing runs while holding this object's lock, because the request parameters (p), the
 * HTTP status (status) and every account, token and session map are shared fields. Handlers read
 * parameters through q, answer with one of three JSON shapes (ok/err, code, or ad hoc) or with
 * text, HTML or PNG bytes, and set status for non-200 replies.
 */
public class BackendStub {
    /**
     * Button info, news lists, ranking data and banners are given only when serviceId (service_id
     * for banners) parses to this value; otherwise they answer an empty list or code -1, and
     * appconfig hands the value to the client.
     */
    public static final int SERVICE_ID = 1001;
    /**
     * sponsor_start compares case-insensitively but stores the code as sent, so "kol2024" is
     * accepted and saved in lowercase.
     */
    public static final String KOL_CODE = "KOL2024";
    private static final String EXPIRED = "Session expired, please log in again";
    /**
     * Base64 text of the bytes returned as image/png for every /img/ path, whatever file name is
     * asked for.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
    /**
     * Served as text/plain for any path ending in /sdkres/badwords.txt, one entry per line, and a
     * line may hold more than one word.
     */
    private static final String BAD_WORDS = "badword\ndamn\nidiot\nstupid fool\n";
    /**
     * Index i is server id i + 1; role rankings take serverName from here.
     */
    private static final String[] SERVERS = {"S1 Aurora", "S2 Borealis"};
    // server, roleId, roleName, power, level, vip
    private static final Object[][] ROLES = {{1, "r11", "Valkyrie", 98000, 85, 7}, {1, "r12", "Ronin", 87000, 90, 5},
            {1, "r13", "Mage", 65000, 70, 3}, {2, "r21", "Hunter", 120000, 95, 9}, {2, "r22", "Druid", 54000, 60, 1}};
    // server, groupName, leaderName, power
    private static final Object[][] GUILDS = {{1, "Dawn", "Valkyrie", 300000}, {1, "Night", "Ronin", 250000}, {2, "Storm", "Hunter", 410000}};
    // title, content, isEvent
    private static final Object[][] NEWS = {{"Server S2 opens", "S2 Borealis opens on Friday with double EXP.", false},
            {"Summer event", "Log in every day of the event for a summer chest.", true},
            {"Maintenance", "Maintenance on Monday from 02:00 to 04:00, then 20% off in the #shop.", false}};
    /**
     * Product id, display name and amount as a string; get_inapp_product lists each one with
     * currency VND.
     */
    private static final String[][] PRODUCTS = {{"com.valraren.gem100", "100 Gems", "22000"}, {"com.valraren.gem500", "500 Gems", "99000"}};

    /**
     * One account, kept in users under its current name; id is a numeric string taken from seq and
     * never changes, while name, type and login method change when a guest is bound to a password
     * account.
     */
    public static class User {
        public final String id;
        /**
         * The contact and profile strings start empty rather than null, which the isEmpty and
         * endsWith checks in route depend on; sponsorCode stays null until sponsor_start accepts a
         * code, and device is set only for guest accounts.
         */
        public String name, password, loginMethod, email = "", mobile = "", fullName = "", birthday = "", passport = "", sponsorCode, device;
        /**
         * accountType is 1 for guests made by fast_login and 0 otherwise, and update_profile
         * requires 1; logins counts successful logins so the first can be flagged.
         */
        public int accountType, age, logins;
        /**
         * active is false only for accounts registered by mobile until their OTP is confirmed; no
         * handler sets locked, but when it is true login and check_device answer -48.
         */
        public boolean active = true, locked;
        public byte[] avatar;
        /**
         * purchases collects from_inapp transactions; webPurchases is only listed and trimmed by
         * /ads/v1/lpm, never filled by a handler.
         */
        public final List<JSONObject> purchases = new ArrayList<>(), webPurchases = new ArrayList<>();

        User(String id, String name, String password, int accountType, String loginMethod) {
            this.id = id; this.name = name; this.password = password; this.accountType = accountType; this.loginMethod = loginMethod;
        }
    }

    /** The OTP of this run; lastOtp is set to it whenever one is "sent" (null before). */
    public final String otp = String.format("%06d", new Random().nextInt(1000000));
    /**
     * volatile so a thread outside the lock sees the latest value; lastMail holds the recipient
     * address followed by the mail's text, for reset links and deletions.
     */
    public volatile String lastOtp, lastMail;
    public int minVersionAndroid = 0;                                     // config: oldest app version code served
    /**
     * LinkedHashMap keeps insertion order, which find's mobile scan and byId follow; guests are
     * keyed "guest" plus their id.
     */
    public final Map<String, User> users = new LinkedHashMap<>();          // by user name
    public final Map<String, JSONObject> oneSignalTags = new HashMap<>();  // by OneSignal external user id
    public final Map<String, JSONObject> roles = new HashMap<>();          // account id -> last vtc_role_login values
    /**
     * Each /time/update adds its timePlayed to the client's running total.
     */
    public final Map<String, Integer> playMinutes = new HashMap<>();       // by play-time clientId
    /**
     * events holds /ads/v1/log bodies, supports holds submitSupport bodies with the user_id added,
     * xsolla holds Xsolla token request bodies.
     */
    public final List<JSONObject> events = new ArrayList<>(), supports = new ArrayList<>(), xsolla = new ArrayList<>();
    /**
     * requests gets "METHOD path" for every request that reaches routing, before the handler runs,
     * so failing requests are listed too; confirmedPayloads gets each payload ConfirmDeeplink
     * accepts.
     */
    public final List<String> requests = new ArrayList<>(), confirmedPayloads = new ArrayList<>();
    /**
     * tokens maps access token to user, and several tokens may point to one user since each login
     * makes a new one; guests maps device id to its guest account so fast_login on the same device
     * reuses it.
     */
    private final Map<String, User> tokens = new HashMap<>(), guests = new HashMap<>();
    /**
     * sessions maps device id to the latest access token issued on it, sdkTokens maps a support
     * token to a user id, partnerTokens maps a play-time token to its clientId.
     */
    private final Map<String, String> sessions = new HashMap<>(), sdkTokens = new HashMap<>(), partnerTokens = new HashMap<>();
    /**
     * Request id to a copy of all update_infomation parameters, access_token included, kept until
     * the OTP confirms them.
     */
    private final Map<String, Map<String, String>> pendingInfo = new HashMap<>();
    /**
     * Keys such as "mobile:<number>", "user:<name>" or "info:<request id>"; checkOtp needs the key
     * present, so an OTP only works for the action it was sent for.
     */
    private final Set<String> otpSent = new HashSet<>();
    /**
     * Seconds since the epoch; news dates count back from it in whole days.
     */
    private final long startTime = System.currentTimeMillis() / 1000;
    /**
     * seq feeds user ids, tokens and request ids alike; it starts at 100000, so the seeded account
     * gets id 100001. status is the HTTP code route chooses, reset to 200 for each request.
     */
    private int seq = 100000, status;
    /**
     * Parameters of the request being routed; set and read only inside the locked block in handle.
     */
    private Map<String, String> p;
    private HttpServer http;
    private ExecutorService pool;

    /**
     * Seeds one password account with an email and a mobile, so login and both recovery flows work
     * on a fresh server.
     */
    BackendStub() {
        User u = add("player01", "abc12345", 0, "splay_account");
        u.email = "player01@example.com";
        u.mobile = "0901234567";
    }

    /**
     * Binds loopback only; with port 0 the system picks a free port, which port() reads back.
     */
    public static BackendStub start(int port) throws IOException {
        BackendStub s = new BackendStub();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context at "/" receives every path; route does all dispatching.
        s.http.createContext("/", s::handle);
        // A cached pool may run requests on parallel threads, which is why routing takes the lock;
        // stop shuts this pool down.
        s.http.setExecutor(s.pool = Executors.newCachedThreadPool());
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        // Stops without waiting for open exchanges; shutdownNow then interrupts the pool's
        // threads.
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        // Defaults to port 18080; an argument that is not a number throws NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("BackendStub (local stand-in for the game's backend) on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        int code;
        try {
            Map<String, String> m = new HashMap<>();
            // The query string is read first, so a body field with the same name replaces it.
            form(ex.getRequestURI().getRawQuery(), m);
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
            JSONObject j = new JSONObject();
            // Top-level JSON values are flattened with optString, so a nested object becomes its
            // JSON text in the map; j keeps the parsed object for handlers that need the
            // structure, such as tags or eventValue.
            if (body.startsWith("{")) {
                j = new JSONObject(body);
                for (Iterator<String> k = j.keys(); k.hasNext(); ) { String n = k.next(); m.put(n, j.optString(n)); }
            } else form(body, m);
            Object r;
            // p and status are single shared fields, so only one request may route at a time.
            synchronized (this) {
                p = m;
                status = 200;
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
                r = route(ex, ex.getRequestURI().getPath(), j);
                code = status;
            }
            // byte[] answers go out as image/png; strings starting with '<' as HTML, other strings
            // as plain text, and JSON objects keep the JSON type.
            if (r instanceof byte[]) { out = (byte[]) r; type = "image/png"; }
            else {
                out = r.toString().getBytes(UTF_8);
                if (r instanceof String) type = (((String) r).startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8";
            }
        } catch (Exception e) {
            code = 500;
            out = ("{\"status\":false,\"error_code\":-500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object route(HttpExchange ex, String path, JSONObject j) throws Exception {
        // base comes from the Host header so generated links point back at the address the client
        // used; dev is the device_id parameter, empty when absent.
        String base = "http://" + ex.getRequestHeaders().getFirst("Host"), dev = q("device_id"), ip = ex.getRemoteAddress().getAddress().getHostAddress();
        // Null when access_token is missing or unknown, since q gives "" and no token is empty.
        User t = tokens.get(q("access_token"));
        // A serviceId that is missing or not a number parses to 0 and so never matches.
        boolean svc = num(q("serviceId"), 0) == SERVICE_ID;
        // checkip and the reachability probe of the API domain
        if (path.equals("/")) return ip + "\n";
        // The user id is the last path segment; incoming tags are merged into that user's stored
        // tags, a later value replacing an earlier one.
        if (path.contains("/api/v1/apps/")) { // OneSignal REST: PUT .../users/<id> {"tags":{...}}
            JSONObject in = j.optJSONObject("tags");
            if (in == null) { status = 400; return new JSONObject().put("success", false).put("errors", "tags missing"); }
            JSONObject tags = oneSignalTags.computeIfAbsent(path.substring(path.lastIndexOf('/') + 1), k -> new JSONObject());
            for (Iterator<String> k = in.keys(); k.hasNext(); ) { String n = k.next(); tags.put(n, in.get(n)); }
            return new JSONObject().put("success", true);
        }
        // The account id is the last path segment or gameAccount; 1011 means no code yet and 1012
        // returns the stored one, both with HTTP 200.
        if (path.endsWith("sponsor_newinfo.aspx") || path.contains("/sponsor/")) {
            User u = byId(path.contains("/sponsor/") ? path.substring(path.lastIndexOf('/') + 1) : q("gameAccount"));
            if (u == null) return code(1004, "Account not found");
            return u.sponsorCode == null ? code(1011, "Enter a sponsor code") : code(1012, "Sponsor code already entered").put("data", u.sponsorCode);
        }
        // Finds the avatar by comparing each user's computed path with the request path; an
        // account that never uploaded one gets 404.
        if (path.startsWith("/avatar/")) {
            for (User u : users.values()) if (u.avatar != null && path.equals(avatarPath(u.id))) return u.avatar;
            status = 404;
            return code(-404, "No avatar");
        }
        if (path.startsWith("/img/")) return Base64.getDecoder().decode(PNG);
        // The heading is the path after "/page/", so "/page/tos?lang=vi" shows "tos", the query
        // not being part of the path.
        if (path.startsWith("/page/")) return "<html><body><h1>" + path.substring(6) + "</h1><p>Local stand-in page</p></body></html>";
        if (path.endsWith("/sdkres/badwords.txt")) return BAD_WORDS;
        // Any non-empty api_key is accepted; the loop adds six links, e.g. privacy_url_vi pointing
        // at base + "/page/privacy?lang=vi".
        if (path.endsWith("/appconfig/default.aspx")) {
            if (q("api_key").isEmpty()) return err(-1, "Invalid api_key");
            JSONObject d = new JSONObject().put("login_methods", new JSONArray(List.of("LOGIN_SCOIN", "LOGIN_FAST", "LOGIN_GG", "LOGIN_FB")))
                    .put("lang", "vi|en").put("min_version_android", minVersionAndroid).put("service_id", SERVICE_ID).put("client_ip", ip)
                    .put("show_log", true).put("enable_itoxi", 1).put("agency_id", q("agency_id"))
                    .put("tracking_partners", new JSONArray(List.of("appsflyer", "firebase", "thinkingdata")));
            for (String k : new String[]{"privacy", "tos"}) for (String l : new String[]{"en", "vi", "km"}) d.put(k + "_url_" + l, base + "/page/" + k + "?lang=" + l);
            return ok("Success").put("data", d);
        }
        // The device's stored session must resolve to a user whose name equals username; the same
        // token is returned, not a new one.
        if (path.endsWith("check_device.aspx")) {
            User u = tokens.get(sessions.getOrDefault(dev, ""));
            if (u == null || !u.name.equals(q("username"))) return err(-2, EXPIRED);
            if (u.locked) return err(-48, "Account " + u.name + " is locked");
            return ok("Session valid").put("data", info(u).put("access_token", sessions.get(dev)));
        }
        // Checks run in order: unknown name -50, wrong or absent password -53 (guest and social
        // accounts have none), inactive account -49 after sending a fresh OTP, then login.
        if (path.endsWith("/server/login")) {
            User u = find(q("username"));
            if (u == null) return err(-50, "Account does not exist");
            if (u.password == null || !u.password.equals(q("password"))) return err(-53, "Wrong password");
            if (!u.active) { sendOtp("mobile:" + u.mobile); return err(-49, "Account is not active, an OTP was sent to " + u.mobile); }
            return login(u, dev, "Login successful");
        }
        if (path.endsWith("fast_login.aspx")) {
            if (dev.isEmpty()) return err(-1, "Missing device_id");
            // One guest per device: the first call makes an account named "guest" plus its id,
            // with no password, and later calls log into it again.
            User u = guests.get(dev);
            if (u == null) { u = add(null, null, 1, "guest_account"); u.device = dev; guests.put(dev, u); }
            return login(u, dev, "Login successful");
        }
        if (path.endsWith("oauth_facebook.aspx") || path.endsWith("create_info_google")) {
            boolean fb = path.endsWith("oauth_facebook.aspx");
            String id = q(fb ? "facebookId" : "googleId");
            if (id.isEmpty()) return err(-1, "Missing account id");
            // Social accounts are keyed "fb" or "gg" plus the id; email and name are taken only
            // when the account is first made.
            User u = users.get((fb ? "fb" : "gg") + id);
            if (u == null) {
                u = add((fb ? "fb" : "gg") + id, null, 0, fb ? "facebook" : "google");
                u.email = q(fb ? "email" : "googleEmail");
                u.fullName = q(fb ? "facebookName" : "googleName");
            }
            return login(u, dev, "Login successful");
        }
        if (path.endsWith("/server/register")) {
            String e = check(q("username"), q("password"));
            // check's "-30 ..." reason becomes error code -30 with the text after the
            // four-character prefix, e.g. "Username already exists"; any other reason is -1.
            if (e != null) return e.startsWith("-30") ? err(-30, e.substring(4)) : err(-1, e);
            return login(add(q("username"), q("password"), 0, "splay_account"), dev, "Account registered");
        }
        if (path.endsWith("register_mobile.aspx")) {
            String mobile = q("mobile");
            // An optional plus sign then 9 to 12 digits; the account is named by the number, stays
            // inactive and gets no token until register_mobile_active confirms the OTP.
            if (!mobile.matches("\\+?[0-9]{9,12}")) return err(-1, "Invalid mobile number");
            if (find(mobile) != null) return err(-700, "Mobile number already registered");
            if (q("password").length() < 6 || q("password").length() > 32) return err(-1, "Invalid password");
            User u = add(mobile, q("password"), 0, "splay_account");
            u.mobile = mobile;
            u.active = false;
            sendOtp("mobile:" + mobile);
            return ok("An OTP was sent to " + mobile);
        }
        if (path.endsWith("register_mobile_active.aspx")) {
            User u = find(q("mobile"));
            if (u == null) return err(-50, "Account does not exist");
            if (!q("password").equals(u.password)) return err(-53, "Wrong password");
            // The OTP is consumed here, so activation cannot be repeated with it.
            if (!checkOtp("mobile:" + u.mobile, true)) return err(-51, "Wrong OTP");
            u.active = true;
            return login(u, dev, "Account activated");
        }
        if (path.endsWith("/server/logout")) {
            // Only this device's session token is dropped; other tokens of the same user stay
            // valid, and the answer is the same whether or not a session existed.
            String tk = sessions.remove(dev);
            if (tk != null) tokens.remove(tk);
            return new JSONObject().put("_code", "1").put("message", "Logout successful");
        }
        if (path.endsWith("get_user_info.aspx")) return t == null ? err(-2, EXPIRED) : ok("Success").put("data", info(t));
        if (path.endsWith("get_user_info_by_name.aspx")) {
            User u = find(q("username"));
            return u == null ? err(-50, "Account does not exist") : ok("Success").put("data", info(u));
        }
        // Binds a guest account: the old name key and the device mapping are removed before
        // renaming, so the map entry is found, and the next fast_login on that device makes a new
        // guest.
        if (path.endsWith("update_profile.aspx")) {
            User u = byId(q("user_id"));
            if (u == null) return err(-50, "Account does not exist");
            if (u.accountType != 1) return err(-1, "Not a guest account");
            String e = check(q("username"), q("password"));
            if (e != null) return e.startsWith("-30") ? err(-30, e.substring(4)) : err(-1, e);
            users.remove(u.name);
            guests.remove(u.device);
            u.name = q("username");
            u.password = q("password");
            u.email = q("email");
            u.accountType = 0;
            u.loginMethod = "splay_account";
            users.put(u.name, u);
            return login(u, dev, "Guest account bound to " + u.name);
        }
        if (path.endsWith("forgot_by_email.aspx")) {
            User u = find(q("username"));
            if (u == null) return err(-50, "Account does not exist");
            if (u.email.isEmpty()) return err(-1, "The account has no email");
            // Records the reset link instead of mailing it: the address, then base +
            // "/page/reset?user=" + name.
            lastMail = u.email + " " + base + "/page/reset?user=" + u.name;
            return ok("A password reset link was sent to " + u.email);
        }
        if (path.endsWith("forgot_by_mobile.aspx") || path.endsWith("delete_by_mobile.aspx")) {
            boolean del = path.endsWith("delete_by_mobile.aspx");
            User u = del ? t : find(q("username"));
            if (u == null) return del ? err(-2, EXPIRED) : err(-50, "Account does not exist");
            // hidemobile must be a non-empty ending of the stored mobile, e.g. "4567" for
            // 0901234567.
            if (q("hidemobile").isEmpty() || u.mobile.isEmpty() || !u.mobile.endsWith(q("hidemobile"))) return err(-1, "The mobile number does not match");
            // step 1 sends an OTP under "user:" + name; step 2 consumes it only when deleting, so
            // the reset flow can confirm with step 2 and reuse the same OTP in the default branch,
            // which consumes it while setting the password. Any other step value, missing
            // included, is the password change.
            switch (q("step")) {
                case "1": sendOtp("user:" + u.name); return ok("An OTP was sent to the mobile ending in " + q("hidemobile"));
                case "2": if (!checkOtp("user:" + u.name, del)) return err(-51, "Wrong OTP");
                    return del ? delete(u) : ok("OTP confirmed");
                default:
                    if (q("new_password").length() < 6 || q("new_password").length() > 32) return err(-1, "Invalid password");
                    if (!checkOtp("user:" + u.name, true)) return err(-51, "Wrong OTP");
                    u.password = q("new_password");
                    return ok("Password changed");
            }
        }
        if (path.endsWith("change_passport.aspx")) {
            if (t == null) return err(-2, EXPIRED);
            if (!q("passport").isEmpty()) {
                // Once a passport is set, changing it requires old_passport to match; empty fields
                // leave their values as they are.
                if (!t.passport.isEmpty() && !t.passport.equals(q("old_passport"))) return err(-1, "The old passport does not match");
                t.passport = q("passport");
            }
            if (!q("email").isEmpty()) t.email = q("email");
            if (!q("mobile").isEmpty()) t.mobile = q("mobile");
            return ok("Information updated");
        }
        if (path.endsWith("upload_image.aspx")) {
            if (t == null) return err(-2, EXPIRED);
            // The MIME decoder skips line breaks in the Base64 text; an empty result is refused,
            // and the answer's message is the avatar's full URL.
            try { t.avatar = Base64.getMimeDecoder().decode(q("ibase64")); } catch (IllegalArgumentException e) { return err(-1, "Invalid image"); }
            if (t.avatar.length == 0) return err(-1, "Invalid image");
            return ok(base + avatarPath(t.id));
        }
        if (path.endsWith("delete_by_email.aspx")) {
            if (t == null) return err(-2, EXPIRED);
            if (t.email.isEmpty()) return err(-1, "The account has no email");
            lastMail = t.email + " deleted " + t.name;
            return delete(t);
        }
        if (path.endsWith("/server/delete.aspx")) return t == null ? err(-2, EXPIRED) : delete(t);
        if (path.endsWith("get_inapp_product.aspx")) {
            if (t == null) return err(-2, EXPIRED);
            JSONArray a = new JSONArray();
            for (String[] r : PRODUCTS) a.put(new JSONObject().put("product_id", r[0]).put("name", r[1]).put("amount", r[2]).put("currency", "VND"));
            return ok("Success").put("data", a);
        }
        if (path.endsWith("from_inapp.aspx")) {
            if (t == null) return err(-2, EXPIRED);
            String tx = q("transaction_id");
            if (tx.isEmpty()) return err(-1, "Missing transaction_id");
            // A transaction id may be logged only once across all users; description is stored as
            // product_id and partner_info as order_id.
            for (User u : users.values()) for (JSONObject o : u.purchases) if (o.optString("transaction_id").equals(tx)) return err(-1, "Transaction already logged");
            t.purchases.add(new JSONObject().put("transaction_id", tx).put("amount", q("amount")).put("product_id", q("description")).put("order_id", q("partner_info")));
            return ok("Purchase logged");
        }
        if (path.endsWith("/ads/v1/lpm")) {
            if (t == null) return code(-2, EXPIRED);
            // GET lists the web purchases; any other method removes entries up to and including
            // the last whose transaction_id equals lastTransactionId, e.g. ids a, b, c with b
            // leave only c.
            if (ex.getRequestMethod().equals("GET")) return code(0, "Success").put("data", new JSONArray(t.webPurchases));
            int i = -1;
            for (int k = 0; k < t.webPurchases.size(); k++) if (t.webPurchases.get(k).optString("transaction_id").equals(q("lastTransactionId"))) i = k;
            if (i < 0) return code(-1, "Unknown transaction");
            t.webPurchases.subList(0, i + 1).clear();
            return code(0, "Saved up to " + q("lastTransactionId"));
        }
        if (path.endsWith("/ads/v1/log")) {
            String key = ex.getRequestHeaders().getFirst("apiKey");
            // HTTP 400 without a non-empty apiKey header or eventName; the whole JSON body is
            // stored, and vtc_role_login also keeps its eventValue under accountId.
            if (key == null || key.isEmpty() || q("eventName").isEmpty()) { status = 400; return code(-1, "Missing apiKey or eventName"); }
            events.add(j);
            if (q("eventName").equals("vtc_role_login")) roles.put(q("accountId"), j.optJSONObject("eventValue"));
            return code(0, "Logged").put("data", q("eventName"));
        }
        if (path.endsWith("/spa/button/appinfo")) {
            if (!svc) return code(-1, "Unknown service");
            JSONObject d = new JSONObject().put("ingameButton", true).put("hasRanking", true).put("rankPower", true).put("rankGroup", true)
                    .put("rankLevel", true).put("mobile", "19001234").put("url_link_kol", base + "/page/kol");
            for (String k : new String[]{"website", "fanpage", "group", "messager"}) d.put(k + "Url", base + "/page/" + k);
            return code(0, "Success").put("data", d);
        }
        if (path.endsWith("/dynamic-advertising/contents")) {
            JSONArray a = new JSONArray();
            // A wrong or missing service_id still answers code 0, with an empty list.
            if (num(q("service_id"), 0) == SERVICE_ID) for (int i = 1; i <= 2; i++)
                a.put(new JSONObject().put("id", i).put("type", i == 1 ? "popup" : "trigger-banner").put("url", base + "/img/banner" + i + ".png")
                        .put("link", base + "/page/event" + i).put("url_open_type", i == 1 ? "web-view" : "browser"));
            return code(0, "Success").put("data", a);
        }
        if (path.endsWith("/spa/content/news")) {
            JSONArray a = new JSONArray();
            // pageindex counts from 1 and pagesize defaults to 15; with pagesize 2 and pageindex
            // 2, from is 2 and only the third item is returned, and a pageindex of 0 or less is
            // clamped to start at 0.
            int size = num(q("pagesize"), 15), from = (num(q("pageindex"), 1) - 1) * size;
            if (svc) for (int i = Math.max(0, from); i < Math.min(NEWS.length, from + size); i++) a.put(news(i, base));
            return code(0, "Success").put("data", a);
        }
        if (path.endsWith("/spa/content/newsdetail")) {
            int id = num(q("id"), 0);
            // id counts from 1; unlike the list, no serviceId is required.
            return id < 1 || id > NEWS.length ? code(-1, "News not found") : code(0, "Success").put("data", news(id - 1, base));
        }
        if (path.endsWith("/spa/ranking/servers")) {
            JSONArray a = new JSONArray();
            if (svc) for (int i = 0; i < SERVERS.length; i++) a.put(new JSONObject().put("serverId", i + 1).put("serverName", SERVERS[i]));
            return code(0, "Success").put("data", a);
        }
        if (path.endsWith("/spa/ranking/role") || path.endsWith("/spa/ranking/group")) {
            boolean role = path.endsWith("role");
            // Roles sort by power (column 3), or by level (column 4) when type is 2; groups always
            // sort by power. In server 1, power gives Valkyrie, Ronin, Mage and level gives Ronin,
            // Valkyrie, Mage.
            int server = num(q("serverId"), 0), col = role && num(q("type"), 1) == 2 ? 4 : 3;
            List<Object[]> l = new ArrayList<>();
            if (svc) for (Object[] r : role ? ROLES : GUILDS) if ((int) r[0] == server) l.add(r);
            l.sort((a, b) -> (int) b[col] - (int) a[col]);
            JSONArray a = new JSONArray();
            for (int i = 0; i < l.size(); i++) {
                Object[] r = l.get(i);
                // SERVERS[server - 1] is reached only when l has rows, which needs server to be 1
                // or 2.
                a.put(role ? new JSONObject().put("rank", i + 1).put("roleId", r[1]).put("roleName", r[2]).put("power", r[3]).put("level", r[4])
                        .put("vip", r[5]).put("serverName", SERVERS[server - 1])
                        : new JSONObject().put("rank", i + 1).put("groupName", r[1]).put("leaderName", r[2]).put("power", r[3]));
            }
            return code(0, "Success").put("data", a);
        }
        if (path.endsWith("sponsor_start.aspx")) {
            User u = byId(q("gameAccount"));
            // Every refusal goes out as HTTP 400; status returns to 200 only on acceptance, and an
            // accepted code cannot be replaced (1013).
            status = 400;
            if (u == null) return code(1004, "Account not found");
            if (u.sponsorCode != null) return code(1013, "Sponsor code already entered");
            if (!KOL_CODE.equalsIgnoreCase(q("sponsorCode"))) return code(1001, "Invalid sponsor code");
            status = 200;
            u.sponsorCode = q("sponsorCode");
            return code(0, "Sponsor code accepted").put("data", u.sponsorCode);
        }
        if (path.endsWith("/Users/authenTokenSdk")) {
            User u = byId(q("user_id"));
            // Both user_id and user_name must match one account, else HTTP 401.
            if (u == null || !u.name.equals(q("user_name"))) { status = 401; return code(401, "Unknown user"); }
            String tk = "sdk" + (++seq);
            sdkTokens.put(tk, u.id);
            return code(0, "Success").put("data", new JSONObject().put("token", tk));
        }
        if (path.endsWith("/support/submitSupport")) {
            // The token comes from the Bearer header; the ticket number is the list size after
            // adding, so the first is "ticket1".
            String uid = sdkTokens.get(bearer(ex));
            if (uid == null) { status = 401; return code(401, "Invalid token"); }
            supports.add(j.put("user_id", uid));
            return code(0, "Support request received").put("data", "ticket" + supports.size());
        }
        if (path.endsWith("query_role_exist.aspx")) return new JSONObject().put("result", true).put("exist", roles.containsKey(q("roleId")) ? 1 : 0);
        if (path.endsWith("check_updateinfo.aspx")) {
            if (t == null) return err(-2, EXPIRED);
            return ok("Success").put("full_name", t.fullName).put("mobile", t.mobile).put("birthday", t.birthday);
        }
        if (path.endsWith("update_infomation.aspx")) {
            if (t == null) return err(-2, EXPIRED);
            if (!q("mobile").matches("\\+?[0-9]{9,12}") || q("full_name").isEmpty() || q("birthday").isEmpty()) return err(-1, "Invalid information");
            // The request id comes from seq; a copy of every parameter is kept and the OTP goes
            // under "info:" + id, and nothing changes on the account yet.
            String rid = "rq" + (++seq);
            pendingInfo.put(rid, new HashMap<>(p));
            sendOtp("info:" + rid);
            return ok("An OTP was sent to " + q("mobile")).put("request_id", rid);
        }
        if (path.endsWith("authen_otp_myvtc.aspx")) {
            Map<String, String> in = pendingInfo.get(q("request_id"));
            // The stored access_token must still name a user, so a request becomes unknown once
            // that token is removed by logout or deletion.
            User u = in == null ? null : tokens.get(in.get("access_token"));
            if (u == null) return err(-1, "Unknown request");
            if (!checkOtp("info:" + q("request_id"), true)) return err(-51, "Wrong OTP");
            pendingInfo.remove(q("request_id"));
            u.fullName = in.get("full_name");
            u.mobile = in.get("mobile");
            u.birthday = in.get("birthday");
            return ok("Information updated");
        }
        if (path.endsWith("/trackinginfo")) {
            JSONObject td = new JSONObject();
            if (q("tracking_partners").contains("thinkingdata"))
                td.put("thinkingdata", new JSONObject().put("appId", "td" + q("service_id")).put("apiUrl", base + "/td")
                        .put("events", new JSONArray(List.of("vtc_complete_first_open", "vtc_role_login", "ta_app_start", "ta_app_end"))));
            // data is the JSON as a string, not an object; the ThinkingData block appears only
            // when tracking_partners contains "thinkingdata", with appId "td" plus service_id.
            return code(0, "Success").put("data", td.toString());
        }
        if (path.endsWith("/auth/partner_login")) {
            if (q("clientId").isEmpty()) { status = 400; return code(-1, "Missing clientId"); }
            String tk = "pt" + (++seq);
            partnerTokens.put(tk, q("clientId"));
            return code(0, "Success").put("data", new JSONObject().put("token", tk));
        }
        if (path.endsWith("/time/update")) {
            String c = partnerTokens.get(bearer(ex));
            if (c == null) { status = 401; return code(401, "Invalid token"); }
            // Totals add up per clientId; ages 1 to 17 get a 180-minute limit, others 0, meaning
            // no limit and remainingTime -1. Age 15 with two calls of 100 gives total 200 and
            // remainingTime 0.
            int total = playMinutes.merge(c, num(q("timePlayed"), 0), Integer::sum), age = num(q("age"), 0), limit = age > 0 && age < 18 ? 180 : 0;
            return code(0, "Success").put("data", new JSONObject().put("totalTimePlayed", total).put("timeLimit", limit)
                    .put("remainingTime", limit == 0 ? -1 : Math.max(0, limit - total)));
        }
        if (path.endsWith("/ConfirmDeeplink")) {
            if (t == null) return code(-2, EXPIRED);
            // The literal text "null" counts as no payload.
            if (q("payload").isEmpty() || q("payload").equals("null")) return code(-1, "No payload");
            confirmedPayloads.add(q("payload"));
            return code(0, "Login confirmed").put("data", new JSONObject().put("payload", q("payload")).put("user_id", t.id));
        }
        if (path.endsWith("/user-id/token")) { // Xsolla
            // A body that is empty or not JSON leaves j empty and gets HTTP 422; the token joins
            // the hex hash of the body with the next seq value.
            if (j.length() == 0) { status = 422; return new JSONObject().put("errorMessage", "Empty body"); }
            xsolla.add(j);
            return new JSONObject().put("token", "xs" + Integer.toHexString(j.toString().hashCode()) + (++seq));
        }
        status = 404;
        return err(-404, "Unknown endpoint " + path);
    }

    private String q(String k) {
        // Missing parameters give "", never null, so handlers compare and call isEmpty without
        // null checks.
        return p.getOrDefault(k, "");
    }

    private static int num(String s, int def) {
        // Missing, empty or non-numeric text gives def, e.g. num("abc", 15) is 15.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Pairs with no '=' or an empty name are skipped, a repeated name keeps its last value, and
     * URL decoding turns '+' into a space.
     */
    private static void form(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    private static String bearer(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        // Strips a leading "Bearer " only; a missing header gives "", which matches no stored
        // token.
        return a == null ? "" : a.replaceFirst("^Bearer ", "");
    }

    /**
     * The status/error_code/message shape for account endpoints; code() is the code/message shape
     * of the newer endpoints.
     */
    private static JSONObject ok(String msg) throws Exception {
        return new JSONObject().put("status", true).put("error_code", 0).put("message", msg);
    }

    private static JSONObject err(int code, String msg) throws Exception {
        return new JSONObject().put("status", false).put("error_code", code).put("message", msg);
    }

    private static JSONObject code(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("message", msg);
    }

    private static String avatarPath(String id) {
        long n = Long.parseLong(id);
        // Requires a numeric id, which add always gives; id 100001 maps to
        // /avatar/account/0/100/100001/100001.png.200.200.cache.
        return "/avatar/account/" + n / 1000000 + "/" + n / 1000 + "/" + n + "/" + n + ".png.200.200.cache";
    }

    private JSONObject news(int i, String base) throws Exception {
        // id is index + 1; publishDate goes back one day per item from startTime, and events end
        // seven days after it, others showing 0.
        boolean event = (boolean) NEWS[i][2];
        return new JSONObject().put("id", i + 1).put("title", NEWS[i][0]).put("content", NEWS[i][1]).put("image", base + "/img/news" + (i + 1) + ".png")
                .put("isEvent", event).put("publishDate", startTime - i * 86400L).put("eventEndDate", event ? startTime + 7 * 86400L : 0);
    }

    /**
     * A null name becomes "guest" plus the new id; put would replace an account of the same name,
     * which callers avoid through check or an earlier lookup.
     */
    private User add(String name, String password, int type, String method) {
        String id = String.valueOf(++seq);
        User u = new User(id, name == null ? "guest" + id : name, password, type, method);
        users.put(u.name, u);
        return u;
    }

    private User find(String name) {
        // An exact name comes first, then the first user whose mobile equals it; an empty name
        // never matches a mobile.
        if (users.containsKey(name)) return users.get(name);
        for (User u : users.values()) if (!name.isEmpty() && name.equals(u.mobile)) return u;
        return null;
    }

    private User byId(String id) {
        for (User u : users.values()) if (u.id.equals(id)) return u;
        return null;
    }

    /** Null when a new account may take this name and password, else the reason ("-30 ..." when taken). */
    private String check(String name, String password) {
        // Usernames are 4 to 30 letters or digits and passwords 6 to 32 characters; since find
        // also matches mobiles, a name equal to another account's mobile counts as taken.
        if (!name.matches("[A-Za-z0-9]{4,30}")) return "Invalid username";
        if (password.length() < 6 || password.length() > 32) return "Invalid password";
        return find(name) != null ? "-30 Username already exists" : null;
    }

    private void sendOtp(String key) {
        // Every key shares the one OTP of this run, and lastOtp exposes it.
        otpSent.add(key);
        lastOtp = otp;
    }

    private boolean checkOtp(String key, boolean consume) {
        // The key must have been sent and the otp parameter must match; with consume the key is
        // removed, which returns true because contains already passed, so an OTP works once per
        // send.
        return otpSent.contains(key) && otp.equals(q("otp")) && (!consume || otpSent.remove(key));
    }

    private JSONObject info(User u) throws Exception {
        // The account email doubles as facebook_email or google_email by login method;
        // has_password is false for guests and social accounts.
        boolean fb = "facebook".equals(u.loginMethod), gg = "google".equals(u.loginMethod);
        return new JSONObject().put("user_id", u.id).put("user_name", u.name).put("account_type", u.accountType).put("login_method", u.loginMethod)
                .put("age", u.age).put("email", u.email).put("mobile", u.mobile).put("facebook_email", fb ? u.email : "")
                .put("google_email", gg ? u.email : "").put("has_password", u.password != null).put("full_name", u.fullName).put("birthday", u.birthday);
    }

    private JSONObject login(User u, String dev, String msg) throws Exception {
        // A locked account is refused before a token is made or the login counted.
        if (u.locked) return err(-48, "Account " + u.name + " is locked");
        String tk = "tk" + u.id + "-" + (++seq);
        tokens.put(tk, u);
        if (!dev.isEmpty()) sessions.put(dev, tk);
        // Each login makes a new token, and the device session changes only when device_id is
        // given; first_login is 1 only when logins was 0 before this call.
        return ok(msg).put("first_login", u.logins++ == 0 ? 1 : 0).put("data", info(u).put("access_token", tk));
    }

    private JSONObject delete(User u) throws Exception {
        users.remove(u.name);
        // Guests are removed by value, then every token of the user, and last any session whose
        // token no longer exists, an order that step relies on.
        guests.values().remove(u);
        tokens.values().removeIf(x -> x == u);
        sessions.values().removeIf(x -> !tokens.containsKey(x));
        return ok("Account " + u.name + " deleted");
    }
}
