/*
 * Resolves a Weixin mobile-app login from a code that is already in the request. No authorize URL
 * or authorization info is produced, so both of those methods return null. getUserinfo sends the
 * code, app id and app secret through OpenWeixinUtils, parses the JSON profile, and returns a
 * FederatedUserinfo tagged with the federatedType passed to the constructor.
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

@Slf4j
@RequiredArgsConstructor
public class OpenWeixinMobileFederatedClientService implements FederatedClientService {
    
    /**
     * The constructor's only argument, copied into every result.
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
		String code = request.getParameter("code");
		String appId = client.getClientId();
		String appSecret = client.getClientSecret();
		// Without a non-blank code this returns null and makes no remote call. A blank reply from
		// OpenWeixinUtils.getUserinfo also gives null.
		if (StringUtils.isNotBlank(code)) {
			String jsonString = OpenWeixinUtils.getUserinfo(appId, appSecret, code);
			if (StringUtils.isNotBlank(jsonString)) {
				log.debug("user from open weixin: {}", jsonString);
				JSONObject jsonObject = JSONObject.parseObject(jsonString);
				String openid = jsonObject.getString("openid");
				String unionid = jsonObject.getString("unionid");
				
				// A non-blank unionid replaces openid as the federated id, so openid o1 with
				// unionid u1 yields u1. openid is still stored in externalInfo below.
				String federatedId = openid;
				if (StringUtils.isNotBlank(unionid)) {
					federatedId = unionid;
				}
				FederatedUserinfo userinfo = new FederatedUserinfo(federatedType, federatedId);
				userinfo.setName(jsonObject.getString("nickname"));
				userinfo.setLogo(jsonObject.getString("headimgurl"));
				Map<String, Object> externalInfo = new HashMap<String, Object>();
				// MOBILE_APP is the only value that separates this result from the website QR
				// flow's WEBSITE_APP result. Both are parsed the same way.
				externalInfo.put("wxType", "MOBILE_APP");
				externalInfo.put("openid", openid);
				userinfo.setExternalInfo(externalInfo);
				return userinfo;
			}
		}
		return null;
	}

}
