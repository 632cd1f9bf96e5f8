package com.app.core.util;

import android.util.Base64;

public class Base64Utils {
    public static byte[] decode(String input, int flags) {
        return Base64.decode(input, flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return Base64.decode(input, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }
}
