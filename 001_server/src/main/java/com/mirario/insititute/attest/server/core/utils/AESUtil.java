package com.mirario.insititute.attest.server.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES decryption of values stored encrypted by the admin side, such as the third-party app
 * secret. Only decryption is needed in this server.
 */
public class AESUtil {

    private static final Logger log = LoggerFactory.getLogger(AESUtil.class);

    /**
     * ECB takes no IV, so the cipher text is only the Base64 of the encrypted blocks. PKCS5
     * padding makes its length a multiple of 16 bytes.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * The key is the UTF-8 bytes of key (16, 24 or 32 bytes) and cipherText is standard Base64.
     * Fails with IllegalStateException rather than returning null, so a caller that concatenates
     * the result can never sign with the text "null".
     */
    public static String decryptAES(String cipherText, String key) {
        if (cipherText == null || key == null) {
            throw new IllegalStateException("AES decrypt failed: cipher text or key is null");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A key whose UTF-8 length is not 16, 24 or 32 bytes makes init throw
            // InvalidKeyException. That is rethrown below as IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            // Bad Base64 throws IllegalArgumentException. A wrong key usually fails the padding
            // check.
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(cipherText.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Only the exception text is logged, never the key or the cipher text.
            log.error("AES decrypt failed: {}", e.toString());
            throw new IllegalStateException("AES decrypt failed", e);
        }
    }

}
