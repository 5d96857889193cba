/*
 * Stand-in for an OpenStack Swift object store with its Keystone (v2.0) token service, which
 * cannot be had here. It is not the real service: it answers only the requests that Hadoop's
 * SwiftNativeFileSystem makes for HadoopSwiftCopy (the token request; HEAD, GET, PUT and DELETE of
 * objects; container listings) and keeps the objects in memory.
 *
 * Start: java stubs/swift/SwiftStub.java PORT   (listens on 127.0.0.1:PORT, auth URL
 * http://127.0.0.1:PORT/v2.0/tokens)
 */
package swift;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwiftStub {
    private final HttpServer server;
    /** "container/object" → its bytes, and its content type */
    private final Map<String, byte[]> objects = new ConcurrentSkipListMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Set<String> containers = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public SwiftStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new SwiftStub(Integer.parseInt(args[0]));
        System.out.println("Swift stand-in on 127.0.0.1:" + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    /** The object's bytes, or null. */
    public byte[] get(String container, String object) {
        return objects.get(container + "/" + object);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        System.out.println(method + " " + exchange.getRequestURI());
        if (method.equals("POST") && path.endsWith("/tokens")) {
            token(exchange, new String(body, StandardCharsets.UTF_8));
            return;
        }
        // /v1/AUTH_<tenant>/<container>[/<object>]
        String[] parts = path.split("/", 5);
        // Any token this stub issued is accepted for any tenant and never expires. Keystone and
        // Swift, by contrast, check a token against its tenant and its expiry.
        if (parts.length < 4 || !parts[1].equals("v1") || !tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-Auth-Token")))) {
            send(exchange, 401, null, new byte[0]);
            return;
        }
        String container = parts[3];
        if (parts.length < 5 || parts[4].isEmpty()) {
            container(exchange, method, container);
            return;
        }
        String key = container + "/" + parts[4];
        byte[] data = objects.get(key);
        switch (method) {
            case "PUT":
                // The object is stored even when its container was never created, where Swift
                // answers 404.
                objects.put(key, body);
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                types.put(key, type == null ? "application/octet-stream" : type);
                exchange.getResponseHeaders().set("ETag", md5(body));
                send(exchange, 201, null, new byte[0]);
                break;
            case "DELETE":
                send(exchange, objects.remove(key) == null ? 404 : 204, null, new byte[0]);
                break;
            case "HEAD":
            case "GET":
                if (data == null) {
                    send(exchange, 404, null, new byte[0]);
                    break;
                }
                exchange.getResponseHeaders().set("ETag", md5(data));
                // Last-Modified is a fixed date instead of the upload time, and Range headers are
                // ignored, so GET always returns the whole object.
                exchange.getResponseHeaders().set("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT");
                send(exchange, 200, types.get(key), data);
                break;
            default:
                send(exchange, 405, null, new byte[0]);
        }
    }

    private void token(HttpExchange exchange, String request) throws IOException {
        // A token is issued for any request body without checking credentials, unlike Keystone.
        // The tenant name is taken from the body, or is "tenant" when none is given.
        Matcher tenant = Pattern.compile("\"tenantName\"\\s*:\\s*\"([^\"]*)\"").matcher(request);
        String tenantName = tenant.find() ? tenant.group(1) : "tenant";
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/AUTH_" + tenantName;
        String json = "{\"access\":{\"token\":{\"id\":\"" + token + "\",\"expires\":\"2099-01-01T00:00:00Z\","
                + "\"tenant\":{\"id\":\"" + tenantName + "\",\"name\":\"" + tenantName + "\",\"enabled\":true}},"
                + "\"serviceCatalog\":[{\"type\":\"object-store\",\"name\":\"swift\",\"endpoints\":[{\"region\":\"local\","
                + "\"publicURL\":\"" + url + "\",\"internalURL\":\"" + url + "\",\"tenantId\":\"" + tenantName + "\"}]}],"
                + "\"user\":{\"id\":\"user\",\"name\":\"user\",\"roles\":[]}}}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** HEAD and PUT of a container; GET lists its objects under "prefix", folded at "delimiter". */
    private void container(HttpExchange exchange, String method, String container) throws Exception {
        if (method.equals("PUT")) {
            // PUT always answers 201, whereas Swift answers 202 for a container that already
            // exists.
            containers.add(container);
            send(exchange, 201, null, new byte[0]);
            return;
        }
        if (method.equals("HEAD")) {
            // HEAD answers 204 even for a container that does not exist, where Swift gives 404,
            // and sends no X-Container-Bytes-Used.
            exchange.getResponseHeaders().set("X-Container-Object-Count", String.valueOf(
                    objects.keySet().stream().filter(k -> k.startsWith(container + "/")).count()));
            send(exchange, 204, null, new byte[0]);
            return;
        }
        // Any other method, DELETE included, is answered as a listing, so a container is never
        // removed. The listing is JSON even without format=json, while Swift's default listing is
        // plain text.
        String prefix = "", delimiter = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (kv[0].equals("prefix")) {
                prefix = value;
            } else if (kv[0].equals("delimiter")) {
                delimiter = value;
            }
        }
        StringBuilder json = new StringBuilder("[");
        Set<String> subdirs = new java.util.TreeSet<>();
        for (Map.Entry<String, byte[]> entry : objects.entrySet()) {
            if (!entry.getKey().startsWith(container + "/")) {
                continue;
            }
            String name = entry.getKey().substring(container.length() + 1);
            if (!name.startsWith(prefix)) {
                continue;
            }
            int cut = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
            if (cut >= 0 && cut < name.length() - 1) {
                subdirs.add(name.substring(0, cut + 1));
                continue;
            }
            json.append(json.length() > 1 ? "," : "").append("{\"name\":\"").append(name).append("\",\"bytes\":")
                    .append(entry.getValue().length).append(",\"content_type\":\"").append(types.get(entry.getKey()))
                    .append("\",\"hash\":\"").append(md5(entry.getValue()))
                    .append("\",\"last_modified\":\"2026-01-01T00:00:00.000000\"}");
        }
        for (String subdir : subdirs) {
            json.append(json.length() > 1 ? "," : "").append("{\"subdir\":\"").append(subdir).append("\"}");
        }
        json.append("]");
        if (json.length() == 2 && !containers.contains(container) && objects.keySet().stream().noneMatch(k -> k.startsWith(container + "/"))) {
            send(exchange, 404, null, new byte[0]);
            return;
        }
        send(exchange, json.length() == 2 ? 204 : 200, "application/json", json.length() == 2 ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
        }
        exchange.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(data);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
