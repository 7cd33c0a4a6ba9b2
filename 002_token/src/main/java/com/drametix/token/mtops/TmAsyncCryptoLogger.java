/*
 * Prints thread-tagged messages to standard output, always through log and only while the _debug
 * flag is set through debug; getKey shortens key and HMAC objects for these messages.
 */
package com.drametix.token.mtops;

import com.ingrian.security.nae.HmacSHA256;
import com.ingrian.security.nae.NAESecretKey;

public class TmAsyncCryptoLogger {
    public static boolean _debug = false;

    private static String fromAt(String s) {
        int atLocation = s.indexOf('@');
        if (atLocation == -1) return s;
        return s.substring(atLocation);
    }

    public static String getKey(NAESecretKey key) {
        if (key == null) return "null";
        return fromAt(key.toString());
    }

    public static String getKey(HmacSHA256 mac) {
        if (mac == null) return "null";
        return fromAt(mac.toString());
    }

    public static void setDebug(boolean v) {
        _debug = v;
    }

    public static void log(String s) {
        System.out.println("[" + Thread.currentThread().getName() + "]: " + s);
    }

    public static void debug(String s) {
        if (_debug) {
            System.out.println("[" + Thread.currentThread().getName() + "]: " + s);
        }
    }
}
