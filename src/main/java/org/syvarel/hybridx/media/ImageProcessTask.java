/*
 * Turns image URIs into a JSON array with one description per non-null URI. Each entry holds the
 * source path, decoded width and height, byte length, and two base64 data URIs: a small thumbnail
 * and a larger preview sized by quality. onPreExecute shows a progress dialog on the UI thread,
 * doInBackground decodes and scales every URI off that thread, and onPostExecute dismisses the
 * dialog and hands the JSON to the PageCallback under callbackId. The context and callback are
 * held only through weak references. If the context is gone, the work ends with a failure result.
 */
package org.syvarel.hybridx.media;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import org.syvarel.hybridx.utils.TempFileUtils;

public class ImageProcessTask extends AsyncTask<Uri, Integer, String> {
    private final WeakReference<PageCallback> callbackRef;
    private final WeakReference<Context> contextRef;
    /**
     * Selects the preview limits: 2 and 3 give larger ones, and any other value gives the
     * defaults.
     */
    private final int quality;
    private final int callbackId;
    private ProgressDialog progressDialog;
    /**
     * When true, decoding straight from the content stream is tried before the version-specific
     * path.
     */
    private final boolean fromStream;
    /**
     * Behaves like the five-argument constructor with fromStream set to false.
     */
    public ImageProcessTask(Context context, PageCallback callback, int quality, int callbackId) {
        this.contextRef = new WeakReference<>(context);
        this.callbackRef = new WeakReference<>(callback);
        this.quality = quality;
        this.callbackId = callbackId;
        this.fromStream = false;
    }

    public ImageProcessTask(Context context, PageCallback callback, int quality, int callbackId, boolean fromStream) {
        this.contextRef = new WeakReference<>(context);
        this.callbackRef = new WeakReference<>(callback);
        this.quality = quality;
        this.callbackId = callbackId;
        this.fromStream = fromStream;
    }

    @Override
    protected String doInBackground(Uri... uriArr) {
        Context context = contextRef.get();
        if (context == null) {
            // A null result is reported by onPostExecute as a failure.
            return null;
        }

        JSONArray array = new JSONArray();
        for (Uri uri : uriArr) {
            if (uri == null) {
                // Null entries are skipped, so the array can hold fewer items than the URIs passed
                // in.
                continue;
            }

            Bitmap bitmap = null;
            String path = null;
            long length = 0L;
            // Decode directly from the content stream first when requested
            if (fromStream) {
                InputStream is = null;
                try {
                    is = context.getContentResolver().openInputStream(uri);
                    if (is != null) {
                        // The length here is whatever available() reports before the decode
                        // consumes the stream.
                        length = is.available();
                        bitmap = BitmapFactory.decodeStream(is);
                        path = uri.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Log.e("ProcessImageTask", "", e);
                        }
                    }
                }
            }

            // Reached when stream decoding was not requested or produced no bitmap.
            if (bitmap == null) {
                // From Android 10 on, the image is reached through the content resolver only. The
                // reported path is the URI string, the stream is read once to count bytes, and a
                // separate file descriptor is opened for decoding.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    path = uri.toString();
                    InputStream input = null;
                    try {
                        input = context.getContentResolver().openInputStream(uri);
                        if (input != null) {
                            // Counted by reading the stream through, as available() is only an
                            // estimate of what can be read without blocking.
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
                        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        try {
                            parcelFileDescriptor.close();
                        } catch (IOException e) {
                            Log.e("ProcessImageTask", "", e);
                        }
                    }
                } else {
                    // Before Android 10 the image is read from a file path. A helper maps the URI
                    // on Android 7 and later, while older versions use the URI's own path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        path = TempFileUtils.getPathFromUri(context, uri);
                    } else {
                        path = uri.getPath();
                    }
                    if (path != null) {
                        bitmap = BitmapFactory.decodeFile(path);
                        File file = new File(path);
                        if (file.exists()) {
                            length = file.length();
                        }
                    }
                }
            }

            // Width and height stay 0 when no bitmap was decoded, and an item is still added for
            // that URI.
            int originWidth = 0;
            int originHeight = 0;
            if (bitmap != null) {
                originWidth = bitmap.getWidth();
                originHeight = bitmap.getHeight();
            }

            // Preview limits depend on quality. Quality 2 passes 750 and 200 × 1024 = 204800
            // bytes, quality 3 passes 1000 and 307200, and quality 1 or any other value keeps 600
            // and 102400.
            int maxWH = 600;
            int maxByte = 1024 * 100;
            if (quality == 2) {
                maxWH = 750;
                maxByte = 1024 * 200;
            } else if (quality == 3) {
                maxWH = 1000;
                maxByte = 1024 * 300;
            }

            // The thumbnail limits of 300 and 25 × 1024 = 25600 bytes do not depend on quality.
            Bitmap thumbnailBitmap = BitmapScaler.scaleAndCompress(bitmap, 300, 1024 * 25);
            Bitmap previewBitmap = BitmapScaler.scaleAndCompress(bitmap, maxWH, maxByte);
            String thumbnail = ImageUtil.toBase64DataUri(thumbnailBitmap);
            String preview = ImageUtil.toBase64DataUri(previewBitmap);

            JSONObject item;
            try {
                item = new JSONObject();
                item.put("path", path);
                item.put("width", originWidth);
                item.put("height", originHeight);
                item.put("length", length);
                item.put("thumbnail", thumbnail);
                item.put("preview", preview);
                array.put(item);
            } catch (JSONException e) {
                Log.e("ProcessImageTask", "", e);
            }

            // Bitmaps are recycled per URI, so one image's native pixel memory is freed before the
            // next is decoded.
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (previewBitmap != null) {
                previewBitmap.recycle();
            }
            if (thumbnailBitmap != null) {
                thumbnailBitmap.recycle();
            }
        }
        // Even when every URI was skipped this is "[]", which onPostExecute treats as success.
        return array.toString();
    }

    @Override
    protected void onPostExecute(String s) {
        progressDialog.dismiss();

        // If the callback has been collected, the result is dropped once the dialog is closed.
        PageCallback callback = callbackRef.get();
        if (callback == null) {
            return;
        }

        // Only null or an empty string counts as failure; an empty JSON array is passed on as a
        // successful result.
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

        // The dialog is built once per task and cannot be cancelled by the user, so it stays up
        // until onPostExecute dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("提示");
            progressDialog.setMessage("正在优化媒体文件...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
}
