/*
 * Holds a user's binding flags; each is a Boolean wrapper, so a flag missing from the reply stays
 * null instead of false.
 */
package com.mirario.insititute.attest.server.remote.domain.safety.entity;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A user's safety record from /api/v1/base/user/{userId}/safety.
 */
@Getter
@Setter
@ToString
public class Safety implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private Boolean securePhoneBound;
	private Boolean secureEmailBound;
	private Boolean otpBound;
}
