/*
 * Resolves accounts for a login name by delegating every lookup to UserSaSecurityAccountRemote,
 * which the constructor supplies. Mobile and email lookups first check the input against regular
 * expressions that Spring injects from properties with built-in defaults, and they return null on
 * a mismatch without calling the remote. loadAccountsByUsername chains the other lookups: an exact
 * account-name match first, then mobile, email and identity-number lookups, returning the first
 * non-empty result.
 */
package com.mirario.insititute.attest.server.remote.domain.account.service;

import com.mirario.insititute.attest.server.remote.domain.account.entity.Account;
import com.mirario.insititute.attest.server.remote.domain.account.remote.user.sa.UserSaSecurityAccountRemote;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class UserSaAccountService implements AccountService {

    private static final Logger log = LoggerFactory.getLogger(UserSaAccountService.class);

    private final UserSaSecurityAccountRemote userSaSecurityAccountRemote;

    /**
     * Pattern.matches requires the whole input to match, so by default only exactly 11 digits
     * pass: "13800138000" matches, while "+8613800138000" does not.
     */
    @Value("${token-server.username.regex.mobile:\\d{11}$}")
    private String mobileRegex;

    @Value("${token-server.username.regex.emailAddress:\\w+\\.?\\w+@\\w+\\.[a-z]+(\\.[a-z]+)?}")
    private String emailAddressRegex;

    public UserSaAccountService(UserSaSecurityAccountRemote userSaSecurityAccountRemote) {
        this.userSaSecurityAccountRemote = userSaSecurityAccountRemote;
    }

    /**
     * A null input or a malformed configured regex throws here; the exception is logged and the
     * input counts as not a mobile number.
     */
    private boolean isMobile(String mobile) {
        try{
            return Pattern.matches(mobileRegex, mobile);
        } catch(Exception e){
            log.error("{}", e.getMessage());
            return false;
        }
    }

    private boolean isEmailAddress(String emailAddress) {
        try{
            return Pattern.matches(emailAddressRegex, emailAddress);
        } catch(Exception e){
            log.error("{}", e.getMessage());
            return false;
        }
    }

    private boolean isIdentityNo(String identityNo) {
        return true;
    }

    @Override
    public List<Account> loadAccountsByUsername(String username) {
        List<Account> accounts = new ArrayList<>();
        Account account = loadAccountByUsername(username);
        if(account != null) {
            accounts.add(account);
            return accounts;
        }
        accounts = loadAccountsByMobile(username);
        if(accounts != null && !accounts.isEmpty() && accounts.size() > 0) {
            return accounts;
        }
        accounts = loadAccountsByEmailAddress(username);
        if(accounts != null && !accounts.isEmpty() && accounts.size() > 0) {
            return accounts;
        }
        // isIdentityNo accepts every input, so this step always reaches the remote with the raw
        // username.
        accounts = loadAccountsByIdentityNo(username);
        if(accounts != null && !accounts.isEmpty() && accounts.size() > 0) {
            return accounts;
        }
        return null;
    }

    @Override
    public Account loadAccountByUsername(String username) {
        return userSaSecurityAccountRemote.loadUserInfoByAccountName(username);
    }

    @Override
    public List<Account> loadAccountsByMobile(String mobile) {
        if(!isMobile(mobile)) {
            return null;
        }
        return userSaSecurityAccountRemote.loadUserInfoByPhoneNumber(mobile);
    }

    @Override
    public List<Account> loadAccountsByEmailAddress(String emailAddress) {
        if(!isEmailAddress(emailAddress)) {
            return null;
        }
        return userSaSecurityAccountRemote.loadUserInfoByEmail(emailAddress);
    }

    @Override
    public List<Account> loadAccountsByIdentityNo(String identityNo) {
        if(!isIdentityNo(identityNo)) {
            return null;
        }
        return userSaSecurityAccountRemote.loadUserInfoByCertificateNumber(identityNo);
    }

    @Override
    public List<Account> loadAccountsByUserNo(String userNo) {
        return userSaSecurityAccountRemote.loadUserInfoByUid(userNo);
    }

    @Override
    public List<Account> loadAccountsByUserId(String userId) {
        return userSaSecurityAccountRemote.loadUserInfoByUserId(userId);
    }
}
