/*
 * Authenticates a login request by username and a base64 photo inside a servlet filter chain.
 * doFilter lets every request that fails the configured POST matcher pass untouched and sends
 * matching ones to doFilterInternal. That method checks the parameters, loads the user through the
 * UserDetailsService (converting to TokenUser when needed), and verifies the photo with
 * FaceService or else FaceAgentService. It then checks the account status when exactly one account
 * exists, and on success stores an authenticated token in the SecurityContext before continuing
 * the chain. Each failure publishes a failure event and sends an error response instead of calling
 * the chain. The collaborators are set through setters before the first request.
 */
package com.mirario.insititute.token.server.face.domain.web.authentication;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.face.domain.service.FaceAgentService;
import com.mirario.insititute.token.server.face.domain.service.FaceService;
import com.mirario.insititute.token.server.security.domain.authentication.FaceLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.TokenAuthenticationEventPublisher;
import com.mirario.insititute.token.server.security.domain.authx.log.enums.AuthnFailReason;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUserConverter;
import com.mirario.insititute.token.server.security.domain.validator.AccountStatusValidator;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;

public class FaceLoginAuthenticationFilter extends GenericFilterBean {

    private TokenAuthenticationEventPublisher eventPublisher;

    private MessageSourceAccessor messageSourceAccessor;
    
    private AccountStatusValidator accountStatusValidator;
    
    /**
     * Optional, but this or faceAgentService must be non-null; when both are set this one wins in
     * doFilterInternal.
     */
    private final FaceService faceService;

    private final FaceAgentService faceAgentService;
    
    private UserDetailsService userDetailsService;

    private TokenUserConverter tokenUserConverter;

    /**
     * The constructor always replaces this initial matcher through setFilterProcessesUrl.
     */
    private RequestMatcher requiresAuthenticationRequestMatcher = new AntPathRequestMatcher("/face/faceLogin",
            "POST");

    /**
     * @param defaultFilterProcessesUrl
     *            the default value for <tt>filterProcessesUrl</tt>.
     */
    public FaceLoginAuthenticationFilter(FaceService faceService, FaceAgentService faceAgentService,
            String defaultFilterProcessesUrl) {
        setFilterProcessesUrl(defaultFilterProcessesUrl);
        this.faceService = faceService;
        this.faceAgentService = faceAgentService;
        // Throws IllegalArgumentException when both face services are null, so the filter cannot
        // be built without a verifier.
        Assert.isTrue(this.faceService != null || this.faceAgentService != null, "FaceService or FaceAgentService is required either");
    }

