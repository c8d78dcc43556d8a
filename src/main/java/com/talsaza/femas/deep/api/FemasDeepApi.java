/*
 * Gathers device information for regulatory terminal reporting, picking one of several collection
 * back ends by a terminal type code, and hands the result to a caller-supplied listener.
 * getDeepInfo can first check the phone and network/location permission groups; if any are missing
 * it starts a permission request and reports failure at once. Otherwise each back end builds a
 * DeepSupervise with payload, code, key version and type tag, and reportDeepInfo adds IP and MAC,
 * notifies the result and permission listeners, and records an analytics event. The instance is a
 * process-wide singleton holding only the application context, and both listeners are held weakly.
 */
package com.talsaza.femas.deep.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.res.femas.deep.DeepStrings;

import com.apexsoft.deviceinfo.library.DeviceInfo;
import com.apexsoft.deviceinfo.library.DeviceResult;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmPermissionHelper;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.deep.bean.DeepSupervise;
import com.talsaza.femas.deep.util.IPUtil;
import com.talsaza.femas.deep.util.MacUtil;
import com.wellebex.base.HsSysInfoUtils;
import com.alvoto.ctp.info.DeviceInfoManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.deepsupervise.UserApi;

/**
 * DeepInfo
 */
public class FemasDeepApi {
    /**
     * Results of checkPermissions; requestPermissions picks its rationale text from them.
     */
    public static final byte NO_PHONE_PERMISSIONS = 1;      /* 没有电话权限 */
    public static final byte NO_LOCATION_PERMISSIONS = 2;   /* 没有网络权限和定位权限 */
    public static final byte NO_ALL_PERMISSIONS = 3;        /* 没有全部权限 */
    public static final byte HAS_ALL_PERMISSIONS = 0;       /* 已经全部权限 */

    private static final String TAG = FemasDeepApi.class.getSimpleName();

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile FemasDeepApi instance;
    private final Context appContext;
    /**
     * Set on each getDeepInfo call that passes the permission check and read when a result is
     * reported, so a newer call replaces the listener of one still collecting.
     */
    private WeakReference<IFmDeepListener> listenerRef;
    private WeakReference<IFmDeepPermissionListener> permissionListenerRef;

    private FemasDeepApi(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an activity.
        this.appContext = context.getApplicationContext();
    }

    /**
     * The context of the first call wins; later calls return the same instance and ignore their
     * argument.
     */
    public static FemasDeepApi getInstance(Context context) {
        if (instance == null) {
            synchronized (FemasDeepApi.class) {
                if (instance == null) {
                    instance = new FemasDeepApi(context);
                }
            }
        }
        return instance;
    }

    /**
     * Non-static so it can reach appContext and reportDeepInfo; collection runs off the main
     * thread and reporting happens in onPostExecute on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class CollectInfoTask extends AsyncTask<Void, Void, DeepSupervise> {

        private DeepSupervise collectCtpInfo(Context context) {
            try {
                // 反射调用 CTP 信息收集方法
                byte[] buffer = new byte[265];
                Class<?> cl = Class.forName("com.alvoto.ctp.info.DeviceInfoManager");
                Method method = cl.getMethod("CTP_GetSystemInfo", Context.class, byte[].class);
                // Unboxes the returned Integer; a null or non-Integer return throws and falls into
                // the catch.
                int code = (int) method.invoke(null, context, buffer);
                String result = Base64.encodeToString(buffer, Base64.NO_WRAP);
                DeepSupervise deepSupervise = new DeepSupervise(result);
                deepSupervise.setCode(code);
                Method methodVersion = cl.getMethod("CTP_GetDataCollectApiVersion");
                String version = (String) methodVersion.invoke(null);
                deepSupervise.setKeyVersion(version);
                deepSupervise.setType("ctp");
                return deepSupervise;
            } catch (Exception e) {
                // CTP 收集失败，使用默认收集方式
                byte[] buffer = DeviceInfoManager.getCollectInfo(context);
                // Any failure in the reflective path, whether a missing class or method or a
                // throwing call, lands here; the fallback payload is reported with code 0, a null
                // key version and the same "ctp" type.
                String result = Base64.encodeToString(buffer, Base64.NO_WRAP);
                DeepSupervise deepSupervise = new DeepSupervise(result);
                deepSupervise.setCode(0);
                deepSupervise.setType("ctp");
                return deepSupervise;
            }
        }

        @Override
        protected DeepSupervise doInBackground(Void... voids) {
            return collectCtpInfo(appContext);
        }

        @Override
        protected void onPostExecute(DeepSupervise deepSupervise) {
            reportDeepInfo(deepSupervise);
            // Runs after reporting, so the logged version is null when the fallback path was used.
            Log.d(TAG, "CTP " + deepSupervise.getKeyVersion());
        }
    }

    /**
     * 检查权限是否已授予。优先通过接口判断，接口未注册时自行检查。
     */
    private boolean checkPermissionGranted(Activity activity, String[] permissions) {
        // A listener that has been garbage-collected counts as unregistered, and the helper check
        // is used instead.
        IFmDeepPermissionListener listener = permissionListenerRef != null ? permissionListenerRef.get() : null;
        if (listener != null) {
            return listener.hasPermissions(activity, permissions);
        }
        return FmPermissionHelper.hasPermissions(activity, permissions);
    }

