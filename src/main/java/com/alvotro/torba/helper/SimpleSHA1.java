/*
 * Hashes a string with SHA-1 over its ISO-8859-1 bytes and returns the digest as lowercase hex.
 */
package com.alvotro.torba.helper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SimpleSHA1 {

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        // Makes two passes per byte, high nibble first, because the do-while runs for two_halfs 0
        // and 1. Byte 0xAB becomes "ab", and the >>> followed by & 0x0F keeps negative bytes to a
        // 0–15 nibble.
        for (byte aData : data) {
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        byte[] b = text.getBytes("iso-8859-1");
        md.update(b, 0, b.length);

        sha1hash = md.digest();

        return convertToHex(sha1hash);
    }
}
