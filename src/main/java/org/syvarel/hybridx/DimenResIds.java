package org.syvarel.hybridx;

public final class DimenResIds {
    /**
     * These are inlined compile-time constants; callers built against the old values keep those
     * values until they are rebuilt.
     */
    public static final int dimenMinResId = 2130903040;

    public static final int dimenMaxResId = 2130903045;
}
