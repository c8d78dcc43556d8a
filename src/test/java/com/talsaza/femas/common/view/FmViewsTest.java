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

import com.beijinqihuo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FmViewsTest {

    @Test
    public void progressBarFontIconAndBoundedScrollFromTheirResources() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FmProgressBar bar = new FmProgressBar.Builder(activity).build();
        assertEquals(100, bar.getMax());
        LayerDrawable layers = (LayerDrawable) bar.getProgressDrawable();
        assertTrue(layers.findDrawableByLayerId(android.R.id.progress) instanceof ClipDrawable);

        FmFontText icon = (FmFontText) activity.getLayoutInflater().inflate(R.layout.fm_permission_item, null)
                .findViewById(R.id.permissionIcon);
        icon.setText("e6a1");
        assertEquals("\ue6a1", icon.getText().toString());
        icon.setTypeface(null);
        assertNotNull(icon.getTypeface());

        FmScrollView scroll = activity.getLayoutInflater().inflate(R.layout.fm_confirm_dialog, null).findViewById(R.id.scroll);
        scroll.removeAllViews();
        View tall = new View(activity);
        tall.setMinimumHeight(5000);
        scroll.addView(tall);
        int maxPx = Math.round(300 * activity.getResources().getDisplayMetrics().density);
        scroll.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.AT_MOST));
        assertEquals(maxPx, scroll.getMeasuredHeight());
        scroll.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        assertEquals(200, scroll.getMeasuredHeight());
    }
}
