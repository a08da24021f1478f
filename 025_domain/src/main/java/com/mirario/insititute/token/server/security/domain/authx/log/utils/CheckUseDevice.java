package com.mirario.insititute.token.server.security.domain.authx.log.utils;

import com.mirario.insititute.token.server.core.utils.UserAgentUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The kind of client a user agent belongs to, as the authx log records it (authnType): the super
 * app (APP), a mini program (APPLET), a mobile browser or in-app web view (H5), or a desktop
 * browser (PC).
 */
public class CheckUseDevice {

	public static final String APP = "APP";
	public static final String APPLET = "APPLET";
	public static final String H5 = "H5";
	public static final String PC = "PC";

	private static final String[] MOBILE_MARKS = {"Mobile", "Android", "iPhone", "iPad"};

	/**
	 * The first match wins, so a user agent that marks both the super app and a mobile device
	 * counts as APP. A blank one counts as PC.
	 */
	public static String check(String userAgent) {
		if (StringUtils.isBlank(userAgent)) {
			return PC;
		}
		if (UserAgentUtils.isSuperApp(userAgent)) {
			return APP;
		}
		if (UserAgentUtils.isWxamp(userAgent)) {
			return APPLET;
		}
		if (UserAgentUtils.isWechatClient(userAgent) || UserAgentUtils.isWorkweixin(userAgent)
				|| UserAgentUtils.isDingtalk(userAgent) || StringUtils.containsAny(userAgent, MOBILE_MARKS)) {
			return H5;
		}
		return PC;
	}

	private CheckUseDevice() {
	}

}
