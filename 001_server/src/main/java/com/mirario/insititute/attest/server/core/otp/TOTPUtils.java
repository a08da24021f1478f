package com.mirario.insititute.attest.server.core.otp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * RFC 6238 TOTP with HmacSHA1, a 30-second step and 6 digits, over a Base32 secret, which is what
 * common authenticator apps use by default.
 */
public class TOTPUtils {

    private static final String ALGORITHM = "HmacSHA1";

    private static final long TIME_STEP_SECONDS = 30L;

    private static final int DIGITS = 6;

    /**
     * DIGITS_POWER[d] is 10^d for d from 0 to 8. A digit count above 8 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The code for the current 30-second window.
     */
    public static String generate(String secretBase32) throws InvalidKeyException, NoSuchAlgorithmException, Base32String.DecodingException {
        return generateTOTP(Base32String.decode(secretBase32), currentTimeStep(), DIGITS);
    }

    /**
     * Accepts the code of the current window or of the one just before or after it, to allow for
     * clock drift between the server and the phone (RFC 6238 section 5.2).
     */
    public static boolean verify(String secretBase32, String code) throws InvalidKeyException, NoSuchAlgorithmException, Base32String.DecodingException {
        if (code == null) {
            return false;
        }
        byte[] key = Base32String.decode(secretBase32);
        long timeStep = currentTimeStep();
        boolean matched = false;
        // Three windows. For example, time step 100 checks 99, 100 and 101, so a code passes up to
        // one step early or late.
        for (long step = timeStep - 1; step <= timeStep + 1; step++) {
            String expected = generateTOTP(key, step, DIGITS);
            // The loop has no early exit and uses MessageDigest.isEqual, so the work is the same
            // whichever window matches. A non-ASCII character becomes '?' and never matches a
            // digit.
            matched |= MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), code.trim().getBytes(StandardCharsets.US_ASCII));
        }
        return matched;
    }

    /**
     * A new secret of numBytes random bytes, Base32-encoded without padding.
     */
    public static String getRandomSecretBase32(int numBytes) {
        // 20 bytes give 160 bits and a 32-character secret. A negative numBytes throws
        // NegativeArraySizeException.
        byte[] secret = new byte[numBytes];
        RANDOM.nextBytes(secret);
        return Base32String.encode(secret);
    }

    /**
     * The otpauth://totp/ key URI that authenticator apps read from a QR code, labelled
     * issuer:account.
     */
    public static String generateTotpString(String account, String issuer, String secretBase32) {
        // Each part is URL-encoded with spaces as %20. Only the literal colon separates issuer
        // from account in the label.
        return new StringBuilder("otpauth://totp/")
                .append(urlEncode(issuer)).append(':').append(urlEncode(account))
                .append("?secret=").append(urlEncode(secretBase32))
                .append("&issuer=").append(urlEncode(issuer))
                .append("&algorithm=SHA1&digits=").append(DIGITS)
                .append("&period=").append(TIME_STEP_SECONDS)
                .toString();
    }

    public static byte[] hexStr2Bytes(String hex) {
        try {
            // Upper or lower case is accepted. An odd length or a non-hex character becomes
            // IllegalArgumentException.
            return Hex.decodeHex(hex);
        } catch (DecoderException e) {
            throw new IllegalArgumentException("Illegal hex string", e);
        }
    }

    private static long currentTimeStep() {
        // Unix seconds divided by 30, e.g. 59 s is step 1 and 60 s is step 2.
        return System.currentTimeMillis() / 1000L / TIME_STEP_SECONDS;
    }

    /**
     * RFC 4226 HOTP over the time step: HMAC the 8-byte big-endian counter, take 31 bits at the
     * offset given by the low nibble of the last byte, and keep the last digits.
     */
    private static String generateTOTP(byte[] key, long timeStep, int digits) throws NoSuchAlgorithmException, InvalidKeyException {
        byte[] counter = new byte[8];
        // Big-endian: the last byte takes the lowest 8 bits, so step 1 becomes seven zero bytes
        // then 0x01.
        for (int i = 7; i >= 0; i--) {
            counter[i] = (byte) (timeStep & 0xff);
            timeStep >>>= 8;
        }
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(key, ALGORITHM));
        byte[] hash = mac.doFinal(counter);
        // HmacSHA1 gives 20 bytes. The offset is 0 to 15, so offset + 3 stays inside the hash.
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the top byte with 0x7f keeps binary non-negative, so the modulo below is never
        // negative.
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        int otp = binary % DIGITS_POWER[digits];
        StringBuilder result = new StringBuilder(Integer.toString(otp));
        // Left-pads with zeros, e.g. otp 1234 with 6 digits gives "001234".
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

}
