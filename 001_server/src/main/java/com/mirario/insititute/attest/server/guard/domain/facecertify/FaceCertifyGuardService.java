/*
 * Runs the face-certification guard lifecycle over tokens kept through the inherited store. init
 * creates and stores a token and returns its gid. send builds a callback URL from the gid, code
 * and current time and marks the token SENT. valid checks the code, a remote face match and the
 * claims. verify consumes the token. Each step reloads the token by gid and writes it back after
 * changing it, and a missing token reads as EXPIRED.
 */
package com.mirario.insititute.attest.server.guard.domain.facecertify;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.remote.domain.agent.FaceRemote;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 人脸认证使用的GuardService
 */
public class FaceCertifyGuardService extends AbstractGuardService implements GuardService {
	private final static Logger log = LoggerFactory.getLogger(FaceCertifyGuardService.class);
	/**
	 * Default callback path appended to attestServerPrefix when send gets no path of its own.
	 */
	private final static String CALLBACK_PATH = "/api/guard/facecertify/open/callbackFaceCertify.html";
	
	/**
	 * Remote face service that valid uses to check the photo stored on the token against the
	 * token's photo user id.
	 */
	final private FaceRemote							faceRemote;

	public FaceCertifyGuardService(String attestServerPrefix, GuardTokenStore guardTokenStore, FaceRemote faceRemote) {
		super(attestServerPrefix, guardTokenStore);
		
		this.faceRemote = faceRemote;
	}
	
	@Override
	public String init(String username, String state, Map<String, Object> claims) {
		// 初始化FaceCertifyGuardToken
		FaceCertifyGuardToken guardToken = new FaceCertifyGuardToken();
		
		// Fills the token from the request, and the gid returned below is read back from it; store
		// must follow so that later calls can load it by gid.
		guardToken.init(username, state, claims);
		
		log.debug("init faceCertifyGuardToken is {}", guardToken);

		store(guardToken);
		
		return guardToken.getGid();
	}
	
	@Override
	public String send(String gid) {
		// Same as calling the varargs send with no extra arguments.
		return send(gid, CALLBACK_PATH);
	}
	
	/**
	 * @param gid 令牌守卫ID
	 * @param args 回调路径
	 */
	@Override
	public String send(String gid, String... args) {
		// Only args[0] is used; a null or empty args keeps CALLBACK_PATH.
		String callbackPath = CALLBACK_PATH;
		if (args != null && args.length > 0) {
			callbackPath = args[0];
		}
		
		FaceCertifyGuardToken guardToken = load(gid, FaceCertifyGuardToken.class);
		// An unknown gid returns null with no state change.
		if (guardToken == null) {
			return null;
		}
		
		String code = guardToken.getCode();
		
		// The URL is attestServerPrefix + path + ?gid=G&callbackCode=C&timestamp=T, with T the
		// current time in milliseconds. For example, gid g1 and code c1 give
		// ...?gid=g1&callbackCode=c1&timestamp=T.
		long timestamp = System.currentTimeMillis();
		//拼接人脸认证URL
		String faceCertifyUrl = attestServerPrefix + callbackPath + "?gid=" + guardToken.getGid() + "&callbackCode=" + code
				+ "&timestamp=" + timestamp;
		log.debug("faceCertifyUrl is {}", faceCertifyUrl);
		guardToken.setFaceCertifyUrl(faceCertifyUrl);
		guardToken.setStatus(GuardTokenStatus.SENT);
		
		log.debug("send faceCertifyGuardToken is {}", guardToken);
		
		// Storing is what makes the URL and the SENT status visible to later status and valid
		// calls.
		store(guardToken);
		
		// The caller gets the code, while the URL stays on the stored token.
		return code;
	}

	@Override
	public GuardTokenStatus status(String gid) {
		FaceCertifyGuardToken guardToken = load(gid, FaceCertifyGuardToken.class);
		if (guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
		
		log.debug("status faceCertifyGuardToken is {}", guardToken);
		return guardToken.getStatus();
	}

	@Override
	public GuardTokenStatus valid(String gid, String codeRaw, String usernameRaw, Map<String, Object> claimsRaw) {
		FaceCertifyGuardToken guardToken = load(gid, FaceCertifyGuardToken.class);
		if (guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
		// Checks run in order and each later one is skipped once valid is false, so the remote
		// face call is made only after the code matches.
		boolean valid = true;

		// 检查code
		if (valid && !guardToken.getCode().equals(codeRaw)) {
			valid = false;
		}
		

		// 验证提交的图片与用户拍摄的人脸是否一致
		if (valid) {
			
			String username = guardToken.getPhotoUserId();
			String photoFileBase64 = guardToken.getPhotoFileBase64();
			// Uses the photo and user id already held on the token, not usernameRaw. A null reply,
			// or a verify field that is missing or false, counts as a mismatch.
			JSONObject data = faceRemote.faceverify(photoFileBase64, username);
			if (data == null || !data.getBooleanValue("verify")) {
				valid = false;
			}
		}

		// 验证claims
		if (valid && claimsRaw != null) {
			// Only keys present in both maps are compared. A token holding {a:1} passes raw
			// {a:1,b:2} but fails raw {a:2}. deepEquals also compares array values element by
			// element.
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
			// fail runs on rejection before the status is overwritten with FAIL.
			guardToken.fail();
		}

		guardToken.setStatus(valid ? GuardTokenStatus.VALID : GuardTokenStatus.FAIL);
		
		log.debug("valid faceVerifyGuardToken is {}", guardToken);
		
		store(guardToken);

		return guardToken.getStatus();
	}

	@Override
	public GuardTokenStatus cancel(String gid) {
		FaceCertifyGuardToken guardToken = load(gid, FaceCertifyGuardToken.class);
		if (guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
		
		guardToken.setStatus(GuardTokenStatus.CANCEL);
		
		log.debug("cancel faceCertifyGuardToken is {}", guardToken);
		
		store(guardToken);
		
		return guardToken.getStatus();
	}

	@Override
	public GuardTokenStatus verify(String gid, String username, String state, Map<String, Object> claims) {
		FaceCertifyGuardToken guardToken = load(gid, FaceCertifyGuardToken.class);
		if (guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
		log.debug("verify faceCertifyGuardToken is {}", guardToken);
		GuardTokenStatus status = verifyStatus(guardToken, username, state, claims);
		// The token is removed whatever verifyStatus returned, so each gid is spent by a single
		// verify.
		remove(gid);
		return status;
	}

}
