/*
 * Covers three FmWidgetManager helpers: the confirm dialog, notifications and toasts. confirm
 * reports the pressed button to its callback as a Boolean, and the answers are collected in order.
 * showNotification is expected to post each message under its own id and to attach an immutable
 * content intent when an intent is given. toast must return promptly on a worker thread and shows
 * once the main looper runs.
 */
package com.talsaza.femas.common.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.beijinqihuo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FmWidgetManagerTest {

    @Test
    public void confirmShowsTitleAndMessageAndReportsTheChoice() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        FmWidgetManager.confirm(host, "提示", "确认下单?", answers::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("提示", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("确认下单?", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        dialog.findViewById(R.id.positive).performClick();
        // A click both reports the answer and dismisses the dialog.
        assertFalse(dialog.isShowing());

        // A null title is accepted, and the negative button reports false, so answers ends as true
        // then false.
        FmWidgetManager.confirm(host, null, "取消?", answers::add);
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void everyMessageIsPostedAsItsOwnNotification() {
        Context context = RuntimeEnvironment.getApplication();
        FmWidgetManager.showNotification(context, "成交", "cu2409 买入 2 手");
        FmWidgetManager.showNotification(context, "撤单", "cu2409 已撤", new Intent(context, Activity.class).putExtra("msgId", 7));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(manager).size());
        // The expected id is 7, taken from the intent's msgId extra; the first notification, which
        // has no intent, is only counted.
        assertNotNull(shadowOf(manager).getNotification(7).contentIntent);
        assertTrue(shadowOf(shadowOf(manager).getNotification(7).contentIntent).isImmutable());
    }

    @Test
    public void toastFromAWorkerThreadShowsOnTheMainThreadAndReturns() throws InterruptedException {
        Thread worker = new Thread(() -> FmWidgetManager.toast(RuntimeEnvironment.getApplication(), "行情已断开"));
        worker.setDaemon(true);
        worker.start();
        // The join is bounded, so a toast call that blocked the worker fails the isAlive check
        // instead of hanging; as a daemon, such a thread cannot keep the JVM alive.
        worker.join(5000);
        assertFalse(worker.isAlive());
        // The toast appears only after the main looper is idled, which shows the worker posted it
        // there.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("行情已断开", ShadowToast.getTextOfLatestToast());
    }
}
