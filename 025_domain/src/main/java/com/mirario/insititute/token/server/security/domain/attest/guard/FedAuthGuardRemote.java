/*
 * Client for an attest server's federated-auth guard: init and verify each send a JSON POST
 * describing the user, client and device, and hand back the "data" part of the reply. The URL is
 * the constructor's base address, a fixed path and the operation name. A reply counts as success
 * only when its "code" is 0 and it carries a non-null "data" object. The class holds only its two
 * final dependencies, so calls are independent, and errors come back as null instead of
 * exceptions.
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

public class FedAuthGuardRemote {

    private static final Logger log = LoggerFactory.getLogger(FedAuthGuardRemote.class);

    private static final String FED_AUTH_API_PATH_PREFIX = "/api/guard/fedauth";

    private final RestTemplate restTemplate;
    /**
     * Fixed at construction and shared by both operations; the path is concatenated as-is, so it
     * should carry no trailing slash.
     */
    private final String attestServerUrl;

    public JSONObject init(String username,
                           String remoteIp,
                           String userAgent,
                           String deviceId,
                           String state,
                           Map<String, Object> claims) {
        try {

            // With a base address X this gives X/api/guard/fedauth/init.
            String url = attestServerUrl + FED_AUTH_API_PATH_PREFIX + "/init";

            JSONObject requestBody = new JSONObject();
            requestBody.put("username", username);
            requestBody.put("remoteIp", remoteIp);
            requestBody.put("userAgent", userAgent);
            requestBody.put("deviceId", deviceId);
            requestBody.put("state", state);
            // The claims map is nested under "claims" as a JSON object.
            requestBody.put("claims", claims);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

            HttpEntity<String> entity = new HttpEntity<>(requestBody.toJSONString(), headers);

            // RestTemplate's default error handler throws on 4xx and 5xx statuses, so those end in
            // the catch and a null result instead of reaching the code check.
            JSONObject jsonObject = restTemplate.postForObject(url, entity, JSONObject.class);
            log.debug("init Response is {}", jsonObject.toJSONString());
            // All three conditions must hold: a present "code", a value of 0, and a present "data"
            // key; any miss returns null without logging a reason.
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
            // The catch covers network failures, HTTP error statuses and a null response
            // dereferenced on the debug log line.
            e.printStackTrace();
            log.error(e.getMessage());
        }
        return null;
    }

    /**
     * Sends gid alongside the fields init sends and applies the same envelope rules to the result.
     */
    public JSONObject verify(String gid,
                             String username,
                             String remoteIp,
                             String userAgent,
                             String deviceId,
                             String state,
                             Map<String, Object> claims) {
        try {

            String url = attestServerUrl + FED_AUTH_API_PATH_PREFIX + "/verify";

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

            JSONObject jsonObject = restTemplate.postForObject(url, entity, JSONObject.class);
            log.debug("verify Response is {}", jsonObject.toJSONString());
            if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
                return null;
            }

            // Needed because the key check above passes when "data" is present but explicitly
            // null.
            JSONObject data = jsonObject.getJSONObject("data");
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

    /**
     * Stores both collaborators as given; the RestTemplate's own timeouts and converters govern
     * every call.
     */
    public FedAuthGuardRemote(final RestTemplate restTemplate, final String attestServerUrl) {
        this.restTemplate = restTemplate;
        this.attestServerUrl = attestServerUrl;
    }
}
