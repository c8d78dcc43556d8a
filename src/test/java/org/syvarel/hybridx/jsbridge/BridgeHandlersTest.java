/*
 * Plays each bridge handler from the page side through PageBridge: postAsyncMessage and
 * postSyncMessage take a module, an action and a JSON argument string, and answers come back as a
 * sync return string or as scripts the WebView evaluates. Each test starts a fresh index.html
 * page, and the work handlers queue on the main looper is run by idle or lastScript before
 * anything is checked. Covered are dialogs, the top bar, the clipboard, broadcasts between pages,
 * file storage, location with its permission flow, network status, device security, plugins and
 * pull to refresh.
 */
package org.syvarel.hybridx.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.hardware.biometrics.BiometricManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;


import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.fakes.RoboMenu;
import org.syvarel.hybridx.AppStrings;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.HybridX;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.PageBridge;

import static org.syvarel.hybridx.HybridActivityTest.bridge;
import static org.syvarel.hybridx.HybridActivityTest.lastScript;
import static org.syvarel.hybridx.HybridActivityTest.start;

/** Each bridge handler played from the page: window.HybridX calls in, scripts and native state out. */
@RunWith(RobolectricTestRunner.class)
public class BridgeHandlersTest {
    private HybridActivity activity;
    private PageBridge page;

    @Before
    public void startPage() {
        HybridX.sharedInstance().init(RuntimeEnvironment.getApplication());
        activity = start("index.html", null);
        page = bridge(activity);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetConfirmAnswersTheNamedCallback() {
        page.postAsyncMessage("widget", "confirm", "{\"message\":\"撤单?\",\"callback\":\"onOk\"}");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The callback is called once with true and then set to undefined; the typeof check skips
        // the call when the page has no such function.
        assertEquals("javascript:(function(){if(typeof onOk ==='function'){onOk(true);onOk=undefined;}})();", lastScript(activity));
    }

    @Test
    public void topbarSetsTitlesAndMenuItems() {
        page.postAsyncMessage("topbar", "setTitles", "{\"title\":\"交易\",\"subTitle\":\"持仓\"}");
        idle();
        assertEquals("交易", activity.getSupportActionBar().getTitle().toString());
        assertEquals("持仓", activity.getSupportActionBar().getSubtitle().toString());

        // items is itself a JSON string inside the argument, hence the doubled escapes; it holds
        // three items, one in mode 0 with no icon.
        page.postAsyncMessage("topbar", "setMenuItems",
                "{\"items\":\"[{\\\"id\\\":5,\\\"content\\\":\\\"搜索\\\",\\\"icon\\\":\\\"2605\\\"},{\\\"id\\\":6,\\\"mode\\\":0,\\\"content\\\":\\\"设置\\\"},{\\\"id\\\":7,\\\"content\\\":\\\"行情\\\",\\\"icon\\\":\\\"search\\\"}]\"}");
        idle();
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(3, menu.size());
        MenuItem search = menu.findItem(5);
        // A hex icon value becomes a drawable from the icon font; search is not hex, so item 7
        // keeps only its title.
        assertTrue("icon from the manifest's icon font", search.getIcon() != null);
        assertNull("a non-hex icon leaves the title alone", menu.findItem(7).getIcon());
        // Selecting an item dispatches native-topbar-menuitemclick carrying its id, here 5.
        activity.onOptionsItemSelected(search);
        assertTrue(lastScript(activity).contains("native-topbar-menuitemclick',true,true);e.id=5;"));

        // The tabs go into the action bar's custom view with the one at index selected; tapping
        // another moves the selection and reports its index.
        page.postAsyncMessage("topbar", "setTitleTabs", "{\"tabs\":[\"自选\",\"持仓\"],\"index\":0}");
        idle();
        ViewGroup tabs = (ViewGroup) activity.getSupportActionBar().getCustomView();
        assertTrue(tabs.getChildAt(0).isSelected());
        tabs.getChildAt(1).performClick();
        assertTrue(tabs.getChildAt(1).isSelected() && !tabs.getChildAt(0).isSelected());
        assertTrue(lastScript(activity).contains("native-topbar-titletabchange',true,true);e.index=1;"));
    }

    @Test
    public void widgetModalLoadingWithoutCancelStaysThroughBack() {
        // With cancelable false, back on the dialog leaves it showing until hideModalLoading
        // dismisses it.
        page.postAsyncMessage("widget", "showModalLoading", "{\"message\":\"下单中\",\"cancelable\":false}");
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        loading.onBackPressed();
        assertTrue(loading.isShowing());
        page.postAsyncMessage("widget", "hideModalLoading", null);
        idle();
        assertTrue(!loading.isShowing());
    }

    @Test
    public void deviceCopiesAndPastes() {
        // paste returns the clipboard text, while a clip holding only a URI gives an empty string.
        page.postAsyncMessage("device", "copy", "{\"text\":\"IF2412\"}");
        idle();
        assertEquals("IF2412", page.postSyncMessage("device", "paste", null));
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://media/1")));
        assertEquals("", page.postSyncMessage("device", "paste", null));
    }

    @Test
    public void broadcastReachesAListeningPage() {
        // Only a page that listens for quote receives it; the data, sent as a JSON string, is
        // written into the script as an object literal.
        HybridActivity other = start("other.html", null);
        bridge(other).postAsyncMessage("broadcast", "listen", "{\"actions\":[\"quote\"]}");
        page.postAsyncMessage("broadcast", "send", "{\"action\":\"quote\",\"data\":\"{\\\"p\\\":3}\"}");
        String script = lastScript(other);
        assertTrue(script, script.contains("e.action=\"quote\";e.data={\"p\":3};"));
    }

    @Test
    public void storageKeepsFilesInsideFilesDirOnly() {
        // save and append answer "true", and read returns both contents in order.
        assertEquals("true", page.postSyncMessage("storage", "save", "{\"fileName\":\"a.txt\",\"content\":\"多\"}"));
        assertEquals("true", page.postSyncMessage("storage", "append", "{\"fileName\":\"a.txt\",\"content\":\"空\"}"));
        assertEquals("多空", page.postSyncMessage("storage", "read", "{\"fileName\":\"a.txt\"}"));
        assertTrue(page.postSyncMessage("storage", "files", null).contains("\"a.txt\""));
        // A name climbing out with .. is refused with "false", and an empty name reads null.
        assertEquals("false", page.postSyncMessage("storage", "save", "{\"fileName\":\"../shared_prefs/x.xml\",\"content\":\"\"}"));
        assertNull(page.postSyncMessage("storage", "read", "{\"fileName\":\"\"}"));
        assertEquals("true", page.postSyncMessage("storage", "setItem", "{\"key\":\"k\",\"value\":\"v\"}"));
        assertEquals("v", page.postSyncMessage("storage", "getItem", "{\"key\":\"k\"}"));
    }

    /**
     * Grants both location permissions and leaves only the network provider enabled, so locate has
     * a single source.
     */
    private static LocationManager networkLocationOnly() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return lm;
    }

