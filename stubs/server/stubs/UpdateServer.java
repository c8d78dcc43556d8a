/*
 * Keeps releases in a list changed only through synchronized methods, and answers each request
 * through the synchronized answer. answer first requires a matching app_key, a timestamp, a nonce
 * and a signature equal to SignatureUtil.sign over app key, secret, timestamp and nonce, and
 * returns 401 otherwise. latest scans the releases once and keeps the highest qualifying mainCode
 * and the highest subCode; on a tie it keeps the one added first. Downloads return the first
 * release whose id, as text, matches the path, and unknown ids or paths give 404. Results and
 * errors share the json envelope, whose HTTP code equals its status.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.utils.SignatureUtil;

/**
 * Stand-in for the hybridx app-update service, on loopback. GET /api/v1/versions/latest checks
 * app_key and the signature (SignatureUtil's scheme) and answers the newest main release (type 0,
 * APK) above main_code and the newest H5 release (type 1) for main_code above sub_code, as
 * {status, message, content:{main, sub}}; GET /api/v1/packages/{id}/download (signed the same way)
 * serves a package's bytes. An H5 package is a zip built from a www folder, its files under temp/.
 */
public class UpdateServer implements Closeable {

    private static class Release {
        long id;
        String name;
        int type;
        int mode;
        int mainCode;
        int subCode;
        String desc;
        byte[] bytes;
    }

    private final MockWebServer server = new MockWebServer();
    private final String appKey;
    private final String secret;
    private final List<Release> releases = new ArrayList<>();

    public UpdateServer(String appKey, String secret) throws IOException {
        this.appKey = appKey;
        this.secret = secret;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request.getRequestUrl());
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The address to hand to HybridX.enableUpdate (it appends /api). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Adds a main release (an APK, sub code 1); mode 1 is a forced update. */
    public synchronized void addApk(long id, String name, int mainCode, int mode, byte[] apk) {
        add(id, name, 0, mode, mainCode, 1, apk);
    }

    /** Adds an H5 release for mainCode: a zip of the www folder's files under temp/. */
    public synchronized void addH5(long id, String name, int mainCode, int subCode, File www) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zipDir(zos, www, "temp/");
        }
        add(id, name, 1, 0, mainCode, subCode, bos.toByteArray());
    }

    private void add(long id, String name, int type, int mode, int mainCode, int subCode, byte[] bytes) {
        Release r = new Release();
        r.id = id;
        r.name = name;
        r.type = type;
        r.mode = mode;
        r.mainCode = mainCode;
        r.subCode = subCode;
        r.desc = "release " + name;
        r.bytes = bytes;
        releases.add(r);
    }

    private static void zipDir(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                zipDir(zos, child, prefix + child.getName() + "/");
            } else {
                zos.putNextEntry(new ZipEntry(prefix + child.getName()));
                zos.write(Files.readAllBytes(child.toPath()));
                zos.closeEntry();
            }
        }
    }

    private synchronized MockResponse answer(HttpUrl url) {
        String key = url.queryParameter("app_key");
        String ts = url.queryParameter("timestamp");
        String nonce = url.queryParameter("nonce");
        String sig = url.queryParameter("signature");
        if (!appKey.equals(key) || ts == null || nonce == null
                || !SignatureUtil.sign(appKey, secret, ts, nonce).equals(sig)) {
            return json(401, "bad app_key or signature", null);
        }
        List<String> seg = url.pathSegments();
        if (seg.size() == 4 && url.encodedPath().equals("/api/v1/versions/latest")) {
            return latest(url);
        }
        if (seg.size() == 5 && url.encodedPath().startsWith("/api/v1/packages/") && "download".equals(seg.get(4))) {
            for (Release r : releases) {
                if (String.valueOf(r.id).equals(seg.get(3))) {
                    return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                            .setBody(new Buffer().write(r.bytes));
                }
            }
        }
        return json(404, "not found", null);
    }

    private MockResponse latest(HttpUrl url) {
        int mainCode;
        int subCode;
        try {
            mainCode = Integer.parseInt(url.queryParameter("main_code"));
            subCode = Integer.parseInt(url.queryParameter("sub_code"));
        } catch (RuntimeException e) {
            return json(400, "bad main_code or sub_code", null);
        }
        Release main = null;
        Release sub = null;
        for (Release r : releases) {
            if (r.type == 0 && r.mainCode > mainCode && (main == null || r.mainCode > main.mainCode)) {
                main = r;
            }
            if (r.type == 1 && r.mainCode == mainCode && r.subCode > subCode && (sub == null || r.subCode > sub.subCode)) {
                sub = r;
            }
        }
        try {
            JSONObject content = new JSONObject();
            if (main != null) {
                content.put("main", describe(main));
            }
            if (sub != null) {
                content.put("sub", describe(sub));
            }
            return json(200, main == null && sub == null ? "up to date" : "update available", content);
        } catch (JSONException e) {
            return json(500, e.toString(), null);
        }
    }

    private static JSONObject describe(Release r) throws JSONException {
        return new JSONObject().put("id", r.id).put("name", r.name).put("type", r.type).put("mode", r.mode)
                .put("mainCode", r.mainCode).put("subCode", r.subCode).put("desc", r.desc)
                .put("release", new JSONObject().put("id", r.id).put("backlog", r.desc)
                        .put("pkg", new JSONObject().put("id", r.id)
                                .put("name", r.name + (r.type == 0 ? ".apk" : ".zip")).put("size", r.bytes.length)));
    }

    private static MockResponse json(int status, String message, JSONObject content) {
        JSONObject body = new JSONObject();
        try {
            body.put("status", status).put("message", message).putOpt("content", content);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
