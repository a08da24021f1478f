/*
 * Hashes passwords for Spring Security by taking the SHA-1 digest of the UTF-8 bytes, writing it
 * as lowercase hex and Base64-encoding that hex text. encode and matches both go through
 * CryptPassword, which reuses one MessageDigest under a lock. main checks a plain match and one
 * routed through a DelegatingPasswordEncoder with a braced id prefix.
 */
package com.mirario.insititute.token.server.security.domain.passwordencoder;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

public class HNUSTSHA1PasswordEncoder implements PasswordEncoder {
  public static final String PREFIX = "HNUST_SHA1";

  public static void main(String[] args) {
    // 直匹配
    String rawPassword = "12345";
    String encodedPassword = "OGMbFfXmL1WtPfk6C3A0UNQkMaQ6JRFaOsUpABK1IvP3PMPiTkm3RV==";
    HNUSTSHA1PasswordEncoder encoder = new HNUSTSHA1PasswordEncoder();
    boolean ret = encoder.matches(rawPassword, encodedPassword);
    System.out.println(ret);

    // 带标志码匹配
    PasswordEncoder passwordEncoder = CustomPasswordEncoderFactories.createDelegatingPasswordEncoder();
    DelegatingPasswordEncoder delegatingPasswordEncoder = (DelegatingPasswordEncoder)passwordEncoder;
    // Sets the encoder the delegating encoder falls back to when the braced id is not mapped to a
    // delegate.
    delegatingPasswordEncoder.setDefaultPasswordEncoderForMatches(NoOpPasswordEncoder.getInstance());
    ret = passwordEncoder.matches(rawPassword, "{" + PREFIX + "}" + encodedPassword);
    System.out.println(ret);

  }

	/**
	 * One digest instance is shared by every call on this encoder, and MessageDigest is not
	 * thread-safe, so CryptPassword is synchronized.
	 */
	private MessageDigest sha1 = null;

	public HNUSTSHA1PasswordEncoder() {
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String encode(CharSequence rawPassword) {
    String strSrc = rawPassword.toString();
		return CryptPassword(strSrc);
	}

//真的rawPassword=12345；encodedPassword = OGNiMjIzN2QwNjc5Y2E4OGRiNjQ2NGVhYzYwZGE5NjM0NTUxMzk2NA==
  @Override
  public boolean matches(CharSequence rawPassword, String encodedPassword) {
    String encryptoStr = encode(rawPassword);
    // A null stored value gives false, but rawPassword must be non-null because encode calls
    // toString on it.
    if (encodedPassword == null) {
      return false;
    }
    // Compares the UTF-8 bytes of both strings, so any change in case or padding gives false.
    return MessageDigest.isEqual(encryptoStr.getBytes(StandardCharsets.UTF_8),
        encodedPassword.getBytes(StandardCharsets.UTF_8));
  }


  /**
   * 1.字节摘要
   * 2.摘要字节转16进制字符串
   * 3.转base64（16进制字符串）
   * @param plain
   * @return
   */
	public synchronized String CryptPassword(String plain) {
		String result = "";
		byte[] array;
		try {
			sha1.update(plain.getBytes("UTF-8"));
			// digest finishes the hash and resets the shared instance, so the next call starts
			// clean.
			array = sha1.digest();
			String byte2Str = byte2Str(array);
			// A 20-byte SHA-1 digest gives 40 hex characters, and Base64 of those 40 ASCII bytes
			// is 56 characters ending in '=='.
			result = Base64.encodeBase64String(byte2Str.getBytes());
			if (result != null) {
                result = result.trim();
            }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

  private static String byte2Str(byte[] bytes) {
    StringBuffer sb = new StringBuffer();
    // & binds tighter than |, so byte 0x0a becomes 0xffffff0a, then "ffffff0a", and substring(6)
    // keeps "0a". Setting the high bits always gives eight hex characters, so every byte yields
    // exactly two digits with its leading zero.
    for (int i = 0; i < bytes.length; i++) {
      //0xff&bytes[i]为负时不在0-127。
      //为与后面去除0xffffff进协调，将其扩充为负
      //故|=0xffffff00;这样为负时也能还原
      sb.append(Integer.toHexString(0xff & bytes[i] | 0xffffff00).substring(6));
    }
    return sb.toString().trim();
  }

}
