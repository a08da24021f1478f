/*
 * Resolves a device id for mini-program clients by exchanging a login code through the Weixin or
 * WorkWeixin mini-program helpers. Each handler reads the code parameter and loads its app or corp
 * credentials from ConfigUtils. It calls code2Session and places the openid or userid from the
 * session under data.deviceId. The reply always carries code 0. When the code is blank or the
 * exchange returns null, the data field is left out.
 */
package com.mirario.insititute.token.server.security.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.config.domain.utils.ConfigUtils;
import com.mirario.insititute.token.server.federation.domain.utils.WeixinMiniprogramUtils;
import com.mirario.insititute.token.server.federation.domain.utils.WorkWeixinMiniprogramUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DeviceIdController {

    private static final Logger log = LoggerFactory.getLogger(DeviceIdController.class);


    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = "/deviceId/weixinminiprogram")
    public JSONObject weixinminiprogram(HttpServletRequest request, HttpServletResponse response) {

        JSONObject resp = new JSONObject();


        // rawData, signature, encryptedData and iv are only logged. The exchange uses the code
        // alone.
        String code = request.getParameter("code");
        String rawData = request.getParameter("rawData");
        String signature = request.getParameter("signature");
        String encryptedData = request.getParameter("encryptedData");
        String iv = request.getParameter("iv");

        log.debug("code: {}", code);
        log.debug("rawData: {}", rawData);
        log.debug("signature: {}", signature);
        log.debug("encryptedData: {}", encryptedData);
        log.debug("iv: {}", iv);


        // A missing setting falls back to an empty string and is passed to code2Session unchecked.
        String appId = ConfigUtils.instance().getConfigValue("tokenServer.federation.weixinminiprogram.appid", "");
        String appSecret = ConfigUtils.instance().getConfigValue("tokenServer.federation.weixinminiprogram.appsecret", "");


        // A blank code skips the exchange, so the response has no data field.
        if (StringUtils.isNotBlank(code)) {
            JSONObject jsonObject = WeixinMiniprogramUtils.code2Session(appId, appSecret, code);
            if (jsonObject != null) {
                // the session contains the session_key, so only the openid is logged
                log.debug("user from weixin miniprogram: {}", jsonObject.getString("openid"));

                String openid = jsonObject.getString("openid");

                JSONObject data = new JSONObject();
                // The openid becomes the device id. If the session lacks an openid, the value put
                // here is null.
                data.put("deviceId", openid);

                resp.put("data", data);
            }
        }


        // The code is 0 on every path, so a caller can only tell whether a device id was found by
        // checking for data.
        resp.put("code", 0);

        return resp;
    }

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = "/deviceId/workweixinminiprogram")
    public JSONObject workweixinminiprogram(HttpServletRequest request, HttpServletResponse response) {

        JSONObject resp = new JSONObject();

        String code = request.getParameter("code");

        log.debug("code: {}", code);

        // The flow matches the handler above, but it uses corp credentials from separate config
        // keys and the session's userid.
        String corpId = ConfigUtils.instance().getConfigValue("tokenServer.federation.workweixinminiprogram.corpid", "");
        String corpSecret = ConfigUtils.instance().getConfigValue("tokenServer.federation.workweixinminiprogram.secret", "");


        if (StringUtils.isNotBlank(code)) {
            JSONObject jsonObjectSession = WorkWeixinMiniprogramUtils.code2Session(corpId, corpSecret, code);

            if (jsonObjectSession != null) {
                // the session contains the session_key, so only the userid is logged
                log.debug("user from weixin miniprogram: {}", jsonObjectSession.getString("userid"));

                String userid = jsonObjectSession.getString("userid");

                JSONObject data = new JSONObject();
                // The userid becomes the device id, and it is null if the session has none.
                data.put("deviceId", userid);

                resp.put("data", data);
            }
        }


        // As in the other handler, success is reported even when no data was produced.
        resp.put("code", 0);

        return resp;
    }

}
