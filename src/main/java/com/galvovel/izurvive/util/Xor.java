/*
 * Static-only holder whose one method passes its first argument straight through; the private
 * constructor keeps it from being instantiated.
 */
package com.galvovel.izurvive.util;

/**
 * Holder of the obfuscated-string helper. There is deliberately no working decoder here: decrypt
 * hands the stored text back unchanged, so the value stays in its stored (encoded) form.
 */
public class Xor {

    private Xor() {
    }

    /**
     * Returns the input as it is; the key is not used.
     */
    public static String decrypt(String encoded, String key) {
        return encoded;
    }
}
