/*
 * Envelope of the config list reply; CasServerSaApiConfigRemote reads only data from it, not the
 * acknowleged flag.
 */
package com.mirario.insititute.attest.server.remote.domain.config.remote.cas.sa;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConfigApiQueryResponse implements Serializable {

	private static final long serialVersionUID = 1172842652837381200L;
	
	private boolean acknowleged;
	
	private ConfigApiQueryResponseData data;

}