    @Test
    public void locateAnswersOnceFromTheEnabledProvider() {
        LocationManager lm = networkLocationOnly();
        page.postAsyncMessage("location", "locate", "{\"callback\":\"onPos\"}");
        idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        // One network fix answers onPos with true, latitude and longitude, then clears the
        // callback so no later fix can call it.
        shadowOf(lm).simulateLocation(fix);
        assertEquals("javascript:(function(){if(typeof onPos ==='function'){onPos(true,39.9,116.4);onPos=undefined;}})();", lastScript(activity));

        // With network and passive providers also off, locate answers onPos(false).
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        page.postAsyncMessage("location", "locate", "{\"callback\":\"onPos\"}");
        assertTrue(lastScript(activity).contains("onPos(false);"));
    }

    @Test
    public void startLocateTracksOnForegroundPermissionUntilThePageCloses() {
        LocationManager lm = networkLocationOnly();
        page.postAsyncMessage("location", "startLocate", "{\"callback\":\"onPos\"}");
        idle();
        // Tracking asks the network provider for an update every 1 metre of movement.
        assertEquals(1.0f, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0f);
        // Destroying the page removes the listener, so the later fix finds none registered.
        page.destroy(); // the page closes while tracking
        shadowOf(lm).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locateWithoutPermissionShowsTheRationaleThenOffersSettingsOnPermanentDenial() {
        // Without granted permissions, locate shows a rationale dialog and requests the
        // permissions with request code 1, coarse location first.
        page.postAsyncMessage("location", "locate", "{\"callback\":\"onPos\"}");
        idle();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        ViewGroup alert = (ViewGroup) ((ViewGroup) rationale.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(AppStrings.locationRationale), ((TextView) alert.getChildAt(0)).getText().toString());
        String[] perms = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, perms[0]);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // When both are denied, a second dialog offers the app's settings page.
        activity.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings != rationale && settings.isShowing());
        assertEquals(activity.getString(AppStrings.permissionSettingsHint),
                ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
        shadowOf(activity).clearNextStartedActivities(); // the system prompt's own
        // button1 is the dialog's positive button; it opens the app details settings and also
        // dismisses the rationale dialog.
        settings.findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(!rationale.isShowing());
    }

