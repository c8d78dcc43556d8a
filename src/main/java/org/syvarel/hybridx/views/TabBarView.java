/*
 * Builds a horizontal row of tab texts. addTab wires each tab's click to select that tab and then
 * tell the listener its index. selectTab flips the selected state of every child, and TabItemView
 * shows that as bold at full alpha or normal at 60%.
 */
package org.syvarel.hybridx.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.syvarel.hybridx.DimenResIds;

/** The top bar's title tabs: a row of texts, the selected one bold, each tap told to the listener. */
public class TabBarView extends LinearLayout {

    public interface Listener {
        void onTabSelected(int index);
    }

    private Listener listener;

    public TabBarView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addTab(TabItemView tab) {
        // The index is the child count before adding, so the third tab added gets 2. It is fixed
        // here, which means tabs should only be appended.
        final int index = getChildCount();
        tab.setOnClickListener(v -> {
            selectTab(index);
            if (listener != null) listener.onTabSelected(index);
        });
        addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void selectTab(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            // Exactly the matching child is marked, and an index out of range unselects all of
            // them.
            getChildAt(i).setSelected(i == index);
        }
    }

    public static class TabItemView extends TextView {
        public TabItemView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            // 12dp of side padding converted to pixels, for example 24 at density 2.0.
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            setPadding(pad, 0, pad, 0);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            TypedValue color = new TypedValue();
            // The theme's color attribute is used only when it resolves to a resource; otherwise
            // the default text color stays.
            if (context.getTheme().resolveAttribute(DimenResIds.menuIconColorAttr, color, true) && color.resourceId != 0) {
                setTextColor(context.getResources().getColor(color.resourceId));
            }
            setSelected(false);
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            setAlpha(selected ? 1f : 0.6f);
        }
    }
}
