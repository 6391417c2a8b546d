/*
 * Stand-in for the app's HTTP API (api.php): an in-memory server speaking the same
 * form-POST / JSON protocol, for tests and local runs. JDK + Gson only.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class ApiServer {
    private static final Pattern DIGITS = Pattern.compile("\\d{7,}");
    private static final String[] BAD_WORDS = {"fuck", "shit", "sex", "cunt", "dick", "pussy", "porn"};

    private static final class User {
        String id, username, password, email, languageId, tsInsert;
        int gender, avatar, paid;
        boolean banned;
        final List<String> blocked = new ArrayList<>();
        final Set<String> reporters = new LinkedHashSet<>();
    }

    private final int port;
    private final String hashKey, requiredVersion;
    private final Gson gson = new Gson();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private final Map<String, String[]> chats = new HashMap<>();
    private final List<Map<String, String>> purchases = new ArrayList<>();
    private int nextId = 1;
    private HttpServer server;
    private ExecutorService executor;

    public ApiServer(int port, String hashKey, String requiredVersion) {
        this.port = port;
        this.hashKey = hashKey;
        this.requiredVersion = requiredVersion;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    // ---- read-only inspection for tests ----

    public synchronized Map<String, Object> user(String username) {
        User u = byName(username);
        if (u == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("username", u.username);
        m.put("password", u.password);
        m.put("email", u.email);
        m.put("gender", u.gender);
        m.put("avatar", u.avatar);
        m.put("language_id", u.languageId);
        m.put("ts_insert", u.tsInsert);
        m.put("blocked", new ArrayList<>(u.blocked));
        m.put("paid", u.paid);
        m.put("banned", u.banned);
        m.put("reporters", new LinkedHashSet<>(u.reporters));
        return m;
    }

    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized boolean isPermanentChat(String chatId) {
        return chats.containsKey(chatId);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        JsonObject out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> f = parseForm(body);
            out = checkHash(f) ? dispatch(f) : reply("error", null);
        } catch (Exception e) {
            out = reply("error", null);
        }
        byte[] bytes = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> f = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return f;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return f;
    }

    private boolean checkHash(Map<String, String> f) throws Exception {
        String given = f.get("hash");
        if (given == null || given.isEmpty()) return false;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(f).entrySet()) {
            if (e.getKey().equals("hash")) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(hashKey);
        byte[] d = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : d) hex.append(String.format("%02x", b));
        return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.US_ASCII),
                given.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
    }

    private static JsonObject reply(String word, JsonObject content) {
        JsonObject o = new JsonObject();
        o.addProperty("response", word);
        if (content != null) o.add("content", content);
        return o;
    }

    // ---- actions ----

    private synchronized JsonObject dispatch(Map<String, String> f) {
        String action = s(f, "action");
        switch (action) {
            case "signup": return signup(f);
            case "login": {
                User u = byName(s(f, "username"));
                if (u == null || !u.password.equals(s(f, "password"))) return reply("error", null);
                return u.banned ? reply("banned", null) : reply("success", profile(u));
            }
            case "recover": {
                String email = s(f, "email");
                for (User u : users.values())
                    if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) return reply("success", null);
                return reply("notfound", null);
            }
            default: break;
        }
        User u = users.get(s(f, "id"));
        if (u == null || !u.password.equals(s(f, "password"))) return reply("error", null);
        switch (action) {
            case "profile": {
                if (!s(f, "newpassword").isEmpty()) u.password = s(f, "newpassword");
                u.email = s(f, "email");
                u.avatar = num(s(f, "avatar"), u.avatar);
                u.languageId = s(f, "language_id");
                return reply("success", profile(u));
            }
            case "delete":
                users.remove(u.id);
                return reply("success", null);
            case "feedback":
                feedback.add(s(f, "feedback"));
                return reply("success", null);
            case "report": {
                User r = users.get(s(f, "report_id"));
                if (r == null) return reply("error", null);
                if (!r.id.equals(u.id)) r.reporters.add(u.id);
                if (r.reporters.size() >= 3) r.banned = true;
                return reply("success", null);
            }
            case "block": {
                String b = s(f, "blocked_id");
                if (!b.isEmpty() && !u.blocked.contains(b)) u.blocked.add(b);
                return reply("success", null);
            }
            case "set_chat":
                if (u.paid != 1) return reply("notpaid", null);
                chats.put(s(f, "chat_id"), new String[]{u.id, s(f, "friend_id")});
                return reply("success", null);
            case "checklogin": {
                if (u.banned) return reply("banned", null);
                if (compareVersions(s(f, "bundle_version"), requiredVersion) < 0) {
                    JsonObject c = new JsonObject();
                    c.addProperty("version", requiredVersion);
                    return reply("version", c);
                }
                return reply("success", profile(u));
            }
            case "purchase": {
                u.paid = 1;
                purchases.add(Map.of("id", u.id, "sku", s(f, "sku"), "token", s(f, "token")));
                return reply("success", profile(u));
            }
            default:
                return reply("error", null);
        }
    }

    private JsonObject signup(Map<String, String> f) {
        String name = s(f, "username"), pass = s(f, "password"), email = s(f, "email");
        int gender = num(s(f, "gender"), 0);
        if (name.isEmpty() || pass.isEmpty() || (gender != 1 && gender != 2)) return reply("error", null);
        if (explicit(name)) return reply("explicit", null);
        if (byName(name) != null) return reply("dupusername", null);
        if (!email.isEmpty())
            for (User o : users.values()) if (o.email.equalsIgnoreCase(email)) return reply("existingemail", null);
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.username = name;
        u.password = pass;
        u.email = email;
        u.gender = gender;
        u.avatar = num(s(f, "avatar"), 0);
        u.languageId = s(f, "language_id");
        u.tsInsert = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        users.put(u.id, u);
        return reply("success", profile(u));
    }

    private static boolean explicit(String name) {
        if (name.contains("@") || DIGITS.matcher(name).find()) return true;
        String low = name.toLowerCase(Locale.ROOT);
        for (String w : BAD_WORDS) if (low.contains(w)) return true;
        return false;
    }

    private JsonObject profile(User u) {
        JsonObject p = new JsonObject();
        p.addProperty("id", u.id);
        p.addProperty("username", u.username);
        p.addProperty("email", u.email);
        p.addProperty("gender", u.gender);
        p.addProperty("avatar", u.avatar);
        p.addProperty("language_id", u.languageId);
        p.addProperty("ts_insert", u.tsInsert);
        JsonArray b = new JsonArray();
        u.blocked.forEach(b::add);
        p.add("blocked", b);
        p.addProperty("paid", u.paid);
        p.addProperty("rate", 1);
        for (String k : new String[]{"firebase_email", "firebase_password", "admob_app_id_android",
                "admob_banner_android", "admob_interstitial_android"}) p.addProperty(k, "");
        p.addProperty("admob_interstitial_counter", 5);
        p.addProperty("admob_interstitial_first_counter", 2);
        return p;
    }

    private User byName(String name) {
        if (name == null) return null;
        for (User u : users.values()) if (u.username.equalsIgnoreCase(name)) return u;
        return null;
    }

    private static String s(Map<String, String> f, String k) {
        String v = f.get(k);
        return v == null ? "" : v.trim().isEmpty() ? "" : v;
    }

    private static int num(String v, int def) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Compares dotted versions numerically; missing parts count as 0 ("1.0" < "1.0.1" < "1.2" < "1.10"). */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long part(String[] p, int i) {
        if (i >= p.length) return 0;
        String d = p[i].replaceAll("\\D.*$", "");
        try {
            return d.isEmpty() ? 0 : Long.parseLong(d);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8723;
        String key = args.length > 1 ? args[1] : "change-me";
        String required = args.length > 2 ? args[2] : "1.0";
        ApiServer s = new ApiServer(port, key, required);
        s.start();
        System.out.println("API stand-in listening on http://127.0.0.1:" + s.getPort() + "/api.php");
    }
}
