/*
 * Supplies a per-app device identifier that stays the same across calls. getDeviceId asks
 * loadOrCreateId, which returns the value saved in the "hybridx_device_prefs" preferences. On
 * first use it builds one with generateId and saves it. generateId hashes the android id into a
 * name-based UUID, falling back to a random UUID. If the saved value equals the placeholder,
 * getDeviceId returns the raw android id instead.
 */
package org.syvarel.hybridx.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 用于从设备获取 ID 的实用程序类。
 */
public class DeviceUtil
{
    private static final String TAG = DeviceUtil.class.getSimpleName();
    /**
     * 存储设备标识的首选项文件名。
     */
    public static final String HYBRIDX_DEVICE_PREFS_FILE = "hybridx_device_prefs";
    /**
     * 存储生成的唯一设备标识的首选项键。
     */
    public static final String HYBRIDX_DEVICE_PREFS_KEY = "device_id";
    /**
     * 在某些设备中，android id 字段返回一个占位符值，该值没有足够的唯一性来标识设备。
     */
    private static final String DEFAULT_ANDROID_ID = "1e4a1b03-d1b6-3d8a-974a-826f76e009f4";

    /**
     * 如果已与首选项一起保存，则应重用 ID 以确保唯一性。如果尚未保存，请根据可用的属性生成新的。
     *
     * @param context 具有应用程序首选项的应用程序上下文。
     * @return 设备的原始 ID，可在此处或“getDeviceId”中设置。
     */
    private static String loadOrCreateId(Context context) {
        // A null context yields an empty string, which getDeviceId returns as is.
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences(HYBRIDX_DEVICE_PREFS_FILE, Context.MODE_PRIVATE);
        String uniqueID = prefs.getString(HYBRIDX_DEVICE_PREFS_KEY, "");

        // Once saved, the value is reused, so later changes to the android id do not alter it.
        if (!TextUtils.isEmpty(uniqueID)) {
            Log.d(TAG, "deviceId=" + uniqueID);
            return uniqueID;
        }

        uniqueID = generateId(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(HYBRIDX_DEVICE_PREFS_KEY, uniqueID);
        // apply writes to disk asynchronously, but the in-memory preferences already hold the
        // value, so a call right after this sees it.
        editor.apply();

        Log.d(TAG, "deviceId=" + uniqueID);
        return uniqueID;
    }

    /**
     * 有些设备报告一个占位符值，该值对于标识符来说不够唯一。
     *
     * @param deviceId 要检查的设备的原始id。
     * @return 一个布尔值，该值确定此值是否表示占位符。
     */
    private static boolean isPlaceholderId(String deviceId) {
        return DEFAULT_ANDROID_ID.equalsIgnoreCase(deviceId);
    }

    /**
     * private方法读取手机上的android_id。此方法可能返回占位符、null 或空字符串。
     *
     * @param context 用于读取系统设置的上下文。
     * @return 设备的原始android id。
     */
    private static String readAndroidId(Context context){
        String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(TextUtils.isEmpty(androidId)){
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    /**
     * 由 android id 派生 128 位标识；无法读取时随机生成。它不能保证在所有设备上都是唯一的。
     *
     * @param context 用于读取系统设置的上下文。
     * @return 大写的设备标识。
     */
    private static String generateId(Context context) {
        String androidId = readAndroidId(context);
        // nameUUIDFromBytes gives a version 3 UUID from the MD5 of the UTF-8 bytes, so the same
        // android id always yields the same identifier. An empty id switches to a random UUID
        // instead.
        String uniqueId = !TextUtils.isEmpty(androidId)
                ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString()
                : "";

        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
        }

        // Hex letters are upper-cased here; isPlaceholderId compares ignoring case, so this does
        // not affect that check.
        return uniqueId.toUpperCase();
    }

    /**
     * 返回应用程序的设备标识。保存的标识为占位符时，改为返回设备的原始 android id。
     *
     * @param context 用于读取首选项和系统设置的上下文。
     * @return 设备标识。
     */
    public static String getDeviceId(Context context) {
        String deviceId = loadOrCreateId(context);
        if (isPlaceholderId(deviceId)) {
            String androidId = readAndroidId(context);
            if (!TextUtils.isEmpty(androidId)) {
                return androidId;
            }
        }
        return deviceId;
    }
}
