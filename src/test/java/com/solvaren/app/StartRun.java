/*
 * Walks the app's first launch under Robolectric with native graphics, with a local business stub
 * reached through two system properties. The properties are set before MainActivity is built and
 * cleared in finally, so later tests in the same JVM start without them. The splash is set up and
 * time is pumped with StartFlowTest.pump until the consent dialog appears. Its positive button is
 * clicked, and the splash's next started intent is replayed into an FmHybridActivity. Each stage
 * is printed and drawn, and the run ends by listing the request lines the stub recorded.
 */
package com.solvaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.beijinqihuo.android.R;
import com.talsaza.femas.common.activity.FmHybridActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.BusinessServer;

/**
 * The start (not a test; run with {@code mvn -B -q test -Dtest=StartRun}): launches the Application and
 * MainActivity with the business stub running, shows the consent dialog, agrees, reaches the main page,
 * and prints what each screen shows (screenshots in target/start-*.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void start() throws Exception {
        // The stub lives only for this block, and its host and module go into the properties
        // before setup() so they are in place when the activity's lifecycle runs.
        try (BusinessServer server = new BusinessServer()) {
            System.setProperty("femas.businessHost", server.host());
            System.setProperty("femas.businessModule", server.module);
            Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("[splash] " + StartFlowTest.text(splash, R.id.message));
            shot(splash.getWindow().getDecorView(), "splash");

            // Time is pumped through the shared helper so the splash's delayed steps can run
            // before the latest dialog is read.
            StartFlowTest.pump(1600);
            Dialog consent = ShadowDialog.getLatestDialog();
            System.out.println("[consent] " + StartFlowTest.text(consent, R.id.title) + "\n  " + StartFlowTest.text(consent, R.id.header)
                    + "\n  " + StartFlowTest.text(consent, R.id.content) + "\n  [" + StartFlowTest.text(consent, R.id.negative)
                    + "] [" + StartFlowTest.text(consent, R.id.positive) + "]");
            shot(consent.getWindow().getDecorView(), "consent");
            consent.findViewById(R.id.positive).performClick();
            System.out.println("[consent] agreed");

            StartFlowTest.pump(1600);
            // getNextStartedActivity returns null if agreeing started nothing, and the next line
            // would then throw.
            Intent main = shadowOf(splash).getNextStartedActivity();
            System.out.println("[main page] " + main.getComponent().getShortClassName() + " uri=" + main.getStringExtra("uri")
                    + "\n  params=" + main.getStringExtra("params") + "\n  options=" + main.getStringExtra("options"));
            // The recorded intent drives a real FmHybridActivity, so its uri, params and options
            // extras reach the page unchanged.
            FmHybridActivity page = Robolectric.buildActivity(FmHybridActivity.class, main).setup().get();
            StartFlowTest.pump(500);
            // A missing web view prints as null instead of failing, so the run still reaches the
            // screenshot and the stub's request log.
            android.webkit.WebView web = findWebView(page.getWindow().getDecorView());
            System.out.println("[main page] shown, finishing=" + page.isFinishing() + ", web view loads "
                    + (web == null ? null : shadowOf(web).getLastLoadedUrl()));
            shot(page.getWindow().getDecorView(), "main");
            server.requests.forEach(r -> System.out.println("[business stub] " + r.getRequestLine()));
        } finally {
            System.clearProperty("femas.businessHost");
            System.clearProperty("femas.businessModule");
        }
    }

    /**
     * Depth-first search that returns the first WebView in child order; for a view that is not a
     * group, the loop condition fails at once.
     */
    private static android.webkit.WebView findWebView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void shot(View view, String name) {
        try {
            // A view that is not yet laid out reports 0, so the size falls back to 480 by 800,
            // because createBitmap throws on a zero size.
            int w = view.getWidth() > 0 ? view.getWidth() : 480, h = view.getHeight() > 0 ? view.getHeight() : 800;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File("target/start-" + name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot " + file);
        } catch (Throwable e) {
            System.out.println("  (no screenshot: " + e + ")");
        }
    }
}
