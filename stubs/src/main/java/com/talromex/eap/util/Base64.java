package com.talromex.eap.util;

/**
 * Stand-in for the platform's Base64 helper: hands on to the JDK's decoder.
 */
public class Base64 {

    public static byte[] decode(String str) {
        return java.util.Base64.getDecoder().decode(str);
    }
}
