/*
 * Checks the consent gate in FmExportedActivity through a subclass that only records whether
 * doOnCreate ran. The gate is the hasShowRule flag in FmStorageManager's shared preferences. While
 * the flag is unset, the page finishes and hands its extras to MainActivity; once it is true,
 * creation goes on. Only create() is driven, which is enough for either outcome.
 */
package com.talsaza.femas.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.solvaren.app.MainActivity;
import com.talsaza.femas.common.manager.FmStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FmExportedActivityTest {

    /**
     * Public and static, so Robolectric can instantiate it reflectively as an activity.
     */
    public static class Exported extends FmExportedActivity {
        boolean created;

        @Override
        protected void doOnCreate(Bundle savedInstanceState) {
            created = true;
        }
    }

    @Test
    public void notAgreedRelaunchesTheSplashWithThePageElseRunsDoOnCreate() {
        Application app = RuntimeEnvironment.getApplication();
        // The same link intent is used for both launches, so the only difference between them is
        // the stored flag.
        Intent link = new Intent(app, Exported.class).putExtra("uri", "index.html#/trade")
                .putExtra("params", "{\"a\":1}").putExtra("options", "{\"title\":\"t\"}");
        Exported page = Robolectric.buildActivity(Exported.class, link).create().get();
        assertFalse(page.created);
        assertTrue(page.isFinishing());
        Intent splash = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("index.html#/trade", splash.getStringExtra("uri"));
        assertEquals("{\"a\":1}", splash.getStringExtra("params"));
        assertEquals("{\"title\":\"t\"}", splash.getStringExtra("options"));
        // CLEAR_TASK clears the existing task when the splash starts, so the finished page does
        // not stay underneath it.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // apply() updates the in-memory preferences at once, so the second create sees the flag
        // without waiting for the disk write.
        FmStorageManager.getFmSharedPreferences(app).edit().putBoolean("hasShowRule", true).apply();
        page = Robolectric.buildActivity(Exported.class, link).create().get();
        assertTrue(page.created);
        assertFalse(page.isFinishing());
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
