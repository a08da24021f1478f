/*
 * Runs a secure-question check through a guard token kept in the GuardTokenStore under its gid.
 * init creates and stores the token and returns the gid. valid compares a submitted question and
 * answer pair, the username and the claims against the token, then stores VALID or FAIL. verify
 * later checks username, state and claims again, returns the stored status and removes the token.
 * status and cancel read or overwrite that status, and each lookup that finds no token for the gid
 * answers EXPIRED, so each step must reload the token and store it again after changing it.
 */
package com.mirario.insititute.attest.server.guard.domain.securequestion;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.remote.domain.account.entity.Account;
import com.mirario.insititute.attest.server.remote.domain.account.service.AccountService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureQuestionGuardService extends AbstractGuardService implements GuardService {

  private static final Logger log = LoggerFactory.getLogger(SecureQuestionGuardService.class);

  /**
   * Used only in valid: the token's username needs at least one account before any answer is
   * compared.
   */
  private final AccountService userSaAccountService;

  public SecureQuestionGuardService (
      String attestServerPrefix
      , GuardTokenStore guardTokenStore
      , AccountService userSaAccountService) {
    super(attestServerPrefix, guardTokenStore);
    this.userSaAccountService = userSaAccountService;
  }

  @Override
  public String init(String username, String state, Map<String, Object> claims) {
    SecureQuestionGuardToken guardToken = new SecureQuestionGuardToken();
    guardToken.init(username, state, claims);
    log.debug("init SecureQuestionGuardToken is {}", guardToken);
    // The token must be stored before the gid is returned, since every later call finds it only by
    // loading that gid.
    store(guardToken);
    return guardToken.getGid();
  }

  @Override
  public String send(String gid) {
    return null;
  }

  @Override
  public GuardTokenStatus status(String gid) {
    // Nothing is stored again here, so polling status never changes the token.
    SecureQuestionGuardToken guardToken = load(gid, SecureQuestionGuardToken.class);
    if (guardToken == null) {
      return GuardTokenStatus.EXPIRED;
    }
    log.debug("status SecureQuestionGuardToken is {}", guardToken);
    return guardToken.getStatus();
  }

  @Override
  public GuardTokenStatus valid(String gid, String validQuestionStr, String userinfoRaw, Map<String, Object> claimsRaw) {
    SecureQuestionGuardToken guardToken = load(gid, SecureQuestionGuardToken.class);
    if (guardToken == null) {
      return GuardTokenStatus.EXPIRED;
    }
    String username = guardToken.getUsername();
    List<Account> accounts = this.userSaAccountService.loadAccountsByUsername(username);
    // A null or empty account list returns FAIL at once, so in this case fail() is not called and
    // no new status is stored.
    if (accounts == null || accounts.size() == 0) {
      return GuardTokenStatus.FAIL;
    }

    boolean valid = true;

    if (StringUtils.isEmpty(validQuestionStr)) {
      valid = false;
    } else {
      // expected format: question:::answer, matching either stored question
      String[] questionArray = validQuestionStr.split(":::");
      // split drops trailing empty parts, so "Pet?:::" gives one element and fails here, while
      // "Pet?:::Rex" gives ["Pet?", "Rex"]; parts after the second are ignored. The pair passes if
      // it equals both the question and the answer of either stored slot, and since a split part
      // is never null, a null stored value never matches.
      if(questionArray.length < 2 ||
          (!(StringUtils.equals(guardToken.getSecureQuestion1(), questionArray[0]) && StringUtils.equals(guardToken.getSecureQuestion1Answer(), questionArray[1])) &&
          !(StringUtils.equals(guardToken.getSecureQuestion2(), questionArray[0]) && StringUtils.equals(guardToken.getSecureQuestion2Answer(), questionArray[1])))) {
        valid = false;
      }
    }

    // Each later check runs only while valid is still true, so the first failing check decides the
    // outcome; a null userinfoRaw skips this check.
    if (valid && userinfoRaw != null) {
      if (!guardToken.getUsername().equals(userinfoRaw)) {
        valid = false;
      }
    }

    if (valid && claimsRaw != null) {
      // Only keys the token already holds are compared, using deepEquals so array values match by
      // content; submitted keys the token lacks are ignored.
      for (String claim : claimsRaw.keySet()) {
        Object claimRawValue = claimsRaw.get(claim);
        if (guardToken.getClaims().containsKey(claim)) {
          Object claimValue = guardToken.getClaims().get(claim);
          if (!Objects.deepEquals(claimValue, claimRawValue)) {
            valid = false;
          }
        }
      }
    }

    if (!valid) {
      guardToken.fail();
    }

    // The outcome is stored whether it is VALID or FAIL, so later status and verify calls for this
    // gid see it.
    guardToken.setStatus(valid ? GuardTokenStatus.VALID : GuardTokenStatus.FAIL);
    log.debug("valid SecureQuestionGuardToken is {}", guardToken);
    store(guardToken);
    return guardToken.getStatus();
  }

  @Override
  public GuardTokenStatus cancel(String gid) {
    SecureQuestionGuardToken guardToken =  load(gid, SecureQuestionGuardToken.class);
    if (guardToken == null) {
      return GuardTokenStatus.EXPIRED;
    }
    // Overwrites any earlier status, VALID included; the token stays stored until verify removes
    // it.
    guardToken.setStatus(GuardTokenStatus.CANCEL);
    log.debug("cancel SecureQuestionGuardToken is {}", guardToken);
    store(guardToken);
    return guardToken.getStatus();
  }

  @Override
  public GuardTokenStatus verify(String gid, String username, String state, Map<String, Object> claims) {

    SecureQuestionGuardToken guardToken = load(gid, SecureQuestionGuardToken.class);
    if (guardToken == null) {
      return GuardTokenStatus.EXPIRED;
    }
    log.debug("verify SecureQuestionGuardToken is {}", guardToken);

    // Mismatches return FAIL without removing the token, so a later verify with the right values
    // can still succeed.
    if (!guardToken.getUsername().equals(username)) {
      return GuardTokenStatus.FAIL;
    }
    if (!guardToken.getState().equals(state)) {
      return GuardTokenStatus.FAIL;
    }

    if (claims != null) {
      for (String claim : claims.keySet()) {
        Object claimRawValue = claims.get(claim);
        if (guardToken.getClaims().containsKey(claim)) {
          Object claimValue = guardToken.getClaims().get(claim);
          if (!Objects.deepEquals(claimValue, claimRawValue)) {
            return GuardTokenStatus.FAIL;
          }
        }
      }
    }

    // The stored status is returned as it is, whether VALID, FAIL, CANCEL or whatever init set.
    // After the removal, a second verify for the same gid answers EXPIRED.
    GuardTokenStatus status = guardToken.getStatus();
    remove(gid);
    return status;

  }

}
