/*
 * Turns video URIs into a JSON array with one description per non-null URI. Each entry holds the
 * source path, the width, height and duration read from media metadata, the byte length, and a
 * base64 thumbnail data URI made from one frame. It follows the same AsyncTask flow as the image
 * task. A non-cancellable progress dialog appears in onPreExecute, all retrieval runs in
 * doInBackground, and onPostExecute sends the result to the PageCallback with callbackId. Context
 * and callback are held weakly, and a lost context yields a failure result.
 */
package org.syvarel.hybridx.media;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.PageCallback;
import org.syvarel.hybridx.utils.BitmapScaler;
import org.syvarel.hybridx.utils.ImageUtil;
import org.syvarel.hybridx.utils.StringUtil;
import org.syvarel.hybridx.utils.TempFileUtils;

public class VideoProcessTask extends AsyncTask<Uri, Integer, String> {
    private final WeakReference<PageCallback> callbackRef;
    private final WeakReference<Context> contextRef;
    private final int callbackId;
    private ProgressDialog progressDialog;

    public VideoProcessTask(Context context, PageCallback callback, int callbackId) {
        this.contextRef = new WeakReference<>(context);
        this.callbackRef = new WeakReference<>(callback);
        this.callbackId = callbackId;
    }

    @Override
    protected String doInBackground(Uri... uriArr) {
        Context context = contextRef.get();
        // A null result is reported by onPostExecute as a failure.
        if (context == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (Uri uri : uriArr) {
            if (uri == null) {
                // Null entries are skipped, so the array can hold fewer items than the URIs passed
                // in.
                continue;
            }

            // A fresh retriever is made for each URI and released once its frame and metadata have
            // been read.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long length = 0L;
            String path = null;
            // From Android 10 on, the video is reached through the content resolver. The stream is
            // read once to count bytes, then a file descriptor is opened and handed to the
            // retriever.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                path = uri.toString();
                InputStream input = null;
                try {
                    input = context.getContentResolver().openInputStream(uri);
                    if (input != null) {
                        // Length is counted by reading the stream through, as available() is only
                        // an estimate of what can be read without blocking.
                        byte[] buffer = new byte[8192];
                        for (int n; (n = input.read(buffer)) != -1; ) {
                            length += n;
                        }
                    }
                } catch (IOException e) {
                    Log.e("ProcessImageTask", "", e);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            Log.e("ProcessImageTask", "", e);
                        }
                    }
                }

                ParcelFileDescriptor parcelFileDescriptor = null;
                try {
                    parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                } catch (IOException e) {
                    Log.e("ProcessImageTask", "", e);
                }
                if (parcelFileDescriptor != null) {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    try {
                        // setDataSource throws runtime exceptions for sources it cannot open; they
                        // are caught and logged so they do not leave this call.
                        retriever.setDataSource(fileDescriptor);
                    } catch (RuntimeException e) {
                        Log.e("ProcessImageTask", "", e);
                    }
                    try {
                        // The descriptor is closed right after setDataSource, before the frame and
                        // metadata are read.
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        Log.e("ProcessImageTask", "", e);
                    }
                }
            } else {
                // Before Android 10 a file path is used. It is mapped by the helper on Android 7
                // and later and taken from the URI itself before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    path = TempFileUtils.getPathFromUri(context, uri);
                } else {
                    path = uri.getPath();
                }
                if (path != null) {
                    try {
                        retriever.setDataSource(path);
                    } catch (RuntimeException e) {
                        Log.e("ProcessImageTask", "", e);
                    }
                    File file = new File(path);
                    if (file.exists()) {
                        length = file.length();
                    }
                }
            }
            // The no-argument form lets the retriever pick a representative frame rather than one
            // at a set time.
            Bitmap bitmap = retriever.getFrameAtTime();

            // These are the same thumbnail limits as for images: 300 and 25 × 1024 = 25600 bytes.
            int maxWH = 300;
            int maxByte = 1024 * 25;
            Bitmap thumbnailBitmap = BitmapScaler.scaleAndCompress(bitmap, maxWH, maxByte);
            String thumbnail = ImageUtil.toBase64DataUri(thumbnailBitmap);

            // extractMetadata returns strings, or null when the key is absent. They are read
            // before release, so the values outlive the retriever.
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String timeStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                // release declares IOException on newer platform versions, hence the catch.
                retriever.release();
            } catch (IOException e) {
                Log.e("ProcessImageTask", "", e);
            }
            int width = 0, height = 0;
            int duration = 0;
            // Metadata that is missing or fails the numeric check leaves the value at 0.
            if (StringUtil.isNumeric(widthStr)) {
                width = Integer.parseInt(widthStr);
            }
            if (StringUtil.isNumeric(heightStr)) {
                height = Integer.parseInt(heightStr);
            }
            if (StringUtil.isNumeric(timeStr)) {
                // Duration arrives in milliseconds and is rounded to whole seconds: "2499" gives
                // 2.499 and then 2, while "2500" gives 2.5 and then 3.
                float val = Integer.parseInt(timeStr) / 1000.0f;
                duration = Math.round(val);
            }

            // Unlike image items, there is no preview field, but there is a duration in seconds.
            JSONObject item;
            try {
                item = new JSONObject();
                item.put("path", path);
                item.put("width", width);
                item.put("height", height);
                item.put("duration", duration);
                item.put("length", length);
                item.put("thumbnail", thumbnail);
                array.put(item);
            } catch (JSONException e) {
                // A failed item is only logged and left out, and the loop continues.
                Log.e("ProcessImageTask", "", e);
            }

            // Bitmaps are recycled per URI, so each frame's pixel memory is freed before the next
            // video.
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (thumbnailBitmap != null) {
                thumbnailBitmap.recycle();
            }
        }
        return array.toString();
    }

    @Override
    protected void onPostExecute(String s) {
        progressDialog.dismiss();

        PageCallback callback = callbackRef.get();
        if (callback == null) {
            return;
        }

        // Null or empty means failure; an empty JSON array, as when every URI was null, still
        // counts as success.
        if (s == null || s.isEmpty()) {
            callback.onResult(callbackId, false, "", "");
        } else {
            callback.onResult(callbackId, true, "", s);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = contextRef.get();
        // With no context left, no dialog is shown.
        if (context == null) {
            return;
        }

        // The dialog is built once per task and is not cancellable, so it stays up until
        // onPostExecute dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("提示");
            progressDialog.setMessage("正在优化媒体文件...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
}
