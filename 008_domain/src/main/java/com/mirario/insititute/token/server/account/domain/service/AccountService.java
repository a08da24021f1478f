/*
 * Defines the account lookup contract used for sign-in. Accounts can be found by account name,
 * mobile number, email address, identity number, user number or user id. Implementations can also
 * register a guest account from a mobile number and check a password. The constants are
 * configuration keys that switch individual lookup routes and guest registration on or off.
 */
package com.mirario.insititute.token.server.account.domain.service;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.entity.PasswordDetectVO;

import java.util.List;

public interface AccountService {

    public static final String CAS_SERVER_AUTHN_SMS_CODE_ENABLED = "casServer.authentication.smsCode.enabled"; /* default false */
    public static final String CAS_SERVER_AUTHN_MOBILE_ENABLED = "casServer.authentication.mobile.enabled"; /* default true */
    public static final String CAS_SERVER_AUTHN_EMAIL_ADDRESS_ENABLED = "casServer.authentication.emailAddress.enabled"; /* default true */
    public static final String CAS_SERVER_AUTHN_IDENTITY_NO_ENABLED = "casServer.authentication.identityNo.enabled"; /* default true */

    public static final String AUTO_REGISTER_GUEST_ACCOUNT_BY_MOBILE_ENABLED = "tokenServer.config.autoRegisterGuestAccountByMobileEnabled";
    public static final String CAS_SERVER_AUTHN_FACE_ENABLED = "casServer.authentication.face.enabled"; /* default false */
    public static final String CAS_SERVER_AUTHN_BIOMETRICS_ENABLED = "casServer.authentication.biometrics.enabled"; /* default false */

    /**
     * Returns every account a single sign-in name could refer to, so an implementation may try
     * several identifier kinds in turn.
     */
    List<Account> loadAccountsByUsername(String username);
    
    Account loadAccountByUsername(String username);

    List<Account> loadAccountsByMobile(String mobile);

    List<Account> loadAccountsByEmailAddress(String emailAddress);

    List<Account> loadAccountsByIdentityNo(String identityNo);
    
    List<Account> loadAccountsByUserNo(String userNo);
    
    List<Account> loadAccountsByUserId(String userId);

    /**
     * Tells callers whether registerGuest may create an account, so they can decide before
     * offering guest registration.
     */
    boolean autoRegisterGuestAccountByMobileEnabled();

    List<Account> registerGuest(String mobile);

    PasswordDetectVO detectPassword(String accountName, String rawPassword);

}
