/*
 * Stand-in for the Drareza backend at https://api.acme.example (it can't be had here).
 * A small HTTPS server on 127.0.0.1:443 with one app key and its secret key. It keeps users,
 * devices and push opens in memory, checks each request's Authorization signature and signs
 * each answer. The build points api.acme.example at 127.0.0.1 and trusts stubs/api.p12, the
 * key store that this server serves with.
 */
package jp.drareza.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DrarezaBackend {

    private static final String[] SIGNED_HEADERS = {"Content-MD5", "Content-Type", "X-PMB-Signature-Method",
            "X-PMB-Signature-Version", "X-PMB-TimeStamp", "X-PMB-User-Session-Token"};
    private static final Pattern USER_UPDATE = Pattern.compile("PUT /v1/user/([^/]+)");
    private static final Pattern DEVICE_CREATE = Pattern.compile("POST /v1/user/([^/]+)/device");
    private static final Pattern DEVICE_UPDATE = Pattern.compile("PUT /v1/user/([^/]+)/device/([^/]+)");
    private static final Pattern PUSH_OPEN = Pattern.compile("POST /v1/push/([^/]+)/open");

    /** userId to the user's attributes */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** deviceId to the device's attributes, its userId among them */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** the push ids whose opens were recorded, in order */
    public final List<String> opens = new CopyOnWriteArrayList<>();
    /** each request served, as "METHOD /path", in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** while set, each request is answered 503, as by a backend in maintenance */
    public volatile boolean unavailable;

    private final String appKey;
    private final String secretKey;
    private HttpsServer server;

    public DrarezaBackend(String appKey, String secretKey) {
        this.appKey = appKey;
        this.secretKey = secretKey;
    }

    /** Serves 127.0.0.1:443 with the key store that javax.net.ssl.trustStore names. */
    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public JSONObject deviceOf(String userId) {
        for (JSONObject device : devices.values()) {
            if (userId.equals(device.optString("userId"))) {
                return device;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Headers in = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(exchange.getRequestMethod() + " " + path);
        StringBuilder toSign = new StringBuilder(exchange.getRequestMethod()).append('\n')
                .append(in.getFirst("Host")).append('\n');
        for (String name : SIGNED_HEADERS) {
            if (in.containsKey(name)) {
                toSign.append(in.getFirst(name)).append('\n');
            }
        }
        toSign.append(path).append(query == null ? "" : "?" + query);
        String authorization = String.valueOf(in.getFirst("Authorization"));
        String signature = authorization.substring(authorization.indexOf(':') + 1);

        Headers out = exchange.getResponseHeaders();
        JSONObject answer = new JSONObject();
        int status;
        try {
            if (unavailable) {
                status = 503;
                answer.put("error_message", "unavailable");
            } else if (!authorization.equals("Acme " + appKey + ":" + hmacBase64(toSign.toString()))) {
                status = 401;
                answer.put("error_message", "invalid signature");
            } else {
                byte[] body = exchange.getRequestBody().readAllBytes();
                JSONObject request = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
                JSONObject result = new JSONObject();
                status = serve(exchange.getRequestMethod() + " " + path, request, result, out);
                answer.put(status == 200 ? "result" : "error_message", status == 200 ? result : "not found");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        String text = answer.toString();
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String contentType = "application/json; charset=UTF-8";
        out.set("Content-Type", contentType);
        out.set("X-PMB-TimeStamp", timestamp);
        String sessionToken = out.getFirst("X-PMB-User-Session-Token");
        out.set("X-PMB-Signature", hmacBase64(status + "\n" + md5(text) + "\n" + contentType + "\n" + signature + "\n"
                + timestamp + (sessionToken == null ? "" : "\n" + sessionToken)));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Does the work of one endpoint into result; returns 200, or 404 for what it does not hold. */
    private int serve(String request, JSONObject body, JSONObject result, Headers out) throws JSONException {
        Matcher m;
        if (request.equals("POST /v1/user")) {
            String userId = UUID.randomUUID().toString();
            JSONArray listed = (JSONArray) body.remove("devices");
            users.put(userId, body);
            JSONArray created = new JSONArray();
            for (int i = 0; listed != null && i < listed.length(); i++) {
                created.put(new JSONObject().put("deviceId", createDevice(userId, listed.getJSONObject(i))));
            }
            out.set("X-PMB-User-Session-Token", UUID.randomUUID().toString());
            result.put("userId", userId).put("devices", created);
        } else if ((m = USER_UPDATE.matcher(request)).matches()) {
            if (!users.containsKey(m.group(1))) return 404;
            users.put(m.group(1), merge(users.get(m.group(1)), body));
            result.put("userId", m.group(1));
        } else if ((m = DEVICE_CREATE.matcher(request)).matches()) {
            if (!users.containsKey(m.group(1))) return 404;
            result.put("deviceId", createDevice(m.group(1), body));
        } else if ((m = DEVICE_UPDATE.matcher(request)).matches()) {
            JSONObject device = devices.get(m.group(2));
            if (device == null || !m.group(1).equals(device.getString("userId"))) return 404;
            devices.put(m.group(2), merge(device, body));
            result.put("deviceId", m.group(2));
        } else if ((m = PUSH_OPEN.matcher(request)).matches()) {
            opens.add(m.group(1));
            result.put("pushId", m.group(1));
        } else {
            return 404;
        }
        return 200;
    }

    private String createDevice(String userId, JSONObject device) throws JSONException {
        String deviceId = UUID.randomUUID().toString();
        devices.put(deviceId, device.put("userId", userId));
        return deviceId;
    }

    private static JSONObject merge(JSONObject held, JSONObject sent) throws JSONException {
        JSONObject merged = new JSONObject(held.toString());
        for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
            String key = keys.next();
            merged.put(key, sent.get(key));
        }
        return merged;
    }

    private String hmacBase64(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8))).getBytes());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
