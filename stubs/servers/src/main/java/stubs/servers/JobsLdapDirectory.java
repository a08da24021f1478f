// Stands in for the OpenLDAP directories the JOBS server writes accounts and organizations to: an
// in-memory directory (UnboundID) started with the stubs app on stubs.jobs-ldap.port (default 0 =
// any free port, so the stubs apps of several test runs never clash; the jobs server's settings
// expect 8389), bind DN cn=root,dc=digitalcampus,dc=example with password stubs.jobs-ldap.password,
// entries seeded from jobs-ldap.ldif. Its schema is the standard one plus
// what the jobs write: the auxiliary class campusUser (userType, userStatus, userExpiredTime,
// userGender, userMail, memberOfOrganization, userName, displayName) and groupOfUniqueNames with
// its members optional (an organization is written before it has any). userPassword values are
// checked in the {MD5} form (Base64 of the MD5 digest); a clear-text one is stored in that form.
package stubs.servers;

import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.UnsaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

import java.io.InputStream;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

@Configuration
public class JobsLdapDirectory {

	private static final Logger log = LoggerFactory.getLogger(JobsLdapDirectory.class);

	static final String BASE_DN = "dc=digitalcampus,dc=example";

	private static final String[] SCHEMA = {
			"dn: cn=schema",
			"objectClass: top",
			"objectClass: ldapSubentry",
			"objectClass: subschema",
			"attributeTypes: ( 1.3.6.1.4.1.99999.1.1 NAME 'userType' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )",
			"attributeTypes: ( 1.3.6.1.4.1.99999.1.2 NAME 'userStatus' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )",
			"attributeTypes: ( 1.3.6.1.4.1.99999.1.3 NAME 'userExpiredTime' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )",
			"attributeTypes: ( 1.3.6.1.4.1.99999.1.4 NAME 'userGender' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )",
			"attributeTypes: ( 1.3.6.1.4.1.99999.1.5 NAME 'userMail' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )",
			"attributeTypes: ( 1.3.6.1.4.1.99999.1.6 NAME 'memberOfOrganization' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )",
			"attributeTypes: ( 1.3.6.1.4.1.99999.1.7 NAME 'userName' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )",
			"objectClasses: ( 1.3.6.1.4.1.99999.2.1 NAME 'campusUser' SUP top AUXILIARY MAY ( userType $ userStatus $ userExpiredTime"
					+ " $ userGender $ userMail $ memberOfOrganization $ userName $ displayName $ uid ) )",
			"objectClasses: ( 2.5.6.17 NAME 'groupOfUniqueNames' SUP top STRUCTURAL MUST cn MAY ( uniqueMember $ businessCategory"
					+ " $ seeAlso $ owner $ ou $ o $ description ) )"};

	@Bean(destroyMethod = "shutDown")
	public InMemoryDirectoryServer jobsLdapServer(@Value("${stubs.jobs-ldap.port:0}") int port,
			@Value("${stubs.jobs-ldap.password:ldap-secret}") String password) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.addAdditionalBindCredentials("cn=root," + BASE_DN, password);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("jobs-ldap", port));
		config.setPasswordEncoders(new UnsaltedMessageDigestInMemoryPasswordEncoder("{MD5}",
				Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("MD5")));
		config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry(SCHEMA))));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		try (InputStream seed = new ClassPathResource("jobs-ldap.ldif").getInputStream()) {
			server.importFromLDIF(true, new LDIFReader(seed));
		}
		server.startListening();
		log.info("jobs LDAP directory listening on port {}, base {}", server.getListenPort(), BASE_DN);
		return server;
	}
}
