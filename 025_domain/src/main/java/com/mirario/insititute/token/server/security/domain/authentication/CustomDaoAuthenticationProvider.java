/*
 * Adds two extra checks to Spring Security's DAO login once the user has been loaded: account
 * status and password. It checks account status, then the password with the custom encoder, then
 * with the inherited encoder. After a successful match, it may re-grade password strength through
 * the account service and store the result on the loaded account.
 */
package com.mirario.insititute.token.server.security.domain.authentication;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.entity.PasswordDetectVO;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.security.domain.authx.log.enums.AuthnFailReason;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.passwordencoder.SecurityPasswordEncoder;
import com.mirario.insititute.token.server.security.domain.validator.AccountStatusValidator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 自定义 DaoAuthenticationProvider：校验账号状态、校验密码，并检测密码状态
 */
public class CustomDaoAuthenticationProvider extends DaoAuthenticationProvider {

    /**
     * Rejects accounts whose status forbids login; it is called before any password check.
     */
    @Autowired
    private AccountStatusValidator accountStatusValidator;

    /**
     * Grades the raw password after a successful match.
     */
    @Autowired
    private AccountService accountService;

    /**
     * Is tried before the inherited encoder and checks the password against the whole account
     * rather than a stored hash.
     */
    @Autowired
    private SecurityPasswordEncoder securityPasswordEncoder;


    /**
     * Returns normally on success and signals failure only by throwing AuthenticationException.
     */
    @Override
    protected void additionalAuthenticationChecks(final UserDetails userDetails,
                                                  final UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {

        Account account = null;
        // Only a TokenUser carries accounts, so for any other UserDetails type the account stays
        // null.
        if (userDetails instanceof TokenUser) {
            TokenUser tokenUser = (TokenUser) userDetails;
            List<Account> accounts = tokenUser.getAccounts();
            // Status is validated only when exactly one account is attached; with two or more
            // accounts the first is still used below, but unvalidated.
            if (accounts != null && accounts.size() == 1) {
                accountStatusValidator.validate(accounts.get(0));
            }

            //获取当前account
            account = accounts.get(0);
        }

        // A missing credential is reported with the same reason as a wrong password.
        if (authentication.getCredentials() == null) {
            logger.debug("Authentication failed: no credentials provided");

            throw new BadCredentialsException(AuthnFailReason.ACCOUNT_PASSWORD_NOT_MATCH.name());
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Credentials from authentication[PROTECTED]");
        }

        // The raw password is kept in a local because both encoders and the strength check below
        // need it.
        String presentedPassword = authentication.getCredentials().toString();
        if (logger.isTraceEnabled()) {
            logger.trace("Credentials from authentication[PROTECTED] toString");
        }

        // 先使用 SecurityPasswordEncoder 校验密码
        boolean matched = securityPasswordEncoder.matches(presentedPassword, account);

        // 不匹配时，再使用父类的 PasswordEncoder 校验
        if (!matched && !super.getPasswordEncoder().matches(presentedPassword, userDetails.getPassword())) {

            if (logger.isTraceEnabled()) {
                logger.trace("[PROTECTED] not matches [PROTECTED]");
            }

            logger.error("Authentication failed: password does not match stored value");

            throw new BadCredentialsException(AuthnFailReason.ACCOUNT_PASSWORD_NOT_MATCH.name());
        }

        // 密码状态为空或非 0 时，检测密码并更新账号的密码状态
        if (account != null) {
            // Detection runs only when the status is null or non-zero, so an account already
            // graded 0 skips the account-service call.
            if(account.getPasswordStatus() == null || 0 != account.getPasswordStatus()) {
                try {
                    String accountName = userDetails.getUsername();
                    String rawPassword = presentedPassword;

                    // The user name comes from UserDetails, not from the Account, matching the
                    // name the user logged in with.
                    PasswordDetectVO passwordDetectVO = accountService.detectPassword(accountName, rawPassword);
                    if(null != passwordDetectVO) {
                        Integer passwordStatus = passwordDetectVO.getPasswordStatus();
                        String warning = passwordDetectVO.getWarning();
                        // A non-zero status means the password was graded weak, so the grader's
                        // warning is logged; the status is stored either way.
                        if(0 != passwordStatus) {
                            logger.warn(warning);
                        }
                        //设置account对象的密码状态
                        account.setPasswordStatus(passwordDetectVO.getPasswordStatus());
                    }
                } catch (Exception e) {
                    // Any failure while grading is swallowed, so the login that has already passed
                    // still succeeds.
                    e.printStackTrace();
                }
            }
        }
    }

}
