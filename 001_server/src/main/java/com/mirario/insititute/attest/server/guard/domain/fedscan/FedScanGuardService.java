/*
 * Runs the multi-factor guard lifecycle without any outbound step. init stores a new token and
 * returns its gid. valid checks the submitted code, an optional username and the shared claims,
 * then records VALID or FAIL. cancel marks the token CANCEL, and verify consumes it. Each method
 * reloads the token by gid, and a missing one is reported as EXPIRED.
 */
package com.mirario.insititute.attest.server.guard.domain.fedscan;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多因子联合认证使用的GuardService
 */
public class FedScanGuardService extends AbstractGuardService implements GuardService {
	private final static Logger log = LoggerFactory.getLogger(FedScanGuardService.class);
	
	public FedScanGuardService(String attestServerPrefix, GuardTokenStore guardTokenStore) {
		super(attestServerPrefix, guardTokenStore);
	}

	@Override
	public String init(String username, String state, Map<String, Object> claims) {
		// 初始化FedScanGuardToken
		FedScanGuardToken guardToken = new FedScanGuardToken();
		
		guardToken.init(username, state, claims);
		
		log.debug("init fedScanGuardToken is {}", guardToken);

		store(guardToken);
		
		return guardToken.getGid();
	}
	
	@Override
	public String send(String gid) {
		// Produces no code or URL, so callers get null and the token is neither loaded nor
		// changed.
		return null;
	}

	@Override
	public GuardTokenStatus status(String gid) {
		FedScanGuardToken guardToken = load(gid, FedScanGuardToken.class);
		if (guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
		
		log.debug("status fedScanGuardToken is {}", guardToken);
		return guardToken.getStatus();
	}

	@Override
	public GuardTokenStatus valid(String gid, String codeRaw, String usernameRaw, Map<String, Object> claimsRaw) {
		FedScanGuardToken guardToken = load(gid, FedScanGuardToken.class);
		if (guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
		boolean valid = true;

		// 检查code
		if (valid && (codeRaw == null || !codeRaw.equals(guardToken.getCode()))) {
			valid = false;
		}

		// 检查用户名
		if (valid && usernameRaw != null && !guardToken.getUsername().equals(usernameRaw)) {
			valid = false;
		}

		// 验证claims
		if (valid && claimsRaw != null) {
			// Raw keys the token does not hold are not compared and cannot fail. A token holding
			// {a:1} passes raw {a:1,b:2} and fails raw {a:2}.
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
			// fail runs once per rejected attempt, before the status becomes FAIL.
			guardToken.fail();
		}

		guardToken.setStatus(valid ? GuardTokenStatus.VALID : GuardTokenStatus.FAIL);
		
		log.debug("valid fedAuthGuardToken is {}", guardToken);
		
		store(guardToken);

		return guardToken.getStatus();
	}

	@Override
	public GuardTokenStatus cancel(String gid) {
		FedScanGuardToken guardToken = load(gid, FedScanGuardToken.class);
		if (guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
		
		guardToken.setStatus(GuardTokenStatus.CANCEL);
		
		log.debug("cancel fedScanGuardToken is {}", guardToken);
		
		store(guardToken);
		
		return guardToken.getStatus();
	}

	@Override
	public GuardTokenStatus verify(String gid, String username, String state, Map<String, Object> claims) {
		FedScanGuardToken guardToken = load(gid, FedScanGuardToken.class);
		if (guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
		
		log.debug("verify fedScanGuardToken is {}", guardToken);
		GuardTokenStatus status = verifyStatus(guardToken, username, state, claims);
		// Removal follows verifyStatus whatever its result, so one verify spends the gid.
		remove(gid);
		return status;
	}

}
