package com.norrelio.util;

import java.security.MessageDigest;

public final class Hash {
    private Hash() {
    }

    /**
     * Upper-case hex of the MD5 of the UTF-8 text, each byte without a leading zero, the form
     * adapi/manager/AuthenticationService compares stored passwords with and USBService gives file
     * ids. Null on any failure.
     */
    public static String md5(final String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            final StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Integer.toHexString(0xff & b));
            }
            return sb.toString().toUpperCase();
        } catch (Exception e) {
            return null;
        }
    }
}
