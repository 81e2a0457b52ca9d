/*
 * Stand-in for the JPM manager API (the four paths of JPMApi): device pairing, token, account
 * download and messenger URL. Serves on loopback at an ephemeral port; the app finds it through
 * the system property ralvivex.jpm.url. The account comes from stubs/data/jpm-account.json, read
 * anew at every download; the stub computes the password hashes from the passwords there.
 */
package stubs;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps two in-memory registries that the handlers share. A pairing request with the data file's
 * pairing code adds a random DeviceUuid and Secret to devices. A get-token request with a known
 * uuid and its secret adds a random token to tokens. The download and messenger-URL contexts
 * answer only to a Bearer header holding one of those tokens, so a client must pair, then take a
 * token, then call them. Both registries start empty with each new stub, while the data file is
 * read at every request. Download replaces each plain password with a bcrypt hash at cost 10 and a
 * hex MD5 hash. A failed pairing, token or child lookup gives Ack fail with status 200, and a
 * missing token gives 401.
 */
public final class JpmManagerStub {
    public static final String URL_PROPERTY = "ralvivex.jpm.url";

    private final Gson gson = new Gson();
    private final Path data;
    private final HttpServer server;
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** The repository's data file, found from the working directory upwards. */
    public static Path data() {
        Path dir = Paths.get("").toAbsolutePath();
        while (!Files.exists(dir.resolve("stubs/data/jpm-account.json"))) {
            dir = dir.getParent();
        }
        return dir.resolve("stubs/data/jpm-account.json");
    }

    public static JpmManagerStub start() throws IOException {
        return start(data());
    }

    /** Serves the account of the given data file and sets the app's URL property to this stub. */
    public static JpmManagerStub start(Path data) throws IOException {
        JpmManagerStub stub = new JpmManagerStub(data);
        System.setProperty(URL_PROPERTY, stub.url());
        return stub;
    }

    private JpmManagerStub(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/reg/device/pairing", x -> answer(x, pairing(body(x))));
        server.createContext("/api/auth/get-token", x -> answer(x, getToken(body(x))));
        server.createContext("/api/sync/download", x -> answer(x, authorized(x) ? download() : null));
        server.createContext("/api/msg/getMessengerUrl", x -> answer(x, authorized(x) ? messengerUrl(x) : null));
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private JsonObject pairing(JsonObject request) throws IOException {
        JsonObject response = new JsonObject();
        if (!read().get("pairingCode").getAsString().equals(string(request, "PairingCode"))) {
            response.addProperty("Ack", "fail");
            return response;
        }
        String uuid = UUID.randomUUID().toString();
        String secret = UUID.randomUUID().toString();
        devices.put(uuid, secret);
        response.addProperty("Ack", "ok");
        response.addProperty("DeviceUuid", uuid);
        response.addProperty("Secret", secret);
        return response;
    }

    private JsonObject getToken(JsonObject request) {
        JsonObject response = new JsonObject();
        String secret = devices.get(String.valueOf(string(request, "DeviceUuid")));
        if (secret == null || !secret.equals(string(request, "Secret"))) {
            response.addProperty("Ack", "fail");
            return response;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        response.addProperty("Ack", "ok");
        response.addProperty("token", token);
        return response;
    }

    private JsonObject download() throws IOException {
        JsonObject account = read().getAsJsonObject("account");
        for (JsonElement p : account.getAsJsonArray("profiles")) {
            JsonObject profile = p.getAsJsonObject();
            String password = profile.remove("password").getAsString();
            profile.addProperty("passwordHashBc", BCrypt.withDefaults().hashToString(10, password.toCharArray()));
            profile.addProperty("passwordHashLegacy", md5(password));
        }
        JsonArray result = new JsonArray();
        result.add(account);
        JsonObject response = new JsonObject();
        response.addProperty("Ack", "ok");
        response.add("result", result);
        return response;
    }

    private JsonObject messengerUrl(HttpExchange x) throws IOException {
        String child = null;
        for (String pair : String.valueOf(x.getRequestURI().getRawQuery()).split("&")) {
            if (pair.startsWith("ChildUuid=")) {
                child = URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8);
            }
        }
        JsonObject data = read();
        JsonObject response = new JsonObject();
        for (JsonElement p : data.getAsJsonObject("account").getAsJsonArray("profiles")) {
            JsonObject profile = p.getAsJsonObject();
            if (!profile.get("isParentProfile").getAsBoolean() && profile.get("uuid").getAsString().equals(child)) {
                JsonObject entry = new JsonObject();
                entry.addProperty("url", data.get("messengerUrl").getAsString() + child);
                JsonArray result = new JsonArray();
                result.add(entry);
                response.addProperty("Ack", "ok");
                response.add("result", result);
                return response;
            }
        }
        response.addProperty("Ack", "fail");
        return response;
    }

    private boolean authorized(HttpExchange x) {
        String header = x.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7));
    }

    /** A null response refuses a request without a valid token (HTTP 401). */
    private void answer(HttpExchange x, JsonObject response) throws IOException {
        byte[] bytes = response == null ? new byte[0] : gson.toJson(response).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(response == null ? 401 : 200, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    private JsonObject body(HttpExchange x) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(x.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject body = gson.fromJson(reader, JsonObject.class);
            return body == null ? new JsonObject() : body;
        }
    }

    private JsonObject read() throws IOException {
        return gson.fromJson(Files.readString(data), JsonObject.class);
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
