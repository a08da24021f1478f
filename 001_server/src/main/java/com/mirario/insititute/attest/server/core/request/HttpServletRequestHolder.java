/*
 * Keeps one HttpServletRequest per thread, so code with no request argument can reach it, as
 * HttpRequestUtils does.
 */
package com.mirario.insititute.attest.server.core.request;

import javax.servlet.http.HttpServletRequest;

public class HttpServletRequestHolder {
    /**
     * The store is inheritable, so a thread created while a request is set starts with that same
     * request.
     */
    private static final ThreadLocal<HttpServletRequest> httpServletRequestHolder = new InheritableThreadLocal<>();
    
    public static void setHttpServletRequest(final HttpServletRequest request) {
        httpServletRequestHolder.set(request);
    }
    
    public static HttpServletRequest getHttpServletRequest() {
        return httpServletRequestHolder.get();
    }
    
    /**
     * Without this call a reused thread keeps the last request it stored.
     */
    public static void clear() {
        httpServletRequestHolder.remove();
    }
    
}
