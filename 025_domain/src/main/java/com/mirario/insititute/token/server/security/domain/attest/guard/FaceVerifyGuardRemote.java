/*
 * Wraps two HTTP calls to an attest server's face-verify guard: init and verify each POST a JSON
 * body of user, client and device context and unwrap the reply envelope. Both build the URL from
 * the injected base address plus a fixed path, and return only the inner "data" object when the
 * envelope reports code 0. No state is kept between calls, and every failure reaches the caller as
 * null.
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

public class FaceVerifyGuardRemote {

    private static final Logger log = LoggerFactory.getLogger(FaceVerifyGuardRemote.class);

    /**
     * Appended directly to the base URL with no slash handling, so a base ending in "/" produces a
     * doubled slash before "api".
     */
    private static final String FACE_VERIFY_API_PATH_PREFIX = "/api/guard/faceverify";

    private final RestTemplate restTemplate;
    private final String attestServerUrl;

    /**
     * Returns the server's data object, or null on any rejection or error, so callers must
     * null-check rather than catch.
     */
    public JSONObject init(String username,
                           String remoteIp,
                           String userAgent,
                           String deviceId,
                           String state,
                           Map<String, Object> claims) {
        try {

            String url = attestServerUrl + FACE_VERIFY_API_PATH_PREFIX + "/init";

            JSONObject requestBody = new JSONObject();
            // fastjson leaves null values out when serializing by default, so a null argument is
            // omitted from the body rather than sent as null.
            requestBody.put("username", username);
            requestBody.put("remoteIp", remoteIp);
            requestBody.put("userAgent", userAgent);
            requestBody.put("deviceId", deviceId);
            requestBody.put("state", state);
            requestBody.put("claims", claims);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

            // The body is a pre-serialized String, so the JSON content type set above is what
            // marks it as JSON for the server.
            HttpEntity<String> entity = new HttpEntity<>(requestBody.toJSONString(), headers);

            JSONObject jsonObject = restTemplate.postForObject(url, entity, JSONObject.class);
            log.debug("init Response is {}", jsonObject.toJSONString());
            // Example: {"code":0,"data":{...}} passes; {"code":1,"data":{...}} or {"code":0}
            // returns null.
            if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
                return null;
            }

            JSONObject data = jsonObject.getJSONObject("data");
            // Catches a "data" key that exists but holds null, which the containsKey check above
            // lets through.
            if (data == null) {
                return null;
            }
            log.debug("{}", data.toJSONString());
            return data;

        } catch (Exception e) {
            // Only the message reaches the logger; the stack trace is printed to standard error.
            e.printStackTrace();
            log.error(e.getMessage());
        }
        return null;
    }

    /**
     * Same exchange as init, against the verify endpoint and with an extra gid field; nothing here
     * links that gid to an earlier init call.
     */
    public JSONObject verify(String gid,
                             String username,
                             String remoteIp,
                             String userAgent,
                             String deviceId,
                             String state,
                             Map<String, Object> claims) {
        try {

            String url = attestServerUrl + FACE_VERIFY_API_PATH_PREFIX + "/verify";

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
            // An empty reply body makes postForObject return null, so this line throws and the
            // catch turns it into a null result.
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

    public FaceVerifyGuardRemote(final RestTemplate restTemplate, final String attestServerUrl) {
        this.restTemplate = restTemplate;
        this.attestServerUrl = attestServerUrl;
    }
}
