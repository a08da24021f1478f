/*
 * Adds two secure questions and their answers to the base guard token's data, for
 * SecureQuestionGuardService.valid to compare a submitted pair against, and hides the answers when
 * the token is printed.
 */
package com.mirario.insititute.attest.server.guard.domain.securequestion;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

public class SecureQuestionGuardToken extends AbstractGuardToken implements GuardToken {
  /**
   * Java serialization rejects stored instances whose serialVersionUID differs from this value.
   */
  private static final long serialVersionUID = 8229696283516165230L;
  /**
   * Question 1 with its answer forms one pair and question 2 with its answer the other; valid
   * accepts a match on either pair.
   */
  private String secureQuestion1;
  private String secureQuestion1Answer;
  private String secureQuestion2;
  private String secureQuestion2Answer;

  public String getSecureQuestion1() {
    return secureQuestion1;
  }

  public void setSecureQuestion1(String secureQuestion1) {
    this.secureQuestion1 = secureQuestion1;
  }

  public String getSecureQuestion1Answer() {
    return secureQuestion1Answer;
  }

  public void setSecureQuestion1Answer(String secureQuestion1Answer) {
    this.secureQuestion1Answer = secureQuestion1Answer;
  }

  public String getSecureQuestion2() {
    return secureQuestion2;
  }

  public void setSecureQuestion2(String secureQuestion2) {
    this.secureQuestion2 = secureQuestion2;
  }

  public String getSecureQuestion2Answer() {
    return secureQuestion2Answer;
  }

  public void setSecureQuestion2Answer(String secureQuestion2Answer) {
    this.secureQuestion2Answer = secureQuestion2Answer;
  }

  /**
   * Only whether an answer is set is shown: null prints as null and any other value as six
   * asterisks.
   */
  @Override
  public String toString() {
    // answers are masked so they do not end up in logs
    return "SecureQuestionGuardToken("
        + "super=" + super.toString()
        + ", secureQuestion1=" + getSecureQuestion1()
        + ", secureQuestion1Answer=" + (getSecureQuestion1Answer() == null ? null : "******")
        + ", secureQuestion2=" + getSecureQuestion2()
        + ", secureQuestion2Answer=" + (getSecureQuestion2Answer() == null ? null : "******")
        + ")";
  }
}
