/*
 * Shared JSON conversion: the String-only overload builds an org.json JSONObject and never returns
 * null, while the Class and Type overloads go through one shared Gson instance and return null on
 * any parse error.
 */
package com.talsaza.femas.common.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import org.json.JSONObject;

import java.lang.reflect.Type;

/**
 * Gson 工具类
 */
public class FmGsonUtil {

    // numbers inside maps and lists stay whole when they are whole (2, not 2.0)
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /**
     * 解析为 JSONObject, 空或格式错误时返回空对象
     */
    public static JSONObject fromJson(String json) {
        try {
            if (FmStringUtil.isNotEmpty(json)) {
                return new JSONObject(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Use this overload for generic targets such as a List of a bean type, which a Class cannot
     * express.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Not wrapped in try/catch, unlike the parsers.
     */
    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
