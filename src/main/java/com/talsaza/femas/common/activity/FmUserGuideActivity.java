/*
 * Full-screen, keep-screen-on guide that pages through drawable images passed as an int array
 * extra. The ViewPager adapter builds one centre-cropped ImageView per id. A click listener goes
 * on the last image and on the done button; either click sets RESULT_OK and finishes.
 * onPageSelected hides the done button on the last page, where the image itself takes the tap.
 * Back steps to the previous page before it leaves the activity.
 */
package com.talsaza.femas.common.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.common.ui.res.Layouts;
import com.common.ui.res.ViewIds;

public class FmUserGuideActivity extends FmBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * The caller must supply this extra: onCreate reads its length without a null check.
     */
    public static final String PARAMS_KEY_IMAGE_RES = "image_res_ids";

    @Override
    protected int setContentView() {
        return Layouts.user_guide;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected boolean isKeepScreenOn() {
        return true;
    }

    private ViewPager viewPager;

    private Button doneButton;

    private int[] imageResIds;

    /**
     * Shared by the done button and the last page's image.
     */
    @Override
    public void onClick(View v) {
        setResult(Activity.RESULT_OK);
        FmUserGuideActivity.this.finish();
    }

    /**
     * The adapter reads imageResIds, which is assigned in onCreate before setAdapter attaches it.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return imageResIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView imageView = new ImageView(FmUserGuideActivity.this);
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(imageResIds[position]);
            // Only the final image is clickable. For example, with 4 ids only position 3 gets the
            // listener.
            if (position == imageResIds.length - 1) {
                imageView.setOnClickListener(FmUserGuideActivity.this);
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 释放bitmap资源
            if (object instanceof ImageView) {
                ImageView imageView = (ImageView) object;
                Drawable drawable = imageView.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    // Skipping bitmaps that are already recycled avoids calling recycle twice on
                    // the same bitmap.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
            super.destroyItem(container, position, object);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置引导图 ids
        imageResIds = getIntent().getIntArrayExtra(PARAMS_KEY_IMAGE_RES);

        viewPager = findViewById(ViewIds.guide_pager);
        viewPager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count, so every page stays loaded once created.
        viewPager.setOffscreenPageLimit(imageResIds.length);
        viewPager.addOnPageChangeListener(this);

        doneButton = findViewById(ViewIds.guide_button);
        doneButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPageSelected(int position) {
        // With 4 images, selecting position 3 hides the button and positions 0 to 2 show it.
        if (position == imageResIds.length - 1) {
            doneButton.setVisibility(View.GONE);
        } else {
            doneButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {
        // Without a pager the position stays 0, so back falls through to the default behaviour. On
        // page 2, back animates to page 1.
        int position = 0;
        if (viewPager != null) {
            position = viewPager.getCurrentItem();
        }
        if (position > 0) {
            viewPager.setCurrentItem(position - 1, true);
        } else {
            super.onBackPressed();
        }
    }
}
