/*
 * Provides a guard flow with three working steps: init stores a new token and returns its gid,
 * status reports the stored status, and verify checks username, state and claims before returning
 * that status and removing the token. send, valid and cancel always throw
 * UnsupportedOperationException, so nothing in this class changes a token's status after init.
 */
package com.mirario.insititute.attest.server.guard.domain.third;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdGuardService extends AbstractGuardService implements GuardService {

  private static final Logger log = LoggerFactory.getLogger(ThirdGuardService.class);

  public ThirdGuardService (
      String attestServerPrefix
      , GuardTokenStore guardTokenStore
      ) {
    super(attestServerPrefix, guardTokenStore);
  }

  @Override
  public String init(String username, String state, Map<String, Object> claims) {
    ThirdGuardToken guardToken = new ThirdGuardToken();
    guardToken.init(username, state, claims);
    log.debug("init ThirdGuardToken is {}", guardToken);
    store(guardToken);
    return guardToken.getGid();
  }

  @Override
  public String send(String gid) {
    throw new UnsupportedOperationException();
  }

  @Override
  public GuardTokenStatus status(String gid) {
    ThirdGuardToken guardToken = load(gid, ThirdGuardToken.class);
    if (guardToken == null) {
      return GuardTokenStatus.EXPIRED;
    }
    log.debug("status ThirdGuardToken is {}", guardToken);
    return guardToken.getStatus();
  }

  @Override
  public GuardTokenStatus valid(String gid, String codeRaw, String usernameRaw, Map<String, Object> claimsRaw) {
    // Since valid is unsupported, verify returns the status the token was given at init unless
    // something outside this class changes it.
    throw new UnsupportedOperationException();
  }

  @Override
  public GuardTokenStatus cancel(String gid) {
    throw new UnsupportedOperationException();
  }

  @Override
  public GuardTokenStatus verify(String gid, String username, String state, Map<String, Object> claims) {

    ThirdGuardToken guardToken = load(gid, ThirdGuardToken.class);
    if (guardToken == null) {
      return GuardTokenStatus.EXPIRED;
    }
    log.debug("verify ThirdGuardToken is {}", guardToken);

    // Mismatches return FAIL and leave the token stored, so a later verify with the right values
    // still works.
    if (!guardToken.getUsername().equals(username)) {
      return GuardTokenStatus.FAIL;
    }
    if (!guardToken.getState().equals(state)) {
      return GuardTokenStatus.FAIL;
    }

    if (claims != null) {
      for (String claim : claims.keySet()) {
        Object claimRawValue = claims.get(claim);
        // Only claims the token already holds are compared; deepEquals matches arrays by content,
        // and extra submitted keys are ignored.
        if (guardToken.getClaims().containsKey(claim)) {
          Object claimValue = guardToken.getClaims().get(claim);
          if (!Objects.deepEquals(claimValue, claimRawValue)) {
            return GuardTokenStatus.FAIL;
          }
        }
      }
    }

    GuardTokenStatus status = guardToken.getStatus();
    // Removing the token after a full match makes it single-use: a repeated verify for this gid
    // returns EXPIRED.
    remove(gid);
    return status;

  }

}
