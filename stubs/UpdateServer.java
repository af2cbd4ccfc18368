// Plain stand-in for the client's update API, written for this project (not the real server).
// Run: java stubs/UpdateServer.java DIR [port]   (port defaults to 8088, loopback only)
// Any request other than /files/... is answered with the newest build in DIR: the .jar or .apk whose name holds
// the highest number (its code), e.g. nso-client-8.jar -> code 8. JSON: {ok, code, url, sha256, size, name}.
// /files/NAME serves that file.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every request from one loopback handler: /files/ paths are cut to their last segment and
 * read from DIR, while any other path rescans DIR and reports the .jar or .apk whose last run of
 * digits is largest (ties keep the first file listed), reading and hashing that file whole in
 * memory. Errors print a stack trace and return an empty 500.
 */
public class UpdateServer {
    static final Pattern CODE = Pattern.compile("(\\d+)\\D*$");

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8088;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                if (path.startsWith("/files/")) {
                    File f = new File(dir, new File(path.substring(7)).getName());
                    if (!f.isFile()) send(ex, 404, new byte[0], "text/plain");
                    else send(ex, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
                    return;
                }
                File best = null;
                int bestCode = -1;
                File[] fs = dir.listFiles();
                for (File f : fs == null ? new File[0] : fs) {
                    Matcher m = CODE.matcher(f.getName());
                    boolean build = f.getName().endsWith(".jar") || f.getName().endsWith(".apk");
                    if (build && m.find() && Integer.parseInt(m.group(1)) > bestCode) {
                        best = f;
                        bestCode = Integer.parseInt(m.group(1));
                    }
                }
                String json;
                if (best == null) json = "{\"ok\":false}";
                else {
                    byte[] d = Files.readAllBytes(best.toPath());
                    StringBuilder sha = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("SHA-256").digest(d)) sha.append(String.format("%02x", b & 0xff));
                    json = "{\"ok\":true,\"code\":" + bestCode + ",\"url\":\"http://127.0.0.1:" + port + "/files/" + best.getName()
                            + "\",\"sha256\":\"" + sha + "\",\"size\":" + d.length + ",\"name\":\"" + best.getName() + "\"}";
                }
                System.out.println(ex.getRequestURI() + " -> " + json);
                send(ex, 200, json.getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, new byte[0], "text/plain");
            }
        });
        http.start();
        System.out.println("UpdateServer: " + dir + " on 127.0.0.1:" + port);
    }

    static void send(HttpExchange ex, int code, byte[] body, String type) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
        ex.close();
    }
}
