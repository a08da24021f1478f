/*
 * Syncs account and organization change events into an LDAP directory over JNDI. doJob parses the
 * inherited eventData JSON and dispatches on its "operation" value to one private handler. Each
 * handler opens its own connection into the shared ctx field via openCtx, returns early if that
 * left ctx null, and releases it in closeCtx (from a finally block in the handlers that write).
 * Account entries are placed under an OU chosen from the identity type and get an MD5-derived
 * userPassword. Organizations become groupOfUniqueNames entries whose uniqueMember values are
 * "uid=<account>" strings, kept up to date when an account is saved.
 */
package com.mirario.insititute.jobs.server.job.jci;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.job.AbstractEventJob;
import com.mirario.insititute.jobs.server.util.OpenldapUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean exists only when the property is exactly "true"; if the property is absent the job is
 * not registered at all.
 */
@ConditionalOnProperty(name="jobs2JciOpenldapEventJob.enabled", havingValue="true", matchIfMissing = false)
@Component
public class Jobs2JciOpenldapEventJob extends AbstractEventJob {

	private final static Logger log = LoggerFactory.getLogger(Jobs2JciOpenldapEventJob.class);

	@Autowired
	private Jobs2JciOpenldapProperties properties;

	/**
	 * Connection for the handler that is currently running: openCtx overwrites it on each handler
	 * call and closeCtx releases it, so it is only valid between those two calls.
	 */
	private DirContext ctx;
	
	/**
	 * Listener name returned by getTriggerEventListener; the default applies when the property is
	 * unset.
	 */
	@Value("${jobs2JciOpenldapEventJob.trigger.event.listener:accountJobs2JciOpenldapEventJob}")
	private String triggerEventListener;

	/**
	 * Plain-text fallback that is hashed into userPassword when an account event carries neither
	 * "ldapUserPassword" nor "passWord".
	 */
	@Value("${jobs2JciOpenldapEventJob.defaultPassword:123456}")
	private String defaultPassword;

	/**
	 * Reads the five connection settings from the properties bean on every call, so each handler
	 * sees current values. Callers treat a null ctx as a failed connection and skip their work.
	 */
	private void openCtx(){
		String ldapInitalContextFactory = properties.getLdapInitalContextFactory();
		String ldapProviderUrl = properties.getLdapProviderUrl();
		String ldapSecurityAuthentication = properties.getLdapSecurityAuthentication();
		String ldapSecurityPrincipal = properties.getLdapSecurityPrincipal();
		String ldapSecurityCredentials = properties.getLdapSecurityCredentials();
		ctx = OpenldapUtil.getConnection(ldapInitalContextFactory,//
				ldapProviderUrl, ldapSecurityAuthentication,
				ldapSecurityPrincipal, ldapSecurityCredentials);
	}

	private void closeCtx(){
		OpenldapUtil.close(ctx);
	}

	@Override
	public String getTriggerEventListener() {
		return triggerEventListener;
	}

	@Override
	public void doJob() {
		log.info("Jobs2JciOpenldapEventJob.doJob start at {}", System.currentTimeMillis());

		if(eventData != null){
			log.debug("Jobs2JciOpenldapEventJob.doJob.eventData is [{}]", eventData);

			// The event is an envelope whose "data" member is itself a JSON string, so it is
			// parsed a second time into jsonData.
			JSONObject jsonEventData = JSONObject.parseObject(eventData);
			if(jsonEventData != null){
				String operation = jsonEventData.getString("operation");
				String data = jsonEventData.getString("data");
				JSONObject jsonData = JSONObject.parseObject(data);

				// Operation names are matched ignoring case; an unknown or missing operation
				// matches no branch and the event is only logged.
				if("organization-save".equalsIgnoreCase(operation)){
					organizationSave(jsonData);
				}else if("organization-delete".equalsIgnoreCase(operation)){
					organizationDelete(jsonData);
				}else if("account-save".equalsIgnoreCase(operation)){
					accountSave(jsonData);
				}else if("account-delete".equalsIgnoreCase(operation)){
					accountDelete(jsonData);
				}else if("account-reset-password".equalsIgnoreCase(operation)){
					accountResetPassword(jsonData);
				}else if("group-save".equalsIgnoreCase(operation)){
					groupSave(jsonData);
				}else if("group-delete".equalsIgnoreCase(operation)){
					groupDelete(jsonData);
				}
			}
		}

		log.info("Jobs2JciOpenldapEventJob.doJob stop at {}", System.currentTimeMillis());
	}

