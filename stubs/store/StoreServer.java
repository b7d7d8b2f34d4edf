/*
 * Stand-in for the store's servers (store.example, *.files-host.example and the sai_api_host API), which can't be
 * reached here: a plain JDK HTTP server on 127.0.0.1 that serves the files of a folder it is given (the list, icons
 * under /mrp-icon/, .mrp files, resource zips, APKs; query strings ignored) and the API endpoints the app calls, each
 * answer computed from that folder and the request.
 *
 * Start:  java -cp <classes> store.StoreServer <folder> [port]   (port 0 or none = a free port)
 * Tests:  StoreServer server = StoreServer.start(folder, 0); ... server.base() ...; server.stop();
 * Add an endpoint: ROUTES.put("/path", (server, exchange, path) -> ...); a key ending in "*" matches a path prefix.
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StoreServer {

    /** Answers one request; {@code path} is the request path without its query string. */
    public interface Handler {
        void handle(StoreServer server, HttpExchange exchange, String path) throws IOException;
    }

    /** Endpoints by path (exact, or a prefix when the key ends in "*"); any other path is a file of the folder. */
    public static final Map<String, Handler> ROUTES = new LinkedHashMap<>();

    static {
        // The update JSON (UpdateCheckTask's URL): the folder's update.json, with the hosts it leaves out
        // (cdnlink, sai_api_host) and a relative APK link filled in with this server's address.
        ROUTES.put("/update.json", (server, exchange, path) -> {
            File file = new File(server.folder, "update.json");
            if (!file.isFile()) {
                server.send(exchange, 404, new byte[0], "text/plain");
                return;
            }
            com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSON.parseObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            json.putIfAbsent("cdnlink", base);
            json.putIfAbsent("sai_api_host", base);
            String link = json.getString("link");
            if (link != null && link.startsWith("/")) {
                json.put("link", base + link);
            }
            // The X5 cores by ABI ({"tbs":{"arm64":{"link":..,"version":..}}}, LocalTbsCoreActivity): relative links too.
            com.alibaba.fastjson.JSONObject tbs = json.getJSONObject("tbs");
            for (Object core : tbs == null ? java.util.Collections.emptyList() : tbs.values()) {
                String coreLink = ((com.alibaba.fastjson.JSONObject) core).getString("link");
                if (coreLink != null && coreLink.startsWith("/")) {
                    ((com.alibaba.fastjson.JSONObject) core).put("link", base + coreLink);
                }
            }
            server.send(exchange, 200, json.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json");
        });
        // Screenshots of app N: the files of the folder's screenshot/N/, as {"url":"<base>/screenshot/N/","shot":[names]}.
        // Screenshot upload ("...action=uploadImgc&appid=N", POST body = PNG): stored as screenshot/N/<millis>.png,
        // answered {"name":"<millis>.png"}.
        ROUTES.put("/mrp/api.php", (server, exchange, path) -> {
            if ("uploadImgc".equals(query(exchange).get("action"))) {
                File shot = new File(server.folder, "screenshot/" + query(exchange).get("appid") + "/" + System.currentTimeMillis() + ".png");
                shot.getParentFile().mkdirs();
                Files.write(shot.toPath(), body(exchange));
                server.send(exchange, 200, ("{\"name\":\"" + shot.getName() + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
                return;
            }
            String dir = "screenshot/" + query(exchange).get("appid") + "/";
            String[] names = new File(server.folder, dir).list();
            if (names == null) {
                names = new String[0];
            }
            java.util.Arrays.sort(names);
            com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
            json.put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + dir);
            json.put("shot", names);
            server.send(exchange, 200, json.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json");
        });
        // Download counts, kept by this server: "...add_down&appid=N" counts one, "...get_down&appid=N" answers {"number":n}.
        ROUTES.put("/mrp/dsm.php", (server, exchange, path) -> {
            Map<String, String> q = query(exchange);
            String appid = q.get("appid");
            if ("add_down".equals(q.get("example")) || "add_down".equals(q.get("dallevan"))) {
                server.downloadCounts.merge(appid, 1, Integer::sum);
            }
            String json = "{\"number\":" + server.downloadCounts.getOrDefault(appid, 0) + "}";
            server.send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json");
        });
        // SAI resources of app <name> for screen WxH: every file under the folder's sai/WxH/<name>/, as
        // [{"name":"<path under mythroad>","size":"12K","url":"<base>/sai/WxH/<name>/<path>"}], or [].
        ROUTES.put("/sai/mrpres/get.php", (server, exchange, path) -> {
            Map<String, String> q = query(exchange);
            String dir = "sai/" + q.get("scrsize") + "/" + q.get("name") + "/";
            File root = new File(server.folder, dir);
            com.alibaba.fastjson.JSONArray list = new com.alibaba.fastjson.JSONArray();
            if (root.isDirectory()) {
                try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
                    files.filter(Files::isRegularFile).sorted().forEach(file -> {
                        String name = root.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                        com.alibaba.fastjson.JSONObject item = new com.alibaba.fastjson.JSONObject();
                        item.put("name", name);
                        item.put("size", (file.toFile().length() + 1023) / 1024 + "K");
                        item.put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + dir + name);
                        list.add(item);
                    });
                }
            }
            server.send(exchange, 200, list.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json");
        });
    }

    /** Download counts by app id (the /mrp/dsm.php endpoint). */
    public final Map<String, Integer> downloadCounts = new java.util.concurrent.ConcurrentHashMap<>();

    public final File folder;
    public final int port;
    private final HttpServer server;

    private StoreServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        this.port = server.getAddress().getPort();
    }

    public static StoreServer start(File folder, int port) throws IOException {
        return new StoreServer(folder, port);
    }

    public void stop() {
        server.stop(0);
    }

    /** "http://127.0.0.1:<port>" */
    public String base() {
        return "http://127.0.0.1:" + port;
    }

    public static void main(String[] args) throws IOException {
        StoreServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Store stand-in serving " + server.folder.getAbsolutePath() + " at " + server.base());
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Handler handler = ROUTES.get(path);
            if (handler == null) {
                for (Map.Entry<String, Handler> route : ROUTES.entrySet()) {
                    String key = route.getKey();
                    if (key.endsWith("*") && path.startsWith(key.substring(0, key.length() - 1))) {
                        handler = route.getValue();
                        break;
                    }
                }
            }
            if (handler != null) {
                handler.handle(this, exchange, path);
            } else {
                sendFile(exchange, path);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        } finally {
            exchange.close();
        }
    }

    /** The folder's file at path (404 when missing or outside the folder). */
    public void sendFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(folder, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        send(exchange, 200, Files.readAllBytes(file.toPath()), type);
    }

    public void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The request's query parameters (URL-decoded, UTF-8). */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The request body. */
    public static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
