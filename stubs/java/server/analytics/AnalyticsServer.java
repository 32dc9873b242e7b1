// Replacement for the analytics server behind unnamed.UrlSupplier (POST install-application, inapp,
// subscribe), which can't be reached from here. It listens on loopback over TLS with the key in
// /loopback-tls.p12, keeps each request body it receives, and answers from what it holds: a stable
// uuid per user id, attributed only where it holds a campaign for that user. A purchase record (inapp,
// subscribe) that lacks one of the fields the app sends gets an error status.
package server.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsServer {
    private static final char[] PASSWORD = "loopback".toCharArray();

    /** Request bodies received, by path ("/inapp", ...), oldest first. */
    public final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private final Map<String, String> uuids = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> campaigns = new ConcurrentHashMap<>();
    private final HttpsServer server;

    /** Starts on a free loopback port, trusts its key and points UrlSupplier's URLs at it. */
    public static AnalyticsServer start() throws Exception {
        AnalyticsServer s = new AnalyticsServer();
        System.setProperty("analytics.server", "https://127.0.0.1:" + s.server.getAddress().getPort());
        return s;
    }

    /** Makes this process's HTTPS connections trust the loopback key; returns a context that serves it. */
    public static SSLContext trustLoopbackKey() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = AnalyticsServer.class.getResourceAsStream("/loopback-tls.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    private AnalyticsServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(trustLoopbackKey()));
        for (String path : new String[] {"/install-application", "/inapp", "/subscribe"}) {
            server.createContext(path, this::handle);
        }
        server.start();
    }

    /** Holds a campaign (network, campaignName, adGroupName, creativeName, networkType) for a user id. */
    public void addCampaign(String userId, JSONObject campaign) {
        campaigns.put(userId, campaign);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String reply = "{}";
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new JSONException("POST only");
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(body);
            if (path.equals("/install-application")) {
                String userId = body.getString("userId");
                JSONObject campaign = campaigns.get(userId);
                JSONObject answer = campaign == null ? new JSONObject().put("network", "organic") : new JSONObject(campaign.toString());
                answer.put("uuid", uuids.computeIfAbsent(userId, k -> UUID.randomUUID().toString()));
                reply = answer.put("attributed", campaign != null).toString();
            } else {
                for (String field : new String[] {"productId", "purchaseId", "userId", "adid"}) {
                    if (!body.has(field)) throw new JSONException("missing " + field);
                }
            }
        } catch (JSONException e) {
            code = 400;
            reply = JSONObject.quote(e.getMessage());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
