// Replacement of the app's backend (http://mediaportal.example/android/1/...) for runs and tests.
// The real service cannot be had here. This is a small working stand-in: a JDK HttpServer on
// 127.0.0.1 (ephemeral port) that the app reaches through the JVM's proxy setting (useAsProxy()),
// keeps boxes, accounts, reports and visible time in memory and computes every answer from that
// state. Playlists, streams and releases come from the data file /playlists.json (stubs/backend/data).
// No purchase exists here, so premium is never granted (premium_bis is always "").
package mediaportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    private static final String BASE = "/android/1/";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** The 17 user_data names of the app (DravirenTVApplication.get/setUserData index 0..16). */
    public static final List<String> USER_DATA_NAMES = List.of("premium_bis", "email", "partner_subdomain",
            "mac_addresses", "roles", "created_at", "language", "tv_time_total", "tv_time_total_max_value",
            "tv_time_today", "tv_time_today_last_update", "tv_time_today_max_value", "agb_accepted_at",
            "feature_code", "rated_at", "should_rate", "use_alternate_player");
    /** The user_data names a box may change through POST user_data; the others are derived or owned by the server. */
    private static final Set<String> BOX_KEYS = new HashSet<>(Arrays.asList("language", "tv_time_total",
            "tv_time_today", "tv_time_today_last_update", "agb_accepted_at", "rated_at", "use_alternate_player"));
    /** Keys setBoxValue puts on the linked account instead of the box. */
    private static final Set<String> ACCOUNT_KEYS = new HashSet<>(Arrays.asList("roles", "feature_code",
            "partner_subdomain", "password"));

    /*
     * Time limits (seconds) sent as tv_time_*_max_value, computed from the box's state:
     *   box not linked to an account:        2 hours a day,  10 hours in total;
     *   linked account (basic, role "user"):  4 hours a day,  100 hours in total;
     *   account with role "admin":           no limit either way (Integer.MAX_VALUE).
     */
    private static final int UNLINKED_DAY = 7200, UNLINKED_TOTAL = 36000, BASIC_DAY = 4 * 3600, BASIC_TOTAL = 100 * 3600;
    private static final int NO_LIMIT = Integer.MAX_VALUE;

    private static final class Box {
        final String mac, code;
        String account;                                      // email key of the linked account, null if none
        final Map<String, String> v = new LinkedHashMap<>(); // created_at and the BOX_KEYS values
        Box(String mac, String code) { this.mac = mac; this.code = code; }
    }

    private final Map<String, Box> boxes = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> accounts = new LinkedHashMap<>(); // by lower-case email
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final Set<String> codes = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int nextAccountId = 1;

    private final JSONObject releases, streams, playlists;
    private final HttpServer server;
    private final ExecutorService executor;

    private BackendServer() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/playlists.json")) {
            if (in == null) throw new IOException("/playlists.json not on the classpath");
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            releases = data.getJSONObject("releases");
            streams = data.getJSONObject("streams");
            playlists = data.getJSONObject("playlists");
        } catch (JSONException e) {
            throw new IOException("bad /playlists.json", e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "BackendServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a fresh server (empty state) on 127.0.0.1 with an ephemeral port. */
    public static BackendServer start() {
        try {
            BackendServer s = new BackendServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("backend replacement could not start", e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    /** Points the JVM's HTTP proxy at this server, so http://mediaportal.example/... reaches it. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port()));
    }

    public void stop() {
        String port = Integer.toString(port());
        server.stop(0);
        executor.shutdownNow();
        if ("127.0.0.1".equals(System.getProperty("http.proxyHost")) && port.equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    // ---- read-only views and seeding for tests ----

    /** The box's values by the user_data names (as releases.json computes them) plus "code" and "mac"; null if unseen. */
    public synchronized Map<String, String> box(String mac) {
        Box b = boxes.get(mac);
        if (b == null) return null;
        Map<String, String> m = new LinkedHashMap<>();
        JSONObject u = user(b);
        for (String k : USER_DATA_NAMES) m.put(k, u.optString("partner_subdomain".equals(k) ? "partner_link" : k));
        m.put("code", b.code);
        m.put("mac", b.mac);
        return m;
    }

    public synchronized List<Map<String, String>> reports() {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> r : reports) l.add(new LinkedHashMap<>(r));
        return l;
    }

    /** The account's values (id, email, password, roles, created_at, partner_link, feature_code, provider); null if none. */
    public synchronized Map<String, String> account(String email) {
        Map<String, String> a = email == null ? null : accounts.get(email.trim().toLowerCase(Locale.ROOT));
        return a == null ? null : new LinkedHashMap<>(a);
    }

    /**
     * Seeds state: a BOX_KEYS name or created_at on the box (created if unseen); roles, feature_code,
     * partner_subdomain or password on the account the box is linked to.
     */
    public synchronized void setBoxValue(String mac, String key, String value) {
        Box b = box(mac, "");
        if (ACCOUNT_KEYS.contains(key)) {
            if (b.account == null) throw new IllegalStateException("box " + mac + " is not linked to an account");
            accounts.get(b.account).put("partner_subdomain".equals(key) ? "partner_link" : key, value);
        } else if (BOX_KEYS.contains(key) || "created_at".equals(key)) {
            b.v.put(key, value);
        } else {
            throw new IllegalArgumentException("not a settable key: " + key);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path == null || !path.startsWith(BASE)) { send(ex, 404, error("not_found")); return; }
            path = path.substring(BASE.length());
            Map<String, String> p = params(ex);
            if (path.startsWith("streams/")) { stream(ex, path.substring("streams/".length())); return; }
            JSONObject answer;
            synchronized (this) { answer = route(path, p); }
            send(ex, answer == null ? 404 : 200, answer == null ? error("not_found") : answer);
        } catch (RuntimeException | JSONException e) {
            send(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** The answer of a JSON endpoint, null for 404. Called with the lock held. */
    private JSONObject route(String path, Map<String, String> p) throws JSONException {
        String mac = p.getOrDefault("box_mac", "");
        switch (path) {
            case "releases.json": {
                if (mac.isEmpty()) return error("no_box");
                Box b = box(mac, p.getOrDefault("locale", ""));
                return new JSONObject().put("user", user(b)).put("releases_by_version", new JSONObject(releases.toString()));
            }
            case "playlists/root.json": {
                JSONObject root = new JSONObject(playlists.getJSONObject("root").toString());
                if (!mac.isEmpty()) {
                    Box b = box(mac, p.getOrDefault("locale", ""));
                    if (b.account == null) root.put("name", b.code);
                }
                return root;
            }
            case "user_data": {
                String key = p.getOrDefault("key", "");
                if (!USER_DATA_NAMES.contains(key)) return error("unknown_key");
                if (!BOX_KEYS.contains(key)) return error("read_only");
                if (mac.isEmpty()) return error("no_box");
                box(mac, "").v.put(key, p.getOrDefault("value", ""));
                return ok();
            }
            case "reports": {
                Map<String, String> r = new LinkedHashMap<>();
                for (String k : new String[] {"box_mac", "url", "msg", "channel_name", "region_code"})
                    r.put(k, p.getOrDefault(k, ""));
                for (Map.Entry<String, String> e : p.entrySet()) r.putIfAbsent(e.getKey(), e.getValue());
                r.put("created_at", now());
                reports.add(r);
                return ok();
            }
            case "visible_time": {
                if (mac.isEmpty()) return error("no_box");
                int seconds;
                try { seconds = Integer.parseInt(p.getOrDefault("seconds", "").trim()); }
                catch (NumberFormatException e) { return error("bad_seconds"); }
                if (seconds < 0) return error("bad_seconds");
                Box b = box(mac, "");
                resetDay(b);
                b.v.put("tv_time_total", Long.toString(Math.min(NO_LIMIT, num(b.v.get("tv_time_total")) + seconds)));
                b.v.put("tv_time_today", Long.toString(Math.min(NO_LIMIT, num(b.v.get("tv_time_today")) + seconds)));
                b.v.put("tv_time_today_last_update", now());
                return ok();
            }
            case "sign_up": {
                String email = email(p);
                if (email.isEmpty()) return error("no_email");
                if (accounts.containsKey(key(email))) return error("email_taken");
                if (p.getOrDefault("password", "").isEmpty()) return error("no_password");
                Map<String, String> a = newAccount(email, p.getOrDefault("password", ""), "");
                return link(mac, a);
            }
            case "sign_in": {
                Map<String, String> a = accounts.get(key(email(p)));
                if (a == null) return error("unknown_email");
                if (a.get("password").isEmpty() || !a.get("password").equals(p.getOrDefault("password", "")))
                    return error("wrong_password");
                return link(mac, a);
            }
            case "social_sign_in": {
                String email = email(p);
                if (email.isEmpty()) return error("no_email");
                Map<String, String> a = accounts.get(key(email));
                if (a == null) a = newAccount(email, "", p.getOrDefault("provider", ""));
                return link(mac, a);
            }
            case "forgot_password": {
                Map<String, String> a = accounts.get(key(email(p)));
                if (a == null) return error("unknown_email");
                a.put("password", Long.toString(Math.abs(random.nextLong() % 1_000_000_000_000L) + 1_000_000_000_000L, 36));
                return ok();
            }
            case "unregister": {
                Box b = boxes.get(mac);
                if (b != null) b.account = null;
                return ok();
            }
            default: {
                if (path.startsWith("playlists/") && path.endsWith(".json")) {
                    JSONObject pl = playlists.optJSONObject(path.substring("playlists/".length(), path.length() - ".json".length()));
                    return pl == null ? null : new JSONObject(pl.toString());
                }
                return null;
            }
        }
    }

    /** releases.json's "user" object for a box. Called with the lock held. */
    private JSONObject user(Box b) {
        resetDay(b);
        Map<String, String> a = b.account == null ? null : accounts.get(b.account);
        boolean admin = a != null && a.get("roles").contains("admin");
        String macs = b.mac;
        if (a != null) {
            StringBuilder sb = new StringBuilder();
            for (Box o : boxes.values())
                if (b.account.equals(o.account)) sb.append(sb.length() == 0 ? "" : ",").append(o.mac);
            macs = sb.toString();
        }
        String rated = b.v.get("rated_at");
        LocalDateTime ratedAt = parse(rated);
        try {
            return new JSONObject()
                    .put("id", a == null ? 0 : Integer.parseInt(a.get("id")))
                    .put("premium_bis", "")
                    .put("email", a == null ? "" : a.get("email"))
                    .put("partner_link", a == null ? "" : a.get("partner_link"))
                    .put("language", b.v.get("language"))
                    .put("mac_addresses", macs)
                    .put("roles", a == null ? "" : a.get("roles"))
                    .put("created_at", a == null ? b.v.get("created_at") : a.get("created_at"))
                    .put("tv_time_total", b.v.get("tv_time_total"))
                    .put("tv_time_total_max_value", Integer.toString(a == null ? UNLINKED_TOTAL : admin ? NO_LIMIT : BASIC_TOTAL))
                    .put("tv_time_today", b.v.get("tv_time_today"))
                    .put("tv_time_today_last_update", b.v.get("tv_time_today_last_update"))
                    .put("tv_time_today_max_value", Integer.toString(a == null ? UNLINKED_DAY : admin ? NO_LIMIT : BASIC_DAY))
                    .put("agb_accepted_at", b.v.get("agb_accepted_at"))
                    .put("use_alternate_player", b.v.get("use_alternate_player"))
                    .put("rated_at", rated)
                    .put("should_rate", Boolean.toString(ratedAt != null && !ratedAt.isAfter(LocalDateTime.now())))
                    .put("feature_code", a == null ? "" : a.get("feature_code"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The box with this MAC, created on first sight (language = locale). Called with the lock held. */
    private Box box(String mac, String locale) {
        Box b = boxes.get(mac);
        if (b == null) {
            String code;
            do { code = Integer.toString(1000 + random.nextInt(9000)); } while (!codes.add(code));
            b = new Box(mac, code);
            LocalDateTime now = LocalDateTime.now();
            b.v.put("language", locale);
            b.v.put("created_at", now.format(DATE));
            b.v.put("rated_at", now.plusDays(30).format(DATE));
            b.v.put("tv_time_total", "0");
            b.v.put("tv_time_today", "0");
            b.v.put("tv_time_today_last_update", now.format(DATE));
            b.v.put("agb_accepted_at", "");
            b.v.put("use_alternate_player", "false");
            boxes.put(mac, b);
        } else if (b.v.get("language").isEmpty() && locale != null) {
            b.v.put("language", locale);
        }
        return b;
    }

    /** tv_time_today starts again at 0 when its last update was not today. */
    private static void resetDay(Box b) {
        LocalDateTime last = parse(b.v.get("tv_time_today_last_update"));
        if (last == null || !last.toLocalDate().equals(LocalDate.now())) {
            b.v.put("tv_time_today", "0");
            b.v.put("tv_time_today_last_update", now());
        }
    }

    private Map<String, String> newAccount(String email, String password, String provider) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("id", Integer.toString(nextAccountId++));
        a.put("email", email);
        a.put("password", password);
        a.put("roles", "user");
        a.put("created_at", now());
        a.put("partner_link", "");
        a.put("feature_code", "");
        a.put("provider", provider);
        accounts.put(key(email), a);
        return a;
    }

    private JSONObject link(String mac, Map<String, String> a) throws JSONException {
        if (!mac.isEmpty()) box(mac, "").account = key(a.get("email"));
        return ok().put("email", a.get("email"));
    }

    /** GET streams/<name>: the listed size of generated MPEG-TS-like packets (188 bytes, sync 0x47), else 404. */
    private void stream(HttpExchange ex, String name) throws IOException {
        long size = streams.optLong(name, -1);
        if (size < 0) { send(ex, 404, error("not_found")); return; }
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head ? -1 : size == 0 ? -1 : size);
        if (head) return;
        byte[] packet = new byte[188];
        Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 0x47;
        packet[1] = 0x01;   // PID 0x100
        packet[2] = 0x00;
        try (OutputStream out = ex.getResponseBody()) {
            for (long sent = 0, n = 0; sent < size; n++) {
                packet[3] = (byte) (0x10 | (n & 0x0F));   // payload only, continuity counter
                int len = (int) Math.min(packet.length, size - sent);
                out.write(packet, 0, len);
                sent += len;
            }
        }
    }

    // ---- helpers ----

    /** Query parameters merged with an application/x-www-form-urlencoded body (the body wins). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) { in.transferTo(body); }
        decode(body.toString(StandardCharsets.UTF_8), p);
        return p;
    }

    private static void decode(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                // a malformed pair is skipped
            }
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static JSONObject ok() {
        try { return new JSONObject().put("status", "ok"); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("status", "error").put("message", message); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static String email(Map<String, String> p) { return p.getOrDefault("email", "").trim(); }

    private static String key(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

    private static String now() { return LocalDateTime.now().format(DATE); }

    private static long num(String s) {
        try { return Long.parseLong(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" (start of day); null when empty or unparsable. */
    private static LocalDateTime parse(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            return LocalDateTime.parse(s.trim(), DATE);
        } catch (DateTimeParseException e) {
            try { return LocalDate.parse(s.trim()).atStartOfDay(); } catch (DateTimeParseException e2) { return null; }
        }
    }
}
