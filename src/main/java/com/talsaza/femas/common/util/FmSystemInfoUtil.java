package com.talsaza.femas.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;

import org.syvarel.hybridx.ActivityStack;
import org.syvarel.hybridx.utils.DeviceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 系统/应用信息工具类
 */
public class FmSystemInfoUtil {

    private static final long FAST_OPERATE_MILLIS = 500;
    private static long lastOperateTime = -1;

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    /**
     * 渠道号, 取清单 meta-data "channel", 无则为空串
     */
    public static String getApkChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("channel") != null) {
                return String.valueOf(info.metaData.get("channel"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDeviceId(Context context) {
        return DeviceUtil.getDeviceId(context);
    }

    /**
     * 设备是否已root: 系统为测试签名, 或存在 su 文件
     */
    public static boolean isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否为模拟器
     */
    public static boolean isMonitor(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.startsWith("sdk") || Build.MANUFACTURER.contains("Genymotion");
    }

    /**
     * 主页面(以 $IS_FEMAS_MAIN_PAGE 打开)是否仍在运行
     */
    public static boolean isAppAlreadyRunning(Context context) {
        ActivityStack stack = ActivityStack.getInstance();
        List<Activity> activities = new ArrayList<>();
        while (stack.size() > 0) {
            activities.add(0, stack.pop());
        }
        boolean running = false;
        for (Activity activity : activities) {
            stack.push(activity);
            Intent intent = activity.getIntent();
            if (!activity.isFinishing() && intent != null && intent.getBooleanExtra("$IS_FEMAS_MAIN_PAGE", false)) {
                running = true;
            }
        }
        return running;
    }

    /**
     * 是否为快速重复操作(两次间隔小于500毫秒)
     */
    public static boolean isFastOperate() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastOperateTime >= 0 && now >= lastOperateTime && now - lastOperateTime < FAST_OPERATE_MILLIS;
        lastOperateTime = now;
        return fast;
    }

    public static void setScreenOn(Activity activity, boolean isScreenOn) {
        if (isScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * 取当前系统语言并设置到页面
     */
    public static void getAndSetAppLanguage(Activity activity) {
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(Locale.getDefault());
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 打开应用市场, 指定市场包名时由该市场打开
     */
    public static void goAppShop(Context context, String packageName, String marketPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (FmStringUtil.isNotEmpty(marketPackage)) {
            intent.setPackage(marketPackage);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
