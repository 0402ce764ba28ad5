/*
 * Reads a byte array through a moving cursor as little-endian 4-byte ints, longs stored as a low
 * int followed by a high int, and strings stored as a 4-byte length followed by that many UTF-8
 * bytes. The static write methods emit the same layout to an OutputStream, so values written with
 * them read back when read in the same order.
 */
package com.almworks.tracklink.codelinks.cache.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class DataInputStream {
  private final byte[] myBytes;
  private int myPosition;
  private static final long LOW32 = 0xffffffffL;


  public DataInputStream(byte[] bytes) {
    this(bytes, 0);
  }

  public DataInputStream(byte[] bytes, int position) {
    myBytes = bytes;
    myPosition = position;
  }

  public int readInt() {
    int i = bytesToInt(myBytes, myPosition);
    myPosition += 4;
    return i;
  }

  public long readLong() {
    long i = readInt();
    // readInt sign-extends, so the low word must be masked first; a low word of 0xFFFFFFFF would
    // otherwise come back as -1 and set all 32 high bits before the high word is merged in.
    i &= LOW32;
    long hi = readInt();
    hi <<= 32;
    i |= hi;
    return i;
  }

  public String readString() {
    int len = readInt();
    try {
      String result = new String(myBytes, myPosition, len, "UTF-8");
      myPosition += len;
      return result;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public int getPosition() {
    return myPosition;
  }

  public boolean atEnd() {
    return myPosition == myBytes.length;
  }

  public static void writeString(OutputStream strm, String str) throws IOException {
    assert str != null;
    if (str == null)
      str = "";
    byte[] bytes = str.getBytes("UTF-8");
    writeInt(strm, bytes.length);
    strm.write(bytes);
  }

  public static void writeInt(OutputStream strm, int i) throws IOException {
    byte[] data = new byte[4];
    intToBytes(i, data);
    strm.write(data);
  }

  public static void writeLong(OutputStream strm, long l) throws IOException {
    int i = (int) (l & LOW32);
    writeInt(strm, i);
    i = (int) ((l >> 32) & LOW32);
    writeInt(strm, i);
  }

  public static void intToBytes(int i, byte[] dst) {
    assert dst.length >= 4;
    // Lowest byte first: 0x01020304 becomes 04 03 02 01, which is the order bytesToInt
    // reassembles.
    dst[0] = (byte) (i & 0xff);
    dst[1] = (byte) ((i >> 8) & 0xff);
    dst[2] = (byte) ((i >> 16) & 0xff);
    dst[3] = (byte) ((i >> 24) & 0xff);
  }

  public static int bytesToInt(byte[] data, int offset) {
    int result = 0;
    result |= data[offset] & 0xff;
    result |= (data[offset + 1] & 0xff) << 8;
    result |= (data[offset + 2] & 0xff) << 16;
    result |= (data[offset + 3] & 0xff) << 24;
    return result;
  }

  public static int bytesToInt(byte[] data) {
    return bytesToInt(data, 0);
  }
}
