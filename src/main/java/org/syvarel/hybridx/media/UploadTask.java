/*
 * Uploads one file as a multipart/form-data HTTP POST on a background thread and reports progress
 * and the result to a page callback. doInBackground reads url, headers, params, path and key from
 * its first JSON argument and resolves the path URI to a file. It then opens the connection and
 * writes the text fields, the file part and the closing boundary, and reads the status and body.
 * Progress goes from writeFile through publishProgress to onProgressUpdate, and the returned pair
 * goes to onPostExecute, which reports it with requestId. The context and callback are held
 * weakly, so when they are gone the task returns early or reports nothing.
 */
package org.syvarel.hybridx.media;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;
import org.syvarel.hybridx.utils.TempFileUtils;
import org.syvarel.hybridx.PageCallback;

/**
 * The request is a JSONObject, progress values are Long pairs of bytes written and total bytes,
 * and the result pairs the HTTP status code with the Base64 response body.
 */
public class UploadTask extends AsyncTask<JSONObject, Long, Pair<Integer, String>> {
    private static final String TAG = UploadTask.class.getSimpleName();
    /**
     * Held weakly so a running upload does not keep the context alive; doInBackground returns null
     * once it has been cleared.
     */
    private final WeakReference<Context> contextRef;
    private final WeakReference<PageCallback> callbackRef;
    /**
     * Passed back unchanged to onResult so the caller can match the result to its request.
     */
    private final int requestId;

    public UploadTask(Context context, PageCallback callback, int requestId) {
        contextRef = new WeakReference<>(context);
        callbackRef = new WeakReference<>(callback);
        this.requestId = requestId;
    }

    /**
     * Returns null when context or uri is null or TempFileUtils finds no path; doInBackground also
     * rejects a file that does not exist.
     */
    private File resolveFile(Context context, Uri uri) {
        if (null == context || null == uri) {
            return null;
        }
        String filePath = TempFileUtils.getFilePath(context, uri);
        if (null == filePath) {
            return null;
        }
        return new File(filePath);
    }

