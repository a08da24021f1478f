/*
 * Posts an SMS request to the agent service and unwraps its reply. send joins the base URL and
 * path, serialises from, to and message into a JSON string sent with a JSON content type, and
 * reads the response as a JSON object. It returns the inner data object only when the reply has
 * code 0 and a non-null data entry. Every other outcome, including any exception, yields null, so
 * callers cannot tell a transport failure from a rejected send.
 */
package com.mirario.insititute.token.server.passwordless.domain.remote.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class SmsSenderRemote {
    private final static Logger log = LoggerFactory.getLogger(SmsSenderRemote.class);

    private final RestTemplate restTemplate;
    private final String tpasAgentServiceServerUrl;
    private final String tpasAgentServiceSmsSenderPath;

    public JSONObject send(String from, String to, String message) {
        try {
            String url = tpasAgentServiceServerUrl + tpasAgentServiceSmsSenderPath;

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

            Map<String, Object> body = new HashMap<>();
            body.put("from", from);
            body.put("to", to);
            body.put("message", message);

            String requestBody = JSONObject.toJSONString(body);

            JSONObject jsonObject = restTemplate.postForObject(url,
                    new HttpEntity<>(requestBody, headers), JSONObject.class);
            log.info("{}", jsonObject.toJSONString());

            // A missing code, a non-zero code or a missing data key each return null; for example,
            // a reply with code 1 counts as failure even if it carries data.
            if (!jsonObject.containsKey("code") ||
                    jsonObject.getIntValue("code") != 0 ||
                    !jsonObject.containsKey("data")) {
                return null;
            }
            JSONObject data = jsonObject.getJSONObject("data");
            if (data == null) {
                return null;
            }
            log.info("{}", data.toJSONString());
            return data;
        } catch (Exception e) {
            // Any exception, including the NullPointerException raised at the log call when the
            // response body is empty, is printed and turned into null.
            e.printStackTrace();
            return null;
        }
    }

    public SmsSenderRemote(final RestTemplate restTemplate,
                           final String tpasAgentServiceServerUrl,
                           final String tpasAgentServiceSmsSenderPath) {
        this.restTemplate = restTemplate;
        this.tpasAgentServiceServerUrl = tpasAgentServiceServerUrl;
        this.tpasAgentServiceSmsSenderPath = tpasAgentServiceSmsSenderPath;
    }
}
