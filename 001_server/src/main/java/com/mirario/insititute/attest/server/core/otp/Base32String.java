package com.mirario.insititute.attest.server.core.otp;

import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base32;

/**
 * RFC 4648 Base32 for TOTP secrets. Decoding ignores case, spaces, hyphens and '=' padding and
 * rejects any other character (commons-codec alone would silently skip them). Encoding leaves
 * out the padding, as authenticator apps expect.
 */
public class Base32String {

    private static final Base32 BASE32 = new Base32();

    /**
     * The plus sign means an empty string fails the match, so empty or all-padding input is
     * rejected rather than decoded to no bytes.
     */
    private static final Pattern ALPHABET = Pattern.compile("[A-Z2-7]+");

    public static byte[] decode(String encoded) throws DecodingException {
        if (encoded == null) {
            throw new DecodingException("Base32 string is null");
        }
        // Whitespace and hyphens go from anywhere, '=' only from the end. Locale.ROOT keeps 'i'
        // mapping to 'I' whatever the default locale.
        String normalized = encoded.replaceAll("[\\s-]", "").replaceAll("=+$", "").toUpperCase(Locale.ROOT);
        if (!ALPHABET.matcher(normalized).matches()) {
            throw new DecodingException("Empty or illegal Base32 string");
        }
        return BASE32.decode(normalized);
    }

    public static String encode(byte[] data) {
        // commons-codec pads to a multiple of 8 characters. For example, 1 byte gives 2 characters
        // plus 6 '=', and 10 bytes give 16 with none.
        return BASE32.encodeAsString(data).replace("=", "");
    }

    public static class DecodingException extends Exception {

        private static final long serialVersionUID = 1L;

        public DecodingException(String message) {
            super(message);
        }
    }

}
