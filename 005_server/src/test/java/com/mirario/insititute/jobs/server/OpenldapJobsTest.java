/*
 * An end-to-end test of the OpenLDAP jobs built on JobsServerTestBase. It publishes JSON messages
 * to jobs.direct.exchange under routing keys for saving an organization, saving an account,
 * resetting a password and deleting an account. It then polls the InMemoryDirectoryServer bean
 * from STUBS with await until the expected entries appear or vanish. Passwords are checked by
 * binding over a real LDAP connection on LDAP_PORT, and attributes by reading entries. The RUN
 * suffix keeps account names distinct across runs.
 */
package com.mirario.insititute.jobs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import org.junit.jupiter.api.Test;

/**
 * Account and organization messages reach the three OpenLDAP jobs, whose entries appear,
 * change and go in the directory stand-in; passwords are written in the {MD5} form, so the
 * account's own password binds.
 */
class OpenldapJobsTest extends JobsServerTestBase {

	/**
	 * This suffix ends every DN the test builds.
	 */
	private static final String ROOT = ",dc=digitalcampus,dc=example";

	/**
	 * Builds an account-save message. The account is always in the FREEZE state and in
	 * organization J6ORG. The caller chooses the identity type and fills in either the login
	 * password (passWord) or the LDAP password (ldapUserPassword), and leaves the other one empty.
	 */
	private static String account(String accountName, String identityType, String passWord, String ldapUserPassword) {
		return "{\"accountName\":\"" + accountName + "\",\"state\":\"FREEZE\",\"accountExpiryDate\":\"2030-01-31\","
				+ "\"identityType\":{\"code\":\"" + identityType + "\"},\"organization\":{\"id\":\"J6ORG\",\"code\":\"J6ORG\",\"name\":\"目录部门\"},"
				+ "\"user\":{\"name\":\"目录用户\",\"passWord\":\"" + passWord + "\",\"ldapUserPassword\":\"" + ldapUserPassword + "\","
				+ "\"email\":\"" + accountName + "@example.com\",\"gender\":{\"code\":\"2\"}}}";
	}

	/**
	 * InMemoryDirectoryServer.getEntry returns null for a missing DN, which lets the await
	 * conditions poll for an entry to appear or disappear. The checked LDAPException is wrapped so
	 * that the helper can be called inside lambdas.
	 */
	private static Entry entry(String dn) {
		try {
			return STUBS.getBean(InMemoryDirectoryServer.class).getEntry(dn);
		} catch (LDAPException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each call opens a new connection and closes it afterwards. A wrong password makes bind throw
	 * LDAPException, which is how the test tells a right password from a wrong one.
	 */
	private static void bind(String dn, String password) throws LDAPException {
		try (LDAPConnection connection = new LDAPConnection("localhost", LDAP_PORT)) {
			connection.bind(dn, password);
		}
	}

	@Test
	void accountsAndOrganizationsAreWrittenChangedAndRemoved() throws Exception {
		String teacher = "j6t" + RUN;
		String student = "j6s" + RUN;
		String hashed = "j6h" + RUN;
		// The organization is saved and awaited before any account message, so the accounts are
		// written into an organization that already exists; the uniqueMember check below relies on
		// it.
		publish("jobs.direct.exchange", "organization-userSvc-2-jobs-save", "{\"id\":\"J6ORG\",\"code\":\"J6ORG\",\"name\":\"目录部门\"}");
		await("organization entry", 15, () -> entry("cn=J6ORG,ou=Organizations" + ROOT) != null);
		publish("jobs.direct.exchange", "account-userSvc-2-jobs-save", account(teacher, "T01", "Secret#1", ""));
		publish("jobs.direct.exchange", "account-userSvc-2-jobs-save", account(student, "S01", "", "{MD5}4QrcOUm6Wau+VuBX8g+IPg=="));
		// a login password kept as {md5} and the hex digest (here that of Secret#1)
		publish("jobs.direct.exchange", "account-userSvc-2-jobs-save", account(hashed, "T01", "{md5}b39656d265d4b4b433d970d2e5019218", ""));

		// Identity type T01 places the teacher under ou=Teachers, and a second entry for the same
		// uid is written under ou=Accounts.
		String plain = "uid=" + teacher + ",ou=Teachers" + ROOT;
		String jci = "uid=" + teacher + ",ou=Accounts" + ROOT;
		// The student (S01) goes under ou=Students instead; all four entries must exist before the
		// assertions run.
		await("account entries", 15, () -> entry(plain) != null && entry(jci) != null && entry("uid=" + student + ",ou=Students" + ROOT) != null
				&& entry("uid=" + hashed + ",ou=Accounts" + ROOT) != null);
		assertEquals("目录用户", entry(plain).getAttributeValue("displayName"));
		bind(plain, "Secret#1");
		bind(jci, "Secret#1");
		// The login password given as {md5} plus a hex digest still binds with the plain text
		// under both branches.
		bind("uid=" + hashed + ",ou=Teachers" + ROOT, "Secret#1");
		bind("uid=" + hashed + ",ou=Accounts" + ROOT, "Secret#1");
		// an LDAP password already in the {MD5} form (here that of 123456) is written as it is
		bind("uid=" + student + ",ou=Accounts" + ROOT, "123456");
		// The stored userPassword equals the message value character for character.
		assertEquals("{MD5}4QrcOUm6Wau+VuBX8g+IPg==", entry("uid=" + student + ",ou=Students" + ROOT).getAttributeValue("userPassword"));

		// The ou=Accounts entry carries the campusUser object class and takes its status, expiry
		// date and organization name from the message.
		Entry campusUser = entry(jci);
		assertTrue(campusUser.hasObjectClass("campusUser"));
		assertEquals("2", campusUser.getAttributeValue("userStatus"));
		assertEquals("2030-01-31", campusUser.getAttributeValue("userExpiredTime"));
		assertEquals("目录部门", campusUser.getAttributeValue("memberOfOrganization"));
		// The organization entry lists the teacher by uid=<name> alone, not by the full DN.
		assertTrue(entry("cn=J6ORG,ou=Organizations" + ROOT).hasAttributeValue("uniqueMember", "uid=" + teacher));

		// Only the routing key and the passWord value differ from the earlier save message.
		publish("jobs.direct.exchange", "account-userSvc-2-jobs-reset-password", account(teacher, "T01", "Changed#2", ""));
		// Binding is retried until both entries accept the new password; an LDAPException means
		// the job has not finished yet.
		await("password reset", 15, () -> {
			try {
				bind(plain, "Changed#2");
				bind(jci, "Changed#2");
				return true;
			} catch (LDAPException e) {
				return false;
			}
		});
		// After the reset, the old password no longer binds.
		assertThrows(LDAPException.class, () -> bind(plain, "Secret#1"));

		// A delete message removes both entries of the teacher.
		publish("jobs.direct.exchange", "account-userSvc-2-jobs-delete", account(teacher, "T01", "", ""));
		await("account entries removed", 15, () -> entry(plain) == null && entry(jci) == null);
	}
}
