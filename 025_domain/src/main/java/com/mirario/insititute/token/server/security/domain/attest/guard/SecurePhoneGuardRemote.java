/*
 * Sends init and verify requests to an attest server's secure-phone guard and returns the useful
 * part of each reply. Both operations assemble a JSON body from the caller's user, client, device,
 * state and claims values (verify adds gid), POST it to the base URL plus a fixed path, and accept
 * the result only when its envelope has code 0 and a non-null "data" object. Nothing is stored
 * between calls. Every non-success path, including exceptions, ends in a null return.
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

public class SecurePhoneGuardRemote {

    private static final Logger log = LoggerFactory.getLogger(SecurePhoneGuardRemote.class);

    /**
     * No separator is added when joining, so the configured base URL must not end with "/".
     */
    private static final String SECURE_PHONE_API_PATH_PREFIX = "/api/guard/securephone";

    private final RestTemplate restTemplate;
    private final String attestServerUrl;

    /**
     * Returns null rather than throwing on every failure, so a null result is the only signal the
     * caller gets.
     */
    public JSONObject init(String username,
                           String remoteIp,
                           String userAgent,
                           String deviceId,
                           String state,
                           Map<String, Object> claims) {
        try {

            String url = attestServerUrl + SECURE_PHONE_API_PATH_PREFIX + "/init";

            JSONObject requestBody = new JSONObject();
            requestBody.put("username", username);
            requestBody.put("remoteIp", remoteIp);
            requestBody.put("userAgent", userAgent);
            requestBody.put("deviceId", deviceId);
            requestBody.put("state", state);
            // Serialized as a nested JSON object; fastjson omits any argument that is null, so
            // absent values never appear as explicit nulls.
            requestBody.put("claims", claims);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

            // The String body goes out unchanged, and the header set above is what tells the
            // server to parse it as UTF-8 JSON.
            HttpEntity<String> entity = new HttpEntity<>(requestBody.toJSONString(), headers);

            JSONObject jsonObject = restTemplate.postForObject(url, entity, JSONObject.class);
            log.debug("init Response is {}", jsonObject.toJSONString());
            // Example: a reply {"code":0,"data":{...}} continues, while {"code":2,"data":{...}} or
            // one without "data" returns null here.
            if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
                return null;
            }

            JSONObject data = jsonObject.getJSONObject("data");
            // Second null check for a "data" key present with a null value.
            if (data == null) {
                return null;
            }
            log.debug("{}", data.toJSONString());
            return data;

        } catch (Exception e) {
            // The stack trace goes to standard error and only the message to the logger.
            e.printStackTrace();
            log.error(e.getMessage());
        }
        return null;
    }

    /**
     * Same flow as init against "/verify", with gid added; this class does not check that init ran
     * first.
     */
    public JSONObject verify(String gid,
                             String username,
                             String remoteIp,
                             String userAgent,
                             String deviceId,
                             String state,
                             Map<String, Object> claims) {
        try {

            String url = attestServerUrl + SECURE_PHONE_API_PATH_PREFIX + "/verify";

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

            // Error statuses make RestTemplate throw, and a null body fails on the next line; both
            // reach the catch and produce null.
            JSONObject jsonObject = restTemplate.postForObject(url, entity, JSONObject.class);
            log.debug("verify Response is {}", jsonObject.toJSONString());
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
            log.error(e.getMessage());
        }
        return null;
    }

    /**
     * Both values are kept as given and reused by every call on this instance.
     */
    public SecurePhoneGuardRemote(final RestTemplate restTemplate, final String attestServerUrl) {
        this.restTemplate = restTemplate;
        this.attestServerUrl = attestServerUrl;
    }
}
