/*
 * Masks personal identifiers for display by keeping a few leading and trailing characters and
 * putting asterisks in between. Each method is an independent static helper with no shared state.
 * Mobile, email and federation info return null for blank input, while certificate numbers return
 * null or empty input unchanged.
 */
package com.mirario.insititute.attest.server.guard.domain.core.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 编码工具类
 */
public class EncodeUtils {

	/**
	 * 手机号码编码
	 *
	 * @param mobile
	 * @return 编码后的手机号码
	 */
	public static String encodeMobile(String mobile) {
		if (StringUtils.isNotBlank(mobile)) {
			// Any run of 11 consecutive digits is masked, for example "13812345678" becomes
			// "138****5678". Input with no such run is returned unchanged.
			return mobile.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
		}
		return null;
	}

	/**
	 * 电子邮箱编码
	 *
	 * @param emailAddress
	 * @return 编码后的电子邮箱
	 */
	public static String encodeEmailAddress(String emailAddress) {
		if (StringUtils.isNotBlank(emailAddress)) {
			return emailAddress.replaceAll("(.{2}).*(.{1}@.+)", "$1***$2");
		}
		return null;
	}

	/**
	 * 联合验证信息编码, 例如: 学号/工号
	 *
	 * @param federationInfo
	 * @return 编码后的联合验证信息
	 */
	public static String encodeFederationInfo(String federationInfo) {
		if (StringUtils.isNotBlank(federationInfo)) {
			if (federationInfo.length() > 7) {
				// For example "20231234567" becomes "202****4567".
				return federationInfo.replaceAll("(.{3}).*(.{4})", "$1****$2");
			} else {
				// For example "12345" becomes "1*5". A single character does not match and is
				// returned as is.
				return federationInfo.replaceAll("(.{1}).*(.{1})", "$1*$2");
			}
		}
		return null;
	}

	/**
	 * 证件号码编码
	 * 
	 * @param certificateNumber
	 * @return 编码后的证件号码
	 */
	public static String encodeCertificateNumber(String certificateNumber) {
		if (certificateNumber == null || certificateNumber.isEmpty()) {
			return certificateNumber;
		}
		// Lengths 1 to 4 keep the first and last character, so "AB12" becomes "A***2" and "A"
		// becomes "A***A".
		if (certificateNumber.length() < 5) {
			certificateNumber = certificateNumber.substring(0, 1) + "***"
					+ certificateNumber.substring(certificateNumber.length() - 1);
		} else if (certificateNumber.length() < 12) {
			certificateNumber = certificateNumber.substring(0, 2) + "******"
					+ certificateNumber.substring(certificateNumber.length() - 4);
		} else {
			certificateNumber = certificateNumber.substring(0, 3) + "*********"
					+ certificateNumber.substring(certificateNumber.length() - 6);
		}
		return certificateNumber;
	}

	public static void main(String[] args) {
		String certificateNumber = "123456789012345678";
		String tmp = encodeCertificateNumber(certificateNumber);
		System.out.println(tmp);
		System.out.println(certificateNumber.replaceAll("(\\d{3})(.*)(.{6})","$1*********$3"));
	}

}
