/*
 * Serializable user type with no fields beyond its serial version.
 */
package com.mirario.insititute.jobs.server.dk.dto;

import java.io.Serializable;

/**
 * 用户
 */
public class UserDTO implements Serializable {

	private static final long serialVersionUID = 877335854078762941L;

}
