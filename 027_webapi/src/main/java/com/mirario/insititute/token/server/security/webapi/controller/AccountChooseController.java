/*
 * Finishes a login that stopped at a choice between several accounts. The client sends a cid and
 * the id of the account it picked. The state stored under that cid, loaded through AuthService,
 * supplies appId, deviceId and a JSON list of candidate accounts. The picked account must be in
 * that list and pass the status validator. It is then turned into a TokenUser that holds only that
 * account, and TokenService issues tokens for it unless the user is not activated. The cid state
 * is expired only after the reply is built, so any exception thrown earlier skips the expiry.
 */
package com.mirario.insititute.token.server.security.webapi.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.core.exception.DefaultErrorException;
import com.mirario.insititute.token.server.core.state.State;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUserConverter;
import com.mirario.insititute.token.server.security.domain.service.AuthService;
import com.mirario.insititute.token.server.security.domain.service.TokenService;
import com.mirario.insititute.token.server.security.domain.validator.AccountStatusValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 从多个登录账号中选择一个账号登录
 *
 */
@RestController
public class AccountChooseController {

    private static final Logger log = LoggerFactory.getLogger(AccountChooseController.class);

    @Autowired
    private MessageSourceAccessor messageSourceAccessor;
    @Autowired
    private AccountStatusValidator accountStatusValidator;
    @Autowired
    private TokenUserConverter tokenUserConverter;
    @Autowired
    protected AuthService authService;
    @Autowired
    protected TokenService tokenService;


    @PostMapping(value = "/login/accountChoose",
            params = {"cid", "accountId"},
            produces = {MimeTypeUtils.APPLICATION_JSON_VALUE + ";charset=UTF-8"})
    public String accountChoose(@RequestParam(name = "cid", required = true) String cid, @RequestParam(name = "accountId", required = true) String accountId, HttpServletRequest request, HttpServletResponse response) {

        // The params condition and required=true already reject a request that lacks the
        // parameter, but an empty value still gets through, so both checks also test for the empty
        // string.
        if (cid == null || cid.isEmpty()) {
            throw new DefaultErrorException(500, "exception.account.choose.parameter.error");
        }

        if (accountId == null || accountId.isEmpty()) {
            throw new DefaultErrorException(500, "exception.account.choose.parameter.error");
        }

        // A null result means no state is stored for this cid, and it is reported as invalid state
        // rather than as a parameter error.
        State stateData = authService.loadByCid(cid);

        // 无效参数
        if (stateData == null) {
            throw new DefaultErrorException(500, "exception.account.choose.state.invalid");
        }

        // appId and deviceId must both be present because token generation needs them. A missing
        // accounts entry is not rejected here, but then no account can match and the request fails
        // at the account check.
        if (!stateData.containsKey("appId")) {
            throw new DefaultErrorException(500, "exception.account.choose.state.error");
        }

        if (!stateData.containsKey("deviceId")) {
            throw new DefaultErrorException(500, "exception.account.choose.state.error");
        }

        String appId = stateData.getString("appId");
        String deviceId = stateData.getString("deviceId");
        String jsonAccounts = stateData.getString("accounts");
        List<Account> stateAccounts = null;
        if (jsonAccounts != null) {
            // The accounts entry is a JSON array string, and fastjson maps each element to an
            // Account.
            stateAccounts = JSON.parseArray(jsonAccounts).toJavaList(Account.class);
        }

        Account choosedAccount = null;
        if (stateAccounts != null) {
            // Only an id from the stored list is accepted. If ids repeat, the first match wins.
            for (Account account : stateAccounts) {
                if (account.getId().equals(accountId)) {
                    choosedAccount = account;
                    break;
                }
            }
        }

        if (choosedAccount == null) {
            throw new DefaultErrorException(500, "exception.account.choose.account.error");
        }

        Account account = choosedAccount;

        try {
            // An AuthenticationException message is used as a message key, so the 401 carries the
            // localized text for that key.
            accountStatusValidator.validate(account);
        } catch (AuthenticationException failed) {
            // 认证失败
            throw new DefaultErrorException(HttpStatus.UNAUTHORIZED.value(), messageSourceAccessor.getMessage(failed.getMessage()));
        }

        TokenUser tokenUser = tokenUserConverter.convertFromAccountEraseCredentials(account);

        // A null conversion stops the request with a 500 before any token exists.
        if (tokenUser == null) {
            throw new DefaultErrorException(500, "exception.account.choose.tokenUser.error");
        }

        // The token user carries the chosen account alone, not the whole candidate list.
        List<Account> accounts = new ArrayList<Account>();
        accounts.add(account);

        tokenUser.setAccounts(accounts);

        // Request parameters recovered from the stored state are passed on to token generation.
        Map<String, String> requestParamters = authService.getRequestParamter(stateData);


        JSONObject data = new JSONObject();

        // login success
        if (!account.getUserNonActivated()) {
            JSONObject token = tokenService.generateToken(appId, deviceId, tokenUser, requestParamters);
            String idToken = token.getString("idToken");
            String refreshToken = token.getString("refreshToken");
            data.put("idToken", idToken);
            data.put("refreshToken", refreshToken);
        }
        data.put("userNonActivated", account.getUserNonActivated());
        data.put("userNonCompleted", account.getUserNonCompleted());
        data.put("passwordStatus", account.getPasswordStatus());

        JSONObject result = new JSONObject();
        // Code 0 marks success in the {code, data} envelope.
        result.put("code", 0);
        result.put("data", data);

        authService.expireByCid(cid);

        return result.toJSONString();
    }
}
