/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, or null when the input is
 * null.
 */
package app.socket;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String md5(String str) throws NoSuchAlgorithmException {
        String result = null;
        if (null != str) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // that encoding.
            md5.update(str.getBytes());
            byte[] bytes = md5.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String s = Integer.toHexString(b & 0xFF);
                // A byte such as 0x0A gives "a" and is padded to "0a".
                if (s.length() < 2) {
                    sb.append("0");
                }
                sb.append(s);
            }
            result = sb.toString();
        }
        return result;
    }
}
