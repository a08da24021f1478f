package com.mirario.insititute.jobs.server.common.utils;

import java.util.UUID;

public class UUIDUtils {

	private UUIDUtils() {
	}

	/** A random UUID as 32 hex digits, without dashes. */
	public static String create() {
		// Drops the four dashes, so 36 characters become 32.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
