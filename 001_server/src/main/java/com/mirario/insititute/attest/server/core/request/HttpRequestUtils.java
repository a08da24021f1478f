/*
 * Static helpers that read the current HTTP request, its headers and its parameters. The current
 * request comes from two places. The user-agent lookup with no argument reads the per-thread value
 * stored through HttpServletRequestHolder, while the request and response getters ask Spring's
 * RequestContextHolder. The header helpers that take a request return null when given null.
 */
package com.mirario.insititute.attest.server.core.request;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class HttpRequestUtils {

  private static final Logger log = LoggerFactory.getLogger(HttpRequestUtils.class);

  public static final String USER_AGENT_HEADER = "user-agent";
  public static final String ACCEPT_LANGUAGE_HEADER = "accept-language";

  private static HttpServletRequest getHttpServletRequest() {
    return HttpServletRequestHolder.getHttpServletRequest();
  }

  /**
   * Returns null when nothing has been stored for this thread, for example on a thread not started
   * from one that held a request.
   */
  public static String getHttpServletRequestUserAgent() {
    HttpServletRequest request = getHttpServletRequest();
    if (request == null) {
      return null;
    }
    return getHttpServletRequestUserAgent(request);
  }

  /**
   * currentRequestAttributes throws IllegalStateException when no request is bound to the thread.
   * The catch turns that, and a failed cast, into a null result, logged only at trace level.
   */
  public static HttpServletRequest getHttpServletRequestFromRequestAttributes() {
    try {
      return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    } catch (Exception e) {
      log.trace(e.getMessage(), e);
      return null;
    }
  }

  /**
   * Unlike the request getter, this has no catch, so outside a request the exception reaches the
   * caller. getResponse can also return null when the attributes were built without a response.
   */
  public static HttpServletResponse getHttpServletResponseFromRequestAttributes() {
    return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
  }

  /**
   * request must be non-null. A null header-name enumeration, which the servlet API allows, yields
   * an empty map. The LinkedHashMap keeps the container's header order.
   */
  public static Map<String, String> getRequestHeaders(final HttpServletRequest request) {
    Map<String, String> headers = new LinkedHashMap<>();
    Enumeration<String> headerNames = request.getHeaderNames();
    if (headerNames != null) {
      while (headerNames.hasMoreElements()) {
        String headerName = headerNames.nextElement();
        // getHeader returns only the first value of a repeated header. stripToEmpty trims that
        // value and stores a null as "".
        String headerValue = StringUtils.stripToEmpty(request.getHeader(headerName));
        headers.put(headerName, headerValue);
      }
    }
    return headers;
  }

  /**
   * Servlet header lookup ignores case, so the lower-case name still matches "User-Agent".
   */
  public static String getHttpServletRequestUserAgent(final HttpServletRequest request) {
    if (request != null) {
      return request.getHeader(USER_AGENT_HEADER);
    }
    return null;
  }

  public static String getHttpServletRequestAcceptLanguage(final HttpServletRequest request) {
    if (request != null) {
      return request.getHeader(ACCEPT_LANGUAGE_HEADER);
    }
    return null;
  }

  /**
   * A parameter that is present but blank or whitespace-only counts as missing and is logged at
   * error level. request must be non-null.
   */
  public static boolean doesParameterExist(final HttpServletRequest request, final String name) {
    String parameter = request.getParameter(name);
    if (StringUtils.isBlank(parameter)) {
      log.error("Missing request parameter: [{}]", name);
      return false;
    }
    log.debug("Found provided request parameter [{}]", name);
    return true;
  }

}
