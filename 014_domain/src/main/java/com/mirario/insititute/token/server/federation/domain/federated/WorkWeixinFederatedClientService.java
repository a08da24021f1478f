/*
 * Implements Work Weixin QR login, and links the login to a local account when one already exists.
 * Both methods use corpId from the client's attributes, and getUserinfo also uses corpSecret from
 * there. getUserinfo resolves the code to a user id, fetches that user's JSON, and then looks up a
 * local account whose username equals the user id. If that account has a userNo, federatedBind
 * records the link through FederationManager before the FederatedUserinfo is returned.
 */
package com.mirario.insititute.token.server.federation.domain.federated;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.federation.domain.entity.Federation;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedClientFactory.FederatedClient;
import com.mirario.insititute.token.server.federation.domain.service.FederationManager;
import com.mirario.insititute.token.server.federation.domain.utils.WorkWeixinUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class WorkWeixinFederatedClientService implements FederatedClientService {
    
    /**
     * This label is stamped on results and stored on any Federation that is bound.
     */
    protected final String federatedType;
    /**
     * Finds the local account whose username is the Work Weixin user id.
     */
    protected final AccountService accountService;
    /**
     * Receives the Federation records created in federatedBind.
     */
    protected final FederationManager remoteFederationManager;

	@Override
	public String getAuthzUrl(FederatedClient client, String redirectUri, String state) {
		// corpId comes from the client attributes. The client id is passed as a separate argument.
		String corpId = client.getAttribute("corpId");
		return WorkWeixinUtils.getQrConnectUrl(corpId, client.getClientId(), redirectUri, state);
	}

	@Override
	public String getAuthzInfo(FederatedClient client, String state) {
		return null;
	}

	@Override
	public FederatedUserinfo getUserinfo(FederatedClient client, HttpServletRequest request,
			HttpServletResponse response) {
		String code = request.getParameter("code");

		String corpId = client.getAttribute("corpId");
		// The remote calls use corpSecret from the attributes. The client secret is not read.
		String corpSecret = client.getAttribute("corpSecret");
		if (StringUtils.isNotBlank(code)) {
			// A blank code, a blank user id or a blank user JSON each lead to null.
			String userId = WorkWeixinUtils.getUserId(corpId, corpSecret, code);
			if (StringUtils.isNotBlank(userId)) {
				String jsonString = WorkWeixinUtils.getUser(corpId, corpSecret, userId);
				if (StringUtils.isNotBlank(jsonString)) {
					log.info("user from work weixin: {}", jsonString);
					JSONObject jsonObject = JSONObject.parseObject(jsonString);
					// The Work Weixin user id is the federated id directly, with no openid or
					// unionid choice.
					String federatedId = userId;
					String name = jsonObject.getString("name");
					String logo = jsonObject.getString("avatar");
					
					// Binding is best effort. Any exception from the account lookup or the bind is
					// printed to stderr, and the userinfo is still returned.
					try {
						String userNo = null;
						// Binding happens only when an account with this username exists and its
						// userNo is non-null.
						Account account = accountService.loadAccountByUsername(userId);
						if(account != null) {
							userNo = account.getUserNo();
						}
						if(userNo != null) {
							// 该用户账号已存在，与其联合到一起
							this.federatedBind(userNo, federatedType, federatedId, name, logo);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// externalInfo is never set on this result, so it stays null.
					FederatedUserinfo userinfo = new FederatedUserinfo(federatedType, federatedId);
					userinfo.setName(name);
					userinfo.setLogo(logo);
					return userinfo;
				}
			}
		}
		return null;
	}

	/**
	 * Builds a Federation that links userNo to the type and id, stores the name as federatedInfo
	 * and the avatar as federatedLogo, and passes it to bind with null for its other two
	 * arguments.
	 */
	private void federatedBind(String userNo, String federatedType, String federatedId, String name, String logo) {
		Federation federation = new Federation();
		federation.setUserNo(userNo);
		federation.setFederatedType(federatedType);
		federation.setFederatedId(federatedId);
		federation.setFederatedInfo(name);
		federation.setFederatedLogo(logo);
		this.remoteFederationManager.bind(federation, null, null);
	}

}
