/*
 * Draws a piece of text as a Drawable. The text is laid out in a StaticLayout as wide as its
 * widest line, or drawn along a path when one is held. The constructor reads size, typeface, style
 * and color from the theme's text appearance and then runs the setters. Each setter that changes
 * the paint size, typeface or alignment rebuilds the layout through updateLayout, which also
 * resets the bounds behind the intrinsic size. The paint color is picked again from a
 * ColorStateList whenever the drawable state changes.
 */
package org.syvarel.hybridx.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.NonNull;

public class TextDrawable extends Drawable {
    /**
     * Single-attribute query used only to find the theme's textAppearance style id.
     */
    private static final int[] APPEARANCE_ATTRS = new int[] {
            android.R.attr.textAppearance
    };
    /**
     * Positions in this array are what the constructor's switch matches: 0 size, 1 typeface, 2
     * style, 3 color.
     */
    private static final int[] TEXT_ATTRS = new int[] {
            android.R.attr.textSize,
            android.R.attr.typeface,
            android.R.attr.textStyle,
            android.R.attr.textColor
    };
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * Holds the layout size after updateLayout and is overwritten by onBoundsChange; an empty rect
     * makes both intrinsic sizes -1.
     */
    private Rect bounds;
    private ColorStateList colors;
    private Resources resources;
    private CharSequence text = "";
    private TextPaint paint;
    /**
     * While set, text is drawn along this path and no layout is kept.
     */
    private Path path;
    private StaticLayout layout;

    public TextDrawable(Context context) {
        this.resources = context.getResources();
        this.bounds = new Rect();
        this.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.paint.density = this.resources.getDisplayMetrics().density;
        this.paint.setDither(true);
        TypedArray appearance = context.getTheme().obtainStyledAttributes(APPEARANCE_ATTRS);
        // -1 marks a theme without a textAppearance, which skips the attribute lookup below.
        int appearanceId = appearance.getResourceId(0, -1);
        appearance.recycle();
        TypedArray arrayAttr = appearanceId != -1 ? context.obtainStyledAttributes(appearanceId, TEXT_ATTRS) : null;
        ColorStateList colorStateList = null;
        // Fallbacks when an attribute is absent: 15 pixels, and -1 meaning no style and no
        // typeface.
        int size = 15;
        int style = -1;
        int face = -1;
        if (arrayAttr != null) {
            int N = arrayAttr.getIndexCount();
            for (int i = 0; i < N; i++) {

                // getIndex gives the position within TEXT_ATTRS, and only attributes the
                // appearance actually defines are visited.
                int index = arrayAttr.getIndex(i);
                switch (index) {
                    case 0:
                        size = arrayAttr.getDimensionPixelSize(index, size);
                        continue;
                    case 1:
                        face = arrayAttr.getInt(index, face);
                        continue;
                    case 2:
                        style = arrayAttr.getInt(index, style);
                        continue;
                    case 3:
                        colorStateList = arrayAttr.getColorStateList(index);
                        continue;
                    default:
                        continue;
                }

            }
            arrayAttr.recycle();
        }
        if (colorStateList == null) {
            colorStateList = ColorStateList.valueOf(Color.BLACK);
        }

        setTextColors(colorStateList);
        // text already holds "" from its field initializer, so a layout built here measures an
        // empty string.
        setTextSize(size);
        // Typeface enum values map as 1 sans-serif, 2 serif, 3 monospace; anything else gives
        // null, which leaves the choice to setTypefaceAndStyle.
        setTypefaceAndStyle(face != 1 ? face != 2 ? face != 3 ? null : Typeface.MONOSPACE : Typeface.SERIF : Typeface.SANS_SERIF, style);
    }

    private void updateLayout() {
        if (this.path != null) {
            this.layout = null;
            this.bounds.setEmpty();
        } else {
            // Rounded up so the layout width is at least the measured width: 40.2 pixels becomes
            // 41.
            double desired = Math.ceil(Layout.getDesiredWidth(this.text, this.paint));
            this.layout = new StaticLayout(this.text, this.paint, (int) desired, this.alignment, 1.0f, 0.0f, false);
            // Empty text measures 0 wide, so the rect is empty and the intrinsic sizes report -1.
            this.bounds.set(0, 0, this.layout.getWidth(), this.layout.getHeight());
        }

        invalidateSelf();
    }

