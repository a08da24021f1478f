/*
 * Dispatches string encryption and decryption by a numeric algorithm code: code 1 delegates to
 * ThreeDESUtil, and codes 2, 3 and any other value return null.
 */
package com.mirario.insititute.token.server.face.domain.aiface.utils;

public class EncryptionFactory {

    public static void main(String[] args) {
    String enc = EncryptionFactory.tEncryptDES(1, "your-secret-key-24-bytes", "{\"app_secret\": \"your-app-secret\"}");
    System.out.println(enc);
    }

    public static String tDecryptDES(Integer secretalgorithm, String key, String decryptString) {
        // Switching on the boxed Integer unboxes it, so a null code throws NullPointerException
        // instead of reaching default.
        switch(secretalgorithm) {
            case 1:
                return ThreeDESUtil.decryptMode(key, decryptString);
            case 2:
            case 3:
            default:
                return null;
        }
    }

    public static String tEncryptDES(Integer secretalgorithm, String key, String encryptString) {
        switch (secretalgorithm) {
            case 1:
                return ThreeDESUtil.encryptMode(key, encryptString);
            case 2:
            case 3:
            default:
                return null;
        }
    }
}
