package org.syvarel.hybridx;

import com.beijinqihuo.android.R;

/** hybridx's styleable holder: the HybridView attributes of res/values/attrs_core.xml. */
public final class Styleables {
    public static final int[] hybridView = R.styleable.HybridView;
    public static final int hybridViewPageUri = R.styleable.HybridView_pageUri;
    public static final int hybridViewPageParams = R.styleable.HybridView_pageParams;
    public static final int hybridViewPageBackgroundColor = R.styleable.HybridView_pageBackgroundColor;
    public static final int hybridViewPageRefreshEnabled = R.styleable.HybridView_pageRefreshEnabled;
    public static final int hybridViewPageLoadMoreEnabled = R.styleable.HybridView_pageLoadMoreEnabled;
    public static final int hybridViewPageZoomDisabled = R.styleable.HybridView_pageZoomDisabled;
}
