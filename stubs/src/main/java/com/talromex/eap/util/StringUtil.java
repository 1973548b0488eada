package com.talromex.eap.util;

/**
 * Stand-in for the platform's string helpers.
 */
public class StringUtil {

    public static String toString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
