/*
 * Shows a single icon glyph: text set on the view is read as a hexadecimal code point and replaced
 * by that character, and a null typeface is replaced by an icon font loaded from the app's assets.
 * The constructors that take attributes read the hex string from the view's XML attributes and
 * pass it through setText, so XML text and code text go through the same conversion.
 */
package com.talsaza.femas.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.res.common.ids.ViewStyles;

import com.talsaza.femas.common.util.FmStringUtil;

public class FmFontText extends AppCompatTextView {

    public FmFontText(Context context) {
        super(context);
    }

    public FmFontText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FmFontText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * A failure while reading attributes or parsing the text is printed and dropped, which leaves
     * the view's existing text in place.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        try {
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    ViewStyles.fontTextAttrs);
            String text = ta.getString(ViewStyles.fontIconText);
            ta.recycle();
            setText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Text reaching this method is expected to be a String of hex digits. For example, "e900"
        // parses to 59648 and becomes the single char U+E900, and "1f600" (128512, above 0xFFFF)
        // becomes a two-char surrogate pair.
        String hexText = (String) text;
        if (FmStringUtil.isNotEmpty(hexText)) {
            // Text that is not valid hex throws NumberFormatException here.
            int code = Integer.parseInt(hexText, 16);
            text = new String(Character.toChars(code));
        }

        super.setText(text, type);
    }

    @Override
    public void setTypeface(Typeface tf) {
        Typeface typeface = tf;
        // Only a null typeface triggers the asset font. If loading fails, the parent still
        // receives null.
        if (typeface == null) {
            try {
                typeface = Typeface
                        .createFromAsset(getContext().getAssets(), "femas/icon-font.ttf");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.setTypeface(typeface);
    }
}
