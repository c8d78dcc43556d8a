/*
 * Starts RemoteActivity on a remote URL and checks that it loads it with the HybridX interface as
 * a CameraBridge, keeps same-host links in its WebView and hands other sites to an outside viewer,
 * and mirrors load progress and page title into its progress bar and top bar. Its menu items -2
 * and -1 reload the page and close the activity.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** RemoteActivity shows a remote URL with its progress, the page's title and a refresh/close menu. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {

    @Test
    public void loadsTheUrlWithProgressTitleAndMenu() {
        String url = "http://localhost:8080/notice.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class).putExtra("uri", url);
        RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(IdRes.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("HybridX") instanceof CameraBridge);
        // Universal access from file URLs stays off for remote pages too.
        assertTrue(!webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // links on the same host stay beside the bridge; other sites open in the browser
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "http://localhost:8080/detail.html");
        assertEquals("http://localhost:8080/detail.html", shadowOf(webView).getLastLoadedUrl());
        // A link to another host is not loaded here; an activity is started with the link as its
        // data instead.
        client.shouldOverrideUrlLoading(webView, "https://example.com/");
        assertEquals("http://localhost:8080/detail.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());

        ProgressBar progress = activity.findViewById(IdRes.progressBar);
        // Progress below 100 sets the bar's value; at 100 the bar is hidden.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "公告");
        assertEquals("公告", activity.getSupportActionBar().getTitle().toString());

        // The menu built by onCreateOptionsMenu holds ids -2 and -1; -2 reloads exactly once and
        // -1 finishes the activity.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(-2));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        activity.onOptionsItemSelected(menu.findItem(-1));
        assertTrue(activity.isFinishing());
    }
}
