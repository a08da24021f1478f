package com.mirario.insititute.attest.server.remote.domain.attest.entity;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A third-party application allowed to call the guard third API. appSecret is the AES cipher
 * text served by cas-server-sa-api; scenes are keyed by sceneId and filled by CasSaAttestService.
 */
@Getter
@Setter
@ToString(exclude = "appSecret")
public class AttestApplication implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String appId;
	private String appName;
	/**
	 * Left out of toString so the cipher text does not reach logs.
	 */
	private String appSecret;
	private String memo;
	/**
	 * A wrapper; null is a third state and unboxing it throws.
	 */
	private Boolean enabled;
	private Map<String, AttestScene> scenes;
}
