/*
 * Implements website QR-code login through the Weixin open platform. getAuthzUrl builds the QR
 * connect URL from the client id, the redirect URI and the state. When the user comes back with a
 * code, getUserinfo passes that code and the app credentials to OpenWeixinUtils and maps the
 * returned JSON profile into a FederatedUserinfo. The federatedType given to the constructor is
 * stamped on every result.
 */
package com.mirario.insititute.token.server.federation.domain.federated;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedClientFactory.FederatedClient;
import com.mirario.insititute.token.server.federation.domain.utils.OpenWeixinUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * 二维码
 */
@Slf4j
@RequiredArgsConstructor
public class OpenWeixinFederatedClientService implements FederatedClientService {
    
    /**
     * This is the only constructor argument Lombok generates, and it is copied into each
     * FederatedUserinfo built here.
     */
    protected final String federatedType;

	@Override
	public String getAuthzUrl(FederatedClient client, String redirectUri, String state) {
		return OpenWeixinUtils.getQrConnectUrl(client.getClientId(), redirectUri, state);
	}

	@Override
	public String getAuthzInfo(FederatedClient client, String state) {
		return null;
	}

	@Override
	public FederatedUserinfo getUserinfo(FederatedClient client, HttpServletRequest request,
			HttpServletResponse response) {
		String code = request.getParameter("code");
		String appId = client.getClientId();
		String appSecret = client.getClientSecret();
		// A missing or blank code request parameter returns null without any remote call. A blank
		// JSON reply also returns null.
		if (StringUtils.isNotBlank(code)) {
			String jsonString = OpenWeixinUtils.getUserinfo(appId, appSecret, code);
			if (StringUtils.isNotBlank(jsonString)) {
				log.debug("user from open weixin: {}", jsonString);
				JSONObject jsonObject = JSONObject.parseObject(jsonString);
				String openid = jsonObject.getString("openid");
				String unionid = jsonObject.getString("unionid");
				
				// A non-blank unionid takes the place of openid as the federated id, so openid o1
				// with unionid u1 gives u1. If openid is null and unionid is blank, the
				// FederatedUserinfo constructor throws IllegalArgumentException.
				String federatedId = openid;
				if (StringUtils.isNotBlank(unionid)) {
					federatedId = unionid;
				}
				FederatedUserinfo userinfo = new FederatedUserinfo(federatedType, federatedId);
				userinfo.setName(jsonObject.getString("nickname"));
				userinfo.setLogo(jsonObject.getString("headimgurl"));
				Map<String, Object> externalInfo = new HashMap<String, Object>();
				// WEBSITE_APP records which Weixin entry produced this login. The raw openid is
				// always kept here, even when unionid became the federated id.
				externalInfo.put("wxType", "WEBSITE_APP");
				externalInfo.put("openid", openid);
				userinfo.setExternalInfo(externalInfo);
				return userinfo;
			}
		}
		return null;
	}

}
