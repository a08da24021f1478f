/*
 * Serializable holder of an account's name, account name, identity type and two password values,
 * with plain accessors. The only behaviour is a toString that hides both password fields.
 */
package com.mirario.insititute.jobs.server.job.jci;

import java.io.Serializable;

public class AccountLdap implements Serializable {

	private static final long serialVersionUID = -202270119429105039L;

	private String name;
	private String password;
	private String ldapUserPassword;
	private String accountName;
	private String identityType;
	
	public String getName() {
		return name;
	}
	public String getPassword() {
		return password;
	}
	public String getLdapUserPassword() {
		return ldapUserPassword;
	}
	public String getAccountName() {
		return accountName;
	}
	public String getIdentityType() {
		return identityType;
	}
	public void setName(final String name) {
		this.name = name;
	}
	public void setPassword(final String password) {
		this.password = password;
	}
	public void setLdapUserPassword(final String ldapUserPassword) {
		this.ldapUserPassword = ldapUserPassword;
	}
	public void setAccountName(final String accountName) {
		this.accountName = accountName;
	}
	public void setIdentityType(final String identityType) {
		this.identityType = identityType;
	}
	
	/**
	 * Prints any non-null password value as "****" and a null one as null. A log line then shows
	 * whether a password is set but never its content.
	 */
	public String toString() {
		return "AccountLdap(name=" + this.getName() + ", password=" + (this.getPassword() == null ? null : "****") + ", ldapUserPassword=" + (this.getLdapUserPassword() == null ? null : "****") + ", accountName=" + this.getAccountName() + ", identityType=" + this.getIdentityType() + ")";
	}
}
