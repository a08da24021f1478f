/*
 * Reports whether an SMS was sent by calling the remote. It returns true only when the returned
 * data object holds statusCode 0. A null result, a missing statusCode or any other value gives
 * false.
 */
package com.mirario.insititute.token.server.passwordless.domain.service;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.passwordless.domain.remote.agent.SmsSenderRemote;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SmsServcie {
    @Autowired
    private SmsSenderRemote smsSenderRemote;

    public boolean send(String from, String to, String message) {
        JSONObject jsonData = smsSenderRemote.send(from, to, message);
        if (jsonData == null) {
            return false;
        }
        if (!jsonData.containsKey("statusCode") || jsonData.getIntValue("statusCode") != 0) {
            return false;
        }
        return true;
    }
}
