/*
 * Exchanges a WeChat mini-program login code for the user's openid. The app id and secret are read
 * from configuration, and only the code parameter drives the exchange, while rawData, signature,
 * encryptedData and iv are only logged. The JSON response carries code 0 in every case.
 * data.openid is present only when a non-blank code was given and code2Session returned a non-null
 * result.
 */
package com.mirario.insititute.token.server.security.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.config.domain.utils.ConfigUtils;
import com.mirario.insititute.token.server.federation.domain.utils.WeixinMiniprogramUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class WXOpenidController {
	private static final Logger  log                 = LoggerFactory.getLogger(WXOpenidController.class);
	
	/**
	 * 小程序获取openid
	 */
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST }, value = "/weixin/openid/weixinminiprogram")
	public JSONObject weixinminiprogram(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resp = new JSONObject();
		// code验证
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
		
		String appId = ConfigUtils.instance().getConfigValue("tokenServer.federation.weixinminiprogram.appid", "");
		String appSecret = ConfigUtils.instance().getConfigValue("tokenServer.federation.weixinminiprogram.appsecret", "");

		// A blank or missing code skips the exchange entirely, leaving the response as {code:0}
		// with no data.
		if (StringUtils.isNotBlank(code)) {
			JSONObject jsonObject = WeixinMiniprogramUtils.code2Session(appId, appSecret, code);
			if (jsonObject != null) {
				// 只记录 openid，不记录 session_key
				log.debug("user from weixin miniprogram: {}", jsonObject.getString("openid"));
				// Only openid is copied into the response, so other fields of the session result,
				// such as session_key, are not returned.
				String openid = jsonObject.getString("openid");
				JSONObject data = new JSONObject();
				data.put("openid", openid);
				resp.put("data", data);
			}
		}
		resp.put("code", 0);
		return resp;
	}
}
