/*
 * Builds a 20-character password from SecureRandom that always holds at least one lowercase
 * letter, one uppercase letter, one digit and one symbol. The first four positions are drawn from
 * those classes and the rest from their union.
 */
package com.zenberio.capacitor.autofill;

import java.security.SecureRandom;

public final class SystemPasswordGenerator {
    private SystemPasswordGenerator() {}

    public static String generate() {
        String lower = "abcdefghijklmnopqrstuvwxyz";
        String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String digits = "0123456789";
        String symbols = "!@#$%&*";
        String all = String.join("", lower, upper, digits, symbols);
        SecureRandom rng = new SecureRandom();
        char[] chars = new char[20];
        String[] required = {lower, upper, digits, symbols};
        for (int i = 0; i < chars.length; i++) {
            String alphabet = i < required.length ? required[i] : all;
            chars[i] = alphabet.charAt(rng.nextInt(alphabet.length()));
        }
        // A Fisher–Yates shuffle moves the four guaranteed characters away from fixed positions.
        for (int i = chars.length - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            char tmp = chars[i]; chars[i] = chars[j]; chars[j] = tmp;
        }
        return new String(chars);
    }
}
