// Stand-in for the Kaizen web editor (none can be had here): the editor's HTTP API v1 on
// 127.0.0.1 with its sessions in memory, and a plain page at /e/{sid} that decrypts, edits and
// seals in the browser.
package dev.brimedor.kaizen.standin.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EditorServer {
    static final int TTL_MIN = 300, TTL_DEFAULT = 3600, TTL_MAX = 7 * 24 * 3600;
    static final int UPLOAD_BYTES = 16 * 1024 * 1024, CHANGES_BYTES = 4 * 1024 * 1024;
    private static final String CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    /** One uploaded session: its upload envelope, the hashes that authorise its owner and its editor. */
    private static final class Session {
        final JsonObject envelope;
        final String ownerHash, editHash;
        final Instant expiresAt;
        volatile boolean applied;

        Session(JsonObject envelope, String ownerHash, String editHash, Instant expiresAt) {
            this.envelope = envelope;
            this.ownerHash = ownerHash;
            this.editHash = editHash;
            this.expiresAt = expiresAt;
        }

        boolean expired() { return !Instant.now().isBefore(expiresAt); }
    }

    /** Changes saved under an apply code, handed out once. */
    private static final class Changes {
        final String sid;
        final JsonObject envelope;
        boolean claimed;

        Changes(String sid, JsonObject envelope) {
            this.sid = sid;
            this.envelope = envelope;
        }
    }

    /** An answer that is an error: its status, code and text. */
    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Changes> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    public EditorServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        EditorServer server = new EditorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Stand-in editor on http://127.0.0.1:" + server.port() + " (web-url for config.yml)");
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().split("/");
            try {
                if (method.equals("GET") && path.length == 3 && path[1].equals("e")) {
                    page(exchange);
                } else if (method.equals("GET") && exchange.getRequestURI().getPath().equals("/api/v1/info")) {
                    send(exchange, 200, info());
                } else if (method.equals("POST") && exchange.getRequestURI().getPath().equals("/api/v1/sessions")) {
                    send(exchange, 201, create(body(exchange, UPLOAD_BYTES)));
                } else if (method.equals("POST") && exchange.getRequestURI().getPath().equals("/api/v1/claim")) {
                    send(exchange, 200, claim(bearer(exchange), body(exchange, 4096)));
                } else if (path.length >= 5 && path[1].equals("api") && path[2].equals("v1") && path[3].equals("sessions")) {
                    Session session = sessions.get(path[4]);
                    if (session == null) throw new Failure(404, "not_found", "no such session");
                    if (method.equals("GET") && path.length == 5) {
                        if (session.expired()) throw new Failure(410, "expired", "this editor session has expired");
                        JsonObject answer = new JsonObject();
                        answer.add("envelope", session.envelope);
                        send(exchange, 200, answer);
                    } else if (method.equals("POST") && path.length == 6 && path[5].equals("changes")) {
                        send(exchange, 200, saveChanges(path[4], session, bearer(exchange), body(exchange, CHANGES_BYTES)));
                    } else if (method.equals("POST") && path.length == 6 && path[5].equals("applied")) {
                        requireOwner(session, path[4], bearer(exchange));
                        session.applied = true;
                        exchange.sendResponseHeaders(204, -1);
                    } else {
                        throw new Failure(404, "not_found", "no such endpoint");
                    }
                } else {
                    throw new Failure(404, "not_found", "no such endpoint");
                }
            } catch (Failure f) {
                JsonObject error = new JsonObject();
                error.addProperty("error", f.code);
                error.addProperty("message", f.getMessage());
                send(exchange, f.status, error);
            }
        }
    }

    private JsonObject info() {
        JsonObject ttl = new JsonObject();
        ttl.addProperty("min", TTL_MIN);
        ttl.addProperty("default", TTL_DEFAULT);
        ttl.addProperty("max", TTL_MAX);
        JsonObject limits = new JsonObject();
        limits.addProperty("uploadBytes", UPLOAD_BYTES);
        limits.addProperty("changesBytes", CHANGES_BYTES);
        JsonObject info = new JsonObject();
        info.addProperty("name", "Kaizen stand-in editor");
        info.add("protocols", JsonParser.parseString("[1]"));
        info.add("ttl", ttl);
        info.add("limits", limits);
        return info;
    }

    private JsonObject create(JsonObject body) throws Failure {
        JsonObject envelope = object(body, "envelope");
        String sid = envelopeSid(envelope, "upload");
        String ownerHash = hash(body, "ownerHash"), editHash = hash(body, "editHash");
        JsonElement ttlValue = body.get("ttlSeconds");
        int ttl = ttlValue != null && ttlValue.isJsonPrimitive() && ttlValue.getAsJsonPrimitive().isNumber() ? ttlValue.getAsInt() : TTL_DEFAULT;
        ttl = Math.max(TTL_MIN, Math.min(TTL_MAX, ttl));
        Instant expiresAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(ttl);
        if (sessions.putIfAbsent(sid, new Session(envelope, ownerHash, editHash, expiresAt)) != null) {
            throw new Failure(409, "exists", "a session with this id exists");
        }
        JsonObject created = new JsonObject();
        created.addProperty("sid", sid);
        created.addProperty("expiresAt", expiresAt.toString());
        created.addProperty("ttlSeconds", ttl);
        return created;
    }

    private JsonObject saveChanges(String sid, Session session, String bearer, JsonObject envelope) throws Failure {
        byte[] token = bearer == null ? null : decode(bearer);
        if (token == null || !MessageDigest.isEqual(hex(sha256(token)).getBytes(StandardCharsets.US_ASCII), session.editHash.getBytes(StandardCharsets.US_ASCII))) {
            throw new Failure(403, "forbidden", "this edit token does not belong to the session");
        }
        if (session.expired()) throw new Failure(410, "expired", "this editor session has expired");
        if (session.applied) throw new Failure(409, "applied", "the changes of this session were already applied");
        if (!envelopeSid(envelope, "changes").equals(sid)) throw new Failure(400, "bad_request", "the envelope belongs to another session");
        String code;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
            code = b.toString();
        } while (codes.putIfAbsent(code, new Changes(sid, envelope)) != null);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        return answer;
    }

    private JsonObject claim(String bearer, JsonObject body) throws Failure {
        JsonElement code = body.get("code");
        Changes changes = code != null && code.isJsonPrimitive() ? codes.get(code.getAsString()) : null;
        if (changes == null) throw new Failure(404, "not_found", "no changes were saved under this code");
        Session session = sessions.get(changes.sid);
        if (session == null) throw new Failure(404, "not_found", "no such session");
        requireOwner(session, changes.sid, bearer);
        if (session.expired()) throw new Failure(410, "expired", "this editor session has expired");
        synchronized (changes) {
            if (changes.claimed) throw new Failure(409, "claimed", "this code was already used");
            changes.claimed = true;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("sid", changes.sid);
        answer.add("envelope", changes.envelope);
        return answer;
    }

    /** The owner proves itself with the bearer whose HMAC of the sid hashes to the session's ownerHash. */
    private static void requireOwner(Session session, String sid, String bearer) throws Failure {
        byte[] secret = bearer == null ? null : decode(bearer);
        boolean ok = false;
        if (secret != null && secret.length > 0) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(secret, "HmacSHA256"));
                String hash = hex(sha256(mac.doFinal(sid.getBytes(StandardCharsets.UTF_8))));
                ok = MessageDigest.isEqual(hash.getBytes(StandardCharsets.US_ASCII), session.ownerHash.getBytes(StandardCharsets.US_ASCII));
            } catch (java.security.GeneralSecurityException e) {
                ok = false;
            }
        }
        if (!ok) throw new Failure(403, "forbidden", "this server is not the owner of the session");
    }

    private static String envelopeSid(JsonObject envelope, String kind) throws Failure {
        JsonElement k = envelope.get("kind"), sid = envelope.get("sid");
        if (k == null || !k.isJsonPrimitive() || !k.getAsString().equals(kind)) throw new Failure(400, "bad_request", "expected a " + kind + " envelope");
        if (sid == null || !sid.isJsonPrimitive() || !sid.getAsString().matches("[A-Za-z0-9_-]{22}")) throw new Failure(400, "bad_request", "the envelope has no valid sid");
        return sid.getAsString();
    }

    private static String hash(JsonObject body, String name) throws Failure {
        JsonElement value = body.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsString().matches("[0-9a-f]{64}")) {
            throw new Failure(400, "bad_request", name + " must be a SHA-256 hex digest");
        }
        return value.getAsString();
    }

    private static JsonObject object(JsonObject body, String name) throws Failure {
        JsonElement value = body.get(name);
        if (value == null || !value.isJsonObject()) throw new Failure(400, "bad_request", name + " must be an object");
        return value.getAsJsonObject();
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
    }

    private static JsonObject body(HttpExchange exchange, int limit) throws IOException, Failure {
        byte[] bytes;
        try (InputStream in = exchange.getRequestBody()) {
            bytes = in.readNBytes(limit + 1);
        }
        if (bytes.length > limit) throw new Failure(413, "too_large", "the request is larger than " + limit + " bytes");
        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure(400, "bad_request", "the body must be a JSON object");
        }
    }

    private static void page(HttpExchange exchange) throws IOException {
        byte[] html;
        try (InputStream in = EditorServer.class.getResourceAsStream("/editor.html")) {
            html = in.readAllBytes();
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.getResponseHeaders().set("Referrer-Policy", "no-referrer");
        exchange.sendResponseHeaders(200, html.length);
        exchange.getResponseBody().write(html);
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static byte[] decode(String base64url) {
        try {
            return Base64.getUrlDecoder().decode(base64url);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) { return HexFormat.of().formatHex(bytes); }
}
