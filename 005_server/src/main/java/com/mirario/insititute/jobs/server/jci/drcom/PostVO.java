package com.mirario.insititute.jobs.server.jci.drcom;

import lombok.Getter;
import lombok.Setter;

/**
 * One request to the Dr.COM server's DrcomServlet: interface number (apinum), account, MD5 of the
 * password, operator number and request number. toString() is the request text that is sent,
 * GBK and Base64 encoded, as the business parameter: "apinum=..&account=..&password=..&num=..&rn=..".
 */
@Getter
@Setter
public class PostVO {

	private String apinum;
	private String account;
	private String password;
	private String num;
	private String rn;

	@Override
	public String toString() {
		// Values go in without escaping, and a null field appears as "null". The field order is
		// the order of the request text.
		return "apinum=" + apinum + "&account=" + account + "&password=" + password + "&num=" + num + "&rn=" + rn;
	}
}