	@Override
	public void triggerJob() {
	}

	/**
	 * An entry counts as present when a search on that exact name succeeds. Any NamingException,
	 * including the one JNDI raises for a name that does not exist, is reported as absent.
	 */
	private Boolean existInOpenldap(String name){
		try{
			NamingEnumeration<?> en = ctx.search(name, null);
			return en != null ;
		}catch(NamingException e){
			return false;
		}
	}

	/**
	 * Creates or updates the account entry, then moves its membership to the group of its
	 * organization. Any runtime failure, such as a missing "user", "identityType" or
	 * "organization" object, lands in the outer catch and the connection is still closed.
	 */
	private void accountSave(JSONObject jsonData){
		openCtx();
		if(ctx == null) return;

		try{
			log.info("jsonData of account [{}]", jsonData.getString("accountName"));
			AccountLdap entity = new AccountLdap();
			entity.setName(jsonData.getJSONObject("user").getString("name"));
			entity.setPassword(jsonData.getJSONObject("user").getString("passWord"));
			entity.setLdapUserPassword(jsonData.getJSONObject("user").getString("ldapUserPassword"));
			entity.setAccountName(jsonData.getString("accountName"));
			entity.setIdentityType(jsonData.getJSONObject("identityType").getString("code"));
			// The parent DN defaults to the "Accounts" OU. It is replaced when rootOU has a key
			// equal to the first character of the identity type code: for code "S01" the key "S"
			// is looked up, and if present its value plus "," plus root becomes the parent. An
			// empty code makes substring throw, which ends in the outer catch.
			String parentName = properties.getRootOUByKey("Accounts") + "," + properties.getRoot();
			String identityType = entity.getIdentityType();
			if(properties.getRootOU().containsKey(identityType.substring(0, 1))){
				parentName = properties.getRootOU().get(identityType.substring(0, 1)) + "," + properties.getRoot();
			}
			String accountName = entity.getAccountName();
			// An empty account name stops the method before any write; the finally block still
			// closes the connection.
			if(null == accountName || "".equals(accountName)){
				log.error("新增用户(OpenLDAP)失败！帐户名不能为空");
				return;
			}
			String name = entity.getName();
			String password = entity.getPassword();
			String ldapUserPassword = entity.getLdapUserPassword();
			// An explicit "ldapUserPassword" takes priority: without a case-insensitive "{md5}"
			// prefix it is hashed and converted, and with the prefix it is stored unchanged.
			// Otherwise "passWord" is used: a blank one is replaced by the default, a plain one is
			// hashed, and a "{md5}"-prefixed one loses its prefix and is only converted.
			if(StringUtils.isBlank(ldapUserPassword)){
				if(StringUtils.isBlank(password)){
					password = defaultPassword;
					ldapUserPassword = OpenldapUtil.md5(password);
					ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
				}else if(!password.toLowerCase().startsWith("{md5}")){
					ldapUserPassword = OpenldapUtil.md5(password);
					ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
				}else{
					ldapUserPassword = password.substring("{md5}".length());
					ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
				}
			}else{
				if(!ldapUserPassword.toLowerCase().startsWith("{md5}")){
					ldapUserPassword = OpenldapUtil.md5(ldapUserPassword);
					ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
				}
			}
			String uid = accountName;
			String sn = accountName;
			String cn = accountName;
			String userPassword = ldapUserPassword;
			String displayName = name;
			String userType = identityType;
			// Status is "0" when "state" is missing or not one of the three values compared below;
			// the comparisons are case-sensitive.
			String userStatus = "0";
			if(jsonData.containsKey("state")){
				String state = jsonData.getString("state");
				if("NORMAL".equals(state)){
					userStatus = "1";
				}else if("FREEZE".equals(state)){
					userStatus = "2";
				}else if("WRITTENOFF".equals(state)){
					userStatus = "3";
				}
			}

			String userExpiredTime = null;

			if(jsonData.containsKey("accountExpiryDate")){
				Date accountExpiryDate = jsonData.getDate("accountExpiryDate");
				if(accountExpiryDate != null) {
					// Only the calendar date is written, so the time of day in accountExpiryDate
					// is dropped.
					userExpiredTime = new SimpleDateFormat("yyyy-MM-dd").format(accountExpiryDate);
				}
			}
			JSONObject jsonUser = jsonData.getJSONObject("user");
			String usergender = null;
			if(jsonUser.containsKey("gender") && jsonUser.getJSONObject("gender") != null) {
				usergender = jsonUser.getJSONObject("gender").getString("code");
			}
			String useremail = jsonUser.getString("email");
			// The organization code is needed later for the group DN, so a missing organization
			// object fails here, before anything is written.
			JSONObject jsonOrganization = jsonData.getJSONObject("organization");
			String userOrgCode = jsonOrganization.getString("code");
			String userOrgName = jsonOrganization.getString("name");

			// The existence check decides between creating the entry and replacing attributes on
			// the existing one.
			if (!existInOpenldap("uid=" + uid + "," + parentName)){
				try {
					BasicAttributes attrs = new BasicAttributes();
					BasicAttribute objclassSet = new BasicAttribute("objectClass");
					objclassSet.add("person");
					objclassSet.add("campusUser");
					attrs.put(objclassSet);
					attrs.put("sn", sn);
					attrs.put("cn", cn);
					attrs.put("userPassword", userPassword);
					attrs.put("displayName", displayName);
					attrs.put("userType", userType);
					attrs.put("userStatus", userStatus);
					if (null != userExpiredTime) {
						attrs.put("userExpiredTime", userExpiredTime);
					}
					if(usergender != null) {
						attrs.put("userGender", usergender);
					}
					if(useremail != null) {
						attrs.put("userMail", useremail);
					}
                    if(userOrgName != null) {
                        attrs.put("memberOfOrganization", userOrgName);
                    }
					// A failed create is only logged; the method still goes on to the membership
					// step.
					ctx.createSubcontext("uid="+ uid + "," + parentName, attrs);
					log.info("新增用户[" +  uid + "](OpenLDAP)成功！");
				} catch (NamingException e) {
					e.printStackTrace();
                    log.error("新增用户[" +  uid + "](OpenLDAP)失败！");
				}
			} else {
				try {
					BasicAttributes attrs = new BasicAttributes();
					attrs.put("sn", sn);
					attrs.put("cn", cn);
					//userPassword默认不修改
					boolean updateAccountPassword = properties.isUpdateAccountPassword();
                    if(updateAccountPassword) {
                        attrs.put("userPassword", userPassword);
                    }
					attrs.put("displayName", displayName);
					attrs.put("userType", userType);
					attrs.put("userStatus", userStatus);
					if (null != userExpiredTime) {
                        attrs.put("userExpiredTime", userExpiredTime);
					}
                    if(usergender != null) {
                        attrs.put("userGender", usergender);
                    }
					if(useremail != null) {
						attrs.put("userMail", useremail);
					}
                    if(userOrgName != null) {
                        attrs.put("memberOfOrganization", userOrgName);
                    }
					ctx.modifyAttributes("uid="+ uid + "," + parentName, DirContext.REPLACE_ATTRIBUTE, attrs);
					log.info("修改用户[" +  uid + "](OpenLDAP)成功！");
				} catch (NamingException e) {
					e.printStackTrace();
                    log.error("修改用户[" +  uid + "](OpenLDAP)失败！");
				}
			}

			//修改部门账户中uid的值
			try {
				// Removes the uid from every organization group except the account's own, then
				// adds it to that group. Example: "alice" moving from org A to org B is found in
				// cn=A, which differs from "B", so "uid=alice" is removed there; then cn=B gains
				// it.
				String rootOrganizations = properties.getRootOUByKey("Organizations");
				if(rootOrganizations != null) {
					String parentNameOrg = rootOrganizations + "," + properties.getRoot();
					SearchControls constraints = new SearchControls();
					constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
					// Members are matched as the bare "uid=<uid>" string, not as a full DN, which
					// is the form this method also writes.
					NamingEnumeration<SearchResult> search = ctx.search(parentNameOrg , "uniqueMember=uid="+uid, constraints);
					while (search.hasMoreElements()) {
						SearchResult result = search.next();
						Attributes attributes = result.getAttributes();
						String orgcode = String.valueOf(attributes.get("cn").get(0));
						if(!userOrgCode.equals(orgcode)){
							Attribute attribute = attributes.get("uniqueMember");
							if(attribute.contains("uid="+uid)){
								attribute.remove("uid="+uid);
							}
							// The whole attribute set of the group, including cn and objectClass,
							// is written back with REPLACE so that the shortened uniqueMember list
							// replaces the old one.
							attributes.put(attribute);
							ctx.modifyAttributes(result.getNameInNamespace(), DirContext.REPLACE_ATTRIBUTE, attributes);
						}
					}

					// The target group must already exist, normally created by organizationSave;
					// otherwise the NamingException is caught and logged below.
					Attributes attributes = ctx.getAttributes("cn=" + userOrgCode + "," + parentNameOrg);
					Attribute attribute = attributes.get("uniqueMember");
					if(null == attribute) {
						attribute = new BasicAttribute("uniqueMember");
						attribute.add("uid="+uid);
						attributes.put(attribute);
					} else {
						// Skipping a value that is already present keeps the add from creating a
						// duplicate member on repeated saves.
						if(!attribute.contains("uid="+uid)) {
							attribute.add("uid="+uid);
							attributes.put(attribute);
						}
					}
					ctx.modifyAttributes("cn=" + userOrgCode + "," + parentNameOrg, DirContext.REPLACE_ATTRIBUTE, attributes);
				} else {
					log.error("rootOU of Organizations is null");
				}
			} catch (NamingException e) {
				e.printStackTrace();
				log.error("修改部门帐号[" +  uid + "](OpenLDAP)失败！");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
    		closeCtx();
    	}
	}

	/**
	 * Derives the same parent DN as accountSave from the identity type and removes only the
	 * account entry itself.
	 */
	private void accountDelete(JSONObject jsonData){
		openCtx();
		if(ctx == null) return;

		try{
			AccountLdap entity = new AccountLdap();
			entity.setName(jsonData.getJSONObject("user").getString("name"));
			entity.setPassword(jsonData.getJSONObject("user").getString("passWord"));
			entity.setLdapUserPassword(jsonData.getJSONObject("user").getString("ldapUserPassword"));
			entity.setAccountName(jsonData.getString("accountName"));
			entity.setIdentityType(jsonData.getJSONObject("identityType").getString("code"));
			String parentName = properties.getRootOUByKey("Accounts") + "," + properties.getRoot();
			String identityType = entity.getIdentityType();
			if(properties.getRootOU().containsKey(identityType.substring(0, 1))){
				parentName = properties.getRootOU().get(identityType.substring(0, 1)) + "," + properties.getRoot();
			}
			String accountName = entity.getAccountName();
			String uid = accountName;
			// An account that is not in the directory is skipped quietly; the finally block still
			// closes the connection.
			if (!existInOpenldap("uid=" + uid + "," + parentName)) return;

			try {
				ctx.destroySubcontext("uid=" + uid + "," + parentName);
				log.info("删除帐户[" +  uid + "](OpenLDAP)成功！");
			} catch (NamingException e) {
				e.printStackTrace();
                log.error("删除帐户[" +  uid + "](OpenLDAP)失败！");
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
    		closeCtx();
    	}
	}

	/**
	 * Works out the password exactly as accountSave does and replaces only userPassword. The
	 * updateAccountPassword setting is not consulted here, so a reset always writes the password.
	 */
	private void accountResetPassword(JSONObject jsonData){
		openCtx();
		if(ctx == null) return;

		try{
			AccountLdap entity = new AccountLdap();
			entity.setName(jsonData.getJSONObject("user").getString("name"));
			entity.setPassword(jsonData.getJSONObject("user").getString("passWord"));
			entity.setLdapUserPassword(jsonData.getJSONObject("user").getString("ldapUserPassword"));
			entity.setAccountName(jsonData.getString("accountName"));
			entity.setIdentityType(jsonData.getJSONObject("identityType").getString("code"));
			String parentName = properties.getRootOUByKey("Accounts") + "," + properties.getRoot();
			String identityType = entity.getIdentityType();
			if(properties.getRootOU().containsKey(identityType.substring(0, 1))){
				parentName = properties.getRootOU().get(identityType.substring(0, 1)) + "," + properties.getRoot();
			}
			String accountName = entity.getAccountName();
			String password = entity.getPassword();
			String ldapUserPassword = entity.getLdapUserPassword();
            if(StringUtils.isBlank(ldapUserPassword)){
                if(StringUtils.isBlank(password)){
                    password = defaultPassword;
                    ldapUserPassword = OpenldapUtil.md5(password);
                    ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
                }else if(!password.toLowerCase().startsWith("{md5}")){
                    ldapUserPassword = OpenldapUtil.md5(password);
                    ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
                }else{
                    ldapUserPassword = password.substring("{md5}".length());
                    ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
                }
            }else{
                if(!ldapUserPassword.toLowerCase().startsWith("{md5}")){
                    ldapUserPassword = OpenldapUtil.md5(ldapUserPassword);
                    ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
                }
            }
			String uid = accountName;
			String userPassword = ldapUserPassword;
			// Reset is applied only to existing entries; it never creates one.
			if (!existInOpenldap("uid=" + uid + "," + parentName)) return;

			try {
                BasicAttributes attrs = new BasicAttributes();
                attrs.put("userPassword", userPassword);
				ctx.modifyAttributes("uid="+ uid + "," + parentName, DirContext.REPLACE_ATTRIBUTE, attrs);
                log.info("重置帐户密码[" +  uid + "](OpenLDAP)成功！");
			} catch (NamingException e) {
				e.printStackTrace();
                log.error("重置帐户密码[" +  uid + "](OpenLDAP)失败！");
			} catch (Exception e) {
                log.error("重置帐户密码[" +  uid + "](OpenLDAP)失败！");
            }

		}catch(Exception e){
			e.printStackTrace();
		}finally{
    		closeCtx();
    	}
	}

	/**
	 * Makes sure the "Organizations" container exists, then creates or renames the group entry
	 * "cn=<code>" under it, storing the organization name in "ou".
	 */
	private void organizationSave(JSONObject jsonData){
		openCtx();
		if(ctx == null) return;

		try{
			String root = properties.getRoot();
			String rootOrganizations = properties.getRootOUByKey("Organizations");
			// Returning inside the try still runs the finally block, so the connection is closed
			// on this path too.
			if(rootOrganizations == null) {
				log.error("rootOU of Organizations is null");
				return;
			}
			String parentName = rootOrganizations + "," + root;
			String orgcode = jsonData.getString("code");
			String orgname = jsonData.getString("name");
        
			// The container is created first so that the group entry below has a parent. A failure
			// is only logged, and creating the group is still attempted.
			if (!existInOpenldap(parentName)){
				try {
					BasicAttributes attrs = new BasicAttributes();
					BasicAttribute objclassSet = new BasicAttribute("objectClass");
					objclassSet.add("organizationalUnit");
					attrs.put(objclassSet);
					ctx.createSubcontext(parentName, attrs);
				} catch (Exception e) {
					e.printStackTrace();
					log.error("新增类型(OpenLDAP)失败！");
				}
			}

			if (!existInOpenldap("cn="+ orgcode + "," + parentName)){
				try {
					BasicAttributes attrs = new BasicAttributes();
					BasicAttribute objclassSet = new BasicAttribute("objectClass");
					// The organization code becomes the cn, which is how accountSave finds the
					// group by "cn=<orgCode>" and compares cn values.
					objclassSet.add("groupOfUniqueNames");
					attrs.put(objclassSet);
					attrs.put("ou", orgname);
					ctx.createSubcontext("cn="+ orgcode + "," + parentName, attrs);
					log.info("新增组织机构["+ orgname + "](OpenLDAP)成功！");
				} catch (Exception e) {
					e.printStackTrace();
                    log.error("新增组织机构["+ orgname + "](OpenLDAP)失败！");
				}
			} else {
				try {
					BasicAttributes attrs = new BasicAttributes();
					attrs.put("ou", orgname);
					// Only "ou" is replaced on update, so the uniqueMember list built by
					// accountSave is kept.
					ctx.modifyAttributes("cn="+ orgcode + "," + parentName, DirContext.REPLACE_ATTRIBUTE, attrs);
					log.info("修改组织机构["+ orgname + "](OpenLDAP)成功！");
				} catch (Exception e) {
					e.printStackTrace();
                    log.error("修改组织机构["+ orgname + "](OpenLDAP)失败！");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
    		closeCtx();
    	}
	}

	private void organizationDelete(JSONObject jsonData){
		openCtx();
		if(ctx == null) return;

		closeCtx();
	}

	private void groupSave(JSONObject jsonData){
        openCtx();
        if(ctx == null) return;

        closeCtx();
    }

    private void groupDelete(JSONObject jsonData){
        openCtx();
        if(ctx == null) return;

        closeCtx();
    }
}
