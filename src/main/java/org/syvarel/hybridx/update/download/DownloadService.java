package org.syvarel.hybridx.update.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.syvarel.hybridx.update.model.UpdateParams;
import org.syvarel.hybridx.utils.NonceUtil;
import org.syvarel.hybridx.utils.SignatureUtil;

/**
 * 安装包下载服务：从更新服务下载主程序 apk 或 h5 包到 filesDir/hybridx。
 */
public class DownloadService extends Service
{
    private static final String TAG = DownloadService.class.getSimpleName();

    private final DownloadBinder binder = new DownloadBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * 在工作线程下载 GET {baseUrl}/v1/packages/{packageId}/download（与检查更新同样签名）。
     *
     * @param downType 0 主程序 apk，1 h5 包
     */
    public void startDownload(int downType, long packageId, UpdateParams params, DownloadListener listener) {
        String dir = getFilesDir() + File.separator + "hybridx";
        String fileName = packageId + (downType == 0 ? ".apk" : ".zip");
        String timestamp = "" + System.currentTimeMillis();
        String nonce = NonceUtil.generate(10);
        String url = params.getBaseUrl() + "/v1/packages/" + packageId + "/download"
                + "?app_key=" + params.getAppKey()
                + "&timestamp=" + timestamp
                + "&nonce=" + nonce
                + "&signature=" + SignatureUtil.sign(params.getAppKey(), params.getSecret(), timestamp, nonce);
        new Thread(() -> {
            if (download(url, new File(dir, fileName), listener)) {
                mainHandler.post(() -> listener.onSuccess(downType, dir, fileName));
            } else {
                listener.onFailed();
            }
        }).start();
    }

    private boolean download(String reqUrl, File file, DownloadListener listener) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            long total = conn.getContentLengthLong();
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int last = -1;
                for (int n; (n = is.read(buf)) != -1; ) {
                    os.write(buf, 0, n);
                    done += n;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != last) {
                        last = progress;
                        listener.onProgress(progress);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "download: ", e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
