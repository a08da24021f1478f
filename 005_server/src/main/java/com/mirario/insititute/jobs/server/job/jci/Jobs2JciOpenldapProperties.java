/*
 * Holds OpenLDAP connection settings that Spring Boot binds from keys under the
 * jobs2-jci-openldap-event-job.openldap prefix, ignoring unknown keys. Defaults give the JNDI LDAP
 * context factory, simple authentication and no account password updates, while rootOU maps keys
 * to values read through a lookup that returns null when a key is absent.
 */
package com.mirario.insititute.jobs.server.job.jci;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConditionalOnMissingBean
@ConfigurationProperties(prefix = "jobs2-jci-openldap-event-job.openldap", ignoreUnknownFields = true)
@Getter
@Setter
@ToString
public class Jobs2JciOpenldapProperties implements Serializable{

	private static final long serialVersionUID = 6009747371396405424L;
	private String ldapInitalContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
	private String ldapProviderUrl;
	private String ldapSecurityAuthentication = "simple";
	private String ldapSecurityPrincipal;
	private String ldapSecurityCredentials;
	private String root;
	/**
	 * Starts empty, so every lookup returns null until keys are bound.
	 */
	private Map<String,String> rootOU = new HashMap<>();
	private boolean updateAccountPassword = false;
	
	/**
	 * Returns null for an absent key, and for a key present but mapped to null.
	 */
	public String getRootOUByKey(String key) {
		if(rootOU.containsKey(key)) {
			return rootOU.get(key);
		}
		return null;
	}
}
