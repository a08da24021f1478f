/*
 * Implements Weixin MP web authorization. getAuthzUrl builds the authorize URL from the client id,
 * the redirect URI and the state through WeixinMPUtils. getUserinfo trades the returned code and
 * the app credentials for a JSON profile, and maps openid or unionid, nickname and headimgurl into
 * a FederatedUserinfo. The federatedType passed to the constructor labels the result.
 */
package com.mirario.insititute.token.server.federation.domain.federated;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedClientFactory.FederatedClient;
import com.mirario.insititute.token.server.federation.domain.utils.WeixinMPUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class WeixinMPFederatedClientService implements FederatedClientService {
    
    /**
     * The constructor's only argument, copied into every result.
     */
    protected final String federatedType;

	@Override
	public String getAuthzUrl(FederatedClient client, String redirectUri, String state) {
		return WeixinMPUtils.getAuthorizeUrl(client.getClientId(), redirectUri, state);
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
		// A blank code, or a blank JSON string from WeixinMPUtils.getUserinfo, leads to null.
		if (StringUtils.isNotBlank(code)) {	
			String jsonString = WeixinMPUtils.getUserinfo(appId, appSecret, code);
			if (StringUtils.isNotBlank(jsonString)) {
				log.debug("user from open weixin: {}", jsonString);
				JSONObject jsonObject = JSONObject.parseObject(jsonString);
				String openid = jsonObject.getString("openid");
				String unionid = jsonObject.getString("unionid");
				
				// A non-blank unionid wins over openid, so openid o1 with unionid u1 yields u1. If
				// openid is null and unionid is blank, the FederatedUserinfo constructor throws.
				String federatedId = openid;
				if (StringUtils.isNotBlank(unionid)) {
					federatedId = unionid;
				}
				FederatedUserinfo userinfo = new FederatedUserinfo(federatedType, federatedId);
				userinfo.setName(jsonObject.getString("nickname"));
				userinfo.setLogo(jsonObject.getString("headimgurl"));
				Map<String, Object> externalInfo = new HashMap<String, Object>();
				// MP marks this entry point in externalInfo, and the raw openid is kept next to
				// it.
				externalInfo.put("wxType", "MP");
				externalInfo.put("openid", openid);
				userinfo.setExternalInfo(externalInfo);
				return userinfo;
			}
		}
		return null;
	}

}
