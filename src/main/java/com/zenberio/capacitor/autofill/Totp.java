/*
 * Parses a time-based one-time-password secret, given either as bare base32 or as an otpauth URI,
 * and computes codes from it. parse returns null for any input it cannot accept; otherwise the
 * Totp holds the decoded secret and its parameters. code HMACs the current time step and truncates
 * the digest to a decimal code, following the HOTP/TOTP standards.
 */
package com.zenberio.capacitor.autofill;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Totp {
    public final byte[] secret;
    public final String algorithm;
    public final int digits;
    public final int period;

    private Totp(byte[] secret, String algorithm, int digits, int period) {
        this.secret = secret;
        this.algorithm = algorithm;
        this.digits = digits;
        this.period = period;
    }

    /**
     * Bare secrets use SHA1, 6 digits and 30 seconds. A URI needs host totp, an algorithm of SHA1,
     * SHA256 or SHA512, 6–8 digits and a period of 1–300. Secrets under 10 bytes are rejected, and
     * 16 base32 characters give exactly 10 bytes.
     */
    public static Totp parse(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        String lower = value.toLowerCase(Locale.ROOT);
        String algorithm = "SHA1";
        int digits = 6;
        int period = 30;
        if (lower.startsWith("otpauth:")) {
            Query query;
            // A malformed percent escape makes the URI unreadable, so it is rejected like any other.
            try { query = Query.of(value); } catch (IllegalArgumentException error) { return null; }
            if (!"totp".equalsIgnoreCase(query.host)) return null;
            value = query.get("secret", "");
            algorithm = query.get("algorithm", "SHA1").toUpperCase(Locale.ROOT);
            if (!algorithm.equals("SHA1") && !algorithm.equals("SHA256") && !algorithm.equals("SHA512")) return null;
            try {
                digits = Integer.parseInt(query.get("digits", "6"));
                period = Integer.parseInt(query.get("period", "30"));
                if (digits < 6 || digits > 8 || period < 1 || period > 300) return null;
            } catch (NumberFormatException error) { return null; }
        }
        byte[] secret = base32(value);
        return secret == null || secret.length < 10
            ? null
            : new Totp(secret, algorithm, digits, period);
    }

    /**
     * Whitespace, '=' and '-' are dropped and any other character outside the alphabet returns
     * null. Each character adds 5 bits and a byte is written whenever 8 are pending, so leftover
     * bits are dropped. Bits shifted out of the int don't matter because each byte reads only the
     * lowest bits.
     */
    static byte[] base32(String value) {
        String text = value.toUpperCase(Locale.ROOT).replaceAll("[\\s=-]", "");
        if (text.isEmpty()) return null;
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteBuffer out = ByteBuffer.allocate((text.length() * 5 / 8) + 1);
        int bits = 0;
        int buffer = 0;
        for (char item : text.toCharArray()) {
            int index = alphabet.indexOf(item);
            if (index < 0) return null;
            buffer = (buffer << 5) | index;
            bits += 5;
            if (bits >= 8) { bits -= 8; out.put((byte) ((buffer >> bits) & 0xff)); }
        }
        byte[] bytes = new byte[out.position()];
        ((Buffer) out).flip();
        out.get(bytes);
        return bytes;
    }

    /**
     * now is in milliseconds. With period 30, now = 59000 gives step 1, which is hashed as an
     * 8-byte big-endian value.
     */
    public String code(long now) {
        try {
            long step = (now / 1000) / period;
            Mac mac = Mac.getInstance("Hmac" + algorithm);
            mac.init(new SecretKeySpec(secret, "Hmac" + algorithm));
            byte[] digest = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            // The offset is at most 15, so offset + 3 stays inside even the 20-byte SHA1 digest.
            int offset = digest[digest.length - 1] & 0x0f;
            // Masking the top bit keeps binary non-negative, so the remainder below is never
            // negative.
            int binary = ((digest[offset] & 0x7f) << 24)
                | ((digest[offset + 1] & 0xff) << 16)
                | ((digest[offset + 2] & 0xff) << 8)
                | (digest[offset + 3] & 0xff);
            int modulo = (int) Math.pow(10, digits);
            String text = String.valueOf(binary % modulo);
            StringBuilder padded = new StringBuilder();
            // Left-pads to the digit count, so a remainder of 42 with 6 digits becomes "000042".
            for (int i = text.length(); i < digits; i++) padded.append('0');
            return padded.append(text).toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static final class Query {
        final String host;
        final Map<String, String> values = new HashMap<>();
        private Query(String host) { this.host = host; }
        static Query of(String uri) {
            String withoutScheme = uri.substring(uri.indexOf(':') + 1);
            if (withoutScheme.startsWith("//")) withoutScheme = withoutScheme.substring(2);
            int slash = withoutScheme.indexOf('/');
            int question = withoutScheme.indexOf('?');
            String host = withoutScheme.substring(
                0,
                slash >= 0 ? slash : question >= 0 ? question : withoutScheme.length()
            );
            Query query = new Query(host);
            if (question < 0) return query;
            for (String pair : withoutScheme.substring(question + 1).split("&")) {
                int equals = pair.indexOf('=');
                String rawName = equals >= 0 ? pair.substring(0, equals) : pair;
                String rawValue = equals >= 0 ? pair.substring(equals + 1) : "";
                try {
                    query.values.putIfAbsent(
                        URLDecoder.decode(rawName, "UTF-8").toLowerCase(Locale.ROOT),
                        URLDecoder.decode(rawValue, "UTF-8")
                    );
                } catch (UnsupportedEncodingException ignored) {}
            }
            return query;
        }
        String get(String name, String fallback) {
            String value = values.get(name);
            return value == null ? fallback : value;
        }
    }
}
