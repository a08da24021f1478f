/*
 * Looks up an IP address on a remote HTTP service by sending a GET to the configured base URL plus
 * /v1/find with the address as the ip query parameter. The reply is accepted only when it carries
 * a code of 0 and a non-null result object, and that object is returned. Every rejected reply and
 * every thrown exception ends as null, so callers get no error detail.
 */
package com.mirario.insititute.token.server.security.domain.ipaddr;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class IPAddrRemote {

    private static final Logger log = LoggerFactory.getLogger(IPAddrRemote.class);
    
    private final RestTemplate restTemplate;
    
    private final String ipaddrServerUrl;

    public IPAddrRemote(RestTemplate restTemplate, String ipaddrServerUrl) {
    	this.restTemplate = restTemplate;
        this.ipaddrServerUrl = ipaddrServerUrl;
    }

    // 查询 IP 地址信息，返回结果中的 result 部分，失败时返回 null
    public JSONObject find(String ip) {
    	try {
            String url =  ipaddrServerUrl + "/v1/find?ip=" + ip;
        	JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
        	
        	if (jsonObject == null) {
        		return null;
        	}
        	
        	log.debug("{}", jsonObject.toJSONString());

        	// A missing code key or any nonzero code, for example {"code":1}, returns null before
        	// the result is examined.
        	if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0) {
        		return null;
        	}
        	if (!jsonObject.containsKey("result")) {
        		return null;
        	}
        	
        	JSONObject data = jsonObject.getJSONObject("result");
        	
        	if (data == null) {
        		return null;
        	}

        	log.debug("{}", data.toJSONString());

        	return data;
    	} catch (Exception e) {
    		// The exception is only printed, so a network error and a rejected reply look the same
    		// to the caller.
    		e.printStackTrace();
    	}
    	
    	return null;
    }

}
