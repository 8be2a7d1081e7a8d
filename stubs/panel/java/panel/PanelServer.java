// Stand-in for the panel API the app signs in to; not the real service.
package panel;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * In-process HTTP panel on 127.0.0.1 serving the routes of ApiService under /api/v1/ and the
 * subscription under /s/. State lives in memory and is loaded from panel-data.json.
 */
public final class PanelServer {
    private static final String API = "/api/v1/";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static PanelServer shared;

    private final Path dataFile;
    private final List<ServerSocket> nodeSockets = new ArrayList<>();
    private final Map<String, Integer> nodePorts = new HashMap<>();
    private final HttpServer http;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Object[]> rawReplies = new HashMap<>();
    private JsonArray nodes;
    private JsonArray notices;
    private int nextCodeId;

    private static final class Account {
        JsonObject data;
        String token;
        long expiredAt;
        Long lastLoginAt;
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final List<JsonObject> codes = new ArrayList<>(); // newest first
    }

    /** Thrown by a route to answer with an error status and message. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    public static synchronized PanelServer shared() {
        if (shared == null) {
            String path = System.getProperty("rentevel.panel.data", "stubs/panel/panel-data.json");
            try {
                shared = new PanelServer(Paths.get(path));
            } catch (IOException e) {
                throw new UncheckedIOException("panel stand-in failed to start", e);
            }
            System.setProperty("rentevel.api.base", shared.baseUrl());
        }
        return shared;
    }

    private PanelServer(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
        try {
            openNodePorts();
        } catch (IOException | RuntimeException e) {
            closeNodePorts();
            throw e;
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() { return origin() + API; }

    private String origin() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** Reloads accounts, devices, invite codes and unpaid expiries from the data file; drops sessions. */
    public synchronized void reset() {
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("panel stand-in: cannot read " + dataFile.toAbsolutePath(), e);
        }
        accounts.clear();
        sessions.clear();
        rawReplies.clear();
        nextCodeId = 1;
        for (JsonElement e : root.getAsJsonArray("accounts")) {
            Account a = new Account();
            a.data = e.getAsJsonObject();
            a.token = randomString(32);
            a.expiredAt = a.data.get("expired_at").getAsLong();
            for (JsonElement c : a.data.getAsJsonArray("invite_codes")) {
                JsonObject code = c.getAsJsonObject().deepCopy();
                code.addProperty("id", nextCodeId++);
                code.add("updated_at", code.get("created_at"));
                a.codes.add(code);
            }
            a.codes.sort(Comparator.comparingLong((JsonObject c) -> c.get("created_at").getAsLong()).reversed());
            accounts.put(a.data.get("email").getAsString().toLowerCase(), a);
        }
        nodes = root.getAsJsonArray("nodes");
        for (JsonElement e : nodes) {
            Integer port = nodePorts.get(e.getAsJsonObject().get("id").getAsString());
            if (port != null) e.getAsJsonObject().addProperty("port", port);
        }
        notices = root.getAsJsonArray("notices");
    }

    /** A test's own call: makes the account paid until the given time (Unix seconds). */
    public synchronized void setSubscription(String email, long expiredAtSeconds) {
        Account a = accounts.get(email.toLowerCase());
        if (a == null) throw new IllegalArgumentException("panel stand-in: no account " + email);
        a.expiredAt = expiredAtSeconds;
    }

    /** A test's own call: the next request to route (e.g. "POST passport/device/revoke") gets this raw reply. */
    public synchronized void replyOnce(String route, int status, String body) {
        rawReplies.put(route, new Object[] {status, body});
    }

    public void stop() {
        http.stop(0);
        closeNodePorts();
        synchronized (PanelServer.class) {
            if (shared == this) shared = null;
        }
    }

    private void closeNodePorts() {
        for (ServerSocket s : nodeSockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        nodeSockets.clear();
    }

    /**
     * Gives each node a free loopback port. Nodes marked "open" are listened on, and each
     * connection is accepted and closed at once; the others' ports are released, so nothing
     * answers there.
     */
    private void openNodePorts() throws IOException {
        for (JsonElement e : nodes) {
            JsonObject node = e.getAsJsonObject();
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            nodePorts.put(node.get("id").getAsString(), server.getLocalPort());
            if (!node.get("open").getAsBoolean()) {
                server.close();
                continue;
            }
            nodeSockets.add(server);
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        server.accept().close(); // connected: closing is all the latency test needs
                    } catch (IOException ignored) {
                    }
                }
            }, "panel-node-" + server.getLocalPort());
            t.setDaemon(true);
            t.start();
        }
        reset();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/s/") && ex.getRequestMethod().equals("GET")) {
                String content = subscription(path.substring(3));
                send(ex, 200, "text/plain; charset=utf-8", content);
                return;
            }
            if (!path.startsWith(API)) throw new Fail(404, "未找到该接口");
            JsonElement data;
            Object[] raw;
            synchronized (this) {
                raw = rawReplies.remove(ex.getRequestMethod() + " " + path.substring(API.length()));
                data = raw != null ? null : route(ex.getRequestMethod() + " " + path.substring(API.length()), ex);
            }
            if (raw != null) {
                send(ex, (Integer) raw[0], "text/html; charset=utf-8", (String) raw[1]);
                return;
            }
            sendJson(ex, 200, "success", "操作成功", data);
        } catch (Fail f) {
            sendJson(ex, f.status, "fail", f.getMessage(), null);
        } catch (RuntimeException e) {
            sendJson(ex, 500, "fail", "服务器内部错误: " + e, null);
        }
    }

    private JsonElement route(String key, HttpExchange ex) throws IOException {
        switch (key) {
            case "POST passport/auth/login":
                return login(body(ex), ex.getRequestHeaders().getFirst("User-Agent"));
            case "GET user/info":
            case "GET user/getSubscribe":
                return userJson(auth(ex));
            case "GET user/server/fetch":
                auth(ex);
                return copyWithout(nodes, "open");
            case "GET user/notice/fetch":
                auth(ex);
                return notices.deepCopy();
            case "GET user/invite/fetch": {
                Account a = auth(ex);
                JsonObject out = new JsonObject();
                out.add("codes", GSON.toJsonTree(a.codes));
                JsonArray stat = new JsonArray();
                stat.add(a.codes.stream().filter(c -> c.get("status").getAsInt() == 1).count());
                stat.add(a.codes.size());
                out.add("stat", stat);
                return out;
            }
            case "GET user/invite/save": {
                Account a = auth(ex);
                JsonObject code = new JsonObject();
                code.addProperty("id", nextCodeId++);
                code.addProperty("code", randomString(8));
                code.addProperty("status", 0);
                code.addProperty("created_at", nowSeconds());
                code.addProperty("updated_at", nowSeconds());
                a.codes.add(0, code);
                return GSON.toJsonTree(true);
            }
            case "GET passport/device/list":
                return copyWithout(auth(ex).devices.values(), "password");
            case "POST passport/device/ping": {
                Account a = auth(ex);
                JsonObject req = body(ex);
                String userAgent = ex.getRequestHeaders().getFirst("User-Agent");
                recordDevice(a, required(req, "device_id"), text(req, "device_name"), userAgent);
                return GSON.toJsonTree(true);
            }
            case "POST passport/device/revoke": {
                Account a = auth(ex);
                if (a.devices.remove(required(body(ex), "device_id")) == null) throw new Fail(404, "设备不存在");
                return GSON.toJsonTree("设备已注销");
            }
            default:
                throw new Fail(404, "未找到该接口");
        }
    }

    private JsonElement login(JsonObject req, String userAgent) {
        Account a = accounts.get(String.valueOf(text(req, "email")).trim().toLowerCase());
        if (a == null || !a.data.get("password").getAsString().equals(text(req, "password"))) {
            throw new Fail(400, "邮箱或密码错误");
        }
        JsonObject device = recordDevice(a, required(req, "device_id"), text(req, "device_name"), userAgent);
        String authData = randomString(32);
        sessions.put(authData, a);
        a.lastLoginAt = nowSeconds();
        JsonObject deviceInfo = new JsonObject();
        deviceInfo.add("id", device.get("device_id"));
        deviceInfo.add("password", device.get("password"));
        JsonObject out = new JsonObject();
        out.addProperty("token", a.token);
        out.addProperty("auth_data", authData);
        out.addProperty("is_admin", false);
        out.add("device", deviceInfo);
        return out;
    }

    /** Adds or refreshes a device; a new one beyond the account's device_limit is refused. */
    private JsonObject recordDevice(Account a, String deviceId, String deviceName, String userAgent) {
        JsonObject d = a.devices.get(deviceId);
        String now = LocalDateTime.now().format(TIME);
        if (d == null) {
            int limit = a.data.get("device_limit").getAsInt();
            if (a.devices.size() >= limit) {
                throw new Fail(400, "设备数量已达到限制（最多 " + limit + " 台），请先注销一台设备");
            }
            d = new JsonObject();
            d.addProperty("device_id", deviceId);
            d.addProperty("password", randomString(16));
            d.addProperty("created_at", now);
            a.devices.put(deviceId, d);
        }
        if (deviceName != null) d.addProperty("device_name", deviceName);
        if (!d.has("device_name")) d.addProperty("device_name", deviceId);
        if (userAgent != null) d.addProperty("user_agent", userAgent);
        d.addProperty("ip", "127.0.0.1");
        d.addProperty("last_active", now);
        return d;
    }

    private JsonObject userJson(Account a) {
        JsonObject u = a.data.deepCopy();
        u.remove("password");
        u.remove("invite_codes");
        u.addProperty("expired_at", a.expiredAt);
        u.addProperty("subscribe_url", origin() + "/s/" + a.token);
        u.addProperty("last_login_at", a.lastLoginAt);
        return u;
    }

    /** Base64 of one vless:// line per vless node, carrying the account uuid and reality params. */
    private synchronized String subscription(String token) {
        Account a = accounts.values().stream().filter(x -> x.token.equals(token)).findFirst()
                .orElseThrow(() -> new Fail(404, "订阅不存在"));
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : nodes) {
            JsonObject n = e.getAsJsonObject();
            if (!n.get("type").getAsString().equalsIgnoreCase("vless")) continue;
            JsonObject ps = n.getAsJsonObject("protocol_settings");
            sb.append("vless://").append(a.data.get("uuid").getAsString()).append('@')
                    .append(n.get("host").getAsString()).append(':').append(n.get("port").getAsInt())
                    .append("?type=").append(enc(n.get("network").getAsString()))
                    .append("&encryption=none");
            for (String k : new String[] {"security", "sni", "pbk", "sid", "fp", "flow"}) {
                if (ps.has(k)) sb.append('&').append(k).append('=').append(enc(ps.get(k).getAsString()));
            }
            sb.append('#').append(enc(n.get("name").getAsString()).replace("+", "%20")).append('\n');
        }
        return Base64.getEncoder().encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Account auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Account a = null;
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            a = sessions.get(header.substring(7).trim());
        }
        if (a == null) throw new Fail(401, "未登录或登陆已过期");
        return a;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return JsonParser.parseString(raw).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(422, "请求参数格式错误");
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String required(JsonObject o, String key) {
        String v = text(o, key);
        if (v == null || v.isBlank()) throw new Fail(422, key + " 不能为空");
        return v;
    }

    private static void sendJson(HttpExchange ex, int status, String state, String message, JsonElement data)
            throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("status", state);
        out.addProperty("message", message);
        out.add("data", data);
        out.add("error", null);
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(out));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Copies each object without the given internal field. */
    private static JsonArray copyWithout(Iterable<? extends JsonElement> items, String field) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject copy = e.getAsJsonObject().deepCopy();
            copy.remove(field);
            out.add(copy);
        }
        return out;
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static long nowSeconds() { return System.currentTimeMillis() / 1000; }

    private static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        return sb.toString();
    }
}
