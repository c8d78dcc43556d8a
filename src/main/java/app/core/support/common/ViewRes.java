/*
 * Points the loading view constant at its layout resource.
 */
package app.core.support.common;

import com.beijinqihuo.android.R;

/**
 * 加载框布局
 */
public final class ViewRes {
    public static final int loadingView = R.layout.fm_loading_view;
}
