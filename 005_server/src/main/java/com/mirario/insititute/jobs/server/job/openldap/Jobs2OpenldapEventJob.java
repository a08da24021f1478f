/*
 * Syncs account events into an LDAP directory through JNDI. doJob parses the event's JSON text,
 * reads its operation string and inner data object, and passes the data to the handler matched to
 * that operation. Each account handler opens a directory context into the shared ctx field. It
 * builds the entry's DN from the account name and the configured roots, then creates, modifies or
 * removes that entry, and closes the context in a finally block. Spring creates the bean only when
 * jobs2OpenldapEventJob.enabled is set to true; a missing property leaves it out.
 */
package com.mirario.insititute.jobs.server.job.openldap;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.job.AbstractEventJob;
import com.mirario.insititute.jobs.server.util.OpenldapUtil;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 描述：Jobs2OpenLDAP事件处理类
 */
@ConditionalOnProperty(name = "jobs2OpenldapEventJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class Jobs2OpenldapEventJob extends AbstractEventJob {
	
	private static final Logger log = LoggerFactory.getLogger(Jobs2OpenldapEventJob.class);
	
	/**
	 * Supplies the connection settings, the root and default account OU used to build parent DNs,
	 * the identity-type-to-OU map and the flag that controls password updates on modify.
	 */
	@Autowired
	private Jobs2OpenldapProperties properties;

	/**
	 * Assigned by openCtx at the start of each account handler and released by closeCtx in its
	 * finally block; existInOpenldap reads it, so it must only be called between those two steps.
	 */
	private DirContext ctx;
	
	@Value("${jobs2OpenldapEventJob.trigger.event.listener:accountJobs2OpenldapEventJob}")
	private String triggerEventListener;

	/**
	 * Used only when an account event carries neither an LDAP password nor a login password.
	 */
	@Value("${jobs2OpenldapEventJob.defaultPassword:123456}")
	private String defaultPassword;

	/**
	 * Reads the five connection settings and stores the result of OpenldapUtil.getConnection in
	 * ctx; callers check ctx for null before doing any directory work.
	 */
	private void openCtx() {
		String ldapInitalContextFactory = properties.getLdapInitalContextFactory();
		String ldapProviderUrl = properties.getLdapProviderUrl();
		String ldapSecurityAuthentication = properties.getLdapSecurityAuthentication();
		String ldapSecurityPrincipal = properties.getLdapSecurityPrincipal();
		String ldapSecurityCredentials = properties.getLdapSecurityCredentials();

		ctx = OpenldapUtil.getConnection(ldapInitalContextFactory, ldapProviderUrl, ldapSecurityAuthentication, ldapSecurityPrincipal, ldapSecurityCredentials);
	}

	private void closeCtx() {
		OpenldapUtil.close(ctx);
	}
	
	/**
	 * @return event 监听名
	 */
	@Override
	public String getTriggerEventListener() {
		return triggerEventListener;
	}

	@Override
	public void doJob() {
		log.info("Jobs2OpenldapEventJob.doJob start at {}", System.currentTimeMillis());
		// eventData is inherited from AbstractEventJob; a null value skips all processing and only
		// the start and stop lines are logged.
		if(eventData != null) {
			JSONObject jsonEventData = JSONObject.parseObject(eventData);
			if(jsonEventData != null) {
				// The payload holds two keys: operation names the action, and data is itself a
				// JSON string that is parsed a second time into jsonData.
				String operation = jsonEventData.getString("operation");
				String data = jsonEventData.getString("data");

				JSONObject jsonData = JSONObject.parseObject(data);
				// Operations are matched ignoring case, so "Account-Save" reaches accountSave; an
				// unmatched operation falls through with no action.
				if ("organization-save".equalsIgnoreCase(operation)) {//保存机构
					organizationSave(jsonData);
				} else if ("organization-delete".equalsIgnoreCase(operation)) {//删除机构
					organizationDelete(jsonData);
				} else if ("account-save".equalsIgnoreCase(operation)) {//保存账户
					accountSave(jsonData);
				} else if ("account-delete".equalsIgnoreCase(operation)) {//删除账户
					accountDelete(jsonData);
			 	} else if ("account-reset-password".equalsIgnoreCase(operation)) {//重置密码
					accountResetPassword(jsonData);
				} else if ("group-save".equalsIgnoreCase(operation)) {//保存账户分组
					groupSave(jsonData);
				} else if ("group-delete".equalsIgnoreCase(operation)) {//删除账户分组
					groupDelete(jsonData);
				}
			}
		}
		log.info("Jobs2OpenldapEventJob.doJob stop at {}", System.currentTimeMillis());
	}

	@Override
	public void triggerJob() {
	}
	
	/**
	 * Returns true whenever search returns without throwing and gives a non-null enumeration, and
	 * false when it throws NamingException; the enumeration's contents are not inspected.
	 */
	private Boolean existInOpenldap(String name){
		try{
			NamingEnumeration<?> en = ctx.search(name, null);
			return en != null;
		} catch (NamingException e) {
			return false;
		}
	}

	private void accountSave(JSONObject jsonData){
		openCtx();
		if(ctx != null) {
			try {
				AccountLdap entity = new AccountLdap();
				// A missing user or identityType object makes the chained getString call throw,
				// which the outer catch absorbs before finally closes the context.
				entity.setName(jsonData.getJSONObject("user").getString("name"));
				entity.setPassword(jsonData.getJSONObject("user").getString("passWord"));
				entity.setLdapUserPassword(jsonData.getJSONObject("user").getString("ldapUserPassword"));
				entity.setAccountName(jsonData.getString("accountName"));
				entity.setIdentityType(jsonData.getJSONObject("identityType").getString("code"));

				// Parent DN defaults to the account OU under the root, e.g. "ou=people" + "," +
				// "dc=demo" gives "ou=people,dc=demo"; an identity code found in rootOU, say "T"
				// mapped to "ou=teachers", gives "ou=teachers,dc=demo" instead.
				String parentName = properties.getRootAccount() + "," + properties.getRoot();
				String identityType = entity.getIdentityType();
				if(properties.getRootOU().containsKey(identityType)){
					parentName = properties.getRootOU().get(identityType) + "," + properties.getRoot();
				}

				String accountName = entity.getAccountName();
				// Returning here still runs the finally block, so the context opened above is
				// closed.
				if(null == accountName || "".equals(accountName)){//如果没有accountName，不处理
					log.error("\u65b0\u589e\u7528\u6237(OpenLDAP)\u5931\u8d25\uff01\u5e10\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a");
					return;
				}

				String name = entity.getName();
				String password = entity.getPassword();
				//用户不填写LDAP的密码字段，则临时设置默认密码
				String ldapUserPassword = entity.getLdapUserPassword();
				// Password rules: both blank uses md5 of defaultPassword; a blank LDAP password
				// takes the login password, hashing plain text or stripping a "{md5}" prefix;
				// plain LDAP passwords are hashed; prefixed ones are kept as is.
				if (StringUtils.isBlank(ldapUserPassword)) {
					if (StringUtils.isBlank(password)) {
						//未设置LDAP密码和登录密码,使用默认密码
						ldapUserPassword= OpenldapUtil.md5(defaultPassword);
                         ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
					} else {
						//用户未填写LDAP密码，则取登录密码进行LDAP密码的同步
						if (!password.toLowerCase().startsWith("{md5}")) {
							//登录密码以明文形式存在
							ldapUserPassword = OpenldapUtil.md5(password);
                            ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
						} else {
							//登录密码以'{md5}密码'形式存在，去掉前缀后处理
							ldapUserPassword = password.substring(5);
                            ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
						}
					}
				} else {
					//帐号填写了LDAP密码，且不以'{md5}'开头，认为是明文密码
					if (!ldapUserPassword.toLowerCase().startsWith("{md5}")) {
						ldapUserPassword = OpenldapUtil.md5(ldapUserPassword);
                        ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
					}
				}

				// uid 作为 DN 的一部分，需要转义
				String uid = Rdn.escapeValue(accountName);
				String sn = accountName;
				String cn = accountName;
				String userPassword = ldapUserPassword;
				String displayName = name;
				String givenName = name;

				// The same DN string is used for the existence check and for the create or modify
				// call, so both address one entry.
				if(!existInOpenldap("uid=" + uid + "," +  parentName)){//如果不存在，则添加

					try {
						BasicAttributes attrs = new BasicAttributes();
						// The entry is created with the person and inetOrgPerson object classes,
						// which is where sn, cn, displayName and givenName are defined.
						BasicAttribute objclassSet = new BasicAttribute("objectClass");
						objclassSet.add("person");
						objclassSet.add("inetOrgPerson");
						attrs.put(objclassSet);
						attrs.put("sn", sn);
						attrs.put("cn", cn);
						attrs.put("userPassword", userPassword);
						attrs.put("displayName", displayName);
						attrs.put("givenName", givenName);
						
						ctx.createSubcontext("uid=" + uid + "," +  parentName, attrs);
						
						log.info("\u65b0\u589e\u7528\u6237[" + uid + "](OpenLDAP)\u6210\u529f\uff01");
					} catch (NamingException e) {
						e.printStackTrace();
						log.error("\u65b0\u589e\u7528\u6237[" + uid + "](OpenLDAP)\u5931\u8d25\uff01");
					}
				} else {//如果存在，则修改
					try {
						// REPLACE_ATTRIBUTE overwrites only the attributes placed here;
						// objectClass and any attribute left out stay untouched on the existing
						// entry.
						BasicAttributes attrs = new BasicAttributes();
						attrs.put("sn", sn);
						attrs.put("cn", cn);
						/*
							#ldapUserPassword属性值处理规则
                            #1.未设置LDAP密码和登录密码,使用默认密码
                            #2.未填写LDAP密码,则同步用户登录密码进行LDAP密码的设置
                            #2.1.登录密码以明文形式存在,则md5后存储
                            #2.2.登录密码以'{md5}密码'形式存在，则去掉前缀后处理
                            #3.填写LDAP密码：
                            #3.1.如果以'{md5}密码'存在，则直接使用
                            #3.2.如果以明文密码形式存在,则md5后存储
						 */
						//按配置决定是否更新LDAP密码
						boolean updateAccountPassword = properties.isUpdateAccountPassword();
						// When the flag is false, the derived password is computed but not
						// written, so an existing entry keeps its current userPassword.
						if(updateAccountPassword){
							attrs.put("userPassword", userPassword);
						}
						attrs.put("displayName", displayName);
						attrs.put("givenName", givenName);
						
						ctx.modifyAttributes("uid=" + uid + "," +  parentName, DirContext.REPLACE_ATTRIBUTE, attrs);
						
						log.info("\u4fee\u6539\u7528\u6237[uid=" + uid + "," +  parentName + "](OpenLDAP)\u6210\u529f\uff01");
					} catch (NamingException e) {
						e.printStackTrace();
						log.error("\u4fee\u6539\u7528\u6237[uid=" + uid + "," +  parentName + "](OpenLDAP)\u5931\u8d25\uff01");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				closeCtx();
			}
		}
	}
	
	/**
	 * Builds the same parent DN as accountSave and removes the entry only if the existence check
	 * passes; failures are logged and the context is still closed.
	 */
	private void accountDelete(JSONObject jsonData){
		openCtx();
		if(ctx != null) {
			try {
				AccountLdap entity = new AccountLdap();
				entity.setName(jsonData.getJSONObject("user").getString("name"));
				entity.setPassword(jsonData.getJSONObject("user").getString("passWord"));
				entity.setLdapUserPassword(jsonData.getJSONObject("user").getString("ldapUserPassword"));
				entity.setAccountName(jsonData.getString("accountName"));
				entity.setIdentityType(jsonData.getJSONObject("identityType").getString("code"));

				String parentName = properties.getRootAccount() + "," + properties.getRoot();
				String identityType = entity.getIdentityType();
				if(properties.getRootOU().containsKey(identityType)){
					parentName = properties.getRootOU().get(identityType) + "," + properties.getRoot();
				}

				String accountName = entity.getAccountName();

				// uid 作为 DN 的一部分，需要转义
				String uid = accountName == null ? null : Rdn.escapeValue(accountName);

				if(existInOpenldap("uid=" + uid + "," +  parentName)){//如果存在，则删除

					try {
						ctx.destroySubcontext("uid=" + uid + "," +  parentName);
						log.info("\u5220\u9664\u5e10\u6237[uid=" + uid + "," +  parentName + "](OpenLDAP)\u6210\u529f\uff01");
					} catch (NamingException e) {
						e.printStackTrace();
						log.error("\u5220\u9664\u5e10\u6237[uid=" + uid + "," +  parentName + "](OpenLDAP)\u5931\u8d25\uff01");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				closeCtx();
			}
		}
	}
	
	/**
	 * Derives the password with the same rules as accountSave and replaces only userPassword,
	 * ignoring the update flag that accountSave checks.
	 */
	private void accountResetPassword(JSONObject jsonData){
		openCtx();
		if(ctx != null) {
			try {
				AccountLdap entity = new AccountLdap();
				entity.setName(jsonData.getJSONObject("user").getString("name"));
				entity.setPassword(jsonData.getJSONObject("user").getString("passWord"));
				entity.setLdapUserPassword(jsonData.getJSONObject("user").getString("ldapUserPassword"));
				entity.setAccountName(jsonData.getString("accountName"));
				entity.setIdentityType(jsonData.getJSONObject("identityType").getString("code"));

				String parentName = properties.getRootAccount() + "," + properties.getRoot();
				String identityType = entity.getIdentityType();
				if(properties.getRootOU().containsKey(identityType)){
					parentName = properties.getRootOU().get(identityType) + "," + properties.getRoot();
				}

				String accountName = entity.getAccountName();

				String password = entity.getPassword();
				//用户不填写LDAP的密码字段，则临时设置默认密码
				String ldapUserPassword = entity.getLdapUserPassword();
				if (StringUtils.isBlank(ldapUserPassword)) {
					if (StringUtils.isBlank(password)) {
						//未设置LDAP密码和登录密码,使用默认密码
						ldapUserPassword= OpenldapUtil.md5(defaultPassword);
                         ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
					} else {
						//用户未填写LDAP密码，则取登录密码进行LDAP密码的同步
						if (!password.toLowerCase().startsWith("{md5}")) {
							//登录密码以明文形式存在
							ldapUserPassword = OpenldapUtil.md5(password);
                            ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
						} else {
							//登录密码以'{md5}密码'形式存在，去掉前缀后处理
							ldapUserPassword = password.substring(5);
                            ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
						}
					}
				} else {
					//帐号填写了LDAP密码，且不以'{md5}'开头，认为是明文密码
					if (!ldapUserPassword.toLowerCase().startsWith("{md5}")) {
						ldapUserPassword = OpenldapUtil.md5(ldapUserPassword);
                        ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
					}
				}
				
				// uid 作为 DN 的一部分，需要转义
				String uid = accountName == null ? null : Rdn.escapeValue(accountName);
				String userPassword = ldapUserPassword;

				if(existInOpenldap("uid=" + uid + "," +  parentName)){//如果存在，则重置密码

					try {
						BasicAttributes attrs = new BasicAttributes();
						attrs.put("userPassword", userPassword);
						
						ctx.modifyAttributes("uid=" + uid + "," + parentName, DirContext.REPLACE_ATTRIBUTE, attrs);
						
						log.info("\u91cd\u7f6e\u5e10\u6237\u5bc6\u7801[uid=" + uid + "," +  parentName + "](OpenLDAP)\u6210\u529f\uff01");
					} catch (NamingException e) {
						e.printStackTrace();
						log.error("\u91cd\u7f6e\u5e10\u6237\u5bc6\u7801[uid=" + uid + "," +  parentName + "](OpenLDAP)\u5931\u8d25\uff01");
					} catch (Exception e){
						log.error("\u91cd\u7f6e\u5e10\u6237\u5bc6\u7801[uid=" + uid + "," +  parentName + "](OpenLDAP)\u5931\u8d25\uff01");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				closeCtx();
			}
		}
	}
	
	private void organizationSave(JSONObject jsonData){
		
	}
	
	private void organizationDelete(JSONObject jsonData){
		
	}
	
	private void groupSave(JSONObject jsonData){
		
	}
	
	private void groupDelete(JSONObject jsonData){
		
	}

}
