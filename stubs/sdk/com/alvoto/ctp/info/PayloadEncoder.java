package com.alvoto.ctp.info;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Stand-in for the collection vendor's payload encoder (not served). It holds no key and encrypts
 * nothing: encodeString frames the text as [2-byte length][UTF-8 bytes], and addChecksum writes a
 * 2-byte CRC right after that frame, so the whole stays within the 256 bytes DeviceInfoManager
 * keeps for it from offset 8.
 */
public final class PayloadEncoder {
  private static final int OFFSET = 8;
  private static final int MAX = 256;

  /** The framed text, or null for an unknown mode or text too long for the frame. */
  public static byte[] encodeString(String text, int mode) {
    byte[] data = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    if (data == null || mode != 1 || data.length + 4 > MAX) {
      return null;
    }
    byte[] frame = new byte[data.length + 2];
    frame[0] = (byte) (data.length >> 8);
    frame[1] = (byte) data.length;
    System.arraycopy(data, 0, frame, 2, data.length);
    return frame;
  }

  /** Writes the CRC of bytes 0..end of the frame after it and returns it; -1 if there is no room. */
  public static int addChecksum(byte[] buffer) {
    if (buffer == null || buffer.length < OFFSET + 2) {
      return -1;
    }
    int end = OFFSET + 2 + ((buffer[OFFSET] & 0xFF) << 8 | (buffer[OFFSET + 1] & 0xFF));
    if (end + 2 > OFFSET + MAX || end + 2 > buffer.length) {
      return -1;
    }
    CRC32 crc = new CRC32();
    crc.update(buffer, 0, end);
    int sum = (int) (crc.getValue() & 0xFFFF);
    buffer[end] = (byte) (sum >> 8);
    buffer[end + 1] = (byte) sum;
    return sum;
  }
}