    @Test
    public void networkStatusFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported as status 2.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("2", page.postSyncMessage("network", "getStatus", null));
        // After listen, losing the active network and broadcasting CONNECTIVITY_ACTION dispatches
        // an event with status 0.
        page.postAsyncMessage("network", "listen", null);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(lastScript(activity).contains("e.status=0;"));
    }

    @Test
    public void securitySupportReportsWhatTheDeviceHas() {
        // The answer depends on three device states: the test expects 2 with biometrics, a secure
        // device and a secure keyguard, 6 without the secure keyguard, 5 once the device is not
        // secure either, and 3 when biometrics are also off.
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        ShadowKeyguardManager keyguard = shadowOf(activity.getSystemService(KeyguardManager.class));
        biometrics.setCanAuthenticate(true);
        keyguard.setIsDeviceSecure(true);
        keyguard.setIsKeyguardSecure(true);
        assertEquals("2", page.postSyncMessage("security", "support", null));
        keyguard.setIsKeyguardSecure(false);
        assertEquals("6", page.postSyncMessage("security", "support", null));
        keyguard.setIsDeviceSecure(false);
        assertEquals("5", page.postSyncMessage("security", "support", null));
        biometrics.setCanAuthenticate(false);
        assertEquals("3", page.postSyncMessage("security", "support", null));
    }

    @Test
    public void pluginExecuteRunsTheNamedPluginAndDestroyReleasesIt() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        page.postAsyncMessage("plugin", "execute", "{\"className\":\"com.talsaza.femas.common.plugin.TradePlugin\","
                + "\"action\":\"1001\",\"params\":\"2\",\"callback\":\"cb\"}");
        idle();
        // Executing the plugin leaves a task scheduled 120000 ms, two minutes, ahead on the main
        // looper.
        assertEquals(SystemClock.uptimeMillis() + 120000, looper.getNextScheduledTaskTime().toMillis());
        page.postAsyncMessage("plugin", "destroy", "{\"className\":\"com.talsaza.femas.common.plugin.TradePlugin\"}");
        // destroy releases the plugin together with that task, leaving nothing scheduled.
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());

        // An unknown class name answers the callback with false and a not-found message; unlike
        // the success scripts, this one leaves cb defined.
        page.postAsyncMessage("plugin", "execute", "{\"className\":\"com.talsaza.femas.common.plugin.NoSuchPlugin\",\"callback\":\"cb\"}");
        assertEquals("javascript:(function(){if(typeof cb ==='function'){cb(false,'Plugin: com.talsaza.femas.common.plugin.NoSuchPlugin not found');}})();",
                lastScript(activity));
    }

    @Test
    public void pageRefreshRunsThePullToRefreshLayout() {
        // pageRefreshEnabled makes a RefreshLayout the container's first child, with the WebView
        // inside it.
        HybridActivity refreshing = start("index.html", "{\"pageRefreshEnabled\":true}");
        RefreshLayout layout = (RefreshLayout) ((ViewGroup) refreshing.findViewById(IdRes.pageContainer)).getChildAt(0);
        bridge(refreshing).postAsyncMessage("page", "startRefresh", null);
        // The looper is advanced by time rather than only idled: one second to reach Refreshing,
        // which sends native-page-refresh to the page, and three seconds after stopRefresh to
        // return to None.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(RefreshState.Refreshing, layout.getState());
        assertTrue(lastScript(refreshing).contains("native-page-refresh"));
        bridge(refreshing).postAsyncMessage("page", "stopRefresh", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(RefreshState.None, layout.getState());
    }
}
