/*
 * WatchtowerStubServer: a small stand-in for the Watchtower mobile API (/api/mobile/...) that the
 * Android app talks to, for tests and local runs. It is NOT the real server: it binds 127.0.0.1
 * only, keeps everything in memory (fresh state on every start) and takes its accounts, claim
 * keys, buildings, rooms and POI types from watchtower-data.properties.
 *
 * Run alone:  java stubs/watchtower-server/watchtower/stub/WatchtowerStubServer.java [port]
 * Data file:  stubs/watchtower-server/watchtower-data.properties (relative to the working
 *             directory), or -Dwatchtower.stub.data=<path>.
 * Plain JDK 17 (com.sun.net.httpserver), no dependencies; nested classes only, so the
 * single-file source launcher works.
 */
package watchtower.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public final class WatchtowerStubServer {
    public static final String DEFAULT_DATA_FILE = "stubs/watchtower-server/watchtower-data.properties";
    private static final String PREFIX = "/api/mobile/";
    private static final int MAX_PHOTO_BYTES = 25 * 1024 * 1024;
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_-]{8,}");
    private static final Pattern COORD = Pattern.compile("[+-]?\\d+(\\.\\d+)?");
    private static final Pattern ACCOUNT_NAME = Pattern.compile("account\\.([^.]+)\\.name");
    private static final Pattern PREVIEW = Pattern.compile("poi-preview/(\\d+)/(photo\\.jpg)?");
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Account(String id, String name, List<String> buildings) {}
    private record Session(String token, String account, String claimKey, String deviceLabel,
                           String lat, String lng, long expiresAtSec) {}
    @SuppressWarnings("serial")
    private static final class HttpError extends Exception {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    // Data file contents (read-only after start).
    private final Map<String, Account> accounts = new TreeMap<>();
    private final Map<String, String> claimKeyAccount = new LinkedHashMap<>();
    private final Map<String, String> buildingNames = new LinkedHashMap<>();
    private final Map<String, List<String>> buildingRooms = new LinkedHashMap<>();
    private final Map<String, String> roomNames = new LinkedHashMap<>();
    private final Map<String, String> poiTypes = new LinkedHashMap<>();
    private final long sessionTtlSec;
    // Mutable state, guarded by "this".
    private final Set<String> usedClaimKeys = new HashSet<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<Map<String, String>> pois = new ArrayList<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<String> requestLog = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final ExecutorService executor;

    private WatchtowerStubServer(int port, Path dataFile) throws IOException {
        if (!Files.isRegularFile(dataFile)) {
            throw new NoSuchFileException(dataFile.toAbsolutePath() + " (run from the project root or set -Dwatchtower.stub.data)");
        }
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        sessionTtlSec = Long.parseLong(p.getProperty("sessionTtlSeconds", "604800").trim());
        for (String name : p.stringPropertyNames()) {
            Matcher m = ACCOUNT_NAME.matcher(name);
            if (!m.matches()) continue;
            String id = m.group(1);
            List<String> buildings = list(p, "account." + id + ".buildings");
            accounts.put(id, new Account(id, p.getProperty(name).trim(), buildings));
            for (String key : list(p, "account." + id + ".claimKeys")) {
                if (!KEY.matcher(key).matches()) throw new IllegalStateException("Bad claim key: " + key);
                if (claimKeyAccount.put(key, id) != null) throw new IllegalStateException("Duplicate claim key: " + key);
            }
            for (String bid : buildings) {
                buildingNames.put(bid, required(p, "building." + bid + ".name"));
                List<String> rooms = list(p, "building." + bid + ".rooms");
                buildingRooms.put(bid, rooms);
                for (String rid : rooms) roomNames.put(rid, required(p, "room." + rid + ".name"));
            }
        }
        for (String t : list(p, "poiTypes")) poiTypes.put(t, required(p, "poiType." + t + ".name"));
        if (accounts.isEmpty()) throw new IllegalStateException("No account.<id>.name in " + dataFile);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "watchtower-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WatchtowerStubServer start(int port) throws IOException {
        return start(port, Path.of(System.getProperty("watchtower.stub.data", DEFAULT_DATA_FILE)));
    }

    public static WatchtowerStubServer start(int port, Path dataFile) throws IOException {
        return new WatchtowerStubServer(port, dataFile);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Stored POIs (copies), in submit order. photo_bytes is the photo's size, "0" when none. */
    public synchronized List<Map<String, String>> storedPois() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> poi : pois) copy.add(new LinkedHashMap<>(poi));
        return copy;
    }

    /** The stored photo of POI {@code id}, or null when it has none. */
    public synchronized byte[] storedPhoto(String id) {
        byte[] b = photos.get(id);
        return b == null ? null : b.clone();
    }

    /** Claims made since start: session, account, claim_key, device_label, lat, lng, expires_at. */
    public synchronized List<Map<String, String>> claimedDevices() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Session s : sessions.values()) {
            out.add(strMap("session", s.token(), "account", s.account(), "claim_key", s.claimKey(),
                    "device_label", s.deviceLabel(), "lat", s.lat(), "lng", s.lng(),
                    "expires_at", Long.toString(s.expiresAtSec())));
        }
        return out;
    }

    /** "METHOD path" of every request since start. */
    public List<String> requestLog() {
        return List.copyOf(requestLog);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WatchtowerStubServer s = start(port);
        System.out.println("Watchtower stub server listening at " + s.baseUrl() + " (Ctrl+C to stop)");
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            requestLog.add(method + " " + path);
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readNBytes(MAX_PHOTO_BYTES + 1); }
            try {
                if (body.length > MAX_PHOTO_BYTES) throw new HttpError(413, "Request body too large");
                if (!path.startsWith(PREFIX)) throw new HttpError(404, "Unknown path " + path);
                route(ex, method, path.substring(PREFIX.length()), body);
            } catch (HttpError e) {
                sendJson(ex, e.status, obj("success", false, "error", e.getMessage()));
            } catch (RuntimeException e) {
                sendJson(ex, 500, obj("success", false, "error", "Stub server error: " + e));
            }
        }
    }

    private synchronized void route(HttpExchange ex, String method, String route, byte[] body)
            throws IOException, HttpError {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Matcher preview = PREVIEW.matcher(route);
        switch (route) {
            case "poi-types/" -> {
                requireMethod(method, "GET", route);
                sendJson(ex, 200, obj("success", true, "poi_types", items(poiTypes, poiTypes.keySet())));
            }
            case "claim-device/" -> { requireMethod(method, "POST", route); claim(ex, q.getOrDefault("session", "").trim()); }
            case "assigned-buildings/" -> {
                requireMethod(method, "GET", route);
                List<String> bids = accounts.get(session(q).account()).buildings();
                sendJson(ex, 200, obj("success", true, "buildings", items(buildingNames, bids)));
            }
            case "building-rooms/" -> {
                requireMethod(method, "GET", route);
                String bid = assignedBuilding(session(q), header(ex, "bid"), 404);
                sendJson(ex, 200, obj("success", true, "rooms", items(roomNames, buildingRooms.get(bid))));
            }
            case "location-poi-submit/" -> { requireMethod(method, "POST", route); submit(ex, session(q), body); }
            default -> {
                if (!preview.matches()) throw new HttpError(404, "Unknown path " + PREFIX + route);
                requireMethod(method, "GET", route);
                servePreview(ex, preview.group(1), preview.group(2) != null);
            }
        }
    }

    private void claim(HttpExchange ex, String key) throws IOException, HttpError {
        String account = claimKeyAccount.get(key);
        if (account == null) throw new HttpError(404, "Unknown claim key");
        if (usedClaimKeys.contains(key)) throw new HttpError(409, "Claim key already used");
        String lat = coord(ex, "Lat", 90), lng = coord(ex, "Lng", 180);
        usedClaimKeys.add(key);
        byte[] raw = new byte[24];
        RANDOM.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        long expires = System.currentTimeMillis() / 1000 + sessionTtlSec;
        sessions.put(token, new Session(token, account, key, header(ex, "device-label"), lat, lng, expires));
        sendJson(ex, 200, obj("success", true, "session", token, "expires_at", expires,
                "message", "Device claimed for " + accounts.get(account).name()));
    }

    private void submit(HttpExchange ex, Session s, byte[] photo) throws IOException, HttpError {
        String bid = assignedBuilding(s, header(ex, "bid"), 400);
        String room = header(ex, "room-id"), type = header(ex, "poitype"), name = header(ex, "name");
        if (!buildingRooms.get(bid).contains(room)) throw new HttpError(400, "Unknown room " + room + " in building " + bid);
        if (!poiTypes.containsKey(type)) throw new HttpError(400, "Unknown POI type " + type);
        if (name.isBlank()) throw new HttpError(400, "Name is required");
        String lat = coord(ex, "Lat", 90), lng = coord(ex, "Lng", 180);
        String id = Integer.toString(pois.size() + 1);
        pois.add(strMap("id", id, "account", s.account(), "bid", bid, "room_id", room, "lat", lat, "lng", lng,
                "poi_type", type, "name", name, "description", header(ex, "description"),
                "barcode", header(ex, "barcode"), "photo_bytes", Integer.toString(photo.length)));
        if (photo.length > 0) photos.put(id, photo.clone());
        sendJson(ex, 200, obj("success", true, "id", Integer.parseInt(id),
                "preview_url", baseUrl() + "poi-preview/" + id + "/"));
    }

    private void servePreview(HttpExchange ex, String id, boolean wantPhoto) throws IOException, HttpError {
        Map<String, String> poi = pois.stream().filter(p -> p.get("id").equals(id)).findFirst()
                .orElseThrow(() -> new HttpError(404, "Unknown POI " + id));
        byte[] photo = photos.get(id);
        if (wantPhoto) {
            if (photo == null) throw new HttpError(404, "POI " + id + " has no photo");
            send(ex, 200, "image/jpeg", photo);
            return;
        }
        String title = html(poi.get("name"));
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>POI "
                + id + " - " + title + "</title></head><body>\n<h1>" + title + "</h1>\n<dl>\n");
        Map<String, String> shown = new LinkedHashMap<>(poi);
        shown.put("building_name", buildingNames.get(poi.get("bid")));
        shown.put("room_name", roomNames.get(poi.get("room_id")));
        shown.put("poi_type_name", poiTypes.get(poi.get("poi_type")));
        for (Map.Entry<String, String> e : shown.entrySet()) {
            html.append("<dt>").append(html(e.getKey())).append("</dt><dd>").append(html(e.getValue())).append("</dd>\n");
        }
        html.append("</dl>\n");
        if (photo != null) html.append("<img src=\"photo.jpg\" alt=\"POI photo\" style=\"max-width:100%\">\n");
        html.append("<p><small>Watchtower stub server preview</small></p>\n</body></html>\n");
        send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- validation helpers ----

    private Session session(Map<String, String> q) throws HttpError {
        Session s = sessions.get(q.getOrDefault("session", "").trim());
        if (s == null || s.expiresAtSec() * 1000 <= System.currentTimeMillis()) {
            throw new HttpError(401, "Unknown or expired session");
        }
        return s;
    }

    private String assignedBuilding(Session s, String bid, int status) throws HttpError {
        if (bid.isEmpty()) throw new HttpError(400, "Missing bid header");
        if (!accounts.get(s.account()).buildings().contains(bid)) throw new HttpError(status, "Unknown building " + bid);
        return bid;
    }

    private static String coord(HttpExchange ex, String name, double limit) throws HttpError {
        String v = header(ex, name);
        if (v.isEmpty()) throw new HttpError(400, "Missing " + name + " header");
        if (!COORD.matcher(v).matches() || Math.abs(Double.parseDouble(v)) > limit) {
            throw new HttpError(400, "Invalid " + name + " header: " + v);
        }
        return v;
    }

    private static void requireMethod(String method, String allowed, String route) throws HttpError {
        if (!method.equals(allowed)) throw new HttpError(405, "Method " + method + " not allowed for " + PREFIX + route);
    }

    private static String header(HttpExchange ex, String name) {
        // The JDK server reads header bytes as ISO-8859-1; the app sends its typed fields as UTF-8.
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static List<String> list(Properties p, String key) {
        List<String> out = new ArrayList<>();
        for (String s : p.getProperty(key, "").split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    private static String required(Properties p, String key) {
        String v = p.getProperty(key);
        if (v == null || v.isBlank()) throw new IllegalStateException("Data file is missing " + key);
        return v.trim();
    }

    // ---- output helpers ----

    private static List<Object> items(Map<String, String> names, Collection<String> ids) {
        List<Object> out = new ArrayList<>();
        for (String id : ids) out.add(obj("id", id, "name", names.get(id)));
        return out;
    }

    private static void sendJson(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        send(ex, status, "application/json", json(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Ordered maps from key, value pairs: obj for JSON answers, strMap for stored records. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
        return out;
    }

    private static Map<String, String> strMap(String... kv) {
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) out.put(kv[i], kv[i + 1]);
        return out;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean noBody = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) ex.getResponseBody().write(body);
    }

    /** Minimal JSON writer: Map, List, String, Number, Boolean, null. */
    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, val) -> j.add(json(String.valueOf(k)) + ":" + json(val)));
            return j.toString();
        }
        if (v instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(e -> j.add(json(e)));
            return j.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    private static String html(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
