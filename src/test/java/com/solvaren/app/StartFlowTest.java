/*
 * Runs the app's start screen, MainActivity, under Robolectric from launch to the hybrid main page
 * across its branches. The branches are the privacy dialog on first start (agree, decline and
 * link), no dialog on later starts, the root warning, link config fetched from a server, a stored
 * ad, an open-account deep link, the user guide, and downloading certificates that pin hosts. Time
 * advances through pump, which steps the main looper in 100 ms slices and sleeps briefly for real
 * so background threads can post their results. mainPage asserts that the splash started
 * FmHybridActivity and is finishing, small MainActivity subclasses override one hook each to steer
 * a branch, and forgetEarlierTests clears static state before each test.
 */
package com.solvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.beijinqihuo.android.R;
import com.talsaza.femas.common.activity.FmHybridActivity;
import com.talsaza.femas.common.activity.FmRemoteActivity;
import com.talsaza.femas.common.activity.FmUserGuideActivity;
import com.talsaza.femas.common.interfaces.IFemasInitListener;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmSSLUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.dialog.PolicyDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.syvarel.hybridx.ActivityStack;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import stubs.BusinessServer;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** runs the main looper in steps, letting background threads (OkHttp, Glide) deliver */
    static void pump(long millis) {
        // For example, pump(1600) runs 16 slices, giving 1.6 s of looper time and about 160 ms of
        // real sleep; any positive value below 100 still runs one slice, and 0 runs none.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                // The real sleep gives worker threads time to post their results to the main
                // looper before the next slice runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Object host, int id) {
        // Only a Dialog or an Activity works as the host, and the id must name a TextView;
        // anything else fails a cast.
        View v = host instanceof Dialog ? ((Dialog) host).findViewById(id) : ((Activity) host).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    @Before
    public void forgetEarlierTests() {
        // the clock restarts with each test: forget the last tap time and the activities kept by HybridX
        ReflectionHelpers.setStaticField(FmSystemInfoUtil.class, "lastOperateTime", -1L);
        // Pops until empty, so an activity left over from one test cannot count as running in the
        // next.
        while (ActivityStack.getInstance().size() > 0) {
            ActivityStack.getInstance().pop();
        }
    }

    private SharedPreferences prefs() {
        return FmStorageManager.getFmSharedPreferences(app);
    }

    private MainActivity start(Class<? extends MainActivity> cls) {
        // setup runs the activity through create, start and resume, and the 1.6 s that follow let
        // the start flow reach its first dialog or its next page.
        MainActivity splash = Robolectric.buildActivity(cls).setup().get();
        pump(1600);
        return splash;
    }

    private static Intent mainPage(Activity splash) throws Exception {
        // Another 1.6 s gives the flow time to start the next activity after the user's choice.
        pump(1600);
        // Takes the earliest started intent not yet read; if the splash started nothing, the next
        // line fails with a NullPointerException.
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(FmHybridActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return main;
    }

    @Test
    public void firstStartAgreeOpensMainPageWithVersionParams() throws Exception {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        pump(1600);
        MainActivity splash = launch.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PolicyDialog && dialog.isShowing());
        assertTrue(text(dialog, R.id.content).contains("《隐私政策》"));
        // The positive button agrees to the policy.
        dialog.findViewById(R.id.positive).performClick();
        assertTrue(PolicyDialog.checkPolicyRule(app));

        Intent main = mainPage(splash);
        assertEquals("index.html", main.getStringExtra("uri"));
        assertTrue(main.getBooleanExtra("$IS_FEMAS_MAIN_PAGE", false));
        JSONObject params = new JSONObject(main.getStringExtra("params"));
        assertEquals("1.0", params.getString("currentVersion"));
        assertEquals(app.getString(R.string.release_time), params.getString("currentReleaseTime"));
        // True because no earlier version was stored in this test's fresh preferences.
        assertTrue(params.getBoolean("isFirstInstall"));
        assertEquals("hidden", new JSONObject(main.getStringExtra("options")).getString("topBarVisibility"));
        // The same params string is also saved under "femas_version_info".
        assertEquals(main.getStringExtra("params"), FmStorageManager.read(app, "femas_version_info"));

        // the agreement reached the Application's init: HybridX now tracks the main page
        ActivityController<FmHybridActivity> page = Robolectric.buildActivity(FmHybridActivity.class, main).setup();
        launch.pause().stop();
        assertTrue(FmSystemInfoUtil.isAppAlreadyRunning(app));
        // the home button: the app goes to the background, and the user is warned
        page.pause().stop();
        // The toast text is compared word for word.
        assertEquals("APP已切换到后台运行，请注意您的账户安全", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declineKillsTheApp() {
        start(MainActivity.class);
        // The negative button declines the policy.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(PolicyDialog.checkPolicyRule(app));
    }

    @Test
    public void secondStartShowsNoDialog() throws Exception {
        // A stored hasShowRule of true marks the policy as already accepted, as after an earlier
        // start.
        prefs().edit().putBoolean("hasShowRule", true).apply();
        MainActivity splash = start(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        mainPage(splash);
    }

    @Test
    public void policyLinkOpensRemotePage() throws Exception {
        MainActivity splash = start(MainActivity.class);
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        Spanned text = (Spanned) content.getText();
        // One character past the opening bracket lies inside the link span, so the query below
        // finds the span for that title.
        int at = text.toString().indexOf("《隐私政策》") + 1;
        // Calls the span's onClick directly, as a tap on the link would.
        text.getSpans(at, at, ClickableSpan.class)[0].onClick(content);
        Intent remote = shadowOf(splash).getNextStartedActivity();
        assertEquals(FmRemoteActivity.class.getName(), remote.getComponent().getClassName());
        // The URL must end in "?", one or more digits and ".html"; the regex accepts any digits
        // there.
        assertTrue(remote.getStringExtra("uri").matches("https://www\\.trading\\.example:9090/policy/private\\.html\\?\\d+\\.html"));
        assertEquals("隐私政策", new JSONObject(remote.getStringExtra("options")).getString("title"));
    }

    public static class NoWindowImageMainActivity extends MainActivity {
        @Override
        protected boolean isShowWindowImage() {
            return false;
        }
    }

    @Test
    public void windowImageShowsUnlessTheSubclassTurnsItOff() {
        // The visibility is read right after setup, with no pump in between.
        assertEquals(View.VISIBLE, Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.windowImage).getVisibility());
        assertEquals(View.GONE, Robolectric.buildActivity(NoWindowImageMainActivity.class).setup().get().findViewById(R.id.windowImage).getVisibility());
    }

    @Test
    public void rootedDeviceIsWarnedOnceThenStartContinues() throws Exception {
        // The "test-keys" tag is what makes the start flow treat the device as rooted in this
        // test.
        ShadowBuild.setTags("release-keys,test-keys");
        prefs().edit().putBoolean("hasShowRule", true).apply();
        MainActivity splash = start(MainActivity.class);
        Dialog risk = ShadowDialog.getLatestDialog();
        assertEquals("风险提示", text(risk, R.id.title));
        assertTrue(text(risk, R.id.content).contains("root"));
        // Confirming continues the start and records that the tip was read under isReadRootTips.
        risk.findViewById(R.id.positive).performClick();
        mainPage(splash);
        assertTrue(prefs().getBoolean("isReadRootTips", false));
    }

    public static class LinkedMainActivity extends MainActivity {
        /**
         * The field is static so the test can set it before Robolectric builds the activity.
         */
        static String linkConfigUrl;

        @Override
        protected void requestMarketUrl(String params, IFemasInitListener listener) {
            // The params argument is ignored, and the request goes to the stub server's link
            // config URL instead.
            super.requestMarketUrl(linkConfigUrl, listener);
        }
    }

    @Test
    public void linkConfigFromTheServerReachesVersionParams() throws Exception {
        try (BusinessServer server = new BusinessServer()) {
            // The stub serves these config URLs and link entries to the app.
            server.configUrls.add("https://cfg.example/a.json");
            server.links.add(Map.of("ip_push", "ws://127.0.0.1:9/push", "ip_query", "q1", "ip_detail", "d1", "ip_warn", "w1"));
            LinkedMainActivity.linkConfigUrl = server.linkConfigUrl();
            prefs().edit().putBoolean("hasShowRule", true).apply();
            JSONObject params = new JSONObject(mainPage(start(LinkedMainActivity.class)).getStringExtra("params"));
            assertEquals("ws://127.0.0.1:9/push", params.getString("ip_push"));
            assertEquals("w1", params.getString("ip_warn"));
            // The config URL comes back as the first element of the ip_config array.
            assertEquals("https://cfg.example/a.json", params.getJSONArray("ip_config").getString(0));
            assertEquals("GET", server.requests.get(0).getMethod());
        }
    }

    @Test
    public void storedAdIsShownAndSkipped() throws Exception {
        try (BusinessServer server = new BusinessServer()) {
            // Stores an ad as if left by an earlier run: the same app version "1.0", a picture URL
            // on the stub and a duration of 5.
            prefs().edit().putBoolean("hasShowRule", true).putString("femas_app_version", "1.0")
                    .putString("femasAdUrl", server.imageUrl("ad.png")).putInt("femasAdDuration", 5).apply();
            MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
            View ad = splash.findViewById(R.id.adContainer);
            // The loop runs at most 150 rounds of 100 ms looper time plus about 60 ms of real
            // sleep each, and stops as soon as the ad shows.
            for (int i = 0; i < 150 && ad.getVisibility() != View.VISIBLE; i++) {
                pump(100);
                Thread.sleep(50); // the picture comes over loopback and is decoded on Glide's threads
            }
            assertEquals(View.VISIBLE, ad.getVisibility());
            // The countdown still reads the stored duration of 5.
            assertEquals("5", text(splash, R.id.countdown));
            // Tapping the countdown skips the ad and starts the main page without further pumping.
            splash.findViewById(R.id.countdown).performClick();
            assertEquals(FmHybridActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void openAccountLinkStartsTheOpenActivityIntent() throws Exception {
        prefs().edit().putBoolean("hasShowRule", true).apply();
        // The deep link carries "openAccount" and the broker id 8012 after the ampersand.
        Intent link = new Intent(app, MainActivity.class).putExtra("uri", "openAccount&8012");
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        pump(1600);
        // The open-account page is started for a result, not by a plain start.
        ShadowActivity.IntentForResult open = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("com.talsaza.femas.open.action.OPEN_ACTIVITY", open.intent.getAction());
        // The intent's category is the app's package name.
        assertTrue(open.intent.hasCategory(app.getPackageName()));
        assertEquals("8012", new JSONObject(open.intent.getStringExtra("params")).getString("brokerId"));
        assertEquals(2333, open.requestCode);
        // The splash stays open while it waits for the result.
        assertFalse(splash.isFinishing());
        // A cancelled result from the open-account page still ends the splash.
        shadowOf(splash).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
    }

    public static class GuidedMainActivity extends MainActivity {
        @Override
        protected void launchUserGuidePage(int[] imgResIds) {
            // Three drawables from the app replace the images the base class passes, so the guide
            // has exactly 3 pages.
            super.launchUserGuidePage(new int[]{R.drawable.media_checked, R.drawable.media_unchecked, R.drawable.fm_progress_drawable});
        }
    }

    @Test
    public void userGuidePagesToTheEndThenTheMainPageOpens() throws Exception {
        prefs().edit().putBoolean("hasShowRule", true).apply();
        MainActivity splash = start(GuidedMainActivity.class);
        ShadowActivity.IntentForResult open = shadowOf(splash).getNextStartedActivityForResult();
        // The guide is started with request code 1.
        assertEquals(1, open.requestCode);
        FmUserGuideActivity guide = Robolectric.buildActivity(FmUserGuideActivity.class, open.intent).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_pager);
        View done = guide.findViewById(R.id.guide_button);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumps to the last page without animation, where the button stays hidden.
        pager.setCurrentItem(2, false);
        assertEquals(View.GONE, done.getVisibility());
        // Back moves one page back instead of leaving the guide, and on the second-to-last page
        // the button shows.
        guide.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, done.getVisibility());
        pager.setCurrentItem(2, false);
        ((ViewGroup) pager).getChildAt(2).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        // The guide's result is fed to the splash by hand, because the two activities are built
        // separately here.
        shadowOf(splash).receiveResult(open.intent, Activity.RESULT_OK, null);
        mainPage(splash);
    }

    public static class SslMainActivity extends MainActivity {
        @Override
        protected boolean isCheckSSLCertificate() {
            return true;
        }
    }

    private static MockWebServer tls(HeldCertificate served, X509Certificate... chain) throws Exception {
        MockWebServer web = new MockWebServer();
        // The server presents the given certificate along with the chain passed in; false turns
        // off proxy tunnelling.
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(served, chain).build().sslSocketFactory(), false);
        // A single empty response is queued, enough for one checked connection.
        web.enqueue(new MockResponse());
        web.start();
        return web;
    }

    @Test
    public void certificatesFromTheServerAreStoredAndPinTheirHosts() throws Exception {
        // This CA signs three certificates: leaf for localhost, stored and served with the CA;
        // unpinned for localhost, served without the CA; and misnamed for another host, served
        // with the CA.
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("ca").build();
        HeldCertificate leaf = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(ca).build();
        HeldCertificate unpinned = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(ca).build();
        HeldCertificate misnamed = new HeldCertificate.Builder().addSubjectAlternativeName("other.example").signedBy(ca).build();
        try (BusinessServer server = new BusinessServer(); MockWebServer pinned = tls(leaf, ca.certificate());
             MockWebServer other = tls(unpinned); MockWebServer wrongHost = tls(misnamed, ca.certificate())) {
            // The stub hands out the CA and leaf PEMs for the host "localhost".
            server.certificates.put("localhost", ca.certificatePem() + leaf.certificatePem());
            // These properties point the app's business requests at the stub, and the finally
            // block clears them so later tests are unaffected.
            System.setProperty("femas.businessHost", server.host());
            System.setProperty("femas.businessModule", server.module);
            MainActivity splash = start(SslMainActivity.class);
            // hasShowRule is not preset here, so the policy dialog must be agreed to first.
            ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
            mainPage(splash);
            // The first getCertificate request sends "version=-1" because no certificate list is
            // stored yet.
            assertEquals("version=-1", server.requests.stream().filter(r -> r.getPath().endsWith("getCertificate"))
                    .findFirst().get().getBody().readUtf8());
            // The stored list is the served PEMs followed by a trailing newline.
            assertEquals(ca.certificatePem() + leaf.certificatePem() + "\n", FmStorageManager.read(app, "fm_ssl_certificate_list"));
            assertTrue(FmSSLUtil.isUrlSSLCheck(app, "https://localhost:1/a"));
            // Only hosts that have stored certificates are marked for checking; the public host is
            // not, and checkCA passes for it.
            assertFalse(FmSSLUtil.isUrlSSLCheck(app, "https://www.trading.example/"));
            assertTrue(FmSSLUtil.checkCA(app, "https://www.trading.example/"));
            assertTrue(FmSSLUtil.checkCA(app, "https://localhost:" + pinned.getPort() + "/"));
            // The same host fails when its server's chain lacks the stored CA.
            assertFalse(FmSSLUtil.checkCA(app, "https://localhost:" + other.getPort() + "/"));
            // a trusted chain issued to another host fails the check too
            assertFalse(FmSSLUtil.checkCA(app, "https://localhost:" + wrongHost.getPort() + "/"));
        } finally {
            System.clearProperty("femas.businessHost");
            System.clearProperty("femas.businessModule");
            // Clears the cached static socket factory so later tests build their own.
            ReflectionHelpers.setStaticField(FmSSLUtil.class, "sslFactory", null);
        }
    }
}
