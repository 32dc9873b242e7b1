// Replacement for the UserX API server (POST api/getConfigs, api/uploadSession, api/uploadCrash,
// api/uploadAppIcon, api/appevent), which can't be reached from here. It listens on loopback over TLS
// with the key in /loopback-tls.p12, whose certificate the SDK's trust stores (raw/console, raw/all)
// hold, keeps each request body it receives, and answers from what it holds: the settings of the app
// registered under the request's Api-Key, "OK" for a well-formed upload of a registered app, an error
// status otherwise.
package server.userx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import server.analytics.AnalyticsServer;

public final class UserXServer {
    /** The lists each upload must hold, by path; the other paths take the request header alone. */
    private static final Map<String, String[]> LISTS = Map.of(
            "/api/uploadSession", new String[] {"images", "clicks", "swipes", "activities", "clientParams", "screenNames"},
            "/api/uploadCrash", new String[] {"crashes"});

    /** Request bodies received, by path ("/api/uploadSession", ...), oldest first. */
    public final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
    private final HttpsServer server;

    /** Starts on a free loopback port and points the SDK's base URL (userx.baseUrl) at it. */
    public static UserXServer start() throws Exception {
        UserXServer s = new UserXServer();
        System.setProperty("userx.baseUrl", "https://127.0.0.1:" + s.server.getAddress().getPort() + "/");
        return s;
    }

    private UserXServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(AnalyticsServer.trustLoopbackKey()));
        for (String path : new String[] {"/api/getConfigs", "/api/uploadSession", "/api/uploadCrash", "/api/uploadAppIcon", "/api/appevent"}) {
            server.createContext(path, this::handle);
        }
        server.start();
    }

    /** Registers an app by its API key with the settings getConfigs answers (fps, sendingMethod, ...). */
    public void addApp(String apiKey, JSONObject settings) {
        apps.put(apiKey, settings);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new JSONException("POST only");
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(body);
            JSONObject settings = apps.get(String.valueOf(exchange.getRequestHeaders().getFirst("Api-Key")));
            String error = settings == null ? "unknown API key" : check(path, body);
            JSONObject answer = new JSONObject().put("status", error == null ? "OK" : "ERROR");
            if (error != null) answer.put("message", error);
            else if (path.equals("/api/getConfigs")) answer.put("data", settings);
            reply = answer.toString();
        } catch (JSONException e) {
            code = 400;
            reply = "{\"status\":\"ERROR\",\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Why the request is not well formed, or null: the app header, the upload's lists, each crash's log, valid base64. */
    private static String check(String path, JSONObject body) {
        if (body.optString("packageName").isEmpty()) return "no packageName";
        for (String list : LISTS.getOrDefault(path, new String[0])) {
            if (body.optJSONArray(list) == null) return "no " + list;
        }
        try {
            JSONArray crashes = body.optJSONArray("crashes");
            for (int i = 0; crashes != null && i < crashes.length(); i++) {
                if (crashes.getJSONObject(i).optString("crashLog").isEmpty()) return "crash without crashLog";
            }
            if (path.equals("/api/uploadCrash") && crashes.length() == 0) return "no crash";
            JSONArray images = body.optJSONArray("images");
            for (int i = 0; images != null && i < images.length(); i++) {
                Base64.getMimeDecoder().decode(images.getJSONObject(i).getString("base64"));
            }
            if (path.equals("/api/uploadAppIcon")) Base64.getMimeDecoder().decode(body.getString("icon"));
        } catch (JSONException | IllegalArgumentException e) {
            return e.getMessage();
        }
        return null;
    }
}
