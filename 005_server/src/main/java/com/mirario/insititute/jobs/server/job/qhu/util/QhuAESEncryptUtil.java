package com.mirario.insititute.jobs.server.job.qhu.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The NET_PARAM form of QHU's KX system: AES/ECB/PKCS5Padding of the UTF-8 password with the
 * shared 16-byte key of the setting accountJobsSyncPassword2QhuKXEventJob.writer.aesKey, Base64.
 */
@Component
public class QhuAESEncryptUtil {

	/**
	 * Static field filled by an instance setter, so it stays empty until Spring has created this
	 * component.
	 */
	private static String key = "";

	@Value("${accountJobsSyncPassword2QhuKXEventJob.writer.aesKey:}")
	public void setKey(String value) {
		key = value;
	}

	public static String aesEncode(String plain) {
		try {
			// ECB uses no IV, so the same password always gives the same NET_PARAM.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// AES accepts only 16, 24 or 32 key bytes, and here that is the UTF-8 length of the
			// setting; any other length fails in init.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("AES encoding failed (is the 16-byte aesKey set?)", e);
		}
	}
}
