/*
 * Holds the current HttpRequest in a static inheritable thread-local, so code on the same thread,
 * or on threads it starts afterwards, can read it without parameters.
 */
package com.mirario.insititute.jobs.server.common.context.request;

public class HttpRequestContext {
	
	private static ThreadLocal<HttpRequest> request = new InheritableThreadLocal<HttpRequest>();

    private HttpRequestContext() {
    }

    public static HttpRequest getRequest() {
        return request.get();
    }

    public static void setRequest(HttpRequest value) {
        request.set(value);
    }
    
    public static String getClientIp() {
    	HttpRequest r = request.get();
    	// With no stored request, a fixed placeholder string replaces the address.
    	if(r==null) {
    		return "unknow.ip";
    	}else {
    		return r.getClientIp();
    	}
    }
}
