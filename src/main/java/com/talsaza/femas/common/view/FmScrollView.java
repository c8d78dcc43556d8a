/*
 * Scroll view that can cap its own height. A maximum read from the XML attributes limits the
 * height spec during measurement, and a value of zero or below leaves measuring unchanged.
 */
package com.talsaza.femas.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import app.res.common.ids.ViewStyles;

public class FmScrollView extends ScrollView {

    /**
     * Stays 0 with the one-argument constructor or when the attribute is absent, because the
     * current value is the default passed to the read.
     */
    private int maxHeight;

    public FmScrollView(Context context) {
        super(context);
    }

    public FmScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FmScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs,
                ViewStyles.fontTextAttrs);
        // A match_parent or wrap_content value comes back negative, which disables the cap.
        maxHeight = ta.getLayoutDimension(ViewStyles.scrollMaxHeight, maxHeight);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Only the spec size is compared, not its mode. A cap of 300 with an offer of 800 measures
        // with AT_MOST 300, an offer of 200 passes through unchanged, and an UNSPECIFIED spec of
        // size 0 is never capped.
        if (maxHeight > 0 && height > maxHeight) {
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