    /**
     * Sets the URL that determines if authentication is required
     *
     * @param filterProcessesUrl
     *            the exact url to monitor.
     */
    public void setFilterProcessesUrl(String filterProcessesUrl) {
        // Only POST requests whose path matches the pattern are processed; a GET to the same path
        // passes straight through.
        setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher(filterProcessesUrl, "POST"));
    }

    public final void setRequiresAuthenticationRequestMatcher(RequestMatcher requestMatcher) {
        Assert.notNull(requestMatcher, "requestMatcher cannot be null");
        this.requiresAuthenticationRequestMatcher = requestMatcher;
    }

    @Override
    public void afterPropertiesSet() throws ServletException {
        super.afterPropertiesSet();
        // Runs after the setters, so the user lookup service and converter are checked here rather
        // than in the constructor; the other setter-injected collaborators are not asserted.
        Assert.notNull(userDetailsService, "An UserDetailsService is required");
        Assert.notNull(tokenUserConverter, "A TokenUserConverter is required");
        Assert.isTrue(this.faceService != null || this.faceAgentService != null, "FaceService or FaceAgentService is required either");
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // A request that is not a login attempt continues unchanged, with no authentication
        // attempted.
        if (!requiresAuthentication(request, response)) {
            chain.doFilter(request, response);
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Request is to process authentication");
        }

        // From here the chain is only continued on a successful login; every failure branch ends
        // the response instead.
        doFilterInternal(request, response, chain);
    }

    /**
     * Indicates whether this filter should attempt to process a login request for
     * the current invocation.
     *
     * @return <code>true</code> if the filter should attempt authentication,
     *         <code>false</code> otherwise.
     */
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        return requiresAuthenticationRequestMatcher.matches(request);
    }

    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {

        String username = request.getParameter("username");
        String photoFileBase64 = request.getParameter("photoFileBase64");

        // A missing or empty value in either parameter gives 400, with the literal text
        // "request.parameter.error" as the reason rather than a resolved message.
        if (username == null || username.isEmpty()
                || photoFileBase64 == null || photoFileBase64.isEmpty()) {
            response.sendError(HttpStatus.BAD_REQUEST.value(), "request.parameter.error");
            return;
        }

        // Unauthenticated token holding only the username, used as the subject of failure events
        // raised before a user is loaded.
        FaceLoginAuthenticationToken authentication = new FaceLoginAuthenticationToken(username);

        TokenUser tokenUser = null;

        try {
            UserDetails userDetails = this.userDetailsService.loadUserByUsername(username);

            // A loaded TokenUser is used directly; any other UserDetails is passed to the
            // converter, whose result may be null.
            if (userDetails instanceof TokenUser)
                tokenUser = (TokenUser) userDetails;
            else
                tokenUser = tokenUserConverter.convertFromUserDetails(userDetails);

        } catch (UsernameNotFoundException notFound) {
            // This catch must stay before the AuthenticationException catch because
            // UsernameNotFoundException is a subclass of it. The published exception carries the
            // ACCOUNT_NOT_FOUND reason name instead of the original message, and the client gets
            // the localized text.
            String msg = messageSourceAccessor.getMessage("FaceLoginAuthenticationFilter.userNotFound",
                "User account not found");
            this.eventPublisher.publishAuthenticationFailure(
                    new UsernameNotFoundException(AuthnFailReason.ACCOUNT_NOT_FOUND.name()), authentication,
                request);
            SecurityContextHolder.clearContext();
            response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
            return;
        } catch (AuthenticationException failed) {
            this.eventPublisher.publishAuthenticationFailure(failed, authentication, request);

            SecurityContextHolder.clearContext();

            response.sendError(HttpStatus.UNAUTHORIZED.value(), failed.getMessage());
            return;
        }

        // Handles a null result from the converter exactly like an unknown user.
        if (tokenUser == null) {
            String msg = messageSourceAccessor.getMessage("FaceLoginAuthenticationFilter.userNotFound",
                "User account not found");
            this.eventPublisher.publishAuthenticationFailure(
                    new UsernameNotFoundException(AuthnFailReason.ACCOUNT_NOT_FOUND.name()), authentication,
                request);
            SecurityContextHolder.clearContext();
            response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
            return;
        }

        // Verify the photo with whichever face service is configured
        boolean verify = false;
        // The username is passed as the external id for FaceService and as the user argument for
        // FaceAgentService, with the same base64 photo to both.
        if (this.faceService != null) {
            String outid = username;
            verify = faceService.faceverify(photoFileBase64, outid);
        } else {
            verify = faceAgentService.faceverify(photoFileBase64, username);
        }
        // A rejected photo is published as a BadCredentialsException named LOGIN_FAILED, on a
        // token that now carries the loaded TokenUser.
        if (!verify) {
            String msg = messageSourceAccessor.getMessage("FaceLoginAuthenticationFilter.faceNotVerify", "Face error");
            FaceLoginAuthenticationToken authResult = new FaceLoginAuthenticationToken(username, tokenUser, null);
            this.eventPublisher.publishAuthenticationFailure(
                    new BadCredentialsException(AuthnFailReason.LOGIN_FAILED.name()), authResult, request);
            response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
            return;
        }

        try {
            List<Account> accounts = tokenUser.getAccounts();
            // Status is checked only when there is exactly one account. For example, a user with
            // two accounts, an empty list or a null list skips validation entirely.
            if (accounts != null && accounts.size() == 1) {
                this.accountStatusValidator.validate(accounts.get(0));
            }
        } catch (AuthenticationException failed) {
            FaceLoginAuthenticationToken authResult = new FaceLoginAuthenticationToken(username, tokenUser, null);

            this.eventPublisher.publishAuthenticationFailure(failed, authResult, request);

            SecurityContextHolder.clearContext();

            response.sendError(HttpStatus.UNAUTHORIZED.value(),
                    messageSourceAccessor.getMessage(failed.getMessage()));
            return;
        }

        // Create the authenticated token
        FaceLoginAuthenticationToken authResult = new FaceLoginAuthenticationToken(username, tokenUser, null,
                tokenUser.getAuthorities());

        // Authentication success
        this.eventPublisher.publishAuthenticationSuccess(authResult, request);

        // The authentication is stored before the chain continues, so later filters and the
        // handler see the authenticated user.
        SecurityContextHolder.getContext().setAuthentication(authResult);

        // Unlike failures, success forwards the original request and response down the chain
        // instead of writing a response here.
        chain.doFilter(request, response);
    }

    /**
     * Required for every failure and the success path; it is not checked in afterPropertiesSet.
     */
    public void setEventPublisher(final TokenAuthenticationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }
    
    /**
     * Resolves the localized texts for the 401 responses and the validator's message keys.
     */
    public void setMessageSourceAccessor(final MessageSourceAccessor messageSourceAccessor) {
        this.messageSourceAccessor = messageSourceAccessor;
    }
    
    /**
     * Used only after face verification, and only for users with exactly one account.
     */
    public void setAccountStatusValidator(final AccountStatusValidator accountStatusValidator) {
        this.accountStatusValidator = accountStatusValidator;
    }

    /**
     * Required by afterPropertiesSet; it looks up the user by the username parameter.
     */
    public void setUserDetailsService(final UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    /**
     * Required by afterPropertiesSet; it is used only when the loaded UserDetails is not already a
     * TokenUser.
     */
    public void setTokenUserConverter(final TokenUserConverter tokenUserConverter) {
        this.tokenUserConverter = tokenUserConverter;
    }

}
