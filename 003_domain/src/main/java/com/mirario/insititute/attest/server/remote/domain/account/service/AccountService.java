/*
 * Declares the account lookup contract: one single-account lookup by username, list lookups by
 * username, mobile, email address, identity number, user number and user id, and four string
 * constants holding dotted configuration key names for authentication options.
 */
package com.mirario.insititute.attest.server.remote.domain.account.service;

import com.mirario.insititute.attest.server.remote.domain.account.entity.Account;

import java.util.List;

public interface AccountService {

    /**
     * These constants are plain property key names; nothing in this interface reads or resolves
     * them.
     */
    public static final String CAS_SERVER_AUTHN_SMS_CODE_ENABLED = "casServer.authentication.smsCode.enabled";

    public static final String CAS_SERVER_AUTHN_MOBILE_ENABLED = "casServer.authentication.mobile.enabled";

    public static final String CAS_SERVER_AUTHN_EMAIL_ADDRESS_ENABLED = "casServer.authentication.emailAddress.enabled";

    public static final String CAS_SERVER_AUTHN_IDENTITY_NO_ENABLED = "casServer.authentication.identityNo.enabled";

    List<Account> loadAccountsByUsername(String username);

    Account loadAccountByUsername(String username);

    List<Account> loadAccountsByMobile(String mobile);

    List<Account> loadAccountsByEmailAddress(String emailAddress);

    List<Account> loadAccountsByIdentityNo(String identityNo);

    List<Account> loadAccountsByUserNo(String userNo);

    List<Account> loadAccountsByUserId(String userId);
}
