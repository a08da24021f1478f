/*
 * Runs the QQ web authorization-code login. getAuthzUrl builds the authorize URL from the client
 * id. getUserinfo then goes through three remote steps, in order: it exchanges the code for an
 * access token, calls getMe with that token to learn openid and unionid, and calls getUserInfo to
 * fetch the nickname and avatar. Any step that yields nothing ends the flow with null. The
 * federatedType passed to the constructor labels each result.
 */
package com.mirario.insititute.token.server.federation.domain.federated;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedClientFactory.FederatedClient;
import com.mirario.insititute.token.server.federation.domain.utils.QQUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class QQFederatedClientService implements FederatedClientService {
    
    /**
     * The constructor's only argument, copied into each FederatedUserinfo this class builds.
     */
    protected final String federatedType;

	@Override
	public String getAuthzUrl(FederatedClient client, String redirectUri, String state) {
		return QQUtils.getAuthorizeUrl(client.getClientId(), redirectUri, state);
	}

	@Override
	public String getAuthzInfo(FederatedClient client, String state) {
		return null;
	}

	@Override
	public FederatedUserinfo getUserinfo(FederatedClient client, HttpServletRequest request,
			HttpServletResponse response) {
		// The client's callback URI goes into the token exchange together with the code, as
		// QQUtils.getAccessToken's fourth argument.
		String redirectUri = client.getCallbackUri();
		String code = request.getParameter("code");
		String clientId = client.getClientId();
		String clientSecret = client.getClientSecret();
		if (StringUtils.isNotBlank(code)) {
			JSONObject accessTokenJson = QQUtils.getAccessToken(clientId, clientSecret, code, redirectUri);
			// A null reply, or one without an access_token key, returns null before any further
			// call.
			if ((accessTokenJson != null) && (accessTokenJson.containsKey("access_token"))){
				String accessToken = accessTokenJson.getString("access_token");
				JSONObject me = QQUtils.getMe(accessToken);
				String openid = me.getString("openid");
				String unionid = me.getString("unionid");
				// A non-blank unionid overrides openid as the federated id. For example, openid A
				// with unionid U gives federated id U.
				String federatedId = openid;
				if (StringUtils.isNotBlank(unionid)) {
					federatedId = unionid;
				}
				// The profile call needs openid even when unionid is the federated id, so a blank
				// openid returns null here.
				if (StringUtils.isNotBlank(openid)) {
					// The client id is passed as the oauth consumer key for the profile request.
					String oauthConsumerKey = client.getClientId();
					JSONObject jsonObject = QQUtils.getUserInfo(accessToken, oauthConsumerKey, openid);
					if (jsonObject != null) {
						log.info("user from qq: {}", jsonObject.toJSONString());
						FederatedUserinfo userinfo = new FederatedUserinfo(federatedType, federatedId);
						userinfo.setName(jsonObject.getString("nickname"));
						// figureurl_qq_1 from the profile becomes the logo. Only the openid goes
						// into externalInfo, with no wxType.
						userinfo.setLogo(jsonObject.getString("figureurl_qq_1"));
						Map<String, Object> externalInfo = new HashMap<String, Object>();
						externalInfo.put("openid", openid);
						userinfo.setExternalInfo(externalInfo);
						return userinfo;
					}					
				}
			}
		}
		return null;
	}

}
