/*
 * Holds the LDAP connection settings and directory-root settings for the jobs-to-OpenLDAP job,
 * bound by Spring Boot from properties under "jobs2-openldap-event-job.openldap", with unknown
 * keys ignored. Fields start with defaults for the JNDI context factory, bind mechanism, an empty
 * OU map and password updates turned off. Callers read plain values through the getters and look
 * up organizational units by key through getRootOUByKey.
 */
package com.mirario.insititute.jobs.server.job.openldap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 描述：jobs2OpenLDAP 配置
 */
@ConditionalOnMissingBean
@ConfigurationProperties(prefix="jobs2-openldap-event-job.openldap", ignoreUnknownFields = true)
public class Jobs2OpenldapProperties implements Serializable {

	/**
	 * A fixed serial version keeps serialized instances readable while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 6009747371396405424L;
	
	/**
	 * The JDK's JNDI LDAP context factory class name stays in use unless a property overrides it.
	 */
	private String ldapInitalContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
	private String ldapProviderUrl;
	/**
	 * "simple" is the JNDI bind mechanism that sends the principal and credentials below.
	 */
	private String ldapSecurityAuthentication = "simple";
	
	private String ldapSecurityPrincipal;
	private String ldapSecurityCredentials;
	
	private String root;
	private String rootAccount;
	/**
	 * Starts as an empty map, so getRootOUByKey returns null rather than failing when no OUs are
	 * configured.
	 */
	private Map<String,String> rootOU = new HashMap<>();

	/**
	 * Off by default, so account passwords are only updated when the property is set to true.
	 */
	private boolean updateAccountPassword = false;


	/**
	 * Gives the configured OU for the key, or null when it is absent; for example, an unconfigured
	 * key "x" yields null.
	 */
	public String getRootOUByKey(String key){
		if(rootOU.containsKey(key)){
			return rootOU.get(key);
		}
		return null;
	}

	public String getLdapInitalContextFactory() {
		return ldapInitalContextFactory;
	}

	public String getLdapProviderUrl() {
		return ldapProviderUrl;
	}

	public String getLdapSecurityAuthentication() {
		return ldapSecurityAuthentication;
	}

	public String getLdapSecurityPrincipal() {
		return ldapSecurityPrincipal;
	}

	public String getLdapSecurityCredentials() {
		return ldapSecurityCredentials;
	}

	public String getRoot() {
		return root;
	}

	public String getRootAccount() {
		return rootAccount;
	}

	public Map<String, String> getRootOU() {
		return rootOU;
	}

	public boolean isUpdateAccountPassword() {
		return updateAccountPassword;
	}

	public void setLdapInitalContextFactory(final String ldapInitalContextFactory) {
		this.ldapInitalContextFactory = ldapInitalContextFactory;
	}

	public void setLdapProviderUrl(final String ldapProviderUrl) {
		this.ldapProviderUrl = ldapProviderUrl;
	}

	public void setLdapSecurityAuthentication(final String ldapSecurityAuthentication) {
		this.ldapSecurityAuthentication = ldapSecurityAuthentication;
	}

	public void setLdapSecurityPrincipal(final String ldapSecurityPrincipal) {
		this.ldapSecurityPrincipal = ldapSecurityPrincipal;
	}

	public void setLdapSecurityCredentials(final String ldapSecurityCredentials) {
		this.ldapSecurityCredentials = ldapSecurityCredentials;
	}

	public void setRoot(final String root) {
		this.root = root;
	}

	public void setRootAccount(final String rootAccount) {
		this.rootAccount = rootAccount;
	}

	/**
	 * Replaces the map reference; a null argument would make later getRootOUByKey calls throw.
	 */
	public void setRootOU(final Map<String, String> rootOU) {
		this.rootOU = rootOU;
	}

	public void setUpdateAccountPassword(final boolean updateAccountPassword) {
		this.updateAccountPassword = updateAccountPassword;
	}

	@Override
	public String toString() {
		return "Jobs2OpenldapProperties(ldapInitalContextFactory=" + this.getLdapInitalContextFactory() + ", ldapProviderUrl=" + this.getLdapProviderUrl() + ", ldapSecurityAuthentication=" + this.getLdapSecurityAuthentication() + ", ldapSecurityPrincipal=" + this.getLdapSecurityPrincipal() + ", ldapSecurityCredentials=" + this.getLdapSecurityCredentials() + ", root=" + this.getRoot() + ", rootAccount=" + this.getRootAccount() + ", rootOU=" + this.getRootOU() + ", updateAccountPassword=" + this.isUpdateAccountPassword() + ")";
	}
}
