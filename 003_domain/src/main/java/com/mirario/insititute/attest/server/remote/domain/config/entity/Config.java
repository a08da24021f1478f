/*
 * Serializable key and value pair for one configuration entry, as carried in the config list
 * reply.
 */
package com.mirario.insititute.attest.server.remote.domain.config.entity;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Config implements Serializable {

	private static final long serialVersionUID = -9041896114010134905L;
	
	private String configKey;
	private String configValue;

}
