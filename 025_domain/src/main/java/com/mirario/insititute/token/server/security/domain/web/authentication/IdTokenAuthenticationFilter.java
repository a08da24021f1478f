/*
 * Authenticates a request from an ID token taken from an X-Id-Token cookie or request header, in
 * place of basic authentication. The token goes to the TokenUserConverter. A resulting TokenUser
 * becomes the principal of an authentication in the security context, while a null result clears
 * the context and answers 401. A request with no token passes through. Both setters must be called
 * before afterPropertiesSet runs.
 */
package com.mirario.insititute.token.server.security.domain.web.authentication;

import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUserConverter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.util.Assert;

public class IdTokenAuthenticationFilter extends BasicAuthenticationFilter {

    private MessageSourceAccessor messageSourceAccessor;

    private TokenUserConverter tokenUserConverter;
    
    public IdTokenAuthenticationFilter(final AuthenticationManager authenticationManager) {
        super(authenticationManager);
    }

    @Override
    public void afterPropertiesSet() {
        super.afterPropertiesSet();

        // Fails at startup rather than at the first request if either setter was not called.
        Assert.notNull(this.messageSourceAccessor, "An MessageSourceAccessor is required");
        Assert.notNull(this.tokenUserConverter, "An TokenUserConverter is required");
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws IOException, ServletException {

        String idToken = null;
        Cookie[] cookies = request.getCookies();
        if (cookies != null && cookies.length > 0) {
            for (Cookie c : cookies) {
                // Used only without the header; if several cookies match, the last one wins.
                if (c.getName().equalsIgnoreCase("X-Id-Token") && request.getHeader("X-Id-Token") == null) {
                    idToken = c.getValue();
                }
            }
        }
        // The header is consulted when no usable cookie value was found.
        if (idToken == null || idToken.isEmpty()) {
            // For example, when the header is present the cookie loop sets nothing, so the header
            // value is used. With an empty cookie value and no header, this lookup returns null
            // and the request passes through.
            String header = request.getHeader("X-Id-Token");
            if (header == null) {
                // With no token at all, the chain continues without any authentication being set.
                chain.doFilter(request, response);
                return;
            } else {
                // The three dot-separated segments are checked only when Java assertions are
                // enabled; otherwise any header value is accepted as is.
                assert (header.split("\\.").length == 3);
                idToken = header;
            }
        }

        // parsing the x-id-token
        TokenUser tokenUser = tokenUserConverter.convertFromTokenEraseCredentials(idToken);

        if (tokenUser == null) {
            // This is an invalid user
            SecurityContextHolder.clearContext();
            // Ends the request with 401 and its reason phrase instead of continuing the chain.
            response.sendError(HttpStatus.UNAUTHORIZED.value(), HttpStatus.UNAUTHORIZED.getReasonPhrase());
            return;
        }

        // The three-argument constructor marks the token as authenticated; the credentials are
        // left null.
        UsernamePasswordAuthenticationToken authResult = new UsernamePasswordAuthenticationToken(tokenUser, null, tokenUser.getAuthorities());

        SecurityContextHolder.getContext().setAuthentication(authResult);
        // continue with the filter chain
        chain.doFilter(request, response);
    }

    public void setMessageSourceAccessor(final MessageSourceAccessor messageSourceAccessor) {
        this.messageSourceAccessor = messageSourceAccessor;
    }

    public void setTokenUserConverter(final TokenUserConverter tokenUserConverter) {
        this.tokenUserConverter = tokenUserConverter;
    }
}
