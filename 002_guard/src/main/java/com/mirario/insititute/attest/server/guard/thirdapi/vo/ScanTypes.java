/*
 * Turns the JSON of the qrcode setting into one holder per scan type, each with an enabled flag
 * and, for the third-party types, app credentials. convert never hands back a null holder, so
 * callers can read any of them without a null check.
 */
package com.mirario.insititute.attest.server.guard.thirdapi.vo;

import com.alibaba.fastjson.JSONObject;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The scan types of the "qrcode" attest setting, e.g.
 * {"qrcodeSuperapp":{"enabled":true},"qrcodeWeixinmp":{"enabled":true,"appId":"","appSecret":""},
 * "qrcodeWorkweixinH5":{"enabled":false,"corpId":"","secret":""},"qrcodeDingtalkH5":{"enabled":false,"appId":"","appSecret":""}}.
 * A type missing from the setting is disabled.
 */
@Getter
@Setter
@ToString
public class ScanTypes {

	/**
	 * These initializers cover an instance built with new. The checks in convert also replace a
	 * holder that is still null after parsing.
	 */
	private QrCodeSuperapp qrcodeSuperapp = new QrCodeSuperapp();
	private QrCodeWeixinmp qrcodeWeixinmp = new QrCodeWeixinmp();
	private QrCodeWorkweixinH5 qrcodeWorkweixinH5 = new QrCodeWorkweixinH5();
	private QrCodeDingtalkH5 qrcodeDingtalkH5 = new QrCodeDingtalkH5();

	public static ScanTypes convert(JSONObject settingJSON) {
		// A null setting skips parsing. toJavaObject binds keys by field name, so the JSON keys
		// must match these field names exactly.
		ScanTypes scanTypes = settingJSON == null ? new ScanTypes() : settingJSON.toJavaObject(ScanTypes.class);
		if (scanTypes.qrcodeSuperapp == null) scanTypes.qrcodeSuperapp = new QrCodeSuperapp();
		if (scanTypes.qrcodeWeixinmp == null) scanTypes.qrcodeWeixinmp = new QrCodeWeixinmp();
		if (scanTypes.qrcodeWorkweixinH5 == null) scanTypes.qrcodeWorkweixinH5 = new QrCodeWorkweixinH5();
		if (scanTypes.qrcodeDingtalkH5 == null) scanTypes.qrcodeDingtalkH5 = new QrCodeDingtalkH5();
		return scanTypes;
	}

	@Getter
	@Setter
	@ToString
	public static class QrCodeSuperapp {
		/**
		 * A primitive, so it stays false unless the JSON sets it to true.
		 */
		private boolean enabled;
	}

	/**
	 * The secret is excluded from toString, so logging this object does not print it;
	 * QrCodeWorkweixinH5 and QrCodeDingtalkH5 do the same.
	 */
	@Getter
	@Setter
	@ToString(exclude = "appSecret")
	public static class QrCodeWeixinmp {
		private boolean enabled;
		private String appId;
		private String appSecret;
	}

	@Getter
	@Setter
	@ToString(exclude = "secret")
	public static class QrCodeWorkweixinH5 {
		private boolean enabled;
		private String corpId;
		private String secret;
	}

	@Getter
	@Setter
	@ToString(exclude = "appSecret")
	public static class QrCodeDingtalkH5 {
		private boolean enabled;
		private String appId;
		private String appSecret;
	}
}
