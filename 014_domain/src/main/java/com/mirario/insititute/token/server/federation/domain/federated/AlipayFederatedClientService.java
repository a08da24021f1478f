/*
 * Handles web login through Alipay: it builds the authorize URL for the browser redirect and, on
 * callback, exchanges the auth_code for the Alipay user profile and maps it to a
 * FederatedUserinfo. The client must carry appPrivateKey and alipayPublicKey attributes, and its
 * client id serves as the Alipay app id.
 */
package com.mirario.insititute.token.server.federation.domain.federated;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.federation.domain.utils.AlipayUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlipayFederatedClientService implements FederatedClientService {
	
	private static final Logger log = LoggerFactory.getLogger(AlipayFederatedClientService.class);

	/**
	 * Provider type stamped on each FederatedUserinfo this service returns, set by whoever
	 * constructs it.
	 */
	protected final String federatedType;
	
	@Override
	public String getAuthzUrl(FederatedClientFactory.FederatedClient client, String redirectUri, String state) {
		return AlipayUtils.getPublicAppAuthorizeUrl(client.getClientId(), redirectUri, state);
	}

	@Override
	public String getAuthzInfo(FederatedClientFactory.FederatedClient client, String state) {
		// The web flow works through a redirect URL, so there is no signed info string for an app
		// SDK.
		return null;
	}
	
	@Override
	public FederatedUserinfo getUserinfo(FederatedClientFactory.FederatedClient client, HttpServletRequest request, HttpServletResponse response) {
		String authCode = request.getParameter("auth_code");
		String appPrivateKey = client.getAttribute("appPrivateKey");
		String alipayPublicKey = client.getAttribute("alipayPublicKey");
		// A missing or blank auth_code, or a blank response from Alipay, makes the method return
		// null instead of throwing.
		if(StringUtils.isNotBlank(authCode)){
			String jsonString = AlipayUtils.getUserInfoByAuthCode(client.getClientId(), appPrivateKey, alipayPublicKey, authCode);
			if(StringUtils.isNotBlank(jsonString)) {
				log.debug("user info from alipay: {}", jsonString);
				JSONObject jsonObject = JSONObject.parseObject(jsonString);
				String userId = jsonObject.getString("user_id");
				String nickName = jsonObject.getString("nick_name");
				String avatar = jsonObject.getString("avatar");
				
				// Uses the Alipay user_id as the display name when nick_name is blank; for
				// example, user_id 2088 with no nickname gives name 2088.
				if(StringUtils.isBlank(nickName)){
					nickName = userId;
				}
				
				// Unlike the DingTalk services, this one attempts no automatic binding to a local
				// account.
				FederatedUserinfo userinfo = new FederatedUserinfo(federatedType, userId);
				userinfo.setName(nickName);
				userinfo.setLogo(avatar);
				
				return userinfo;
			}		
		}
		return null;       
	}
	
	public AlipayFederatedClientService(final String federatedType) {
		this.federatedType = federatedType;
	}
	

}
