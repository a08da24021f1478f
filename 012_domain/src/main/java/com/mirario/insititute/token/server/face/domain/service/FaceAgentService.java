/*
 * Reduces the remote verification reply to a boolean: false when no data comes back or data lacks
 * a verify key, otherwise the boolean value of verify.
 */
package com.mirario.insititute.token.server.face.domain.service;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.face.domain.remote.agent.FaceRemote;

import org.springframework.beans.factory.annotation.Autowired;

public class FaceAgentService {
    /**
     * Set by field autowiring, because the configuration creates this bean with new.
     */
    @Autowired
    private FaceRemote faceRemote;

    public boolean faceverify(String photoFileBase64, String username) {
        JSONObject data = faceRemote.faceverify(photoFileBase64, username);
        if (data == null) {
            return false;
        }
        if (!data.containsKey("verify")) {
            return false;
        }
        return data.getBooleanValue("verify");
    }
}
