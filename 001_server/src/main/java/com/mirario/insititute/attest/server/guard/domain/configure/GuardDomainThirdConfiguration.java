/*
 * Has no members and no annotations, so it declares no beans.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

public class GuardDomainThirdConfiguration {
    
}
