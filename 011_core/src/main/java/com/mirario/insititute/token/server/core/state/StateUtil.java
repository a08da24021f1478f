/*
 * Produces random state keys from one static RandomValueStringGenerator that all callers share; it
 * cannot be instantiated.
 */
package com.mirario.insititute.token.server.core.state;

import com.mirario.insititute.token.server.core.utils.RandomValueStringGenerator;

public class StateUtil {

    private static RandomValueStringGenerator generator = new RandomValueStringGenerator();

    private StateUtil()  {}

    public static String generateKey()  {
        return generator.generate();
    }
}
