package com.mirario.insititute.attest.server.core.otp;

import org.apache.commons.codec.binary.Hex;

/**
 * Lower-case hex text of a byte array.
 */
public class HexEncoding {

    /**
     * Two characters per byte, e.g. {0x0a, 0xff} gives "0aff".
     */
    public static String encode(byte[] data) {
        return Hex.encodeHexString(data);
    }

}
