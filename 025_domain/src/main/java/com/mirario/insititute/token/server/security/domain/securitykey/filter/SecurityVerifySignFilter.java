/*
 * Servlet filter that lets a request through only if it carries an RSA signature, over its sorted
 * parameters, that checks against the public key stored for the caller's username and device, and
 * a timestamp within five minutes of server time. The username comes from the request parameter,
 * or failing that from an authenticated TokenUser principal. SecurityKeyService supplies the
 * stored key and random sign key, and decides whether face requests may verify without that sign
 * key. convertToSignData builds the signed text. On success the request is marked with the
 * signVerify attribute and passed on; failures send a 400 error and stop the chain.
 */
package com.mirario.insititute.token.server.security.domain.securitykey.filter;

import com.mirario.insititute.token.server.core.utils.RSAUtils;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.securitykey.entity.SecurityKey;
import com.mirario.insititute.token.server.security.domain.securitykey.service.SecurityKeyService;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

public class SecurityVerifySignFilter extends OncePerRequestFilter {

    /**
     * The logger.
     */
    private static final Logger log = LoggerFactory.getLogger(SecurityVerifySignFilter.class);

    /**
     * Source of the stored keys per username and device, and of the flag that stops face requests
     * from verifying without the sign key.
     */
    private final SecurityKeyService securityKeyService;


    /* (non-Javadoc)
     * @see org.springframework.web.filter.OncePerRequestFilter#doFilterInternal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
     */
    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws ServletException, IOException {

        String requestURI = request.getRequestURI();
        log.debug("SecurityVerifySignFilter request requestURI is {}", requestURI);

        // Substring checks, so a URI with these segments anywhere matches. A URI with neither
        // segment leaves verify false below and is rejected.
        boolean isFace = requestURI.indexOf("/face/") >= 0;
        boolean isBiometrics = requestURI.indexOf("/biometrics/") >= 0;

        String username = request.getParameter("username");
        String deviceId = request.getParameter("deviceId");

        String sign = request.getParameter("sign");
        log.debug("sign is {}", sign);

        String timestamp = request.getParameter("timestamp");
        log.debug("timestamp is {}", timestamp);

        // Built from all parameters except the excluded ones, so username, deviceId and timestamp
        // are covered by the signature too.
        String signData = convertToSignData(request);
        // Captured before the key lookup and RSA checks, so the time those take does not count
        // toward the five-minute window.
        long currentTimestamp = System.currentTimeMillis();

        // Falls back to an already authenticated TokenUser principal when the request names no
        // user. Any other principal type leaves username empty, and the request is rejected below.
        if (username == null || username.trim().length() == 0) {

            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

            if (authentication != null && authentication.isAuthenticated() && (authentication.getPrincipal() instanceof TokenUser)) {
                TokenUser tokenUser = (TokenUser) authentication.getPrincipal();
                username = tokenUser.getUsername();
            }

        }

        if (username == null || username.trim().length() == 0) {

            response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.security.verify.sign.load.key.error, username is empty");
            return;

        }

        // deviceId may be null here. The lookup is by the exact (username, deviceId) pair, and a
        // missing row gives null.
        SecurityKey securityKey = securityKeyService.loadSecurityKey(username, deviceId);
        String rnd = securityKey != null ? securityKey.getRndString() : null;
        String publicKeyPem = securityKey != null ? securityKey.getPublicKey() : null;
        log.debug("loadPublicKeyPem is {}", publicKeyPem);

        // A row without a public key is treated the same as no row.
        if (publicKeyPem == null) {
            response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.security.verify.sign.load.key.error, not exist");
            return;
        }

        try {

            RSAPublicKey publicKey = RSAUtils.getPublicKey(publicKeyPem);
            boolean verify = false;

            // Face requests first try the bare parameter string, unless forceVerifySignkey is set.
            // They then fall back to the string with the stored random sign key appended.
            if (isFace) {

                if (!securityKeyService.forceVerifySignkey()) {
                    verify = RSAUtils.verify(sign, signData, publicKey);
                }

                // Example: signData "a=1&timestamp=9" with rnd "xyz" becomes
                // "a=1&timestamp=9&signkey=xyz".
                if (!verify && StringUtils.isNotBlank(rnd)) {
                    verify = RSAUtils.verify(sign, signData + "&signkey=" + rnd, publicKey);
                }

            } else if (isBiometrics) {

                // Biometrics requests accept only the sign-key form, so a blank stored rndString
                // leaves verify false.
                if (StringUtils.isNotBlank(rnd)) {
                    verify = RSAUtils.verify(sign, signData + "&signkey=" + rnd, publicKey);
                } else {
                    log.warn("securityKey's rndString is blank.");
                }

            }

            if (!verify) {
                response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.security.verify.sign.not.verify");
                return;
            }

            // The timestamp is in epoch milliseconds and is checked only after the signature. A
            // client time 301000 ms away from server time, ahead or behind, exceeds the 300000 ms
            // window.
            long l = Long.valueOf(timestamp) - currentTimestamp;
            if (Math.abs(l) > 5 * 60 * 1000)
            {
                response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.security.verify.sign.timestamp.expired");
                return;
            }

            // Lets later handlers see that this request passed signature verification.
            request.setAttribute("signVerify", true);
            filterChain.doFilter(request, response);
            return;


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        // Reached only after RSAUtils throws one of the two caught exceptions.
        response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.security.verify.sign.unknown.error");

    }

    /**
     * Builds the sorted "name=value" pairs of all request parameters, except the signature ones, joined by "&".
     */
    private String convertToSignData(HttpServletRequest request) {

        // The TreeSet sorts by the whole "name=value" string and drops exact duplicates. For
        // example, b=2, a=1, a=1 yields "a=1&b=2".
        Set<String> parameterNameValues = new TreeSet<>();

        Enumeration<String> pNames = request.getParameterNames();

        while (pNames.hasMoreElements()) {

            String parameterName = pNames.nextElement();

            // Names are matched case-insensitively and excluded from the signed text, since sign
            // holds the signature itself.
            if ("sign".equalsIgnoreCase(parameterName)
                    || "_verify".equalsIgnoreCase(parameterName)
                    || "_imei".equalsIgnoreCase(parameterName)
                    ) {
                continue;
            }

            String[] parameterValues = request.getParameterValues(parameterName);

            for (String parameterValue : parameterValues) {

                // Values are used as the container returns them. A multi-valued parameter adds one
                // pair per value.
                String parameterNameValue = String.format("%s=%s", parameterName, parameterValue);
                log.debug("parameterNameValue is {}", parameterNameValue);

                parameterNameValues.add( parameterNameValue );

            }

        }

        String signData = "";
        StringBuffer sb = new StringBuffer();
        for (Iterator<?> it = parameterNameValues.iterator(); it.hasNext();) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append("&");
            }
        }
        signData = sb.toString();

        if (log.isDebugEnabled()) {
            log.debug("signData.length is {}", signData.length());
        }

        return signData;

    }

    public SecurityVerifySignFilter(final SecurityKeyService securityKeyService) {
        this.securityKeyService = securityKeyService;
    }


}
