/*
 * Signs a user in with a work weixin mobile login code and returns the member's profile as
 * FederatedUserinfo. getUserinfo turns the request's code into a userid through WorkWeixinUtils,
 * using the corpId and corpSecret from the client's attributes, and then fetches that member's
 * record. If a local account's username equals the userid, federatedBind stores the binding
 * through the federation manager. The profile is returned either way.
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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * 企业微信移动端认证服务类
 */
@Slf4j
public class WorkWeixinMobileFederatedClientService implements FederatedClientService {

    /**
     * Set once at construction and written into each binding and each FederatedUserinfo.
     */
    protected final String federatedType;
    protected final AccountService accountService;
    protected final FederationManager remoteFederationManager;

    @Override
    public String getAuthzUrl(FederatedClient client, String redirectUri, String state) {
        // Returns null; the code arrives as a request parameter instead of through a URL built
        // here.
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
        String corpId = client.getAttribute("corpId");
        String corpSecret = client.getAttribute("corpSecret");
        // Without a non-blank code, no call is made and null is returned.
        if (StringUtils.isNotBlank(code)) {
            // 请求 userId
            String userId = WorkWeixinUtils.getUserId(corpId, corpSecret, code);
            // A blank userid from the exchange ends the flow with null.
            if (StringUtils.isNotBlank(userId)) {
                // 请求用户信息
                String jsonString = WorkWeixinUtils.getUser(corpId, corpSecret, userId);
                if (StringUtils.isNotBlank(jsonString)) {
                    log.info("user from work weixin: {}", jsonString);
                    JSONObject jsonObject = JSONObject.parseObject(jsonString);
                    // The work weixin userid serves both as federatedId and as the local username
                    // for the account lookup.
                    String federatedId = userId;
                    String name = jsonObject.getString("name");
                    String logo = jsonObject.getString("avatar");
                    // 存储第三方帐户绑定信息
                    try {
                        String userNo = null;
                        Account account = accountService.loadAccountByUsername(userId);
                        if (account != null) {
                            userNo = account.getUserNo();
                        }
                        // If no account is found, or the account has no user number, no binding is
                        // written.
                        if (userNo != null) {
                            federatedBind(userNo, federatedType, federatedId, name, logo);
                        }
                    } catch (Exception e) {
                        // Errors from the lookup or the bind are only printed, so they never stop
                        // the profile from being returned.
                        e.printStackTrace();
                    }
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
     * Builds a Federation from user number, type and id, with the name as federatedInfo and the
     * avatar as federatedLogo, and passes it to bind.
     */
    private void federatedBind(String userNo, String federatedType, String federatedId, String name, String logo) {
        Federation federation = new Federation();
        federation.setUserNo(userNo);
        federation.setFederatedType(federatedType);
        federation.setFederatedId(federatedId);
        federation.setFederatedInfo(name);
        federation.setFederatedLogo(logo);
        remoteFederationManager.bind(federation, null, null);
    }

    public WorkWeixinMobileFederatedClientService(final String federatedType,
                                                  final AccountService accountService,
                                                  final FederationManager remoteFederationManager) {
        this.federatedType = federatedType;
        this.accountService = accountService;
        this.remoteFederationManager = remoteFederationManager;
    }

}
