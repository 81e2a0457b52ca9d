/*
 * Stand-in for the URL filter API that JusprogApiHelper asks. Serves on loopback at an ephemeral
 * port; the app finds it through the system property ralvivex.filterapi.url. Answers in plain text
 * from stubs/data/filterapi.txt, read anew at every request:
 *   GET /lists?host=HOST        "bpjm" or "age99" when the host is on that list, else "none"
 *   GET /age?host=HOST&otf=1|0  the host's age class ("otf" lines only when otf=1), else "none"
 * A host matches a data line naming it or one of its parent domains; a port is ignored.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class FilterApiStub {
    public static final String URL_PROPERTY = "ralvivex.filterapi.url";

    private final Path data;
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    /** Starts on the repository's data file and sets the app's URL property to this stub. */
    public static FilterApiStub start() throws IOException {
        Path dir = Paths.get("").toAbsolutePath();
        while (!Files.exists(dir.resolve("stubs/data/filterapi.txt"))) {
            dir = dir.getParent();
        }
        FilterApiStub stub = new FilterApiStub(dir.resolve("stubs/data/filterapi.txt"));
        System.setProperty(URL_PROPERTY, stub.url());
        return stub;
    }

    private FilterApiStub(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** Requests answered so far. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        String host = query.getOrDefault("host", "").replaceFirst(":\\d+$", "");
        String answer = "none";
        for (String line : Files.readAllLines(data)) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 2 || f[0].startsWith("#") || !(host.equals(f[1]) || host.endsWith("." + f[1]))) {
                continue;
            }
            if (path.endsWith("/lists") && (f[0].equals("bpjm") || f[0].equals("age99"))) {
                answer = f[0];
            } else if (path.endsWith("/age") && (f[0].equals("age") || (f[0].equals("otf") && "1".equals(query.get("otf"))))) {
                answer = f[2];
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(path.endsWith("/lists") || path.endsWith("/age") ? 200 : 404, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
