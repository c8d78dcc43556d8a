package org.syvarel.hybridx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The hybridx WebView, made in code or inflated from a layout. */
public class HxWebView extends WebView {

    public HxWebView(Context context) {
        super(context);
    }

    public HxWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
