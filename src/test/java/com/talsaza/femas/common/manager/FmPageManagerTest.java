/*
 * Checks FmPageManager's launch helpers by reading the intents Robolectric records instead of
 * starting real activities. openH5 from an activity targets FmHybridActivity with uri, params and
 * options extras and no new-task flag. The remote variants, called from the application context,
 * target FmRemoteActivity with FLAG_ACTIVITY_NEW_TASK, which a context that is not an activity
 * needs in order to start one.
 */
package com.talsaza.femas.common.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.talsaza.femas.common.activity.FmHybridActivity;
import com.talsaza.femas.common.activity.FmRemoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FmPageManagerTest {

    @Test
    public void pagesOpenWithTheirExtrasAndRemoteUrlsGetATimestamp() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(FmPageManager.openH5(host, "index.html#/trade", "{\"a\":1}", "{\"title\":\"t\"}"));
        Intent h5 = shadowOf(host).getNextStartedActivity();
        assertEquals(FmHybridActivity.class.getName(), h5.getComponent().getClassName());
        assertEquals("index.html#/trade", h5.getStringExtra("uri"));
        assertEquals("{\"a\":1}", h5.getStringExtra("params"));
        assertEquals("{\"title\":\"t\"}", h5.getStringExtra("options"));
        assertEquals(0, h5.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        Application app = RuntimeEnvironment.getApplication();
        assertTrue(FmPageManager.openRemoteH5(app, "https://m.example/a.html", "{}"));
        Intent remote = shadowOf(app).getNextStartedActivity();
        assertEquals(FmRemoteActivity.class.getName(), remote.getComponent().getClassName());
        // A URL with no query gets ? plus thirteen digits plus .html appended, for example
        // a.html?1234567890123.html.
        assertTrue(remote.getStringExtra("uri").matches("https://m\\.example/a\\.html\\?\\d{13}\\.html"));
        assertTrue((remote.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // With the four-argument form and a URL that already has a query, the uri is passed
        // through unchanged, so nothing follows id=7.
        FmPageManager.openRemoteH5(app, "https://m.example/a.html?id=7", "{}", "{}");
        assertEquals("https://m.example/a.html?id=7", shadowOf(app).getNextStartedActivity().getStringExtra("uri"));
        // The for-result form returns false when it is given the application context rather than
        // an activity.
        assertFalse(FmPageManager.openRemoteH5ForResult(app, "https://m.example/b.html", "{}", 3));
    }
}
