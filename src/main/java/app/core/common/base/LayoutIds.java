/*
 * Maps the splash screen layout resource to a constant for other code.
 */
package app.core.common.base;

import com.beijinqihuo.android.R;

/**
 * 启动页布局
 */
public final class LayoutIds {
    public static final int splash = R.layout.fm_splash;
}