    /**
     * 强制请求权限。优先通过接口请求，接口未注册时自行请求。
     */
    private void requestForcePermissions(Activity activity, String[] permissions, String rationale) {
        IFmDeepPermissionListener listener = permissionListenerRef != null ? permissionListenerRef.get() : null;
        if (listener != null) {
            // The listener path does not receive the rationale text; only the helper calls below
            // get it.
            listener.requestPermissions(activity, permissions);
            Log.d(TAG, "listener.requestPermissions: return");
            return;
        }
        // For compat activities, a fragment already added under this tag makes the request, so the
        // result is delivered to that fragment; otherwise the activity itself asks.
        if (activity instanceof AppCompatActivity) {
            String tag = "ZhongjinApplet_Compat_Permissions_Fragment";
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();
            Fragment fragmentByTag = fragmentManager.findFragmentByTag(tag);
            if (fragmentByTag != null) {
                FmPermissionHelper.requestForcePermissions(fragmentByTag, permissions, rationale, null);
                Log.d(TAG, "fragmentByTag requestPermissions: " + fragmentByTag);
                return;
            }
            Log.d(TAG, "fragmentByTag is null");
        }
        FmPermissionHelper.requestForcePermissions(activity, permissions, rationale, null);
        Log.d(TAG, "activity requestPermissions: " + activity);
    }

    private String[] getAllPermissions() {
        String[] phonePermissions = getPhonePermissions();
        String[] networkLocationPermissions = getNetworkAndLocationPermissions();
        int phoneLength = phonePermissions.length;
        int networkLocationLength = networkLocationPermissions.length;
        // copyOf pads the phone permissions with nulls to the combined length and arraycopy fills
        // the tail, giving 6 entries from API 30 on and 5 below it.
        String[] combinedPermissions = Arrays.copyOf(phonePermissions, phoneLength + networkLocationLength);
        System.arraycopy(
                networkLocationPermissions,
                0,
                combinedPermissions,
                phoneLength,
                networkLocationLength
        );
        return combinedPermissions;
    }

    public byte checkPermissions(Activity activity) {
        String[] phonePermissions = getPhonePermissions();
        String[] networkAndLocationPermissions = getNetworkAndLocationPermissions();
        boolean phone = checkPermissionGranted(activity, phonePermissions);
        boolean networkAndLocation = checkPermissionGranted(activity, networkAndLocationPermissions);
        // If either group is granted, a missing phone group gives 1, a missing network/location
        // group gives 2, and both granted give 0; only when neither group is granted is 3
        // returned.
        if (phone || networkAndLocation) {
            if (!phone) {
                return NO_PHONE_PERMISSIONS;
            }
            if (!networkAndLocation) {
                return NO_LOCATION_PERMISSIONS;
            }
            return HAS_ALL_PERMISSIONS;
        } else {
            return NO_ALL_PERMISSIONS;
        }
    }

