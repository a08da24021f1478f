package com.mirario.insititute.jobs.server.jci.drcom;

import com.mirario.insititute.jobs.server.util.HttpUtil;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/** A bodiless POST to the Dr.COM server; gives the reply text (e.g. "E00"), or null on failure. */
public class HttpClientUtil {

	public static String doPost(String url) {
		HttpResponse response = HttpUtil.execute(url, "POST", null, null, null, null, null);
		try {
			// trim drops the surrounding whitespace and line breaks, so a code such as "E00"
			// compares directly. Any read failure gives null.
			return response == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			return null;
		} finally {
			HttpUtil.close(response);
		}
	}
}
