/*
 * Exposes the FmFontText styleable array and the indices of its two attributes, for reading their
 * values from obtained attributes.
 */
package app.res.common.ids;

import com.beijinqihuo.android.R;

/**
 * FmFontText 与 FmScrollView 的属性
 */
public final class ViewStyles {
    public static final int[] fontTextAttrs = R.styleable.FmFontText;
    public static final int fontIconText = R.styleable.FmFontText_fontIconText;
    public static final int scrollMaxHeight = R.styleable.FmFontText_scrollMaxHeight;
}
