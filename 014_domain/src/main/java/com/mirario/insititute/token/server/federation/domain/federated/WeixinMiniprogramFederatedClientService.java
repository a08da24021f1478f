/*
 * Logs in a Weixin mini-program user in three ordered steps. First, code2Session turns the code
 * into a session_key and openid. Next, the request's signature is compared with a digest of
 * rawData followed by session_key. Only when that check passes is encryptedData decrypted with
 * session_key and iv, and the user's ids, nickname and avatar are read from the decrypted JSON.
 * getAuthzUrl and getAuthzInfo both return null.
 */
package com.mirario.insititute.token.server.federation.domain.federated;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedClientFactory.FederatedClient;
import com.mirario.insititute.token.server.federation.domain.utils.WeixinMiniprogramUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class WeixinMiniprogramFederatedClientService implements FederatedClientService {
    
    /**
     * The constructor's only argument, set on each result.
     */
    protected final String federatedType;

	@Override
	public String getAuthzUrl(FederatedClient client, String redirectUri, String state) {
		return null;
	}

	@Override
	public String getAuthzInfo(FederatedClient client, String state) {
		return null;
	}

	@Override
	public FederatedUserinfo getUserinfo(FederatedClient client, HttpServletRequest request,
			HttpServletResponse response) {
		// All five values come from request parameters. code, signature, encryptedData and iv are
		// used below, and rawData feeds the signature check.
		String code = request.getParameter("code");
		String rawData = request.getParameter("rawData");
		String signature = request.getParameter("signature");
		String encryptedData = request.getParameter("encryptedData");
		String iv = request.getParameter("iv");
		log.debug("code: {}", code);
		log.debug("rawData: {}", rawData);
		log.debug("signature: {}", signature);
		log.debug("encryptedData: {}", encryptedData);
		log.debug("iv: {}", iv);
		String appId = client.getClientId();
		String appSecret = client.getClientSecret();
		if (StringUtils.isNotBlank(code)) {	
			JSONObject jsonObject = WeixinMiniprogramUtils.code2Session(appId, appSecret, code);
			// A blank code or a null code2Session reply returns null.
			if (jsonObject != null) {
				// session_key 不写入日志
				log.debug("user from weixin miniprogram: {}", jsonObject.getString("openid"));
				String sessionKey = jsonObject.getString("session_key");
				// The expected signature is getSha1 applied to rawData concatenated with
				// session_key. A missing signature or one that does not match returns null before
				// any decryption.
				String sha1 = WeixinMiniprogramUtils.getSha1(rawData + sessionKey);
				log.debug("sha1: {}", sha1);
				if (signature != null && signature.equals(sha1)) {
					// session_key together with iv decrypts encryptedData. A null result returns
					// null.
					JSONObject jsonUserInfo = WeixinMiniprogramUtils.getUserInfo(encryptedData, sessionKey, iv);
					if (jsonUserInfo != null) {
						log.debug("userInfo from encryptedData: {}", jsonUserInfo.toJSONString());
						// These field names are camel-cased (unionId, openId, nickName,
						// avatarUrl), unlike the lower-case keys in the other Weixin services.
						String unionId = jsonUserInfo.getString("unionId");
						String openId = jsonUserInfo.getString("openId");
						// A non-blank unionId replaces openId as the federated id.
						String federatedId = openId;
						if (StringUtils.isNotBlank(unionId)) {
							federatedId = unionId;
						}
						String nickName = jsonUserInfo.getString("nickName");
						String avatarUrl = jsonUserInfo.getString("avatarUrl");
						
						FederatedUserinfo userinfo = new FederatedUserinfo(federatedType, federatedId);
						userinfo.setName(nickName);
						userinfo.setLogo(avatarUrl);
						Map<String, Object> externalInfo = new HashMap<String, Object>();
						// openId is stored under both openId and openid. The lower-case key
						// matches the one the other Weixin services write. WXAMP tags this entry
						// point.
						externalInfo.put("openId", openId);
						externalInfo.put("wxType", "WXAMP");
						externalInfo.put("openid", openId);
						userinfo.setExternalInfo(externalInfo);
						return userinfo;
					}
				}

			}
		}
		return null;
	}

}
