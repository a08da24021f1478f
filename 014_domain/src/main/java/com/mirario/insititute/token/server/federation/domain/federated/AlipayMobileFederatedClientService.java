/*
 * Handles Alipay login from a mobile app: instead of a redirect URL, it produces a signed
 * authorization info string for the app's Alipay SDK. On callback, it exchanges the auth_code for
 * the user profile the same way the web variant does. It reads the client attributes
 * appPrivateKey, pid and an optional authType.
 */
package com.mirario.insititute.token.server.federation.domain.federated;

import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;
import com.mirario.insititute.token.server.federation.domain.utils.AlipayUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlipayMobileFederatedClientService implements FederatedClientService {
	
	private static final Logger log = LoggerFactory.getLogger(AlipayMobileFederatedClientService.class);

	protected final String federatedType;
	
	@Override
	public String getAuthzUrl(FederatedClientFactory.FederatedClient client, String redirectUri, String state) {
		// The app flow needs no browser redirect, so no URL is produced.
		return null;
	}

	@Override
	public String getAuthzInfo(FederatedClientFactory.FederatedClient client, String state) {
		String appId = client.getClientId();
		String authType = client.getAttribute("authType");
		String pid = client.getAttribute("pid");
		String appPrivateKey = client.getAttribute("appPrivateKey");
		// alipayPublicKey
		client.getAttribute("alipayPublicKey");
		
		// An unset or blank authType defaults to LOGIN.
		if(StringUtils.isBlank(authType)) {
			authType = "LOGIN";
		}
		
		// Keys appear in alphabetical order and the state travels as target_id; the string is
		// signed exactly as written, so reordering keys or changing any character changes the
		// signature.
		String authzInfo = String.format("apiname=com.alipay.account.auth&app_id=%s&app_name=mc&auth_type=%s&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=%s&product_id=APP_FAST_LOGIN&scope=kuaijie&sign_type=RSA2&target_id=%s", appId, authType, pid, state);
		
		// If signing or encoding throws, sign stays empty and the returned string ends with an
		// empty sign parameter instead of failing.
		String sign = "";
		// Signs with the app private key as RSA2 over UTF-8 bytes, then URL-encodes the signature
		// because its Base64 form can contain characters such as plus and slash.
		try {
			// appPrivateKey
			sign = AlipaySignature.rsaSign(authzInfo, appPrivateKey, "UTF-8", "RSA2");
			
			// encode
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (AlipayApiException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The result is the unsigned info string followed by &sign= and the encoded signature,
		// passed as is to the app.
		return authzInfo + "&sign=" + sign;
	}
	
	@Override
	public FederatedUserinfo getUserinfo(FederatedClientFactory.FederatedClient client, HttpServletRequest request, HttpServletResponse response) {
		// Callback handling matches the web service: a blank auth_code or a blank response returns
		// null, and a blank nick_name falls back to user_id.
		String authCode = request.getParameter("auth_code");
		String appPrivateKey = client.getAttribute("appPrivateKey");
		String alipayPublicKey = client.getAttribute("alipayPublicKey");
		if(StringUtils.isNotBlank(authCode)){
			String jsonString = AlipayUtils.getUserInfoByAuthCode(client.getClientId(), appPrivateKey, alipayPublicKey, authCode);
			if(StringUtils.isNotBlank(jsonString)) {
				log.debug("user info from alipay: {}", jsonString);
				JSONObject jsonObject = JSONObject.parseObject(jsonString);
				String userId = jsonObject.getString("user_id");
				String nickName = jsonObject.getString("nick_name");
				String avatar = jsonObject.getString("avatar");
				
				if(StringUtils.isBlank(nickName)){
					nickName = userId;
				}
				
				FederatedUserinfo userinfo = new FederatedUserinfo(federatedType, userId);
				userinfo.setName(nickName);
				userinfo.setLogo(avatar);
				
				return userinfo;
			}		
		}
		return null;       
	}
	
	public AlipayMobileFederatedClientService(final String federatedType) {
		this.federatedType = federatedType;
	}
	

}
