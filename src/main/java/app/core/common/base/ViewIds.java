/*
 * Holds the view ID constants of the splash screen: the background image, the message, the ad
 * container and ad image, and the countdown view.
 */
package app.core.common.base;

import com.beijinqihuo.android.R;

/**
 * 启动页控件
 */
public final class ViewIds {
    public static final int windowImage = R.id.windowImage;
    public static final int message = R.id.message;
    public static final int adContainer = R.id.adContainer;
    public static final int adImage = R.id.adImage;
    public static final int countdown = R.id.countdown;
}
