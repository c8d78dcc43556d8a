/*
 * Process-wide map from name to Typeface, reached through a single lazily created instance, so a
 * typeface loaded once can be reused by name.
 */
package org.syvarel.hybridx.text;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceCache {
    private final Map<String, Typeface> typefaces = new HashMap<>();
    private static TypefaceCache INSTANCE;

    public static TypefaceCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TypefaceCache();
        }
        return INSTANCE;
    }

    private TypefaceCache() {
    }

    /**
     * Unknown names give null.
     */
    public Typeface get(String name) {
        if (typefaces.containsKey(name)) {
            return typefaces.get(name);
        }
        return null;
    }

    public void put(String name, Typeface typeface) {
        typefaces.put(name, typeface);
    }
}
