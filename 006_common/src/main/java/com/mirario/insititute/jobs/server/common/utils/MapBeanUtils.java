package com.mirario.insititute.jobs.server.common.utils;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Typed reads from a query's map bean (request parameters: text, lists, dates, flags). A missing
 * or blank value gives null.
 */
public class MapBeanUtils {

	private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

	private MapBeanUtils() {
	}

	public static String getString(Map<String, Object> mapBean, String key) {
		Object value = mapBean.get(key);
		// Request parameters arrive as String[]. Only the first value is used, and an empty array
		// counts as missing.
		if (value instanceof String[]) {
			String[] values = (String[]) value;
			value = values.length == 0 ? null : values[0];
		}
		// " a " gives "a", and "  " gives null.
		return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
	}

	/** A list, an array or a comma-separated text as an array of its values. */
	public static String[] getStringValues(Map<String, Object> mapBean, String key) {
		Object value = mapBean.get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof String[]) {
			// Returned as is: the values are neither trimmed nor split.
			return (String[]) value;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new);
		}
		// "a,b" gives ["a", "b"]. Spaces around commas are kept, and an empty text gives one empty
		// value.
		return value.toString().split(",");
	}

	/** A date, epoch milliseconds or a text date (yyyy-MM-dd[ HH:mm[:ss]]). */
	public static Date getDate(Map<String, Object> mapBean, String key) {
		Object value = mapBean.get(key);
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = getString(mapBean, key);
		if (text == null) {
			return null;
		}
		try {
			// Strict parsing rejects an impossible day or month instead of rolling it over. Any
			// failure becomes IllegalArgumentException naming the key.
			return DateUtils.parseDateStrictly(text, DATE_PATTERNS);
		} catch (Exception e) {
			throw new IllegalArgumentException(key + " is not a date: " + text, e);
		}
	}

	public static Boolean getBoolean(Map<String, Object> mapBean, String key) {
		String text = getString(mapBean, key);
		// Any text other than "true", in any case, gives false rather than null.
		return text == null ? null : Boolean.valueOf(text);
	}
}
