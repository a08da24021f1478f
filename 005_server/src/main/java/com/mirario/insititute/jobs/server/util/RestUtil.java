/*
 * Sends GET, POST, PUT and DELETE requests through HttpUtil.execute and returns each response body
 * parsed as a fastjson JSONObject. Each public method adds JSON Accept headers, plus a JSON
 * Content-Type when a body is sent, to the caller's header map. It then executes the request,
 * parses the body with parseHttpResponse and closes the response in a finally block. Any failure
 * prints a stack trace and yields null, so callers must check for null rather than catch
 * exceptions.
 */
package com.mirario.insititute.jobs.server.util;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUtil {

    private final static Logger log = LoggerFactory.getLogger(RestUtil.class);

    /**
     * The Accept header is written into the caller's own map, so the map keeps it after the call
     * returns.
     */
    public static JSONObject get(final String url, final Map<String, Object> headers, final Map<String, Object> parameters) {
        HttpResponse response = null;
        try {
            // A null or unmodifiable header map throws here; the catch below turns that into a
            // null result.
            headers.put(HttpHeaders.ACCEPT, "application/json;charset=UTF-8");
            response = HttpUtil.execute(url, HttpGet.METHOD_NAME, null, null,
                    parameters, headers, null, 0);
            return parseHttpResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // This runs after the body has been read, or after a failure; response is still null
            // if execute threw.
            HttpUtil.close(response);
        }

    }

    /**
     * Sends entity as the request body and marks it as UTF-8 JSON; the query parameters are passed
     * on separately.
     */
    public static JSONObject post(final String url, final Map<String, Object> headers, final Map<String, Object> parameters, final String entity) {
        HttpResponse response = null;
        try {
            headers.put(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");
            headers.put(HttpHeaders.ACCEPT, "application/json;charset=UTF-8");
            response = HttpUtil.execute(url, HttpPost.METHOD_NAME, null, null,
                    parameters, headers, entity, 0);
            return parseHttpResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            HttpUtil.close(response);
        }

    }

    /**
     * Same flow as post, but uses the PUT method.
     */
    public static JSONObject put(final String url, final Map<String, Object> headers, final Map<String, Object> parameters, final String entity) {
        HttpResponse response = null;
        try {
            headers.put(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");
            headers.put(HttpHeaders.ACCEPT, "application/json;charset=UTF-8");
            response = HttpUtil.execute(url, HttpPut.METHOD_NAME, null, null,
                    parameters, headers, entity, 0);
            return parseHttpResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            HttpUtil.close(response);
        }
    }
    /**
     * Same flow as get, but uses the DELETE method and sends no body.
     */
    public static JSONObject delete(final String url, final Map<String, Object> headers, final Map<String, Object> parameters) {
        HttpResponse response = null;
        try {
            headers.put(HttpHeaders.ACCEPT, "application/json;charset=UTF-8");
            response = HttpUtil.execute(url, HttpDelete.METHOD_NAME, null, null,
                    parameters, headers, null, 0);
            return parseHttpResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            HttpUtil.close(response);
        }
    }

    /**
     * Reads the whole body as UTF-8 text and parses it; a null response gives null.
     */
    private static JSONObject parseHttpResponse(HttpResponse response) {
        try {
            if (response == null) {
                return null;
            }
            StringBuilder entityStringBuilder = new StringBuilder();
            // A response with no entity throws NullPointerException here, which is not caught in
            // this method but by the public caller, which then returns null.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8 * 1024);
            String line = null;
            // readLine strips line breaks, so a body of "{\n\"a\":1\n}" is parsed as "{\"a\":1}".
            while ((line = bufferedReader.readLine()) != null) {
                entityStringBuilder.append(line);
            }
            log.debug("Fetch response [{}]", entityStringBuilder.toString());
            // Malformed JSON makes fastjson throw, which the public caller catches and turns into
            // null.
            return JSONObject.parseObject(entityStringBuilder.toString());
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
