/*
 * Hashes the string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits, two per byte. b &
 * 0xff turns each signed byte into 0..255, so -1 prints as "ff".
 */
package com.galneza.push.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtils {
    /**
     * MD5，32位小写
     */
    public static String getMD5Str(String str) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
