/*
 * Declares an empty public class with no fields or methods.
 */
package com.mirario.insititute.token.server.face.domain.aipface;

public class TokenUtils {

}
