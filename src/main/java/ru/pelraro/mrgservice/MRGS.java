/*
 * Static helpers: the Unix time in seconds, an MD5 hex digest, a repeating-key XOR that is its own
 * inverse, and a URL form encoder for nested parameter maps. formatForHTTP and append call each
 * other, carrying the bracketed key prefix down each level. The class holds no state and, with its
 * private constructor, cannot be instantiated.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public final class MRGS {

    /** Seconds since 1970. */
    public static long timeUnix() {
        // Integer division truncates, so 1999 ms gives 1.
        return System.currentTimeMillis() / 1000L;
    }

    /** Lower-case hex MD5 of the string's UTF-8 bytes. */
    @NonNull
    public static String md5(@NonNull String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff widens the signed byte to 0..255, so the byte -1 prints as "ff" and not
                // as a sign-extended value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE implementation must provide MD5, so reaching this branch means a
            // broken platform.
            throw new IllegalStateException(e);
        }
    }

    /** Encodes data with the key (each byte XOR the key's byte at the same place, key repeated). */
    @NonNull
    public static byte[] encode(@NonNull byte[] data, @NonNull byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats by index: with a 3-byte key, data byte 4 uses key byte 1. An empty
            // key throws ArithmeticException from the modulo.
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    /** Undoes encode with the same key. */
    @NonNull
    public static byte[] decode(@NonNull byte[] data, @NonNull byte[] key) {
        // XOR with the same key twice gives back the data, so decoding is the same operation as
        // encoding.
        return encode(data, key);
    }

    /**
     * URL-encoded form of the params, keys sorted: "a=1&b=2". Nested maps become prefix[key]=value
     * and lists prefix[]=value; a null value gives "key=".
     */
    @NonNull
    public static String formatForHTTP(@NonNull Map<String, ?> params, @Nullable String prefix) {
        StringBuilder out = new StringBuilder();
        // Copying into a TreeMap sorts the keys, so the output does not depend on the map's own
        // order; a null key throws here.
        for (Map.Entry<String, ?> entry : new TreeMap<>(params).entrySet()) {
            String key = prefix == null ? entry.getKey() : prefix + "[" + entry.getKey() + "]";
            append(out, key, entry.getValue());
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static void append(StringBuilder out, String key, Object value) {
        if (value instanceof Map) {
            // Example: {"u": {"id": 5}} gives u[id]=5, which urlEncode writes as u%5Bid%5D=5.
            String nested = formatForHTTP((Map<String, ?>) value, key);
            // An empty nested map adds nothing, not even a separator.
            if (!nested.isEmpty()) {
                out.append(out.length() > 0 ? "&" : "").append(nested);
            }
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                // Each item repeats the key with [] appended: {"t": [1, 2]} gives t[]=1&t[]=2
                // before encoding, and an empty collection adds nothing.
                append(out, key + "[]", item);
            }
        } else {
            // An ampersand is written only when the builder already holds a pair, so the output
            // never starts with one.
            out.append(out.length() > 0 ? "&" : "").append(urlEncode(key)).append('=')
                    .append(urlEncode(value == null ? "" : String.valueOf(value)));
        }
    }

    private static String urlEncode(String text) {
        try {
            // URLEncoder writes a space as "+" and encodes everything except letters, digits and
            // .-*_ as %XX of its UTF-8 bytes.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private MRGS() {
    }
}
