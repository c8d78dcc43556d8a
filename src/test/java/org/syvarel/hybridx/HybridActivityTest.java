/*
 * Starts HybridActivity with uri, params and options extras and checks what it loads, how it
 * styles its top bar, how page.open, openForResult and closeWithResult move between pages, which
 * links stay in the WebView and how back goes through the page. The static helpers are shared with
 * BridgeHandlersTest: start builds the activity, webView finds the WebView inside the page
 * container, bridge gets the PageBridge registered as HybridX, and lastScript drains the main
 * looper before reading the last evaluated script. HybridX is initialised before each test, ahead
 * of any activity start.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** HybridActivity hosts the local H5 page under its top bar; page.open/openForResult go through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class HybridActivityTest {

    /** Starts a HybridActivity on uri/options, as the splash or page.open would. */
    public static HybridActivity start(String uri, String options) {
        // Every start passes params p=1, which getParams hands back to the page unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HybridActivity.class)
                .putExtra("uri", uri).putExtra("params", "p=1").putExtra("options", options);
        ActivityController<HybridActivity> controller = Robolectric.buildActivity(HybridActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    public static WebView webView(Activity activity) {
        View page = ((ViewGroup) activity.findViewById(IdRes.pageContainer)).getChildAt(0);
        // Descends one level per step until it reaches a WebView; without a refresh layout the
        // container's first child is the WebView and the loop does not run.
        for (int i = 0; !(page instanceof WebView); i++) {
            page = ((ViewGroup) page).getChildAt(i); // inside the refresh layout
        }
        return (WebView) page;
    }

    public static PageBridge bridge(Activity activity) {
        return (PageBridge) shadowOf(webView(activity)).getJavascriptInterface("HybridX");
    }

    public static String lastScript(Activity activity) {
        // Draining first lets scripts queued by earlier calls run before the last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    @Before
    public void initHybridX() {
        HybridX.sharedInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loadsTheLocalPageUnderItsTopBar() {
        HybridActivity activity = start("index.html#/home", "{\"title\":\"行情\",\"subTitle\":\"沪铜\","
                + "\"topBarForegroundStyle\":\"dark\",\"topBarBackgroundColor\":\"#FFEEDD\"}");
        // A relative uri resolves against the www folder of the app's assets and keeps its
        // fragment.
        assertEquals("file:///android_asset/www/index.html#/home", shadowOf(webView(activity)).getLastLoadedUrl());
        // File pages must not get universal access to other file URLs or origins.
        assertTrue(!webView(activity).getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals("行情", activity.getSupportActionBar().getTitle().toString());
        assertEquals("沪铜", activity.getSupportActionBar().getSubtitle().toString());
        assertEquals("p=1", bridge(activity).postSyncMessage("page", "getParams", null));
        // the dark-foreground theme and the top bar colour from the options
        TypedValue icon = new TypedValue();
        // With the dark foreground style the menu icon colour attribute resolves to 0xFF212121.
        activity.getTheme().resolveAttribute(DimenResIds.menuIconColorAttr, icon, true);
        assertEquals(0xFF212121, activity.getResources().getColor(icon.resourceId));
        // The six-digit colour #FFEEDD gets full alpha, 0xFFFFEEDD, used for both the status bar
        // and the toolbar.
        assertEquals(0xFFFFEEDD, activity.getWindow().getStatusBarColor());
        assertEquals(0xFFFFEEDD, ((ColorDrawable) activity.findViewById(IdRes.toolbarId).getBackground()).getColor());
    }

    @Test
    public void openForResultAnswersWithNativePageResult() {
        HybridActivity activity = start("index.html", null);
        // page.open starts another HybridActivity carrying the new uri and params.
        bridge(activity).postAsyncMessage("page", "open", "{\"uri\":\"news.html\",\"params\":\"id=3\"}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(HybridActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("news.html", opened.getStringExtra("uri"));
        assertEquals("id=3", opened.getStringExtra("params"));

        bridge(activity).postAsyncMessage("page", "openForResult", "{\"uri\":\"pick.html\",\"requestCode\":7}");
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is kept so the sub page's result can be fed back against it below.
        Intent forResult = shadow.getNextStartedActivityForResult().intent;
        assertEquals("pick.html", forResult.getStringExtra("uri"));

        // the sub page closes with its result
        HybridActivity sub = start("pick.html", null);
        // result is a JSON string inside the argument, so its quotes are escaped twice.
        bridge(sub).postAsyncMessage("page", "closeWithResult", "{\"completed\":true,\"result\":\"{\\\"v\\\":1}\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sub.isFinishing());
        ShadowActivity subShadow = shadowOf(sub);
        assertEquals(Activity.RESULT_OK, subShadow.getResultCode());

        // receiveResult hands the opener the sub page's result code and data as a return to it
        // would.
        shadow.receiveResult(forResult, subShadow.getResultCode(), subShadow.getResultIntent());
        String script = lastScript(activity);
        // The opener answers with a native-page-result event carrying requestCode 7, completed
        // true and the result string with its escapes kept.
        assertTrue(script, script.contains("native-page-result") && script.contains("e.requestCode=7")
                && script.contains("e.completed=true") && script.contains("{\\\"v\\\":1}"));
    }

    @Test
    public void hotUpdatedPagesLoadFromFilesDir() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("hbridx_update_share_data", 0).edit().putBoolean("hbridx_update_share_data_status", true).commit();
        HybridActivity activity = start("index.html", null);
        assertEquals("file:///" + app.getFilesDir().getAbsolutePath() + "/hybridx/www/index.html",
                shadowOf(webView(activity)).getLastLoadedUrl());
        // a remote page stays remote
        assertEquals("https://localhost/notice.html", shadowOf(webView(start("https://localhost/notice.html", null))).getLastLoadedUrl());
    }

    @Test
    public void linksStayInThePageFoldersOrLeaveThroughIntents() {
        HybridActivity activity = start("index.html", null);
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A link inside the assets www folder loads in the same WebView and is reported as
        // handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/trade.html"));
        assertEquals("file:///android_asset/www/trade.html", shadowOf(webView).getLastLoadedUrl());
        // Neither a path climbing out of www with .. nor a file under shared_prefs is loaded, so
        // the last URL stays trade.html.
        client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/../secret.html");
        client.shouldOverrideUrlLoading(webView, "file://" + activity.getFilesDir().getParent() + "/shared_prefs/a.xml");
        assertEquals("file:///android_asset/www/trade.html", shadowOf(webView).getLastLoadedUrl());

        // https links start RemoteActivity with the link as uri; tel: links open the dialer.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://localhost/news"));
        Intent remote = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals("https://localhost/news", remote.getStringExtra("uri"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:95555"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // a window the page opens follows the same rule
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // onCreateWindow hands back a popup WebView through the transport; its links follow the
        // same rule, so an https link starts RemoteActivity and the main page is untouched.
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://localhost/ad");
        assertEquals("file:///android_asset/www/trade.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://localhost/ad", shadowOf(activity).getNextStartedActivity().getStringExtra("uri"));
    }

    @Test
    public void backGoesToThePageWhichMayLeave() {
        HybridActivity activity = start("index.html", null);
        // Back first reaches the page as a native-device-backpress event and the activity stays
        // open.
        activity.onBackPressed();
        assertTrue(lastScript(activity).contains("native-device-backpress"));
        assertTrue(!activity.isFinishing());
        // The activity finishes only when the page calls __back_pressed.
        bridge(activity).__back_pressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
