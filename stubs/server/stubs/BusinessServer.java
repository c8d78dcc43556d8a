package stubs;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stands for the business REST host (FmBaseConfig.businessHost) and the link-config URL, on loopback:
 * GET /link/config (link config), POST {module}/service/key/sslCertificateManagerService/getCertificate
 * (form "version", signed headers nonce/timestamp/sign), POST {module}/service/key/advertisementService/getAll,
 * eventService/getEventPics, contentSystemService/getContentData (form "id"), and GET /img/* (ad pictures, PNG).
 * Answers from the data the test or the start puts in its public fields.
 */
public final class BusinessServer implements AutoCloseable {

    public static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";

    public String module = "femas";
    /** config_url list and the link entries (ip_push, ip_query, ip_detail, ip_warn). */
    public List<String> configUrls = new ArrayList<>();
    public List<Map<String, String>> links = new ArrayList<>();
    /** ads, each with the FmAD.AdItem fields (id, picUrl, link, isLink, type, duration, …). */
    public List<Map<String, Object>> ads = new ArrayList<>();
    /** certificates by domain (PEM) and their version; isSSLActive. */
    public boolean sslActive = true;
    public int certificateVersion = 1;
    public Map<String, String> certificates = new LinkedHashMap<>();
    /** content items by edition id: key to value. */
    public Map<String, Map<String, String>> contents = new HashMap<>();
    public final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();

    public BusinessServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                return answer(request);
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    /** business host, ending in "/" as FmFundRequest and PolicyRuleOpener expect. */
    public String host() {
        return server.url("/").toString();
    }

    public String linkConfigUrl() {
        return server.url("/link/config").toString();
    }

    public String imageUrl(String name) {
        return server.url("/img/" + name).toString();
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if ("GET".equals(request.getMethod())) {
            if (path.equals("/link/config")) {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("config_url", configUrls);
                body.put("link", links);
                return json(200, body);
            }
            if (path.startsWith("/img/")) {
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png()));
            }
            return new MockResponse().setResponseCode(404);
        }
        String prefix = "/" + module + "/service/key/";
        if (path.equals("/department/service/key/advertisementService/getAll")
                || path.equals(prefix + "advertisementService/getAll") || path.equals(prefix + "eventService/getEventPics")) {
            return ok(ads);
        }
        if (path.equals(prefix + "contentSystemService/getContentData")) {
            Map<String, String> items = contents.getOrDefault(form(request).get("id"), Collections.emptyMap());
            List<Map<String, Object>> row = new ArrayList<>();
            int id = 0;
            for (Map.Entry<String, String> e : items.entrySet()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", ++id);
                item.put("key", e.getKey());
                item.put("value", e.getValue());
                item.put("active", "1");
                row.add(item);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("total", row.size());
            data.put("list", Collections.singletonList(row));
            return ok(data);
        }
        if (path.equals(prefix + "sslCertificateManagerService/getCertificate")) {
            if (!signed(request)) {
                return json(403, error("sign"));
            }
            String version = form(request).get("version");
            if (version == null) {
                return json(400, error("version"));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("isSSLActive", sslActive);
            List<Map<String, String>> domains = new ArrayList<>();
            for (Map.Entry<String, String> e : certificates.entrySet()) {
                Map<String, String> d = new LinkedHashMap<>();
                d.put("domain", e.getKey());
                d.put("certificate", e.getValue());
                domains.add(d);
            }
            Map<String, Object> cert = new LinkedHashMap<>();
            cert.put("version", certificateVersion);
            cert.put("domains", domains);
            data.put("certificate", cert);
            return ok(data);
        }
        return json(404, error("no such service"));
    }

    /** sign = md5(nonce + timestamp + salt), and the app's version and channel headers are present. */
    private boolean signed(RecordedRequest request) {
        String nonce = request.getHeader("nonce");
        String timestamp = request.getHeader("timestamp");
        if (nonce == null || timestamp == null || request.getHeader("user-app-version-num") == null
                || request.getHeader("user-apk-channel") == null) {
            return false;
        }
        return md5(nonce + timestamp + SIGN_SALT).equalsIgnoreCase(request.getHeader("sign"));
    }

    private static Map<String, String> form(RecordedRequest request) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.getBody().clone().readUtf8().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private MockResponse ok(Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errorCode", "0");
        body.put("data", data);
        return json(200, body);
    }

    private static Map<String, Object> error(String msg) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errorCode", "-1");
        body.put("errorMsg", msg);
        return body;
    }

    private MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json;charset=utf-8")
                .setBody(gson.toJson(body));
    }

    private static byte[] png() {
        BufferedImage image = new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, 0x1E6FD9);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
