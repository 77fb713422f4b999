package com.midera.tqlpencomm.util;

/**
 * Hex text of byte arrays, for logs, packet log lines and parsing.
 */
public class BLEByteUtil {

    /**
     * Upper-case hex digits, bytes parted by a space, e.g. {0x0a, -1} gives "0A FF".
     */
    public static String bytesToHexString(byte[] src) {
        return hex(src, src.length, " ");
    }

    /**
     * Same text as bytesToHexString.
     */
    public static String Bytes2HexString(byte[] src) {
        return bytesToHexString(src);
    }

    /**
     * Bare upper-case hex digits, e.g. {0x0a, -1} gives "0AFF", as Long.parseLong(..., 16) reads
     * them.
     */
    public static String bytesToHexString2(byte[] src) {
        return hex(src, src.length, "");
    }

    /**
     * The first length bytes as a MAC address, e.g. "AA:BB:CC:DD:EE:FF".
     */
    public static String MacBytesToHexString(byte[] src, int length) {
        return hex(src, length, ":");
    }

    // 前 length 个字节的大写十六进制，字节之间以 separator 分隔
    private static String hex(byte[] src, int length, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", src[i] & 0xff));
        }
        return sb.toString();
    }
}
