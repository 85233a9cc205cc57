package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's web server, on this machine only: answers the app-info request
 * (GET /app_info.php?app_code=..&brand=..) from app-info.json beside this file, and the member
 * registration (POST /member_register.php with uid, token, os), which it records.
 */
public class AppServer {

    private final HttpServer server;
    private final JSONObject apps;
    private final Map<String, Map<String, String>> members = new ConcurrentHashMap<>();

    /** Port 0 takes a free port. */
    public AppServer(int port) throws IOException, JSONException {
        try (InputStream in = AppServer.class.getResourceAsStream("app-info.json")) {
            apps = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app_info.php", this::appInfo);
        server.createContext("/member_register.php", this::registerMember);
        server.start();
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The registered members by uid, each with the fields it was sent with. */
    public Map<String, Map<String, String>> getMembers() {
        return members;
    }

    public void stop() {
        server.stop(0);
    }

    private void appInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        JSONObject app = apps.optJSONObject(String.valueOf(query.get("app_code")));
        try {
            JSONObject reply = app == null ? new JSONObject().put("result", "404").put("message", "unknown app")
                    : new JSONObject(app.toString()).put("result", "200");
            send(exchange, reply);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void registerMember(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        try {
            String uid = form.get("uid");
            if (uid == null || uid.isEmpty()) {
                send(exchange, new JSONObject().put("result", "400").put("message", "uid missing"));
                return;
            }
            members.put(uid, form);
            send(exchange, new JSONObject().put("result", "200").put("uid", uid));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            values.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
