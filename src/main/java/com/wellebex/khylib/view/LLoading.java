package com.wellebex.khylib.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 全屏 loading：白底居中的进度圈
 */
public class LLoading extends FrameLayout {

    public LLoading(Activity activity, int width, int height) {
        super(activity);
        setBackgroundColor(Color.WHITE);
        setMinimumWidth(width);
        setMinimumHeight(height);
        addView(new ProgressBar(activity), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
