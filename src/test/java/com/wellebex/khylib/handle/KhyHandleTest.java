/*
 * Checks that KhyHandle brings JavaScript calls made on a background thread to its WebView, that
 * callJsonJSFunc passes the object after a '81' argument, and that messages -100 and -101 first
 * put the LLoading view in the layout and then remove it.
 */
package com.wellebex.khylib.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.wellebex.khylib.view.LLoading;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KhyHandleTest {

    @Test
    public void jsCallsFromAnyThreadReachTheWebViewAndLoadingGivesWayToIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        RelativeLayout layout = new RelativeLayout(activity);
        // Resets the static singleton so the handle is built around this test's activity, layout
        // and WebView.
        KhyHandle.instance = null;
        final KhyHandle handle = KhyHandle.getKhyHandle();
        handle.setActivity(activity);
        handle.setLayout(layout);
        handle.setWebView(webView, "http://127.0.0.1/open");

        // The call is made off the main thread; join waits for it, and idling the main looper then
        // runs what it queued.
        Thread sdkThread = new Thread(() -> handle.callJSFunc("gmBack(\"3\",\"0\",\"\")"));
        sdkThread.start();
        sdkThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:gmBack(\"3\",\"0\",\"\")", shadowOf(webView).getLastLoadedUrl());
        handle.callJsonJSFunc("onInfo", new JSONObject("{\"v\":1}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onInfo('81',{\"v\":1})", shadowOf(webView).getLastLoadedUrl());

        // After -100 the loading view is first in the layout; after -101 only the WebView remains.
        handle.sendEmptyMessage(-100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.getChildAt(0) instanceof LLoading);
        handle.sendEmptyMessage(-101);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, layout.getChildCount());
        assertSame(webView, layout.getChildAt(0));
    }
}
