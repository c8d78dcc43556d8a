/*
 * Turns a color string such as "#RRGGBB" into an Android color int through Color.parseColor,
 * logging and returning 0 for null, empty or unparsable input; 0 is also the value of fully
 * transparent black.
 */
package org.syvarel.hybridx.utils;

import android.graphics.Color;
import android.util.Log;

/**
 * 字符串颜色处理工具类。
 */
public class ColorUtil {
    /**
     * 将字符串颜色信息解析为颜色整数值。
     *
     * @param color 包含颜色信息的字符串。
     * @return 可用于设置颜色字段的整数；无效时为 0。
     */
    public static int parseColor(String color) {
        int backgroundColor = 0;

        if (color != null && !color.isEmpty()) {
            try {
                backgroundColor = Color.parseColor(color);
            } catch (Exception e) {
                Log.e("ColorUtil", "Color: " + color + " may be an invalid color");
            }
        }

        return backgroundColor;
    }
}
