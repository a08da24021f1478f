/*
 * Talks to an attest server's secure-email guard through two POST operations, init and verify,
 * that differ only in endpoint and in verify also sending a gid. Each serializes its arguments
 * into a JSON object, posts it under a JSON content type, and checks the reply envelope for code 0
 * before returning its "data" object. The base URL and RestTemplate are the only shared state,
 * both set once in the constructor. Any rejected envelope or thrown exception yields null, so the
 * caller cannot tell a refusal from a transport error.
 */
package com.mirario.insititute.token.server.security.domain.attest.guard;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class SecureEmailGuardRemote {

    private static final Logger log = LoggerFactory.getLogger(SecureEmailGuardRemote.class);

    /**
     * Combined with the base URL and "/init" or "/verify"; for a base X, init posts to
     * X/api/guard/secureemail/init.
     */
    private static final String SECURE_EMAIL_API_PATH_PREFIX = "/api/guard/secureemail";

    private final RestTemplate restTemplate;
    private final String attestServerUrl;

    /**
     * Result is the reply's "data" object on success and null otherwise; no exception escapes this
     * method.
     */
    public JSONObject init(String username,
                           String remoteIp,
                           String userAgent,
                           String deviceId,
                           String state,
                           Map<String, Object> claims) {
        try {

            String url = attestServerUrl + SECURE_EMAIL_API_PATH_PREFIX + "/init";

            JSONObject requestBody = new JSONObject();
            requestBody.put("username", username);
            requestBody.put("remoteIp", remoteIp);
            requestBody.put("userAgent", userAgent);
            requestBody.put("deviceId", deviceId);
            requestBody.put("state", state);
            // A null claims map, like any null argument, is dropped from the JSON by fastjson's
            // default settings rather than written as null.
            requestBody.put("claims", claims);

            HttpHeaders headers = new HttpHeaders();
            // Without this header RestTemplate's string converter would label the String body as
            // plain text.
            headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

            HttpEntity<String> entity = new HttpEntity<>(requestBody.toJSONString(), headers);

            JSONObject jsonObject = restTemplate.postForObject(url, entity, JSONObject.class);
            // At debug level the whole reply, including the data returned to the caller, is
            // written to the log.
            log.debug("init Response is {}", jsonObject.toJSONString());
            // A non-zero code such as 1 fails here even when "data" is filled in, and a reply
            // lacking "code" is treated the same way.
            if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
                return null;
            }

            JSONObject data = jsonObject.getJSONObject("data");
            if (data == null) {
                return null;
            }
            log.debug("{}", data.toJSONString());
            return data;

        } catch (Exception e) {
            e.printStackTrace();
            // Logs only the exception message; a null-response failure can leave this message
            // empty, with the detail only on standard error.
            log.error(e.getMessage());
        }
        return null;
    }

    /**
     * Mirrors init against "/verify", adding gid as the first body field.
     */
    public JSONObject verify(String gid,
                             String username,
                             String remoteIp,
                             String userAgent,
                             String deviceId,
                             String state,
                             Map<String, Object> claims) {
        try {

            String url = attestServerUrl + SECURE_EMAIL_API_PATH_PREFIX + "/verify";

            JSONObject requestBody = new JSONObject();
            requestBody.put("gid", gid);
            requestBody.put("username", username);
            requestBody.put("remoteIp", remoteIp);
            requestBody.put("userAgent", userAgent);
            requestBody.put("deviceId", deviceId);
            requestBody.put("state", state);
            requestBody.put("claims", claims);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

            HttpEntity<String> entity = new HttpEntity<>(requestBody.toJSONString(), headers);

            // A 4xx or 5xx status throws from RestTemplate's default error handler and lands in
            // the catch below.
            JSONObject jsonObject = restTemplate.postForObject(url, entity, JSONObject.class);
            log.debug("verify Response is {}", jsonObject.toJSONString());
            if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
                return null;
            }

            JSONObject data = jsonObject.getJSONObject("data");
            // Guards against "data": null, which passes the containsKey test above.
            if (data == null) {
                return null;
            }
            log.debug("{}", data.toJSONString());
            return data;

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
        }
        return null;
    }

    public SecureEmailGuardRemote(final RestTemplate restTemplate, final String attestServerUrl) {
        this.restTemplate = restTemplate;
        this.attestServerUrl = attestServerUrl;
    }
}
