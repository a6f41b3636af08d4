/*
 * Stand-in for the servers the app talks to (none is reachable here). Serves from the files of
 * stubs/data, with "{{base}}" in text files replaced by this server's own address as the client
 * named it (Host header), so the list points back here:
 *   /remote.json, /NAME.txt            remote config, the channel lists (text format) and the
 *                                      resolver's JSON and text answers (404 for a missing one)
 *   /ningboTV.php?id=nbtvN             the home channel interface: a 302 to the local HLS stream
 *   /hls/...                           a short HLS test stream (made once with ffmpeg)
 *   /update.apk                        the update APK offered by remote.json
 *   /generate_204                      the proxy real-path probe
 *   anything else                      the egress-IP echo: the caller's address as text
 * Each request served is logged on standard output.
 * Run: java stubs/server/standin/StandInServer.java [port ...]   (default 18080 80)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public final class StandInServer {

    private final File dir;
    /** "GET /path" of every request served, oldest first. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public StandInServer(File dataDir, int... ports) throws IOException {
        dir = dataDir;
        for (int port : ports) {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        String line = ex.getRequestMethod() + " " + ex.getRequestURI();
        log.add(line);
        System.out.println("[stand-in] " + ex.getRemoteAddress().getAddress().getHostAddress() + " " + line);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        // The server closes a connection whose request asked for that; the answer says so too.
        if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) {
            ex.getResponseHeaders().set("Connection", "close");
        }
        try {
            if (path.equals("/generate_204")) {
                ex.sendResponseHeaders(204, -1);
            } else if (path.equals("/ningboTV.php") && query != null && query.matches("id=nbtv[1-4]")) {
                ex.getResponseHeaders().set("Location", base + "/hls/index.m3u8");
                ex.sendResponseHeaders(302, -1);
            } else if ((path.equals("/remote.json") || path.matches("/[a-z0-9]+\\.txt"))
                    && new File(dir, path).isFile()) {
                String text = new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
                send(ex, 200, path.endsWith(".json") ? "application/json" : "text/plain; charset=utf-8",
                        text.replace("{{base}}", base).getBytes(StandardCharsets.UTF_8));
            } else if ((path.startsWith("/hls/") || path.equals("/update.apk") || path.endsWith(".txt"))
                    && !path.contains("..")) {
                File f = new File(dir, path);
                if (!f.isFile()) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String type = path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                        : path.endsWith(".ts") ? "video/mp2t" : "application/vnd.android.package-archive";
                send(ex, 200, type, Files.readAllBytes(f.toPath()));
            } else {
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                send(ex, 200, "text/plain", (ip + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int[] ports = args.length == 0 ? new int[] {18080, 80} : new int[args.length];
        for (int i = 0; i < args.length; i++) ports[i] = Integer.parseInt(args[i]);
        new StandInServer(new File("stubs/data"), ports);
        System.out.println("[stand-in] serving stubs/data on 127.0.0.1 ports " + java.util.Arrays.toString(ports));
    }
}
