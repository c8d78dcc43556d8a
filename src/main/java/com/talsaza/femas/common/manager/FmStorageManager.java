package com.talsaza.femas.common.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.support.common.StringCipher;

import com.talsaza.femas.common.util.FmFileUtil;
import com.talsaza.femas.common.util.FmStringUtil;

/**
 * 存储管理类, 包含文件读写,SharedPreference读写
 *
 */
public class FmStorageManager {

    /**
     * 保存文本内容到文件
     * @param context module's context
     * @param fileName file name
     * @param stringData file content
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean save(Context context, String fileName, String stringData) {
        return FmFileUtil.save(context, fileName, stringData);
    }

    /**
     * 保存加密内容到文件
     * @param context module's context
     * @param fileName file name
     * @param data file content
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean encryptSave(Context context, String fileName, String data) {
        // If encryption yields an empty result, the plain data is written instead, so the file may
        // hold either form.
        String encrypt = StringCipher.encrypt(data);
        if (FmStringUtil.isNotEmpty(encrypt)) {
            return FmFileUtil.save(context, fileName, encrypt);
        }
        return FmFileUtil.save(context, fileName, data);
    }

    /**
     * 读取文件内容
     * @param context module's context
     * @param fileName file name
     * @return file content in string format
     */
    public static String read(Context context, String fileName) {
        return FmFileUtil.read(context, fileName);
    }

    /**
     * 读取加密文件内容, 解密后返回内容
     * @param context module's context
     * @param fileName file name
     * @return file content in string format
     */
    public static String decryptRead(Context context, String fileName) {
        // Always decrypts, including files written by save or by the plaintext fallback of
        // encryptSave. The result is whatever StringCipher.decrypt returns for that input.
        String data = FmFileUtil.read(context, fileName);
        return StringCipher.decrypt(data);
    }

    /**
     * Returns null for a null context. All items share the private "hybridx_user_prefs" file.
     */
    public static SharedPreferences getFmSharedPreferences(Context context) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
    }

    /**
     * 获取本地存储内容(SharedPreference)
     * @param context context
     * @param key key
     * @param defaultValue 默认值
     * @return 本地存储内容
     */
    public static Object getItem(Context context, String key, Object defaultValue) {
        SharedPreferences sharedPreferences = getFmSharedPreferences(context);
        Object object = null;
        if (sharedPreferences == null) {
            return object;
        }

        // Returns null, not the default, for a blank key or a null default.
        if (key == null || key.trim().isEmpty() || defaultValue == null) {
            return object;
        }

        // The default's runtime type picks the getter, and a stored value of another type makes
        // SharedPreferences throw ClassCastException. Other types are read as strings: setItem(k,
        // 1.5) stores "1.5", and getItem(k, 0.0) returns the String "1.5".
        if (defaultValue instanceof String) {
            object = sharedPreferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            object = sharedPreferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            object = sharedPreferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            object = sharedPreferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            object = sharedPreferences.getLong(key, (Long) defaultValue);
        } else {
            object = sharedPreferences.getString(key, defaultValue.toString());
        }

        return object;
    }

    /**
     * 读取加密内容
     * @param context context
     * @param key key
     * @return 本地存储内容
     */
    public static String getDecryptItem(Context context, String key) {
        return getDecryptItem(context, key, "");
    }

    /**
     * 读取加密内容
     * @param context context
     * @param key key
     * @param defaultValue 默认值
     * @return 本地存储内容
     */
    public static String getDecryptItem(Context context, String key, String defaultValue) {
        // With a String default, getItem returns a String or null. Null from a blank key is also
        // passed to decrypt.
        String encryptValue = (String) getItem(context, key, defaultValue);
        return StringCipher.decrypt(encryptValue);
    }


    /**
     * 保存数据到本地存储(SharedPreference)
     * @param context context
     * @param key key
     * @param value value
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean setItem(Context context, String key, Object value) {
        if (context == null) {
            return false;
        }

        // A null value is rejected rather than removing the key; removeItem does that.
        if (key == null || key.trim().isEmpty() || value == null) {
            return false;
        }

        SharedPreferences sharedPreferences = getFmSharedPreferences(context);
        if (sharedPreferences == null) {
            return false;
        }

        // The type mapping mirrors getItem, so read back with a default of the same type.
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (value instanceof String) {
            edit.putString(key, (String) value);
        } else if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            edit.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        } else {
            edit.putString(key, value.toString());
        }
        // apply() updates memory at once and writes to disk asynchronously, so true means the
        // write was queued, not persisted.
        edit.apply();
        return true;
    }

    /**
     * 保存加密内容到本地存储(SharedPreference)
     * @param context context
     * @param key key
     * @param value value
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean setEncryptItem(Context context, String key, String value) {
        // Falls back to storing the plain value when encryption returns empty, as encryptSave
        // does.
        String encryptValue = StringCipher.encrypt(value);
        if (FmStringUtil.isNotEmpty(encryptValue)) {
            return setItem(context, key, encryptValue);
        }
        return setItem(context, key, value);
    }

    /**
     * 删除本地保存(SharedPreference)
     * @param context context
     * @param key key
     */
    public static void removeItem(Context context, String key) {
        // A null context is ignored silently, since there is no return value to report it.
        SharedPreferences sharedPreferences = getFmSharedPreferences(context);
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(key);
        edit.apply();
    }
}
