/*
 * Keeps four fixed integer resource ids as named constants, so code can refer to each one by its
 * field name.
 */
package org.syvarel.hybridx;

public final class StringResIds {
    public static final int hybridTheme = 2131689479;

    public static final int hybridThemeDarkForeground = 2131689481;

    public static final int stringOkResId = 2131689782;

    public static final int stringErrorResId = 2131689862;
}
