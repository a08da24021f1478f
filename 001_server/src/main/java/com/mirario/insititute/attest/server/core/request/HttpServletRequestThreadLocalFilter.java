/*
 * Puts each request into HttpServletRequestHolder for the thread that handles it, so code further
 * down the chain can read it without being passed it. The holder is cleared once the chain returns
 * or throws. The order of -100 puts this filter ahead of higher values such as -99.
 */
package com.mirario.insititute.attest.server.core.request;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;

public class HttpServletRequestThreadLocalFilter implements Filter, Ordered {

    private static final Logger log = LoggerFactory.getLogger(HttpServletRequestThreadLocalFilter.class);

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain filterChain)
            throws IOException, ServletException {
        try {
            // The cast is unchecked, so a non-HTTP request throws ClassCastException here; the
            // finally block still clears the holder.
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            // 把    HttpServletRequest 放入ThreadLocalMap
            HttpServletRequestHolder.setHttpServletRequest(httpRequest);
            if (log.isDebugEnabled()) {
                // Runs only after setHttpServletRequest, because this overload is given no
                // request, unlike the one ClientInfoThreadLocalFilter calls.
                String userAgent = HttpRequestUtils.getHttpServletRequestUserAgent();
                log.debug("userAgent is {}", userAgent);
            }
            filterChain.doFilter(request, response);
        }
        finally {
            // 清除当前Thread的 资源, 避免内存泄漏问题
            HttpServletRequestHolder.clear();
        }
    }

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public int getOrder() {
        return -100;
    }

}
