package com.talsaza.femas.common.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.socket.DebugLog;

import com.talsaza.femas.common.activity.FmHybridActivity;
import com.talsaza.femas.common.activity.FmRemoteActivity;
import com.talsaza.femas.common.util.FmContextUtil;
import com.talsaza.femas.common.util.FmStringUtil;

/**
 * 页面管理器
 *
 */
public class FmPageManager {
    /**
     * The constant FM_STATUS_BAR_STYLE_LIGHT.
     */
    public static final String FM_STATUS_BAR_STYLE_LIGHT = "dark";
    /**
     * The constant FM_STATUS_BAR_STYLE_DARK.
     */
    public static final String FM_STATUS_BAR_STYLE_DARK = "light";

    private static final String TAG = FmPageManager.class.getSimpleName();

    /**
     * Forwards the result to every top-level fragment of the support manager, whatever the request
     * code. Nested child fragments are not reached here, and null list entries are logged and
     * skipped.
     */
    private static void dispatchFragmentResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // The fragment list is read again on each pass, so the loop follows its current size.
        for (int i = 0; i < fm.getFragments().size(); i++) {
            Fragment fragment = fm.getFragments().get(i);
            if (fragment == null) {
                DebugLog.debugLog(TAG, "Activity result no fragment exists for requestCode: " + requestCode);
                continue;
            }
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 处理 Fragment 的 onActivityResult
     *
     * @param activity    宿主 Activity
     * @param requestCode 请求码
     * @param resultCode  确认码
     * @param data        数据
     */
    public static void onFragmentActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        // Dispatch runs before logging, so the log line appears only if no fragment threw.
        FmPageManager.dispatchFragmentResult(activity, requestCode, resultCode, data);
        DebugLog.debugLog(TAG, "onFragmentActivityResult: " + requestCode + " / " + resultCode);
    }

    /**
     * 设置 Fragment 的顶栏主题风格
     *
     * @param activity   目标 Activity
     * @param forceStyle 状态栏文字颜色风格
     */
    public static void onFragmentTopBarSetForegroundStyle(Activity activity, String forceStyle) {
        // Pass FM_STATUS_BAR_STYLE_LIGHT ("dark") for dark text; any other value gives light text.
        onStatusBarSetStyle(activity, forceStyle);
    }

    /**
     * 根据当前背景色设置状态栏文字颜色
     *
     * @param activity 目标 Activity
     */
    public static void onStatusBarSetStyle(Activity activity) {
        // When FmContextUtil.isLightColor reports the current status bar color as light, the
        // "dark" style (dark text) is chosen, otherwise "light".
        onStatusBarSetStyle(activity, FmContextUtil.isLightColor(activity.getWindow().getStatusBarColor()) ?
                FM_STATUS_BAR_STYLE_LIGHT : FM_STATUS_BAR_STYLE_DARK);
    }

    /**
     * 设置状态栏文字颜色
     *
     * @param activity   目标 Activity
     * @param forceStyle 强制设置状态栏文字颜色风格
     */
    public static void onStatusBarSetStyle(Activity activity, String forceStyle) {
        int systemUIVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();

        // SYSTEM_UI_FLAG_VISIBLE is 0, so the OR keeps the current flags. LAYOUT_STABLE and
        // LIGHT_STATUS_BAR are cleared first so a style from an earlier call does not linger, and
        // each branch sets only its own bit.
        systemUIVisibility = (systemUIVisibility | View.SYSTEM_UI_FLAG_VISIBLE) & (~View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // LIGHT_STATUS_BAR exists only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            systemUIVisibility = systemUIVisibility & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // May be null; both branches check it before use.
        WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(activity.getWindow().getDecorView());

        // Case-insensitive match on "dark"; null or any other string takes the else branch.
        if (FM_STATUS_BAR_STYLE_LIGHT.equalsIgnoreCase(forceStyle)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //dark：字成深色
                systemUIVisibility = systemUIVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }

            if (controller != null) {
                controller.setAppearanceLightStatusBars(true);
            }
        } else {
            //light：字成浅色
            systemUIVisibility = systemUIVisibility | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            if (controller != null) {
                controller.setAppearanceLightStatusBars(false);
            }
        }

        activity.getWindow().getDecorView().setSystemUiVisibility(systemUIVisibility);
    }

