package cn.com.ixvolio.sdfapi;

import java.math.BigInteger;

/**
 * 字节数组转换工具
 */
public class DCUtil {

    /**
     * Copies count bytes of src starting at begin.
     */
    public static byte[] byteSub(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    /**
     * Returns first followed by second.
     */
    public static byte[] addBytes(byte[] first, byte[] second) {
        byte[] bs = new byte[first.length + second.length];
        System.arraycopy(first, 0, bs, 0, first.length);
        System.arraycopy(second, 0, bs, first.length, second.length);
        return bs;
    }

    /**
     * Upper-case hex text, two characters a byte.
     */
    public static String bytes2HexStr(byte[] src) {
        if (src == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(src.length * 2);
        for (byte b : src) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Reads hex text of either case; white space around it is ignored.
     */
    public static byte[] hexStr2Bytes(String hex) {
        String s = hex.trim();
        byte[] bs = new byte[s.length() / 2];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bs;
    }

    /**
     * Big-endian: the first byte is the most significant.
     */
    public static long bytesToLong(byte[] src) {
        long value = 0;
        for (byte b : src) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Decimal text of the unsigned big-endian number that starts at offset.
     */
    public static String bytesToString(byte[] src, int offset) {
        return new BigInteger(1, byteSub(src, offset, src.length - offset)).toString();
    }

    /**
     * Two-byte big-endian length, as DER writes it after 0x82.
     */
    public static byte[] intToHexBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
