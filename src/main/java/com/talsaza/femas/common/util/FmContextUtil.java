/*
 * Colour and density helpers plus a download-then-install flow for an APK: downloadApk stores the
 * finished file's path in a static field that installApk reads later, so installApk acts only
 * after a download has finished in this process.
 */
package com.talsaza.femas.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.interfaces.FmFundCallBack;

import java.io.File;

/**
 * 上下文相关工具类
 */
public class FmContextUtil {

    private static String apkPath;

    /**
     * 是否为浅色
     */
    public static boolean isLightColor(int color) {
        // Weighted luminance: white gives darkness 0, so it is light; pure red gives 1 - 0.299 =
        // 0.701, so it is not.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    public static int dip2px(float dpValue) {
        // Uses the system display density, not a context's; the +0.5 rounds, e.g. 10 dp at density
        // 2.75 is 27.5 + 0.5, which becomes 28 px.
        return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 下载安装包到下载目录, 记住其路径供 installApk 使用
     */
    public static void downloadApk(Context context, String url, FmFundCallBack.FmDownloadFileListener listener) {
        FmFundRequest.downloadFile(context, url, context.getPackageName() + ".apk", new FmFundCallBack.FmDownloadFileListener() {
            @Override
            public void onFinished(String filePath) {
                // The path is saved before forwarding, so a listener that calls installApk from
                // onFinished finds it.
                apkPath = filePath;
                listener.onFinished(filePath);
            }

            @Override
            public void onFailure(Throwable e) {
                listener.onFailure(e);
            }

            @Override
            public void onProgress(int progress, long current, long total) {
                listener.onProgress(progress, current, total);
            }
        });
    }

    /**
     * 安装已下载的安装包
     */
    public static void installApk(Context context) {
        if (FmStringUtil.isNullOrEmpty(apkPath) || !new File(apkPath).exists()) {
            return;
        }
        // getUriForFile needs a FileProvider declared with this authority; NEW_TASK allows
        // starting from a non-Activity context, and the read grant lets the installer open the
        // content URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".hybridx.provider", new File(apkPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
