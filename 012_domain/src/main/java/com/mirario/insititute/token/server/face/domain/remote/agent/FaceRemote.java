/*
 * Posts a photo and a username as a JSON body to a remote face verification endpoint through a
 * RestTemplate and unwraps the reply. The full URL is the server URL plus the path, both fixed at
 * construction. The caller gets the reply's data object only when the code key is present and
 * equals 0 and data is a non-null object. Every other outcome, including any exception, becomes
 * null.
 */
package com.mirario.insititute.token.server.face.domain.remote.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class FaceRemote {

    private static final Logger log = LoggerFactory.getLogger(FaceRemote.class);

    private final RestTemplate restTemplate;

    private final String tpasAgentServiceServerUrl;

    private final String tpasAgentServiceFaceVerifyPath;

    public JSONObject faceverify(String photoFileBase64, String username) {

        try {
            String url = tpasAgentServiceServerUrl + tpasAgentServiceFaceVerifyPath;

            /* **************添加请求头 ******************* */
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
            /* **************添加参数值 ******************* */
            Map<String, Object> body = new HashMap<>();
            body.put("photoFileBase64", photoFileBase64);
            body.put("username", username);
            String requestBody = JSONObject.toJSONString(body);

            /* *************** 构造请求 *************** */
            HttpEntity<String> requestEntity = new HttpEntity<>(requestBody, headers);
            /* ******************* 发送请求 ***************** */
            JSONObject responseJSONObject = restTemplate.postForObject(url, requestEntity, JSONObject.class);
            // A null response would throw NullPointerException here, and the catch below turns
            // that into a null return.
            log.info("{}", responseJSONObject.toJSONString());
            if (!responseJSONObject.containsKey("code")) {
                return null;
            }
            // getIntValue reads the code as an int; for example a code of 0 passes, while a code
            // of 1 returns null.
            if (responseJSONObject.getIntValue("code") != 0) {
                return null;
            }
            if (!responseJSONObject.containsKey("data")) {
                return null;
            }
            JSONObject data = responseJSONObject.getJSONObject("data");
            if (data == null) {
                return null;
            }
            log.info("{}", data.toJSONString());
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Values are stored exactly as given, with no null or separator checks.
     */
    public FaceRemote(
            final RestTemplate restTemplate,
            final String tpasAgentServiceServerUrl,
            final String tpasAgentServiceFaceVerifyPath
    ) {
        this.restTemplate = restTemplate;
        this.tpasAgentServiceServerUrl = tpasAgentServiceServerUrl;
        this.tpasAgentServiceFaceVerifyPath = tpasAgentServiceFaceVerifyPath;
    }

}
