/*
 * Console program that runs the TOTP helpers in order and prints each result. It makes a random
 * Base32 secret and prints a current code and an otpauth string for it. It then generates and
 * verifies codes against one fixed Base32 secret. Last, it prints that secret's decoded bytes,
 * their hex form, and the bytes parsed back from that hex.
 */
package com.mirario.insititute.attest.server.core.otp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class OTPTests {

    public static void main(String[] args) throws InvalidKeyException, NoSuchAlgorithmException, Base32String.DecodingException {
        String secretBase32 = TOTPUtils.getRandomSecretBase32(20);
        System.out.println("secretBase32 is " + secretBase32);
        String totp = TOTPUtils.generate(secretBase32);
        System.out.println(totp);
        String otpauth = TOTPUtils.generateTotpString("test", "issuer.example", secretBase32);
        System.out.println(otpauth);
        String totp2 = TOTPUtils.generate("SN7QKGV32M6ADPWQ");
        System.out.println(totp2);
        boolean verified = TOTPUtils.verify("SN7QKGV32M6ADPWQ", "241494");
        System.out.println(verified);
        byte[] base32Bytes = Base32String.decode("SN7QKGV32M6ADPWQ");
        for(byte i : base32Bytes) {
            System.out.println(i);
        }
        System.out.println(HexEncoding.encode(Base32String.decode("SN7QKGV32M6ADPWQ")));
        // Round-trips the decoded secret through hex, so these printed bytes can be compared one
        // by one with the ones printed by the loop above.
        byte[] hexStringBytes = TOTPUtils.hexStr2Bytes(HexEncoding.encode(Base32String.decode("SN7QKGV32M6ADPWQ")));
        for(byte i : hexStringBytes) {
            System.out.println(i);
        }
    }
    
}
