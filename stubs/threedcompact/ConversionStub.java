/*
 * Stand-in for the 3D conversion (compaction) service, which cannot be had here. It is not the
 * real service: it answers only the two calls that ThreeCompactServiceClient makes, each with a
 * one-line JSON object holding an id it hands out itself:
 *   POST /assets  {"mainUri": "..."}                               registers an asset
 *   POST /jobs    {"inputAssets": [id], "commands": "...", "outputUri": "..."}
 *                                                                  starts a job; unknown assets are refused (404)
 * It prints what it receives. The client's endpoints are fixed (http://conversion.example/...),
 * so the JVM reaches this stand-in as its HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 *
 * Start: java stubs/threedcompact/ConversionStub.java PORT   (listens on 127.0.0.1:PORT)
 */
package threedcompact;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConversionStub {
    private final HttpServer server;
    private final AtomicInteger nextId = new AtomicInteger(1);
    /** asset id → mainUri, job id → its request */
    public final Map<Integer, String> assets = new ConcurrentHashMap<>();
    public final Map<Integer, String> jobs = new ConcurrentHashMap<>();

    public ConversionStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ConversionStub(Integer.parseInt(args[0]));
        System.out.println("Conversion service stand-in on 127.0.0.1:" + args[0]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        int status = 404;
        String answer = "{\"error\":\"unknown call\"}";
        if (exchange.getRequestMethod().equals("POST") && path.equals("/assets")) {
            Matcher uri = Pattern.compile("\"mainUri\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            if (uri.find()) {
                int id = nextId.getAndIncrement();
                assets.put(id, uri.group(1));
                status = 201;
                answer = "{\"id\":" + id + "}";
            } else {
                status = 400;
                answer = "{\"error\":\"mainUri missing\"}";
            }
        } else if (exchange.getRequestMethod().equals("POST") && path.equals("/jobs")) {
            Matcher input = Pattern.compile("\"inputAssets\"\\s*:\\s*\\[\\s*(\\d+)").matcher(body);
            if (input.find() && assets.containsKey(Integer.parseInt(input.group(1)))) {
                int id = nextId.getAndIncrement();
                jobs.put(id, body);
                status = 201;
                answer = "{\"id\":" + id + "}";
            } else {
                answer = "{\"error\":\"no such asset\"}";
            }
        }
        System.out.println("  -> " + status + " " + answer);
        byte[] data = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