    private String[] getNetworkAndLocationPermissions() {
        return new String[]{
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
    }

    private String[] getPhonePermissions() {
        // READ_PHONE_NUMBERS is requested only from API 30 (R) on; older releases ask for
        // READ_PHONE_STATE alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new String[]{
                    Manifest.permission.READ_PHONE_NUMBERS,
                    Manifest.permission.READ_PHONE_STATE
            };
        } else {
            return new String[]{Manifest.permission.READ_PHONE_STATE};
        }
    }

    /**
     * The full combined list is always requested; only the rationale depends on which group is
     * missing, and the resource text stays when checkPermissions reports all granted.
     */
    public void requestPermissions(Activity activity) {
        String[] permissions = getAllPermissions();
        String content = activity.getString(DeepStrings.permissionRationale);
        byte permission = this.checkPermissions(activity);
        switch (permission) {
            case NO_PHONE_PERMISSIONS:
                content = "根据证监会“看穿式监管”的要求，需要设备获取电话权限以采集终端信息";
                break;
            case NO_LOCATION_PERMISSIONS:
                content = "根据证监会“看穿式监管”的要求，需要设备获取定位权限以采集终端信息";
                break;
            case NO_ALL_PERMISSIONS:
                content = "根据证监会“看穿式监管”的要求，需要设备获取定位权限、电话权限以采集终端信息";
                break;
            default:
        }
        requestForcePermissions(activity, permissions, content);
    }

    /**
     * Collect DeepInfo
     *
     * @param activity activity
     * @param code     terminalType
     * @param listener listener
     */
    public void getDeepInfo(Activity activity, String code, IFmDeepListener listener) {
        this.getDeepInfo(true, activity, code, listener);
    }

    /**
     * Collect DeepInfo
     *
     * @param checkPermission 是否检查权限
     * @param activity activity
     * @param code     terminalType
     * @param listener listener
     */
    public void getDeepInfo(boolean checkPermission, Activity activity, String code, IFmDeepListener listener) {
        if (checkPermission) {
            // Checks the combined list at once, so any single missing permission stops collection.
            if (!checkPermissionGranted(activity, getAllPermissions())) {
                this.requestPermissions(activity);
                if (listener != null) {
                    // Failure is reported synchronously while the request is pending; nothing
                    // resumes collection, so the caller must call getDeepInfo again after the
                    // grant.
                    listener.callBack(false, "noPermissions", null);
                }
                return;
            }
        }
        // Stored only after the permission check passes, so the failure path above leaves the
        // previous listener in place.
        this.listenerRef = new WeakReference<>(listener);

        // Codes 432 and 411 pick the DeviceInfo library, 111 picks UserApi, 311, 312 or "ufx" in
        // any case pick HsSysInfoUtils, and anything else, null included, runs the reflective task
        // in the background. The first and third back ends collect on the calling thread.
        if ("432".equals(code) || "411".equals(code)) {
            this.collectApexInfo();
        } else if ("111".equals(code)) {
            this.collectFemasInfo();
        } else if ("311".equals(code) || "312".equals(code) || "ufx".equalsIgnoreCase(code)) {
            this.collectUfxInfo();
        } else {
            new CollectInfoTask().execute();
        }
    }

    /**
     * 获取版本信息
     *
     * @return JSONObject
     */
    public JSONObject getVersionInfo() {
        // Returns fixed build metadata; a JSONException is only printed and the object is returned
        // with whatever keys were set before it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("versionName", "1.6.5");
            jsonObject.put("buildTime", "2025.09.26 10:50:55");
            jsonObject.put("buildType", "prod");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Collect ApexSoft Info
     */
    private void collectApexInfo() {
        DeviceInfo deviceInfo = DeviceInfo.getInstance(appContext);
        // Reports the library's result, RSA version and code unchanged, tagged "apex".
        DeviceResult deviceResult = deviceInfo.getInfo(0, 0);
        buildAndReport(deviceResult.getResult(), deviceResult.getRsaVersion(), deviceResult.getCode(), "apex");
        Log.d(TAG, "ApexSoft");
    }

    /**
     * Collect Femas Info
     */
    private void collectFemasInfo() {
        boolean isProduct = true;
        // isProduct is captured by the listener, so it must stay effectively final. Results arrive
        // only through onCompleted; onPrepared is ignored.
        UserApi.getInstance(appContext).cffexit_staticGetSystemInfo(isProduct, new UserApi.Listener() {
            @Override
            public void onPrepared(int code, String result) {

            }

            @Override
            public void onCompleted(int code, String result) {
                // No key version is set for this back end.
                buildAndReport(result, null, code, "femas");
                Log.d(TAG, "Femas / isProduct:" + isProduct);
            }
        });
    }

    /**
     * Collect UFX Info
     */
    private void collectUfxInfo() {
        HsSysInfoUtils ufxInfo = HsSysInfoUtils.getInstance();
        ufxInfo.init(appContext);
        String result = ufxInfo.getSysInfo();
        String keyVersion = ufxInfo.getSysInfoCompletion();
        String errType = ufxInfo.getAbnormalType();
        // The abnormal type must be a decimal integer string; anything else makes parseInt throw
        // NumberFormatException out of getDeepInfo. A positive value only adds a log of the
        // detailed error; the result is still reported with that code.
        int code = Integer.parseInt(errType);
        if (code > 0) {
            String detailError = ufxInfo.getDetailError();
            Log.d(TAG, "getUfxInfo: " + detailError);
        }
        buildAndReport(result, keyVersion, code, "ufx");
        Log.d(TAG, "UFX");
    }

    private void buildAndReport(String result, String version, int code, String type) {
        // Used by the three direct back ends; the reflective task builds its own object and calls
        // reportDeepInfo directly.
        DeepSupervise deepSupervise = new DeepSupervise(result);
        deepSupervise.setKeyVersion(version);
        deepSupervise.setCode(code);
        deepSupervise.setType(type);
        reportDeepInfo(deepSupervise);
    }

    private void reportDeepInfo(DeepSupervise deepSupervise) {
        HashMap<String, Object> params = new HashMap<>();
        String ip = IPUtil.getIPAddress(appContext);
        // params goes to MacUtil before ip and the MAC are put into it below, so both end up in
        // the recorded event.
        String macAddress = MacUtil.getMacAddress(appContext, ip, params);
        // With no MAC found, the device id is used instead, but only if the DeviceUtil class can
        // be loaded; if not, the exception is swallowed and the empty value is kept.
        if (TextUtils.isEmpty(macAddress)) {
            try {
                Class.forName("org.syvarel.hybridx.utils.DeviceUtil");
                macAddress = FmSystemInfoUtil.getDeviceId(appContext);
            } catch (Exception ignored) {
            }
        }

        /* 添加IP > MacAddress 为看穿式字段 */
        deepSupervise.setIp(ip);
        // IP and MAC are added here for every back end, after collection and before any listener
        // sees the object.
        deepSupervise.setMac(macAddress);

        IFmDeepListener listener = listenerRef != null ? listenerRef.get() : null;
        if (listener != null) {
            // Only the success path reaches here; a missing or collected listener drops the
            // result, though the event below is still recorded.
            listener.callBack(true, null, deepSupervise);
        }

        IFmDeepPermissionListener permissionListener = permissionListenerRef != null ? permissionListenerRef.get() : null;
        if (permissionListener != null) {
            // Notified after the result listener, on the same thread that reported.
            permissionListener.onCollectFinished();
        }

        params.put("ip", ip);
        params.put("getMacAddress", macAddress);
        // Recorded after the callbacks, so listeners see the result before the event is logged.
        FemasBaseApi.getInstance().recordEvent(appContext, "getMacAddress", params);
        String json = FmGsonUtil.toJson(deepSupervise);
        Log.d(TAG, "callBackDeepInfo: " + json);
    }

    /**
     * Held weakly like the result listener, so the caller must keep its own reference for
     * permission checks and the finished callback to keep reaching it.
     */
    public void setPermissionListener(IFmDeepPermissionListener listener) {
        this.permissionListenerRef = new WeakReference<>(listener);
    }
}
