/*
 * Round-trips values through FmStorageManager's encrypted and plain paths on the application
 * context. The item check reads the raw stored value to show it differs from the clear text, then
 * decrypts it. The file check does the same with encryptSave and read, and shows that decryptRead
 * returns a file written in plain by save unchanged.
 */
package com.talsaza.femas.common.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FmStorageManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void encryptedItemAndFileRoundTrip() {
        FmStorageManager.setEncryptItem(ctx, "token", "秘密-123");
        // getItem returns the raw stored form, with an empty string as the default, and is used
        // here only to show the value is not kept in clear.
        String stored = (String) FmStorageManager.getItem(ctx, "token", "");
        assertNotEquals("秘密-123", stored);
        assertEquals("秘密-123", FmStorageManager.getDecryptItem(ctx, "token"));

        FmStorageManager.encryptSave(ctx, "f", "a\nb");
        assertNotEquals("a\nb", FmStorageManager.read(ctx, "f"));
        assertEquals("a\nb", FmStorageManager.decryptRead(ctx, "f"));
        // a plain file (save) reads back unchanged through decryptRead
        FmStorageManager.save(ctx, "p", "-----BEGIN CERTIFICATE-----\nx\n");
        assertEquals("-----BEGIN CERTIFICATE-----\nx\n", FmStorageManager.decryptRead(ctx, "p"));
    }
}
