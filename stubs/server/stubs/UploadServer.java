package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands for the page's upload endpoint (CameraBridge "upload" → UploadTask): a loopback server
 * that takes a multipart/form-data POST, keeps its form fields and files, and answers 200 with
 * what it stored: {"fields":{..},"files":[{"field","name","size"}]}; 400 when the body is no
 * multipart. Close it (try-with-resources) to stop it.
 * The femas plugins' uploads (paths under /femas/) are answered in their shapes instead, naming where
 * each stored file is served back (GET /stored/<n>/<name>): /femas/file (AudioPlugin) gets
 * {"errorCode":"0","data":"<url>"}, any other /femas/ path (UploadPlugin) {"errorCode":"0","data":["<url>",..]}.
 */
public class UploadServer implements AutoCloseable {
    /** One stored upload. */
    public static class Upload {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public final Map<String, ByteString> files = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
    }

    private final MockWebServer server = new MockWebServer();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<ByteString> stored = new ArrayList<>();

    public UploadServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return receive(request);
            }
        });
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
    }

    /** The address to post to, e.g. http://127.0.0.1:port/upload. */
    public String url(String path) {
        return server.url(path).toString();
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    private MockResponse receive(RecordedRequest request) {
        MediaType type = request.getHeader("Content-Type") == null ? null : MediaType.parse(request.getHeader("Content-Type"));
        String boundary = type == null ? null : type.parameter("boundary");
        String path = request.getRequestUrl().encodedPath();
        if ("GET".equals(request.getMethod()) && path.startsWith("/stored/")) {
            int n = Integer.parseInt(path.split("/")[2]);
            synchronized (this) {
                return n < stored.size() ? new MockResponse().setBody(new okio.Buffer().write(stored.get(n)))
                        : new MockResponse().setResponseCode(404);
            }
        }
        if (!"POST".equals(request.getMethod()) || boundary == null) {
            return new MockResponse().setResponseCode(400).setBody("expected a multipart/form-data POST");
        }
        Upload upload = new Upload();
        JSONObject fields = new JSONObject();
        JSONArray files = new JSONArray();
        JSONArray urls = new JSONArray();
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                String name = param(disposition, "name");
                String fileName = param(disposition, "filename");
                ByteString body = part.body().readByteString();
                if (fileName == null) {
                    upload.fields.put(name, body.utf8());
                    fields.put(name, body.utf8());
                } else {
                    upload.fileNames.put(name, fileName);
                    upload.files.put(name, body);
                    files.put(new JSONObject().put("field", name).put("name", fileName).put("size", body.size()));
                    synchronized (this) {
                        urls.put(url("/stored/" + stored.size() + "/" + fileName));
                        stored.add(body);
                    }
                }
            }
            for (String header : request.getHeaders().names()) {
                upload.headers.put(header, request.getHeader(header));
            }
            synchronized (this) {
                uploads.add(upload);
            }
            if (path.startsWith("/femas/")) {
                Object data = path.equals("/femas/file") ? urls.opt(0) : urls;
                return new MockResponse().setBody(new JSONObject().put("errorCode", "0").put("data", data).toString());
            }
            return new MockResponse().setResponseCode(200)
                    .setBody(new JSONObject().put("fields", fields).put("files", files).toString());
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody("bad multipart body: " + e.getMessage());
        }
    }

    private static String param(String disposition, String key) {
        if (disposition == null) {
            return null;
        }
        for (String piece : disposition.split(";")) {
            String[] kv = piece.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(key)) {
                return kv[1].replace("\"", "");
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
