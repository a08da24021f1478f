/*
 * Handles a QQ login in which the caller already holds an access token and sends it with its
 * openid as request parameters. The token is resolved with getMe and must belong to that same
 * openid before the profile is fetched with getUserInfo. Authorize URL and authorization info are
 * not offered, so both methods return null.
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
public class QQMobileFederatedClientService implements FederatedClientService {
    
    /**
     * The constructor's only argument, set on each returned FederatedUserinfo.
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
		String accessToken = request.getParameter("access_token");
		String requestOpenid = request.getParameter("openid");
		// access_token and openid must both be non-blank. Otherwise the method returns null
		// without any remote call.
		if (StringUtils.isNotBlank(accessToken) && StringUtils.isNotBlank(requestOpenid)) {
			JSONObject me = QQUtils.getMe(accessToken);
			if (me == null) {
				return null;
			}
			String openid = me.getString("openid");
			String unionid = me.getString("unionid");
			// The openid that getMe reports for the token must equal the openid in the request.
			// For example, a request openid A with a token that resolves to B returns null.
			if (StringUtils.isBlank(openid) || !openid.equals(requestOpenid)) {
				return null;
			}
			// A non-blank unionid becomes the federated id in place of the checked openid.
			String federatedId = openid;
			if (StringUtils.isNotBlank(unionid)) {
				federatedId = unionid;
			}
			// The client id acts as the oauth consumer key. A null profile falls through to the
			// final return null.
			String oauthConsumerKey = client.getClientId();
			JSONObject jsonObject = QQUtils.getUserInfo(accessToken, oauthConsumerKey, openid);
			if (jsonObject != null) {
				log.info("user from qq: {}", jsonObject.toJSONString());
				FederatedUserinfo userinfo = new FederatedUserinfo(federatedType, federatedId);
				userinfo.setName(jsonObject.getString("nickname"));
				userinfo.setLogo(jsonObject.getString("figureurl_qq_1"));
				Map<String, Object> externalInfo = new HashMap<String, Object>();
				externalInfo.put("openid", openid);
				userinfo.setExternalInfo(externalInfo);
				return userinfo;
			}
		}
		return null;
	}

}
