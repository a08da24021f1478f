/*
 * Checks an account's status flags in a fixed order and throws a Spring Security authentication
 * exception for the first check that fails, with the matching AuthnFailReason name as its message.
 * An account that passes every check returns normally.
 */
package com.mirario.insititute.token.server.security.domain.validator;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.security.domain.authentication.NonActivtedException;
import com.mirario.insititute.token.server.security.domain.authx.log.enums.AuthnFailReason;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.stereotype.Component;

/**
 * Validate the account status.
 * Rejects accounts that are expired, have expired credentials, are locked, disabled or not activated.
 */
@Component
public class AccountStatusValidator {

    @Autowired
    private MessageSourceAccessor messageSourceAccessor;

    /**
     * Validate if the account is valid.
     */
    public void validate(Account account) {
        // The order decides which reason is reported: an account that is both expired and locked
        // yields ACCOUNT_EXPIRED, because the later checks are never reached.
        if(!account.getAccountNonExpired()) {
            throw new AccountExpiredException(AuthnFailReason.ACCOUNT_EXPIRED.name());
        }
        
        if(!account.getCredentialsNonExpired()) {
            throw new CredentialsExpiredException(AuthnFailReason.ACCOUNT_PASSWORD_EXPIRED.name());
        }
        
        if(!account.getAccountNonLocked()) {
            throw new LockedException(AuthnFailReason.ACCOUNT_LOCKED.name());
        }
        
        if(!account.getEnabled()) {
            throw new DisabledException(AuthnFailReason.ACCOUNT_DISABLED.name());
        }
        
        // Unlike the checks above, this flag is read positively: true means not activated, so the
        // account is rejected.
        if(account.getUserNonActivated()) {
            throw new NonActivtedException(AuthnFailReason.ACCOUNT_NON_ACTIVATED.name());
        }
    }

}
