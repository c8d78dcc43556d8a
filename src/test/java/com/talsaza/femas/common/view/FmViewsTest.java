/*
 * Robolectric tests check custom views built from app resources. They cover FmProgressBar's
 * builder defaults, FmFontText turning hex digits into a glyph and keeping a typeface after
 * setTypeface(null), FmScrollView limiting its height, and BaseQuickAdapter passing a click the
 * row's position at click time.
 */
package com.talsaza.femas.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beijinqihuo.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FmViewsTest {

    @Test
    public void progressBarFontIconAndBoundedScrollFromTheirResources() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A builder with no options gives max 100 and a layered drawable whose progress layer is a
        // ClipDrawable.
        FmProgressBar bar = new FmProgressBar.Builder(activity).build();
        assertEquals(100, bar.getMax());
        LayerDrawable layers = (LayerDrawable) bar.getProgressDrawable();
        assertTrue(layers.findDrawableByLayerId(android.R.id.progress) instanceof ClipDrawable);

        FmFontText icon = (FmFontText) activity.getLayoutInflater().inflate(R.layout.fm_permission_item, null)
                .findViewById(R.id.permissionIcon);
        // Four hex digits are set and read back as the single character U+E6A1.
        icon.setText("e6a1");
        assertEquals("\ue6a1", icon.getText().toString());
        icon.setTypeface(null);
        assertNotNull(icon.getTypeface());

        FmScrollView scroll = activity.getLayoutInflater().inflate(R.layout.fm_confirm_dialog, null).findViewById(R.id.scroll);
        scroll.removeAllViews();
        View tall = new View(activity);
        tall.setMinimumHeight(5000);
        scroll.addView(tall);
        // The cap is 300 dp in pixels, which is 300 at density 1.0. With a 5000 px child, a 4000
        // px AT_MOST limit gives 300 and a 200 px limit gives 200: the height is the smaller of
        // the cap and the parent limit.
        int maxPx = Math.round(300 * activity.getResources().getDisplayMetrics().density);
        scroll.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.AT_MOST));
        assertEquals(maxPx, scroll.getMeasuredHeight());
        scroll.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        assertEquals(200, scroll.getMeasuredHeight());
    }

    @Test
    public void quickAdapterClickGivesTheRowsCurrentPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Mutable so a row can be inserted below; the test expects the adapter to see that change.
        List<String> items = new ArrayList<>(Arrays.asList("a", "b"));
        BaseQuickAdapter<String, BaseViewHolder> adapter = new BaseQuickAdapter<String, BaseViewHolder>(items, R.layout.fm_permission_item) {
            @Override
            protected void onBindViewHolder(BaseViewHolder holder, String item) {
            }
        };
        List<String> clicks = new ArrayList<>();
        adapter.setClickListener((view, position, item) -> clicks.add(position + item));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // The first layout binds "a" at 0 and "b" at 1 before the insertion.
        list.layout(0, 0, 400, 4000);
        items.add(0, "z");
        adapter.notifyItemInserted(0);
        list.layout(0, 0, 400, 4000);
        // After "z" is inserted at 0, "b" sits at position 2; "2b" shows the listener gets the
        // current position, not the 1 it was bound at.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(Arrays.asList("2b"), clicks);
    }
}