    /**
     * On Android 10 (Q) and later the data is read through the content resolver from the URI, and
     * on earlier versions from the resolved file; an IOException is logged and null is returned.
     */
    private InputStream openInput(Context context, Uri uri, File file) {
        if (null == context) {
            return null;
        }
        InputStream inputStream = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                inputStream = context.getContentResolver().openInputStream(uri);
            } else {
                inputStream = new FileInputStream(file);
            }
        } catch (IOException e) {
            Log.e(TAG, "getInputStream: ", e);
        }
        return inputStream;
    }

    /**
     * Reads the success stream for 200, 201 and 202 and the error stream otherwise, buffers the
     * whole body in memory and returns it Base64-encoded with NO_WRAP so it has no line breaks;
     * returns null when there is no stream or reading fails.
     */
    private String readResponseBody(HttpURLConnection conn) {
        if (null == conn) {
            return null;
        }
        InputStream in = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream out = null;
        try {
            int rspCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == rspCode
                    || HttpURLConnection.HTTP_CREATED == rspCode
                    || HttpURLConnection.HTTP_ACCEPTED == rspCode) {
                in = conn.getInputStream();
            } else {
                in = conn.getErrorStream();
            }
            if (null == in) {
                return null;
            }
            bis = new BufferedInputStream(in);
            out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = bis.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            // encode to base64 encoded string
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e(TAG, "readRspBody: ", e);
        } finally {
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e) {
                    Log.e(TAG, "readRspBody: ", e);
                }
            }
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "readRspBody: ", e);
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "readRspBody: ", e);
                }
            }
        }
        return null;
    }

    /**
     * The boundary given here must be the same one that writeParams and writeFile write, or the
     * server cannot split the parts.
     */
    private HttpURLConnection openConnection(String url, String boundary) throws IOException {
        if (null == url || url.isEmpty()) {
            return null;
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // Chunk length 0 selects the default chunk size, so the body streams out without a
        // Content-Length and without being buffered whole.
        conn.setChunkedStreamingMode(0);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        return conn;
    }

    /**
     * Each key becomes one text part opened by its boundary line; this writes no closing
     * delimiter, so writeFile must follow.
     */
    private void writeParams(OutputStream out, JSONObject fields, String boundary) throws IOException {
        if (null == out || null == fields || null == boundary) {
            return;
        }
        for (Iterator<String> it = fields.keys(); it.hasNext();) {
            String key = it.next();
            // optString turns non-string values into their string form.
            String value = fields.optString(key);
            // write text parts
            String firstPart = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + key + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n"
                    + "Content-Transfer-Encoding: 8bit\r\n"
                    + "\r\n"
                    + value + "\r\n";
            out.write(firstPart.getBytes());
        }
    }

    /**
     * The part name falls back to "file" when the key is null or empty, while the filename
     * attribute always comes from the file itself.
     */
    private void writeFile(String name, File file, InputStream in, OutputStream out, String boundary) throws IOException {
        // write text parts
        String filename = null == name || name.isEmpty() ? "file" : name;
        String secondPart = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + filename +"\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: application/octet-stream; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: binary\r\n"
                + "\r\n";
        out.write(secondPart.getBytes());
        // write files part(binary)
        long total = in.available();
        if (0 == total) {
            total = file.length();
        }
        long current = 0;
        long timestamp = System.currentTimeMillis();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            // call onProgress method with progress state
            current += n;
            // Progress is published when the count reaches the total and otherwise at most once
            // per 500 ms; for example a 10000-byte file read in 4096-byte blocks reaches 4096 and
            // 8192, reported only if 500 ms have passed, then 10000, which is always reported.
            if (current == total) {
                publishProgress(current, total);
                Log.d(TAG, "writeFile: sum=" + current + " total=" + total);
            } else {
                long now = System.currentTimeMillis();
                if (now - timestamp >= 500) {
                    timestamp = now;
                    publishProgress(current, total);
                    Log.d(TAG, "writeFile: sum=" + current + " total=" + total);
                }
            }
        }
        // The leading CRLF ends the file data, and the trailing "--" marks the last part of the
        // body.
        String tailer = "\r\n--" + boundary + "--\r\n";
        out.write(tailer.getBytes());
    }

    /**
     * Called after openConnection and before connect, so caller headers can replace defaults such
     * as Content-Type and are still accepted by the connection.
     */
    private void applyHeaders(HttpURLConnection conn, JSONObject headers) {
        if (null == conn || null == headers) {
            return;
        }
        for (Iterator<String> it = headers.keys(); it.hasNext();) {
            String key = it.next();
            String value = headers.optString(key);
            conn.setRequestProperty(key, value);
        }
    }

    @Override
    protected Pair<Integer, String> doInBackground(JSONObject... args) {
        Log.d(TAG, "doInBackground: start");
        Context context = contextRef.get();
        if (null == context) {
            return null;
        }
        // Every early null return makes onPostExecute report failure.
        if (args.length < 1) {
            return null;
        }
        JSONObject object = args[0];
        String url = null;
        JSONObject headers = null;
        JSONObject fields = null;
        String uriString = null;
        String name = null;
        if (null != object) {
            // optString yields an empty string for a missing key, which the check below treats
            // like null.
            url = object.optString("url");
            headers = object.optJSONObject("headers");
            fields = object.optJSONObject("params");
            uriString = object.optString("path");
            name = object.optString("key");
        }
        if (null == url || url.isEmpty() || null == uriString || uriString.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(uriString);
        File file = resolveFile(context, uri);
        if (null == file || !file.exists()) {
            return null;
        }
        InputStream in = openInput(context, uri, file);
        if (null == in) {
            return null;
        }
        // bis is set before the try, so the finally block can close it without a null check.
        BufferedInputStream bis = new BufferedInputStream(in);
        String boundary = UUID.randomUUID().toString(); //边界标识 随机生成
        HttpURLConnection conn = null;
        OutputStream out = null;
        BufferedOutputStream bos = null;
        try {
            conn = openConnection(url, boundary);
            if (null == conn) {
                return null;
            }
            applyHeaders(conn, headers);
            // Request properties must all be set before connect, because the connection rejects
            // changes once connected.
            conn.connect();
            out = conn.getOutputStream();
            if (null == out) {
                return null;
            }
            bos = new BufferedOutputStream(out);
            // Text fields are written before the file because only writeFile writes the closing
            // boundary.
            writeParams(bos, fields, boundary);
            writeFile(name, file, bis, bos, boundary);
            // flush buffer to output stream
            bos.flush();
            // Reading the status code completes the request and waits for the server's reply.
            int rspCode = conn.getResponseCode();
            String rspBody = readResponseBody(conn);
            return new Pair<>(rspCode, rspBody);
        } catch (IOException e) {
            Log.e(TAG, "doInBackground: ", e);
        } finally {
            // Streams are closed inner wrapper first, then the raw stream, and the connection is
            // disconnected last.
            try {
                bis.close();
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: ", e);
            }
            try {
                in.close();
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: ", e);
            }
            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Log.e(TAG, "doInBackground: ", e);
                }
            }
            if (null != out)
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "doInBackground: ", e);
                }
            if (null != conn)
                conn.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> rsp) {
        super.onPostExecute(rsp);
        PageCallback callback = callbackRef.get();
        if (null == callback) {
            return;
        }
        if (null == rsp) {
            callback.onResult(requestId, false, "", "");
        } else {
            // Only status 200 counts as success; 201 and 202 bodies are still passed on but
            // reported as not successful.
            callback.onResult(requestId, HttpURLConnection.HTTP_OK == rsp.first, "", rsp.second);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // Index 0 is bytes written so far and index 1 the total, in the order writeFile publishes
        // them.
        long current = values[0];
        long total = values[1];
        PageCallback callback = callbackRef.get();
        if (null == callback) {
            return;
        }
        callback.onProgress(current, total);
    }
}
