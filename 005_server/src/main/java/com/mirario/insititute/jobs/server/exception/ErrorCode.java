/*
 * Contract for error codes that expose a code string and a description.
 */
package com.mirario.insititute.jobs.server.exception;

public interface ErrorCode {

	public String getCode();
	
	public String getDescription();
	
	public String toString();
	
}
