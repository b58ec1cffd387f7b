/*
 * Converts between 16-bit samples and their byte encodings in either byte order, splits and mixes
 * values, and adds small string, time and thread helpers. The boolean byte-order flag picks which
 * byte is high: true puts the high byte first. bytesToShort and bytesToShorts use the device's
 * native order from isBigEndian. Every other converter takes the order as an argument, so bytes
 * written with one flag must be read back with the same flag.
 */
package com.lanrenor.audio;

import android.os.Looper;

import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ByteUtils {

    /**
     * byte[] to short
     *
     * @param b byte[]
     * @return short
     */
    public static short bytesToShort(byte[] b) {
        // The result depends on the device: the same two bytes decode differently on big-endian
        // and little-endian hardware.
        return bytesToShortEndian(b, isBigEndian());
    }

    /**
     * byte[] to short with byte order specified explicitly
     *
     * @param b byte[]
     * @return short
     */
    public static short bytesToShortEndian(byte[] b, boolean isBigEndian) {
        if (b == null) {
            throw new IllegalArgumentException("byte array is null!");
        }
        // Arrays of 0, 1 or 2 bytes are accepted. An empty array gives 0, and a single byte gives
        // its unsigned value, 0 to 255.
        if (b.length > 2) {
            throw new IllegalArgumentException("byte array size > 2 !");
        }
        short r = 0;
        // Each step shifts the bits read so far up one byte and ORs in the next. Masking with
        // 0x00FF stops a negative byte from sign-extending over the high bits. Big endian reads
        // {0x12, 0x34} as 0x1234; little endian walks backwards and gives 0x3412.
        if (isBigEndian) {
            for (int i = 0; i < b.length; i++) {
                r <<= 8;
                r |= (b[i] & 0x00FF);
            }
        } else {
            for (int i = b.length - 1; i >= 0; i--) {
                r <<= 8;
                r |= (b[i] & 0x00FF);
            }
        }

        return r;
    }

    public static short[] bytesToShorts(byte[] data) {
        // A trailing odd byte is dropped, so 5 bytes yield 2 shorts. A null array throws
        // NullPointerException.
        short shorts[] = new short[data.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            byte[] item = new byte[2];
            for (int j = 0; j < 2; j++) {
                item[j] = data[i * 2 + j];
            }
            // Pairs are decoded in native order, unlike shortsToBytes, which takes the order from
            // its caller.
            shorts[i] = bytesToShort(item);
        }

        return shorts;
    }

    /**
     * Converts all shorts to bytes in the given byte order.
     */
    public static byte[] shortsToBytes(short[] data, boolean isBigEndian) {
        return shortsToBytesCount(data, data.length, isBigEndian);
    }

    /**
     * Converts the first {@code length} shorts to bytes in the given byte order.
     */
    public static byte[] shortsToBytesCount(short[] data, int length, boolean isBigEndian) {
        // A length beyond the array is clamped to its size. A negative length makes the byte array
        // allocation throw NegativeArraySizeException.
        if (length > data.length) {
            length = data.length;
        }
        byte[] bss = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            short s1 = data[i];
            // Each short fills slots 2i and 2i+1, so 0x1234 becomes {0x12, 0x34} big endian and
            // {0x34, 0x12} little endian.
            if (isBigEndian) {
                bss[i * 2 + 1] = (byte) (s1 & 0xff);
                bss[i * 2] = (byte) ((s1 >> 8) & 0xff);
            } else {
                bss[i * 2] = (byte) (s1 & 0xff);
                bss[i * 2 + 1] = (byte) ((s1 >> 8) & 0xff);
            }
        }

        return bss;
    }

    /**
     * check the byte order of system
     *
     * @return true if native byte order is BIG_ENDIAN
     */
    public static boolean isBigEndian() {
        return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    }

    /**
     * short to byte[]
     *
     * @param s short
     */
    public static byte[] shortToBytes(short s, boolean isBigEndian) {
        byte[] b = new byte[2];

        if (isBigEndian) {
            b[1] = (byte) (s & 0xff);
            b[0] = (byte) ((s >> 8) & 0xff);
        } else {
            b[0] = (byte) (s & 0xFF);
            b[1] = (byte) ((s >> 8) & 0xFF);
        }

        return b;
    }

    /**
     * Combines four bytes into a short, shifting each byte to its position
     * for the given byte order.
     */
    public static short combineBytes(byte bt0, byte bt1, byte bt2, byte bt3, boolean isBigEndian) {
        short sVal = 0;

        // Masks stop sign extension; the compound assignment keeps the low 16 bits.
        if (isBigEndian) {
            sVal |= ((bt0 & 0xff) << 24);
            sVal |= ((bt1 & 0xff) << 16);
            sVal |= ((bt2 & 0xff) << 8);
            sVal |= ((bt3 & 0xff) << 0);
        } else {
            sVal |= ((bt0 & 0xff) << 0);
            sVal |= ((bt1 & 0xff) << 8);
            sVal |= ((bt2 & 0xff) << 16);
            sVal |= ((bt3 & 0xff) << 24);
        }

        return sVal;
    }

    public static short[] intToShorts(int value, boolean isBigEndian) {
        short[] ret = new short[2];

        // The int is split into its high and low 16 bits, and each half is cast to short, so
        // halves above 0x7FFF turn negative. For example, 0x12345678 gives {0x1234, 0x5678} big
        // endian and the reverse little endian.
        if (isBigEndian) {
            ret[1] = (short) (value & 0xffff);
            ret[0] = (short) ((value >> 16) & 0xffff);
        } else {
            ret[0] = (short) (value & 0xffff);
            ret[1] = (short) ((value >> 16) & 0xffff);
        }

        return ret;
    }

    public static short bytePairToShort(byte b0, byte b1, boolean isBigEndian) {
        short sVal = 0;

        // b0 is the high byte in big endian and the low byte otherwise, so (0x01, 0x02) gives
        // 0x0102 big endian and 0x0201 little endian.
        if (isBigEndian) {
            sVal |= ((b0 & 0xff) << 8);
            sVal |= (b1 & 0xff);
        } else {
            sVal |= (b0 & 0xff);
            sVal |= ((b1 & 0xff) << 8);
        }

        return sVal;
    }

    /**
     * Averages the two shorts formed by (b0, b1) and (b2, b3).
     */
    public static short averageShort(byte b0, byte b1, byte b2, byte b3, boolean isBigEndian) {
        // Each value is halved before adding, so the sum stays within short range: at most 16383 +
        // 16383. Integer division truncates toward zero, so 100 and -50 give 50 + -25 = 25.
        return (short) (bytePairToShort(b0, b1, isBigEndian) / 2 + bytePairToShort(b2, b3, isBigEndian) / 2);
    }

    public static short weightedShort(byte b0, byte b1, byte b2, byte b3, float w1, float w2,
                                      boolean isBigEndian) {
        // The weighted sum is computed in float and then cast to short. With w1 = w2 = 0.5 it
        // matches averageShort, except that neither term is truncated before adding.
        return (short) (w1 * bytePairToShort(b0, b1, isBigEndian) + w2
                * bytePairToShort(b2, b3, isBigEndian));
    }

    public static byte[] averageBytes(byte b0, byte b1, byte b2, byte b3, boolean isBigEndian) {
        // Decodes both pairs, averages them and re-encodes the result in the same byte order,
        // turning four bytes into two.
        short sVal = averageShort(b0, b1, b2, b3, isBigEndian);

        return shortToBytes(sVal, isBigEndian);
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return str != null && str.length() != 0;
    }

    public static String formatDuration(int second) {
        // Minutes are omitted when zero, and seconds are not zero-padded: 125 gives 2′5″ and 45
        // gives 45″.
        int minute = second / 60;
        second = second % 60;
        String ret = "";
        if (minute != 0)
            ret += String.valueOf(minute) + "′";

        ret += (String.valueOf(second) + "″");
        return ret;
    }


    public static String nowString() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. Times
        // are shown in the default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

        return fmt.format(System.currentTimeMillis());
    }

    public static String formatTime(long millis) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // Takes epoch milliseconds and uses the same pattern as nowString.
        return fmt.format(millis);
    }

    public static boolean isMainThread() {
        // On a thread with no Looper, myLooper() returns null, so the result there is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
