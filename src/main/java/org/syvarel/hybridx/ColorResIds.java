package org.syvarel.hybridx;

public final class ColorResIds {
    /**
     * These are compile-time constants, so callers inline the value at build time. A change only
     * reaches code that is rebuilt.
     */
    public static final int colorPrimaryResId = 2130771994;

    public static final int colorAccentResId = 2130771995;
}
