/*
 * Fetches a user's safety record over HTTP by appending a per-user path to a configured base URL,
 * reading the JSON body and mapping it to Safety. Any failure yields null instead of an exception.
 */
package com.mirario.insititute.attest.server.remote.domain.safety.remote;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.remote.domain.safety.entity.Safety;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class UserSafetyRemote {

    private final static Logger log = LoggerFactory.getLogger(UserSafetyRemote.class);

    private RestTemplate restTemplate;

    private String userDataServiceSaApiServerUrl;

    public Safety loadSafetyByUserId(String userId){
        try {
            // With base B and userId 42 this gives B/api/v1/base/user/42/safety.
            String url = userDataServiceSaApiServerUrl+ "/api/v1/base/user/"+userId+"/safety";
            JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
            // An empty body returns null, the same as a failed call, so callers cannot tell the
            // two apart.
            if(null == jsonObject){
                return null;
            }
            log.debug("loadSafetyByUserId result:, {}", jsonObject.toJSONString());
            return jsonObject.toJavaObject(Safety.class);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public UserSafetyRemote(RestTemplate restTemplate, String userDataServiceSaApiServerUrl) {
        this.restTemplate = restTemplate;
        this.userDataServiceSaApiServerUrl = userDataServiceSaApiServerUrl;
    }

}
