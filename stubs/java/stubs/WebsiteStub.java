/*
 * Stand-in for websites that publish an age-de.xml at their root, as AgeXMLHelper reads it.
 * Serves on loopback at an ephemeral port, so "localhost:PORT" and "127.0.0.1:PORT" are two sites
 * on this machine. GET /age-de.xml answers stubs/data/websites/HOST/age-de.xml for the request's
 * Host header (without its port); a host without that file gets 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public final class WebsiteStub {
    private final Path sites;
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    /** Starts on the repository's stubs/data/websites. */
    public static WebsiteStub start() throws IOException {
        Path dir = Paths.get("").toAbsolutePath();
        while (!Files.isDirectory(dir.resolve("stubs/data/websites"))) {
            dir = dir.getParent();
        }
        return new WebsiteStub(dir.resolve("stubs/data/websites"));
    }

    private WebsiteStub(Path sites) throws IOException {
        this.sites = sites;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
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
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Path file = sites.resolve(host).resolve("age-de.xml").normalize();
        if (exchange.getRequestURI().getPath().equals("/age-de.xml") && file.startsWith(sites) && Files.isRegularFile(file)) {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
