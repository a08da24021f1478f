/*
 * Signs a user in with a work weixin miniprogram login code and returns that user's profile as
 * FederatedUserinfo. getUserinfo trades the request's code for a session, using the corpId and
 * corpSecret from the client's attributes, and then fetches the member record by its userid. If a
 * local account's username equals that userid, federatedBind records the binding through the
 * federation manager before the profile is returned. The authorization URL and info methods return
 * null, because this flow reads its code straight from the request.
 */
package com.mirario.insititute.token.server.federation.domain.federated;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.federation.domain.entity.Federation;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedClientFactory.FederatedClient;
import com.mirario.insititute.token.server.federation.domain.service.FederationManager;
import com.mirario.insititute.token.server.federation.domain.utils.WorkWeixinMiniprogramUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * 企业微信小程序认证服务类
 */
@Slf4j
public class WorkWeixinMiniprogramFederatedClientService implements FederatedClientService {

    /**
     * Written into every FederatedUserinfo and binding this service creates, so one instance
     * serves one federated type.
     */
    protected final String federatedType;
    protected final AccountService accountService;
    protected final FederationManager remoteFederationManager;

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
        log.debug("code: {}", code);
        String corpId = client.getAttribute("corpId");
        String corpSecret = client.getAttribute("corpSecret");
        // A blank or missing code skips every remote call, and the method returns null.
        if (StringUtils.isNotBlank(code)) {
            JSONObject jsonObjectSession = WorkWeixinMiniprogramUtils.code2Session(corpId, corpSecret, code);
            if (jsonObjectSession != null) {
                // 会话中含 session_key，只记录 userid
                log.debug("user from weixin miniprogram: {}", jsonObjectSession.getString("userid"));
                // The userid from the session serves both as federatedId and as the username for
                // the local account lookup.
                String userId = jsonObjectSession.getString("userid");
                if (StringUtils.isNotBlank(userId)) {
                    // 请求用户信息
                    String jsonString = WorkWeixinMiniprogramUtils.getUser(corpId, corpSecret, userId);
                    if (StringUtils.isNotBlank(jsonString)) {
                        log.info("user from work weixin: {}", jsonString);
                        // The reply is parsed without a status check; name and avatar are read as
                        // given and are null when absent.
                        JSONObject jsonObject = JSONObject.parseObject(jsonString);
                        String federatedId = userId;
                        String name = jsonObject.getString("name");
                        String logo = jsonObject.getString("avatar");
                        // 存储第三方帐户绑定信息
                        try {
                            String userNo = null;
                            // For example, userid u123 is bound only if an account with username
                            // u123 exists; otherwise nothing is stored, but the profile is still
                            // returned.
                            Account account = accountService.loadAccountByUsername(userId);
                            if (account != null) {
                                userNo = account.getUserNo();
                            }
                            if (userNo != null) {
                                federatedBind(userNo, federatedType, federatedId, name, logo);
                            }
                        } catch (Exception e) {
                            // A failed lookup or bind is printed and swallowed, so login still
                            // succeeds with the profile built below.
                            e.printStackTrace();
                        }
                        FederatedUserinfo userinfo = new FederatedUserinfo(federatedType, federatedId);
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
     * Copies the profile into a new Federation keyed by user number, type and id; the name goes
     * into federatedInfo and the avatar into federatedLogo.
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

    public WorkWeixinMiniprogramFederatedClientService(final String federatedType,
                                                       final AccountService accountService,
                                                       final FederationManager remoteFederationManager) {
        this.federatedType = federatedType;
        this.accountService = accountService;
        this.remoteFederationManager = remoteFederationManager;
    }

}
