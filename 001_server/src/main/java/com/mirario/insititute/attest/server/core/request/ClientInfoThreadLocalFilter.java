/*
 * Logs who sent each HTTP request, at debug level only, and always passes the request on
 * unchanged. Its order of -99 sorts after filters with lower values, such as the -100 of
 * HttpServletRequestThreadLocalFilter.
 */
package com.mirario.insititute.attest.server.core.request;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;

/**
 * Logs who the client of each request is (remote address, user agent, attest device id). Runs
 * right after HttpServletRequestThreadLocalFilter.
 */
public class ClientInfoThreadLocalFilter implements Filter, Ordered {

    private static final Logger log = LoggerFactory.getLogger(ClientInfoThreadLocalFilter.class);

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain filterChain)
            throws IOException, ServletException {
        // The instanceof check lets a non-HTTP request through without a failed cast. The
        // isDebugEnabled guard skips the header lookups when debug logging is off.
        if (log.isDebugEnabled() && request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            log.debug("client [{}] userAgent [{}] deviceId [{}] {}", httpRequest.getRemoteAddr(),
                    HttpRequestUtils.getHttpServletRequestUserAgent(httpRequest),
                    httpRequest.getHeader("X-Attest-Device-Id"), httpRequest.getRequestURI());
        }
        // Outside the if, so every request reaches the chain whether or not it was logged.
        filterChain.doFilter(request, response);
    }

    @Override
    public int getOrder() {
        // Spring sorts lower values first, so -99 runs one place after -100.
        return -99;
    }

}
