/*
 * Encrypts and decrypts strings for local storage with AES in CBC mode, using a key derived from a
 * fixed phrase. encrypt puts a fresh random IV in front of the ciphertext and Base64-encodes the
 * whole, and decrypt splits that same layout apart again. Both methods catch every exception. On
 * failure encrypt yields an empty string and decrypt returns its input, so a value stored without
 * encryption still reads back.
 */
package app.core.support.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地存储内容加解密 (AES, 随机IV前置, Base64)
 */
public final class StringCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Hashes the fixed phrase with SHA-256 and keeps the first 16 of its 32 bytes, which gives an
     * AES-128 key; the key is rebuilt on every call.
     */
    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("hybridx_user_prefs".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    /**
     * 加密, 空内容或失败时返回空串
     */
    public static String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) {
            return "";
        }
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The output is the IV followed by the ciphertext: a 5-byte input pads to 16 cipher
            // bytes, so out holds 32 bytes and encodes to 44 Base64 characters.
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 解密, 不是加密内容时原样返回
     */
    public static String decrypt(String data) {
        if (data == null || data.isEmpty()) {
            return data;
        }
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 decoded bytes are the IV. Input that is shorter than that, is not
            // Base64 or has bad padding throws here or in doFinal, and is returned unchanged.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return data;
        }
    }
}