    /**
     * Open activity boolean.
     *
     * @param target  The target.
     * @param intent		The intent.
     * @param tag			The tag.
     * @param content		The content.
     * @param options     The extra options for this request, this parameter can be empty if not needed.
     * @return boolean
     */
    public static boolean openActivity(Context target, Intent intent, String tag, String content, String options) {
        // Null tag, content or options are stored as null extras under "uri", "params" and
        // "options". The caller's intent is changed in place.
        intent.putExtra("uri", tag);
        intent.putExtra("params", content);
        intent.putExtra("options", options);

        // Any exception from startActivity, such as no matching activity, is printed and reported
        // as false.
        try {
            if (!(target instanceof Activity)) {
                // If target not Activity's Object, it should't be use Activity' intent, then need in it add Flags_Activity_new_task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            target.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Open activity boolean.
     *
     * @param target      The target.
     * @param cls         The cls.
     *                    the fm_option will be empty
     * @return boolean
     */
    public static boolean openActivity(Context target, Class<?> cls) {
        // Passes null tag, content and options, so all three extras are null.
        return FmPageManager.openActivity(target, cls, null, null, null);
    }

    /**
     * Open activity boolean.
     *
     * @param target  The target.
     * @param cls     The cls.
     * @param tag     The content.
     * @param content The content.
     * @param options The extra options for this request, this parameter can be empty if not needed.
     * @return boolean
     */
    public static boolean openActivity(Context target, Class<?> cls, String tag, String content, String options) {
        // Builds an explicit intent with the same extra keys as the Intent overload.
        Intent intent = new Intent(target, cls);
        intent.putExtra("uri", tag);
        intent.putExtra("params", content);
        intent.putExtra("options", options);

        try {
            if (!(target instanceof Activity)) {
                // If target not Activity's Object, it should't be use Activity' intent, then need in it add Flags_Activity_new_task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            target.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Open activity for result boolean.
     *
     * @param target      The target.
     * @param intent      The intent.
     * @param tag         The tag.
     * @param content     The content.
     * @param options     The extra options for this request, this parameter can be empty if not needed.
     * @param requestCode The request code.
     * @return the boolean
     */
    public static boolean openActivityForResult(Context target, Intent intent, String tag, String content, String options, int requestCode) {
        intent.putExtra("uri", tag);
        intent.putExtra("params", content);
        intent.putExtra("options", options);

        try {
            // startActivityForResult is an Activity method. For any other context, false is
            // returned without starting anything.
            if (target instanceof Activity) {
                ((Activity) target).startActivityForResult(intent, requestCode);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Open activity for result boolean.
     *
     * @param target      The target.
     * @param cls         The cls.
     * @param requestCode The request code.
     * @return the boolean
     */
    public static boolean openActivityForResult(Context target, Class<?> cls, int requestCode) {
        // Passes null tag, content and options, so all three extras are null.
        return FmPageManager.openActivityForResult(target, cls, null, null, null, requestCode);
    }

    /**
     * Open activity for result boolean.
     *
     * @param target      The target.
     * @param cls         The cls.
     * @param tag         The tag.
     * @param content     The content.
     * @param options     The extra options for this request, this parameter can be empty if not needed.
     * @param requestCode The request code.
     * @return the boolean
     */
    public static boolean openActivityForResult(Context target, Class<?> cls, String tag, String content, String options, int requestCode) {
        Intent intent = new Intent(target, cls);
        intent.putExtra("uri", tag);
        intent.putExtra("params", content);
        intent.putExtra("options", options);

        try {
            // Same rule as the Intent overload: a non-Activity target returns false and nothing is
            // started.
            if (target instanceof Activity) {
                ((Activity) target).startActivityForResult(intent, requestCode);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Open h . 5 boolean.
     *
     * @param target  The target.
     * @param tag     The tag.
     * @param content The content.
     * @param options The extra options for this request, this parameter can be empty if not needed.
     * @return boolean
     */
    public static boolean openH5(Context target, String tag, String content, String options) {
        // Opens FmHybridActivity. Returns false if startActivity throws.
        return openActivity(target, FmHybridActivity.class, tag, content, options);
    }

    /**
     * Open h . 5 for result boolean.
     *
     * @param target      The target.
     * @param tag         The tag.
     * @param content     The content.
     * @param options     The extra options for this request, this parameter can be empty if not needed.
     * @param requestCode The request code.
     * @return the boolean
     */
    public static boolean openH5ForResult(Context target, String tag, String content, String options, int requestCode) {
        // Returns false for a non-Activity target.
        return openActivityForResult(target, FmHybridActivity.class, tag, content, options, requestCode);
    }

    /**
     * Open remote h . 5 boolean.
     *
     * @param target     the target
     * @param url        服务器url，远程访问h5
     * @param optionJson 消息透传参数
     * @return boolean boolean
     */
    public static boolean openRemoteH5(Context target, String url, String optionJson) {
        // Example: "a/private.html" becomes "a/private.html?123.html", where 123 is the current
        // epoch milliseconds. A URL already containing "?", or an empty or null URL, passes
        // through unchanged.
        String uri = url;
        // uri 非空且不含查询参数时追加时间戳
        if (FmStringUtil.isNotEmpty(uri)) {
            if (!uri.contains("?")) {
                uri += "?" + System.currentTimeMillis() + ".html";
            }
        }
        return FmPageManager.openActivity(target, FmRemoteActivity.class, uri, null, optionJson);
    }

    /**
     * Open remote h . 5 boolean.
     *
     * @param target     The target.
     * @param url        服务器url，远程访问h5
     * @param params     The content.
     * @param optionJson The extra options for this request, this parameter can be empty if not needed.
     * @return the boolean
     */
    public static boolean openRemoteH5(Context target, String url, String params, String optionJson) {
        // Same URL rule as the three-argument overload; params go out as the "params" extra.
        String uri = url;
        // uri 非空且不含查询参数时追加时间戳
        if (FmStringUtil.isNotEmpty(uri)) {
            if (!uri.contains("?")) {
                uri += "?" + System.currentTimeMillis() + ".html";
            }
        }
        return FmPageManager.openActivity(target, FmRemoteActivity.class, uri, params, optionJson);
    }

    /**
     * Open remote h . 5 for result boolean.
     *
     * @param target      The target.
     * @param url         服务器url，远程访问h5
     * @param optionJson  The extra options for this request, this parameter can be empty if not needed.
     * @param requestCode The request code.
     * @return the boolean
     */
    @Deprecated
    public static boolean openRemoteH5ForResult(Context target, String url, String optionJson, int requestCode) {
        // Same URL rule; the "params" extra is null, and a non-Activity target returns false.
        String uri = url;
        // uri 非空且不含查询参数时追加时间戳
        if (FmStringUtil.isNotEmpty(uri)) {
            if (!uri.contains("?")) {
                uri += "?" + System.currentTimeMillis() + ".html";
            }
        }
        return openActivityForResult(target, FmRemoteActivity.class, uri, null, optionJson, requestCode);
    }

    /**
     * Open remote h . 5 for result boolean.
     *
     * @param target      The target.
     * @param url         服务器url，远程访问h5
     * @param params      The content.
     * @param optionJson  The extra options for this request, this parameter can be empty if not needed.
     * @param requestCode The request code.
     * @return the boolean
     */
    public static boolean openRemoteH5ForResult(Context target, String url, String params, String optionJson, int requestCode) {
        // Same URL rule; a non-Activity target returns false.
        String uri = url;
        // uri 非空且不含查询参数时追加时间戳
        if (FmStringUtil.isNotEmpty(uri)) {
            if (!uri.contains("?")) {
                uri += "?" + System.currentTimeMillis() + ".html";
            }
        }
        return FmPageManager.openActivityForResult(target, FmRemoteActivity.class, uri, params, optionJson, requestCode);
    }
}
