package com.mirario.insititute.jobs.server.util;

import java.util.Base64;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JNDI access to the OpenLDAP directories of the jobs, and the directory's MD5 password form:
 * md5 gives the hex digest, oldMD5Convert turns a hex digest into "{MD5}" + Base64 of its bytes,
 * the userPassword value LDAP servers check.
 */
public class OpenldapUtil {

	private static final Logger log = LoggerFactory.getLogger(OpenldapUtil.class);

	/** A bound context, or null when the directory can't be reached or refuses the bind. */
	public static DirContext getConnection(String initialContextFactory, String providerUrl, String securityAuthentication,
			String principal, String credentials) {
		// Hashtable rejects null values, so any null argument throws a NullPointerException here,
		// before the try.
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
		env.put(Context.PROVIDER_URL, providerUrl);
		env.put(Context.SECURITY_AUTHENTICATION, securityAuthentication);
		env.put(Context.SECURITY_PRINCIPAL, principal);
		env.put(Context.SECURITY_CREDENTIALS, credentials);
		try {
			return new InitialDirContext(env);
		} catch (Exception e) {
			// A failed bind gives null; the credentials are not logged.
			log.error("LDAP bind to {} as {} failed: {}", providerUrl, principal, e.toString());
			return null;
		}
	}

	public static void close(DirContext ctx) {
		if (ctx == null) {
			return;
		}
		try {
			ctx.close();
		} catch (Exception e) {
			log.debug("LDAP close failed: {}", e.toString());
		}
	}

	public static String md5(String text) {
		// Hashes the UTF-8 bytes and gives 32 lower-case hex digits.
		return MD5Utils.MD5Encode(text, "UTF-8");
	}

	public static String oldMD5Convert(String md5Hex) {
		try {
			// The 32 hex digits decode to 16 bytes, which give 24 Base64 characters after "{MD5}".
			return "{MD5}" + Base64.getEncoder().encodeToString(Hex.decodeHex(md5Hex));
		} catch (Exception e) {
			throw new IllegalArgumentException("not an MD5 hex digest: " + md5Hex, e);
		}
	}
}
