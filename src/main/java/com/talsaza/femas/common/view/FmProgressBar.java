/*
 * Horizontal progress bar whose maximum and progress drawable are applied by init(), which every
 * constructor runs with a default maximum of 100 and a shared drawable resource. The Builder
 * creates the bar through the one-argument constructor, overwrites both fields with its own values
 * and runs init() again. A builder value of zero or below therefore falls back to the same
 * defaults.
 */
package com.talsaza.femas.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.DrawableRes;

import app.socket.ResIdsSecondary;

import com.talsaza.femas.common.util.FmContextUtil;

/**
 * 默认进度条，通过 {@link Builder#max} 自定义最大值
 */
public class FmProgressBar extends ProgressBar {
    /**
     * Upper bound passed to setMax; zero or below is replaced by 100.
     */
    private int maxValue;
    /**
     * Progress drawable resource; zero or below is replaced by the default resource.
     */
    private int drawableResId;

    public static class Builder {
        private final Context context;
        private int maxValue;
        private int drawableResId;

        public Builder(Context context) {
            this.context = context;
        }

        public FmProgressBar build() {
            FmProgressBar progressBar = new FmProgressBar(context);
            // An unset builder field copies 0 here. For example, build() without max() sets 0, and
            // init() turns it back into 100.
            progressBar.maxValue = maxValue;
            progressBar.drawableResId = drawableResId;
            // 构造时已初始化过，需按传入的值重新应用
            progressBar.init();
            return progressBar;
        }

        public Builder max(int max) {
            maxValue = max;
            return this;
        }

        /**
         * 传入progressBar样式
         *
         * @param drawableRes progressBar样式
         */
        public Builder drawableRes(@DrawableRes int drawableRes) {
            drawableResId = drawableRes;
            return this;
        }
    }

    public FmProgressBar(Context context) {
        // The platform horizontal style makes the bar draw as a track rather than the default
        // indeterminate spinner.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        init();
    }

    public FmProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        init();
    }

    /**
     * Unlike the other two constructors, this one keeps the style attribute the caller passes.
     */
    public FmProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void init() {
        // 默认最大值:100
        if (maxValue <= 0) {
            maxValue = 100;
        }
        if (drawableResId <= 0) {
            drawableResId = ResIdsSecondary.resourceId;
        }
        // Top and bottom padding come from dip2px(5); left and right stay zero.
        int verticalPadding = FmContextUtil.dip2px(5.0F);
        setPadding(0, verticalPadding, 0, verticalPadding);
        setProgressDrawable(getContext().getDrawable(drawableResId));
        setMax(maxValue);
    }
}
