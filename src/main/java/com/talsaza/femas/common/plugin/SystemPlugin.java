/*
 * Carries out native actions that the hybrid web layer asks for by numeric code: downloading and
 * installing an APK, location permission, blocking screen capture, opening the browser or app
 * store, saving an image to the gallery, keeping the screen on, killing the app, device info,
 * switching locale, finishing the activity and opening app settings. Every case works on the
 * activity held by the PluginContext. Results go back through context.callback as a success flag
 * plus a string payload. Only some cases reply at all.
 */
package com.talsaza.femas.common.plugin;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import app.socket.DebugLog;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.bean.FmDeviceInfo;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.util.Base64BitmapUtil;
import com.talsaza.femas.common.util.FmContextUtil;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import java.util.Locale;

import org.syvarel.hybridx.AppStrings;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

import pub.devrel.easypermissions.EasyPermissions;

public class SystemPlugin implements INativePlugin {

    private static final String TAG = SystemPlugin.class.getSimpleName();

    @Override
    public void destroy() {
        DebugLog.debugLog(TAG, "SystemPlugin destroy.");
    }

    @Override
    public void execute(PluginContext context, String action, String data) {
        DebugLog.debugLog(TAG, "execute: " + action);
        // Codes with no case fall through silently. Codes 1002, 1005 to 1011 and 1013 to 1015 send
        // no callback, so the web side must not wait for a reply to them.
        switch (action) {
            // 安装APK
            case "1002":
                FmContextUtil.installApk(context.getActivity());
                break;
            // 下载APK文件，然后直接安装
            case "1001":
                // A request that isFastOperate flags as coming too soon returns with no callback,
                // so the caller gets no reply for it.
                if (FmSystemInfoUtil.isFastOperate()) {
                    return;
                }
                // During the download, each progress event is sent as a success callback whose
                // payload is the percentage as text, for example "42". A failure sends false with
                // an error message. On completion it installs directly and sends nothing further.
                FmContextUtil.downloadApk(context.getActivity(), data, new FmFundCallBack.FmDownloadFileListener() {
                    @Override
                    public void onFailure(Throwable e) {
                        context.callback(false, "文件下载失败");
                    }

                    @Override
                    public void onFinished(String filePath) {
                        FmContextUtil.installApk(context.getActivity());
                    }

                    @Override
                    public void onProgress(int progress, long curSize, long totalSize) {
                        context.callback(true, String.valueOf(progress));
                    }
                });
                break;
            // 请求定位权限
            case "1003":
                String perms[] = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                // When either location permission is missing, the system dialog is shown with
                // request code 1 and false is sent back at once, before the user answers. The
                // dialog's outcome is not reported here, so the web side has to ask again to learn
                // it.
                if (!EasyPermissions.hasPermissions(context.getActivity(), perms)) {
                    EasyPermissions.requestPermissions(context.getActivity(),
                            context.getActivity().getString(AppStrings.locationPermissionTip), 1, perms);
                    context.callback(false, null);
                    return;
                } else {
                    context.callback(true, null);
                }
                break;
            // 控制截屏及录屏（false:允许；其他:禁止）
            case "1005":
                // Only the exact lower-case string "false" allows capture. A null value, "FALSE"
                // or any other text sets FLAG_SECURE, which blocks screenshots and screen
                // recording of this window.
                boolean allowCapture = "false".equals(data);
                Window window = context.getActivity().getWindow();
                if (allowCapture) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                break;
            // 打开浏览器加载http
            case "1006":
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(data));
                context.getActivity().startActivity(intent);
                break;
            // 保存图片到相册
            case "1007":
                Base64BitmapUtil.saveImageToGallery(context.getActivity(), data);
                break;
            // 设置屏幕是否常亮
            case "1009":
                // The match ignores case, so "TRUE" turns the screen-on mode on. Null or any other
                // value turns it off.
                boolean isOn = "true".equalsIgnoreCase(data);
                FmSystemInfoUtil.setScreenOn(context.getActivity(), isOn);
                break;
            // 跳转应用商城
            case "1010":
                // With no package given, the store opens this app's own listing.
                if (FmStringUtil.isNullOrEmpty(data)) {
                    data = context.getActivity().getPackageName();
                }
                FmSystemInfoUtil.goAppShop(context.getActivity(), data, "");
                break;
            // 彻底关闭应用
            case "1011":
                FemasBaseApi.getInstance().killApp();
                break;
            // 获取设备信息
            case "1012":
                FmDeviceInfo deviceInfo = new FmDeviceInfo.Builder()
                        .screenName(context.getActivity().getLocalClassName())
                        .title(context.getActivity().getTitle() + "")
                        .build();
                context.callback(true, FmGsonUtil.toJson(deviceInfo));
                break;

            case "1013": // 切换语言
                // Empty or null data changes nothing. Codes other than "en" and "ch" still call
                // updateConfiguration, but with the locale left as it was.
                if (FmStringUtil.isNullOrEmpty(data)) {
                    return;
                }
                Resources resources = context.getActivity().getResources();
                Configuration configuration = resources.getConfiguration();
                if ("en".equals(data)) {
                    configuration.locale = Locale.ENGLISH;
                } else if ("ch".equals(data)) {
                    configuration.locale = Locale.SIMPLIFIED_CHINESE;
                }
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                break;
            case "1014": // 关闭当前界面
                context.getActivity().finish();
                break;
            case "1015": // 打开应用设置页面
                try {
                    Intent appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    appIntent.setData(Uri.fromParts("package", context.getActivity().getPackageName(), null));

                    // 尝试标准方式
                    if (appIntent.resolveActivity(context.getActivity().getPackageManager()) != null) {
                        context.getActivity().startActivity(appIntent);
                    }
                    // 尝试应用设置方式
                    else {
                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                        if (settingsIntent.resolveActivity(context.getActivity().getPackageManager()) != null) {
                            context.getActivity().startActivity(settingsIntent);
                        } else {
                            Log.e("Settings", "找不到设置页面");
                        }
                    }
                } catch (Exception e) {
                    Log.e("Settings", "打开应用设置时出错", e);
                }
                break;
        }
    }
}
