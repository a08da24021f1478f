/*
 * Top-level body of the configs query response: an acknowledgement flag beside the paged data
 * object, whose items the remote client reads without checking the flag.
 */
package com.mirario.insititute.token.server.config.domain.remote.cas.sa.vo.response;

import java.io.Serializable;

public class ConfigApiQueryResponse implements Serializable {
	private static final long serialVersionUID = 1172842652837381200L;
	private boolean acknowleged;
	private ConfigApiQueryResponseData data;
	public boolean isAcknowleged() {
		return acknowleged;
	}
	public void setAcknowleged(final boolean acknowleged) {
		this.acknowleged = acknowleged;
	}
	public ConfigApiQueryResponseData getData() {
		return data;
	}
	public void setData(final ConfigApiQueryResponseData data) {
		this.data = data;
	}
}
