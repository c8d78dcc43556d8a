/*
 * View ID constants for the hybrid page: its web view, progress bar and container. dialogContent
 * reuses the scroll ID.
 */
package app.resources.hybrid.values;

import com.beijinqihuo.android.R;

public final class Ids {
    public static final int webView = R.id.cx_webview;
    public static final int progressBar = R.id.cx_progress_bar;
    public static final int webViewContainer = R.id.cx_webview_container;
    public static final int dialogContent = R.id.scroll;
}
