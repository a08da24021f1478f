package com.mirario.insititute.token.server.federation.domain.utils;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.utils.HttpUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for the WeChat mini program login: the code to session exchange (on the host of
 * token-server.weixin.api-url), the SHA-1 of the signed raw data, and the decryption of the user
 * data the mini program hands over.
 */
public final class WeixinMiniprogramUtils {

	private static final Logger log = LoggerFactory.getLogger(WeixinMiniprogramUtils.class);

	private final static String JSCODE2SESSION_PATH = "/sns/jscode2session";

	/**
	 * Returns the session (openid, session_key and, when bound, unionid), or null on any failure.
	 */
	public static JSONObject code2Session(final String appId, final String appSecret, final String code) {
		// appSecret is in the query string, so this URL must not be logged.
		String url = new StringBuilder(OpenWeixinUtils.apiUrl()).append(JSCODE2SESSION_PATH)
				.append("?appid=").append(OpenWeixinUtils.encode(appId))
				.append("&secret=").append(OpenWeixinUtils.encode(appSecret))
				.append("&js_code=").append(OpenWeixinUtils.encode(code))
				.append("&grant_type=authorization_code")
				.toString();
		// The whole reply is returned, not a nested object, so callers read openid and session_key
		// at the top level.
		return HttpUtils.executeForJson(url, null, "weixin jscode2session");
	}

	/**
	 * Lower-case hex SHA-1 of the UTF-8 text (the mini program signs rawData + session_key so).
	 */
	public static String getSha1(String text) {
		// text must not be null, because getBytes would throw.
		return DigestUtils.sha1Hex(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decrypts encryptedData (AES-128-CBC, PKCS#7 padding, key session_key, all Base64) into the
	 * user's JSON (openId, unionId, nickName, avatarUrl, ...); null when it cannot be decrypted.
	 */
	public static JSONObject getUserInfo(String encryptedData, String sessionKey, String iv) {
		try {
			// In Java, "PKCS5Padding" on the 16-byte AES block is the same as PKCS#7. The decoded
			// key length decides the AES size, and the IV must decode to 16 bytes.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(sessionKey), "AES"),
					new IvParameterSpec(Base64.getDecoder().decode(iv)));
			byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encryptedData));
			// Bad Base64, a wrong key or IV, a padding error or text that is not JSON all throw
			// and end in the catch below as null.
			return JSONObject.parseObject(new String(plain, StandardCharsets.UTF_8));
		} catch (Exception e) {
			log.info("Decrypt weixin miniprogram user info exception: {}", e.toString());
			return null;
		}
	}

	private WeixinMiniprogramUtils() {
	}
}
