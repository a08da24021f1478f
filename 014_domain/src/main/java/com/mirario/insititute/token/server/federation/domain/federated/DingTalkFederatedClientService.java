/*
 * Handles DingTalk QR-code login for the web: it builds the QR connect URL and, on callback,
 * resolves the temporary code to a unionid, the unionid to a corporate userid, and the userid to
 * the user's name and avatar. Each lookup feeds the next, and a null from any step ends with a
 * null result. Before returning, it tries to bind the userid to the local account whose username
 * matches it, through the remote FederationManager.
 */
package com.mirario.insititute.token.server.federation.domain.federated;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.federation.domain.entity.Federation;
import com.mirario.insititute.token.server.federation.domain.service.FederationManager;
import com.mirario.insititute.token.server.federation.domain.utils.DingTalkUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DingTalkFederatedClientService implements FederatedClientService {

	private static final Logger log = LoggerFactory.getLogger(DingTalkFederatedClientService.class);

	protected final String federatedType;
	/**
	 * Used to find the local account whose username equals the DingTalk userid.
	 */
	protected final AccountService accountService;
	/**
	 * Receives the bind requests made by federatedBindAuto.
	 */
	protected final FederationManager remoteFederationManager;

	@Override
	public String getAuthzUrl(FederatedClientFactory.FederatedClient client, String redirectUri, String state) {
		return DingTalkUtils.getQrConnectUrl(client.getClientId(), redirectUri, state);
	}

	@Override
	public String getAuthzInfo(FederatedClientFactory.FederatedClient client, String state) {
		return null;
	}

	@Override
	public FederatedUserinfo getUserinfo(FederatedClientFactory.FederatedClient client, HttpServletRequest request,
			HttpServletResponse response) {
		// DingTalk returns the temporary authorization code in the code parameter, and the client
		// secret serves as the app secret for every lookup.
		String tmpAuthCode = request.getParameter("code");

		String appId = client.getClientId();
		String appSecret = client.getClientSecret();

		if (StringUtils.isNotBlank(tmpAuthCode)) {
			JSONObject jsonObjectUserinfo = DingTalkUtils.getUserinfoByCode(appId, appSecret, tmpAuthCode);
			if (jsonObjectUserinfo != null) {
				log.info("user from dingtalk: {}", jsonObjectUserinfo.toJSONString());
				String unionid = jsonObjectUserinfo.getString("unionid");
				// Turns the unionid from the first lookup into the userid that the rest of the
				// flow keys on.
				JSONObject jsonObjectUserid = DingTalkUtils.getUseridByUnionid(appId, appSecret, unionid);
				if (jsonObjectUserid != null) {
					String userid = jsonObjectUserid.getString("userid");
					JSONObject jsonObjectUser = DingTalkUtils.getUserByUserid(appId, appSecret, userid);
					if (jsonObjectUser != null) {
						// federated login or bind automatic
						String federatedType = client.getType();
						// The userid, not the unionid, becomes the federated id, so the binding
						// and the returned userinfo both use it.
						String federatedId = userid;
						String name = jsonObjectUser.getString("name");
						String logo = jsonObjectUser.getString("avatar");
						// Binding runs before the userinfo is built and never throws, so a failed
						// bind still lets the login finish.
						federatedBindAuto(federatedType, federatedId, name, logo);

						// The provider type comes from the client rather than from the value
						// passed to the constructor.
						FederatedUserinfo userinfo = new FederatedUserinfo(client.getType(), federatedId);
						userinfo.setName(name);
						userinfo.setLogo(logo);
						return userinfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Binds only when an account with a username equal to the DingTalk userid exists and has a
	 * userNo; otherwise it returns quietly. Any exception is printed and swallowed.
	 */
	private void federatedBindAuto(String federatedType, String federatedId, String name, String logo) {
		// 尝试根据程序规则进行自动绑定
		try {
			// 通过 DingTalk Federation 响应，先查询用户 AccountService 账号服务，
			// 根据账号信息(tokenServerAccount.userNo) 绑定本地资源
			Account account = accountService.loadAccountByUsername(federatedId);
			if (account == null) {
				return;
			}
			String userNo = account.getUserNo();

			if (userNo == null) {
				return;
			}
			Federation federation = new Federation();
			federation.setUserNo(userNo);
			federation.setFederatedType(federatedType);
			federation.setFederatedId(federatedId);
			federation.setFederatedInfo(name);
			federation.setFederatedLogo(logo);
			// The two null arguments go straight to bind, and their meaning depends on the
			// FederationManager implementation.
			remoteFederationManager.bind(federation, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public DingTalkFederatedClientService(final String federatedType, final AccountService accountService,
			final FederationManager remoteFederationManager) {
		this.federatedType = federatedType;
		this.accountService = accountService;
		this.remoteFederationManager = remoteFederationManager;
	}

}
