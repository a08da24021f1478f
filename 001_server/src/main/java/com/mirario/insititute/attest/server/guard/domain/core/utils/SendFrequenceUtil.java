/*
 * Limits how often a message may go to one communicator by counting calls in a process-local map.
 * Each call stores a count and a last-call time under two keys derived from the communicator.
 */
package com.mirario.insititute.attest.server.guard.domain.core.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SendFrequenceUtil {

	private static final String COMMUNICATOR_SEND_TIME_REDIS_KEY_PREFIX = "ATTEST_SERVER_COMMUNICATOR_SEND_TIME:communicator:";

	private static String getKey(final String prefix, final String key) {
		return prefix + key;
	}
	
	private static String getTimestampKey(final String prefix, final String key) {
		return prefix + "timestamp:" + key;
	}

	private static final Map<String, Long> sendFrequenceMapContainer = new ConcurrentHashMap<>();

	/**
	 * 使用本地存储记录发送次数
	 * 
	 * @param communicator
	 * @return 返回true，表示可以发送，返回false，表示不可以再次发送
	 */
	public static boolean valid(String communicator) {

		Long count = null;
		String key = getKey(COMMUNICATOR_SEND_TIME_REDIS_KEY_PREFIX, communicator);
		String timestampKey = getTimestampKey(COMMUNICATOR_SEND_TIME_REDIS_KEY_PREFIX, communicator);

		if (sendFrequenceMapContainer.containsKey(key)) {
			count = sendFrequenceMapContainer.get(key);
			
			Long timestamp = sendFrequenceMapContainer.get(timestampKey); // 距上次发送超过一分钟，则重新计数
			Long now = System.currentTimeMillis();
			// The time is refreshed on every call, refused ones too, so only a gap over 60 s
			// resets the count. Calls at 0 s and 30 s pass with counts 1 and 2, one at 50 s is
			// refused with 3, and one at 111 s passes again with 1.
			if (now - timestamp > 60 * 1000L) {
				count = null;
			}
		}

		if (count == null)
			count = 0L;

		count++;
		
		sendFrequenceMapContainer.put(timestampKey, System.currentTimeMillis());
		sendFrequenceMapContainer.put(key, count);

		if (count > 2)
			return false;

		return true;
	}

	@SuppressWarnings("unused")
	private static boolean validByRedis(String communicator) {

		return true;
	}

}
