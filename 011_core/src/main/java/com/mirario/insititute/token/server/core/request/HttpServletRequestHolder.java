/*
 * Holds the current HTTP request per thread, so code that takes no servlet parameters can still
 * read it.
 */
package com.mirario.insititute.token.server.core.request;

import javax.servlet.http.HttpServletRequest;

public class HttpServletRequestHolder {

    /**
     * Inheritable, so threads started while it is set see the same request; on pooled threads
     * clear() must follow each request.
     */
    private static final ThreadLocal<HttpServletRequest> httpServletRequestHolder = new InheritableThreadLocal<>();

    public static void setHttpServletRequest(HttpServletRequest request) {
        httpServletRequestHolder.set(request);
    }

    public static HttpServletRequest getHttpServletRequest() {
        return httpServletRequestHolder.get();
    }

    public static void clear() {
        httpServletRequestHolder.remove();
    }

}
