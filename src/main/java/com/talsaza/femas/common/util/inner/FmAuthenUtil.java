/*
 * Strips the PEM armour, decodes the key as X.509, and turns any failure, including a null
 * argument or oversized input, into null.
 */
package com.talsaza.femas.common.util.inner;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 加密（PEM 公钥，PKCS1 填充，结果 Base64），失败返回 null
 */
public class FmAuthenUtil {
  public static String encrypt(String plain, String pemPublicKey) {
    try {
      // Removes the BEGIN/END lines and all whitespace so only the Base64 key body is decoded.
      String body = pemPublicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
      PublicKey key = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      // PKCS1 padding caps input at the key size in bytes minus 11, e.g. 245 UTF-8 bytes for a
      // 2048-bit key.
      return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    } catch (Exception e) {
      return null;
    }
  }
}
