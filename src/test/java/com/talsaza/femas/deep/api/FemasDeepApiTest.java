/*
 * Robolectric tests of FemasDeepApi.getDeepInfo, which answers an IFmDeepListener with a success
 * flag, a message and a DeepSupervise. With phone, network and location permissions granted, each
 * of four codes maps to a collector type with non-empty collect info. The CTP and native outputs
 * are decoded from Base64 and checked for shape. Without location permission the call fails at
 * once.
 */
package com.talsaza.femas.deep.api;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.deep.bean.DeepSupervise;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FemasDeepApiTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Activity activity = Robolectric.setupActivity(Activity.class);
  private final FemasDeepApi api = FemasDeepApi.getInstance(app);

  /**
   * Collects for one code and returns the DeepSupervise, failing the test if no answer arrives or
   * the flag is false.
   */
  private DeepSupervise collect(String code) throws InterruptedException {
    AtomicReference<Object[]> result = new AtomicReference<>();
    IFmDeepListener listener = (ok, msg, supervise) -> result.set(new Object[]{ok, msg, supervise});
    api.getDeepInfo(activity, code, listener);
    // the native collector waits up to 2 s for a location fix, the CTP one runs in an AsyncTask
    for (int i = 0; i < 300 && result.get() == null; i++) {
      // Each round moves the looper 10 ms and sleeps 10 ms, so 300 rounds cover about 3 s on each
      // clock, past the 2 s location wait.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
    assertNotNull(code, result.get());
    // The failure message joins the code and the listener's message.
    assertEquals(code + " " + result.get()[1], true, result.get()[0]);
    return (DeepSupervise) result.get()[2];
  }

  @Test
  public void eachCollectorAnswersWithPermissionsGranted() throws Exception {
    shadowOf(app).grantPermissions(READ_PHONE_NUMBERS, READ_PHONE_STATE, ACCESS_NETWORK_STATE,
        ACCESS_WIFI_STATE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    assertEquals(FemasDeepApi.HAS_ALL_PERMISSIONS, api.checkPermissions(activity));
    // Maps each code to the expected JSON "type": "ctp" stays "ctp", "432" gives "apex", "111"
    // gives "femas", and "ufx" stays "ufx".
    String[][] cases = {{"ctp", "ctp"}, {"432", "apex"}, {"111", "femas"}, {"ufx", "ufx"}};
    for (String[] c : cases) {
      DeepSupervise supervise = collect(c[0]);
      assertTrue(FmGsonUtil.toJson(supervise).contains("\"type\":\"" + c[1] + "\""));
      assertTrue(c[0], supervise.getCollectInfo().length() > 0);
    }
    // CTP: the 265-byte frame (version 1, date, framed "5@…" payload, checksum, 0x50 tail)
    byte[] frame = Base64.decode(collect("ctp").getCollectInfo(), Base64.NO_WRAP);
    // The frame comes from a fresh CTP collection, not from the loop's one.
    assertEquals(265, frame.length);
    assertEquals(1, frame[0]);
    assertEquals('5', frame[10]);
    assertEquals(0x50, frame[264]);
    // native: the LocalSysInfo record, flag first
    String record = new String(Base64.decode(collect("111").getCollectInfo(), Base64.NO_WRAP));
    // The record must start with flag 0 or 3, then '@', four digits and a dash.
    assertTrue(record, record.matches("[03]@\\d{4}-.*"));
  }

  @Test
  public void refusedWithoutPermissions() {
    // Only the phone permissions are granted, so location is missing.
    shadowOf(app).grantPermissions(READ_PHONE_NUMBERS, READ_PHONE_STATE);
    assertEquals(FemasDeepApi.NO_LOCATION_PERMISSIONS, api.checkPermissions(activity));
    AtomicReference<Object[]> result = new AtomicReference<>();
    api.getDeepInfo(activity, "ctp", (ok, msg, supervise) -> result.set(new Object[]{ok, msg, supervise}));
    // Read straight after the call with no looper idle, so the refusal is delivered synchronously
    // inside getDeepInfo.
    assertEquals(false, result.get()[0]);
    assertEquals("noPermissions", result.get()[1]);
    assertNull(result.get()[2]);
  }
}
