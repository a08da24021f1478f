/*
 * Declares one check that takes any number of strings and returns a Boolean verdict.
 */
package com.mirario.insititute.token.server.security.domain.attest.detect;

public interface Detector {
    Boolean detect(String ...strings);
}