    private void setTextSize(float size) {
        if (size != this.paint.getTextSize()) {
            this.paint.setTextSize(size);
            updateLayout();
        }
    }

    /**
     * Returns true only when the paint color actually changes, and onStateChange passes that on to
     * decide on a redraw.
     */
    private boolean applyStateColor(int[] state) {
        // A state with no matching color falls back to opaque white.
        int textColor = this.colors.getColorForState(state, Color.WHITE);
        if (this.paint.getColor() != textColor) {
            this.paint.setColor(textColor);
            return true;
        }

        return false;
    }

    public void setTextColor(int color) {
        setTextColors(ColorStateList.valueOf(color));
    }

    /**
     * Converts the size to pixels; for example, 14 in sp at a scaled density of 2 gives 28 pixels.
     */
    public void setTextSizeWithUnit(int unit, float size) {

        DisplayMetrics metrics = this.resources.getDisplayMetrics();
        setTextSize(TypedValue.applyDimension(unit, size, metrics));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect rect = getBounds();
        int count = canvas.save();
        // Both the layout and the path draw from the origin, so the canvas is shifted to the
        // bounds' top-left corner and restored afterwards.
        canvas.translate(rect.left, rect.top);
        if (this.path == null) {
            // layout is null while a path is set, so this branch depends on path being null.
            this.layout.draw(canvas);
        } else {
            canvas.drawTextOnPath(this.text.toString(), this.path, 0.0f, 0.0f, this.paint);
        }

        canvas.restoreToCount(count);
    }

    public void setTextColors(ColorStateList colors) {
        this.colors = colors;
        if (applyStateColor(getState())) {
            invalidateSelf();
        }
    }

    public void setTypeface(Typeface tf) {
        if (this.paint.getTypeface() != tf) {
            this.paint.setTypeface(tf);
            updateLayout();
        }
    }

    /**
     * A positive style applies Typeface style bits, 1 bold and 2 italic; zero or below clears any
     * emulation and sets the typeface unchanged.
     */
    public void setTypefaceAndStyle(Typeface typeface, int style) {
        boolean italic = false;
        float skew = 0.0f;
        if (style > 0) {
            Typeface styled;
            if (typeface == null) {
                styled = Typeface.defaultFromStyle(style);
            } else {
                styled = Typeface.create(typeface, style);
            }

            setTypeface(styled);
            // Style bits the typeface cannot render are emulated on the paint
            int fake = ~(styled != null ? styled.getStyle() : 0) & style;
            // For style 3 on a typeface that carries only bold, fake is ~1 & 3 = 2, so bold comes
            // from the font and italic is emulated.
            this.paint.setFakeBoldText((fake & 1) != 0);
            if ((fake & 2) != 0) {
                italic = true;
            }
            if (italic) {
                // Italic is emulated by slanting the glyphs horizontally.
                skew = -0.25f;
            }

            this.paint.setTextSkewX(skew);
        } else {
            this.paint.setFakeBoldText(false);
            this.paint.setTextSkewX(0.0f);
            setTypeface(typeface);
        }

    }

    @Override
    public int getIntrinsicHeight() {
        return this.bounds.isEmpty() ? -1 : this.bounds.bottom - this.bounds.top;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.bounds.isEmpty() ? -1 : this.bounds.right - this.bounds.left;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Delegates to the color list, so state changes matter only when the color can vary.
        return this.colors.isStateful();
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        // Replaces the measured layout size, so the intrinsic sizes then follow the assigned
        // bounds.
        this.bounds.set(bounds);
    }

    @Override
    protected boolean onStateChange(@NonNull int[] state) {
        return applyStateColor(state);
    }

    public void setAlignment(Layout.Alignment alignment) {
        if (this.alignment != alignment) {
            this.alignment = alignment;
            updateLayout();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the paint changes here; no redraw is requested.
        if (this.paint.getAlpha() != alpha) {
            this.paint.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (this.paint.getColorFilter() != cf) {
            this.paint.setColorFilter(cf);
        }
    }

    public void setText(CharSequence s) {
        // Null is stored as an empty string, and the layout is rebuilt even when the text is
        // unchanged.
        this.text = s != null ? s : "";
        updateLayout();
    }
}
