/*
 * Mirrors account events into an OpenLDAP directory through JNDI. Spring creates the job only when
 * it is enabled. doJob reads the inherited eventData JSON and picks a handler by its operation
 * name. Each account handler opens the shared DirContext and builds the entry's DN from the
 * configured root, account OU and identity-type map. It checks whether that entry exists, then
 * creates, replaces, deletes or re-passwords it, and closes the context in a finally block.
 * Passwords pass through OpenldapUtil's md5 helpers before they are written, and errors inside
 * each handler's try block are logged rather than rethrown.
 */
package com.mirario.insititute.jobs.server.job.nwpu;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.job.AbstractEventJob;
import com.mirario.insititute.jobs.server.util.OpenldapUtil;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean exists only when jobs2NwpuOpenldapEventJob.enabled equals "true"; if the property is
 * absent, matchIfMissing=false leaves the job out of the context entirely.
 */
@ConditionalOnProperty(name = { "jobs2NwpuOpenldapEventJob.enabled" }, havingValue = "true", matchIfMissing = false)
@Component
public class Jobs2NwpuOpenldapEventJob extends AbstractEventJob {

    private static final Logger log = LoggerFactory.getLogger(Jobs2NwpuOpenldapEventJob.class);

    // Supplies the LDAP connection settings, the root DN, the default account OU, the
    // identity-type-to-OU map and the flag that controls password updates on existing entries.
    @Autowired
    private Jobs2NwpuOpenldapProperties properties;

    // Shared connection state: each account handler assigns it through openCtx at its start and
    // releases it in its finally block, so it only holds a live context during one handler call.
    private DirContext ctx;
    
    // Returned through getTriggerEventListener; when the property is unset, the value falls back
    // to accountJobs2NwpuOpenldapEventJob.
    @Value("${jobs2NwpuOpenldapEventJob.trigger.event.listener:accountJobs2NwpuOpenldapEventJob}")
    private String triggerEventListener;

    // Fallback plaintext password, hashed and written whenever an account event carries neither
    // ldapUserPassword nor passWord.
    @Value("${jobs2NwpuOpenldapEventJob.defaultPassword:123456}")
    private String defaultPassword;
    
    // Builds a new DirContext from the five configured JNDI settings and stores it in ctx; callers
    // test ctx for null afterwards, so a null return from getConnection makes the handler skip all
    // directory work.
    private void openCtx(){
    	String ldapInitalContextFactory = properties.getLdapInitalContextFactory();
        String ldapProviderUrl = properties.getLdapProviderUrl();
        String ldapSecurityAuthentication = properties.getLdapSecurityAuthentication();
        String ldapSecurityPrincipal = properties.getLdapSecurityPrincipal();
        String ldapSecurityCredentials = properties.getLdapSecurityCredentials();
        ctx = OpenldapUtil.getConnection(ldapInitalContextFactory, ldapProviderUrl, ldapSecurityAuthentication, ldapSecurityPrincipal, ldapSecurityCredentials);
    }
    
    // Releases whatever context openCtx last stored; it is only reached from the finally blocks,
    // so it runs even after an early return or an exception.
    private void closeCtx(){
    	OpenldapUtil.close(ctx);
    }
    
	@Override
	public String getTriggerEventListener() {
		return triggerEventListener;
	}
    
    @Override
    public void doJob(){
    	log.info("Jobs2NwpuOpenldapEventJob.doJob start at {}", System.currentTimeMillis());
    	
    	// With no event data the method only writes its start and stop log lines.
    	if(eventData != null){
    		log.debug("Jobs2NwpuOpenldapEventJob.doJob.eventData is [{}]", eventData);
    		
    		// The payload is two-level: the outer object carries "operation" and a "data" string,
    		// and that string is parsed again at the next step into the object every handler
    		// reads.
    		JSONObject jsonEventData = JSONObject.parseObject(eventData);
    		
    		if(jsonEventData != null){
    			String operation = jsonEventData.getString("operation");
    			String data = jsonEventData.getString("data");
    			
    			JSONObject jsonData = JSONObject.parseObject(data);
    			
    	        // Operation names match case-insensitively, so "Account-Save" also reaches
    	        // accountSave; a missing or unknown operation matches no branch and the event is
    	        // ignored.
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
    	
    	log.info("Jobs2NwpuOpenldapEventJob.doJob stop at {}", System.currentTimeMillis());
    }
    
    /**
     * 针对有事件机制的job，无需在此增加业务逻辑
     */
    @Override
    public void triggerJob() {
    }
    
    // Treats a successful search at the given DN as "entry exists". Any NamingException, including
    // a lookup of a name that is not in the directory, is reported as false.
    private Boolean existInOpenldap(String name){
        NamingEnumeration<?> en;
		try {
			en = ctx.search(name, null);
			return (en != null);
		} catch (NamingException e) {
			return false;
		}
    }
    
    // Creates the uid entry if the existence check fails, otherwise replaces its naming attributes
    // and, when configured, its password.
    private void accountSave(JSONObject jsonData){
        openCtx();
        
        // If no connection could be opened, nothing is written and nothing needs closing.
        if(ctx != null){
            try{
                log.info("accountName is [{}]", jsonData.getString("accountName"));

                // The "user" and "identityType" objects must be present; if either is missing, the
                // chained getString throws, and the outer catch prints the trace and still closes
                // the context.
                AccountLdap entity = new AccountLdap();
                entity.setName(jsonData.getJSONObject("user").getString("name"));
                entity.setPassword(jsonData.getJSONObject("user").getString("passWord"));
                entity.setLdapUserPassword(jsonData.getJSONObject("user").getString("ldapUserPassword"));
                entity.setAccountName(jsonData.getString("accountName"));
                entity.setIdentityType(jsonData.getJSONObject("identityType").getString("code"));
                
                // For example, rootAccount "ou=people" and root "dc=ex" give "ou=people,dc=ex"; if
                // the identity code "T" maps to "ou=teachers", the parent becomes
                // "ou=teachers,dc=ex" and the entry DN becomes "uid=u1,ou=teachers,dc=ex".
                String parentName = properties.getRootAccount() + "," + properties.getRoot();
                
                String identityType = entity.getIdentityType();
                if (properties.getRootOU().containsKey(identityType)){
                	parentName = properties.getRootOU().get(identityType) + "," + properties.getRoot();
                }
                
                String accountName = entity.getAccountName();
                // This return sits inside the try, so the finally block still closes the context.
                if(null == accountName || "".equals(accountName)){
                    log.error("新增用户(OpenLDAP)失败！帐户名不能为空");
                    return;
                }
                
                String name = entity.getName();
                String password = entity.getPassword();
                String ldapUserPassword = entity.getLdapUserPassword();
                // Password precedence: a non-blank ldapUserPassword wins, then passWord, then
                // defaultPassword. A value that does not start with "{md5}" (checked
                // case-insensitively) is md5-hashed before oldMD5Convert. A ldapUserPassword that
                // already starts with "{md5}" is written unchanged.
                if(StringUtils.isBlank(ldapUserPassword)){
                    if(StringUtils.isBlank(password)){
                        ldapUserPassword = OpenldapUtil.md5(defaultPassword);

                        ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
                    } else {
                        if(!password.toLowerCase().startsWith("{md5}")){
                            ldapUserPassword = OpenldapUtil.md5(password);
                            ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
                        } else {
                            // Strips the five-character prefix whatever its case, so "{MD5}abc"
                            // becomes "abc" before oldMD5Convert; no md5 call is made on this
                            // path.
                            ldapUserPassword = password.substring(5);
                            ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
                        }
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
                String givenName = name;
               
                // The uid, sn and cn all take the account name, and displayName and givenName take
                // the user's name, so the same account name always maps to the same DN under a
                // given parent.
                if(!existInOpenldap("uid=" + uid + "," + parentName)){
                	try {
        	            // 建立BasicAttribute对象，此对象等同于建立LDIF格式文件的开头

        	            BasicAttributes attrs = new BasicAttributes();

        	            // The person and inetOrgPerson object classes are set only on creation;
        	            // the update branch below leaves objectClass untouched.
        	            BasicAttribute objclassSet = new BasicAttribute("objectClass");

        	            objclassSet.add("person");

        	            objclassSet.add("inetOrgPerson");

        	            // 添加用户实体类objectclass内容

        	            attrs.put(objclassSet);

        	            attrs.put("sn",sn);

        	            attrs.put("cn",cn);

        	            attrs.put("userPassword",userPassword);
                        
        	            attrs.put("displayName",displayName);

                        attrs.put("givenName",givenName);

                        // 在father节点下，创建uid子节点，并与attrs绑定

        	            ctx.createSubcontext("uid="+uid+","+parentName, attrs);

        	            log.info("新增用户["+uid+"](OpenLDAP)成功！");

        	        }catch (NamingException e) {
        	            e.printStackTrace();
        	            log.error("新增用户["+uid+"](OpenLDAP)失败！");
        	        }
                }else{
                    try{
                        BasicAttributes attrs = new BasicAttributes();

                        attrs.put("sn",sn);

                        attrs.put("cn",cn);
                        // If the flag is off, the password of an existing entry is left as it is,
                        // even though a hashed value was computed above.
                        boolean updateAccountPassword = properties.isUpdateAccountPassword();
        	            if(updateAccountPassword){
        	            	attrs.put("userPassword",userPassword);
        	            }
                        attrs.put("displayName",displayName);

                        attrs.put("givenName",givenName);

                        // REPLACE_ATTRIBUTE overwrites every listed attribute with the single
                        // value given; attributes not listed keep their current values.
                        ctx.modifyAttributes("uid="+uid+","+parentName,DirContext.REPLACE_ATTRIBUTE, attrs);

                        log.info("修改用户[uid="+uid+","+parentName+"](OpenLDAP)成功！");

                    }catch (NamingException e) {

                        e.printStackTrace();

                        log.error("修改用户[uid=" + uid+","+parentName + "](OpenLDAP)失败！");

                    }
                }
	       }catch (Exception e) {
	            e.printStackTrace();
	        }finally{
	        	closeCtx();
	        }
        }
    }
    
    // Rebuilds the same parent DN as accountSave, so the delete reaches the entry that save
    // created for that account name and identity type. The password fields are read but not used.
    private void accountDelete(JSONObject jsonData){
        openCtx();
        if(ctx != null){
            try{
                AccountLdap entity = new AccountLdap();
                entity.setName(jsonData.getJSONObject("user").getString("name"));
                entity.setPassword(jsonData.getJSONObject("user").getString("passWord"));
                entity.setLdapUserPassword(jsonData.getJSONObject("user").getString("ldapUserPassword"));
                entity.setAccountName(jsonData.getString("accountName"));
                entity.setIdentityType(jsonData.getJSONObject("identityType").getString("code"));
                
                String parentName = properties.getRootAccount() + "," + properties.getRoot();
                String identityType = entity.getIdentityType();
                if (properties.getRootOU().containsKey(identityType)){
                	parentName = properties.getRootOU().get(identityType) + "," +properties.getRoot();
                }
                
                String accountName = entity.getAccountName();
                String uid = accountName;
                
                // A missing entry is skipped without any log line; only an existing one is
                // destroyed.
                if(existInOpenldap("uid=" + uid + "," + parentName)){
                	try{
        	            ctx.destroySubcontext("uid=" + uid + "," + parentName);

        	            log.info("删除帐户[uid="+uid+","+parentName+"](OpenLDAP)成功！");

        	        }catch (NamingException e) {

        	            e.printStackTrace();

        	            log.error("删除帐户[uid=" + uid+","+parentName + "](OpenLDAP)失败！");

        	        }
                }
            }catch (Exception e) {
    	        e.printStackTrace();
    	    }finally{
            	closeCtx();
    	    }
        }
    }

    // Applies the same password precedence and hashing as accountSave, but it writes only
    // userPassword and ignores the update-password flag.
    private void accountResetPassword(JSONObject jsonData) {
    	openCtx();
    	if(ctx != null){
    		try{
    			
    			AccountLdap entity = new AccountLdap();
                entity.setName(jsonData.getJSONObject("user").getString("name"));
                entity.setPassword(jsonData.getJSONObject("user").getString("passWord"));
                entity.setLdapUserPassword(jsonData.getJSONObject("user").getString("ldapUserPassword"));
                entity.setAccountName(jsonData.getString("accountName"));
                entity.setIdentityType(jsonData.getJSONObject("identityType").getString("code"));

                String parentName = properties.getRootAccount() + "," + properties.getRoot();
                String identityType = entity.getIdentityType();
                if (properties.getRootOU().containsKey(identityType)){
                	parentName = properties.getRootOU().get(identityType) + "," + properties.getRoot();
                }

                String accountName = entity.getAccountName();
                
                String password = entity.getPassword();
                String ldapUserPassword = entity.getLdapUserPassword();
                if(StringUtils.isBlank(ldapUserPassword)){
                    if(StringUtils.isBlank(password)){
                        ldapUserPassword = OpenldapUtil.md5(defaultPassword);
                        ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
                    } else {
                        if(!password.toLowerCase().startsWith("{md5}")){
                            ldapUserPassword = OpenldapUtil.md5(password);
                            ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
                        } else {
                            ldapUserPassword = password.substring(5);
                            ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
                        }
                    }
                }else{
                    if(!ldapUserPassword.toLowerCase().startsWith("{md5}")){
                        ldapUserPassword = OpenldapUtil.md5(ldapUserPassword);
                        ldapUserPassword = OpenldapUtil.oldMD5Convert(ldapUserPassword);
                    }
                }

                String uid = accountName;
                String userPassword = ldapUserPassword;

                // Only an existing entry is changed; a password reset for an unknown account does
                // nothing.
                if(existInOpenldap("uid=" + uid + "," + parentName)){
                	try{
                        BasicAttributes attrs = new BasicAttributes();

                        attrs.put("userPassword",userPassword);

                        ctx.modifyAttributes("uid="+uid+","+parentName,DirContext.REPLACE_ATTRIBUTE, attrs);

                        log.info("重置帐户密码[uid="+uid+","+parentName+"](OpenLDAP)成功！");
                        
                    }catch (NamingException e) {
                        e.printStackTrace();
                        log.error("重置帐户密码[uid=" + uid+","+parentName + "](OpenLDAP)失败！");
                    }catch (Exception e){
                    	log.error("重置帐户密码[uid=" + uid+","+parentName + "](OpenLDAP)失败！");
                    }
                }
    		}catch (Exception e) {
                e.printStackTrace();
            }finally{
            	closeCtx();
            }
    	}
    }
    
    // Dispatched for organization-save events. Like the organization-delete, group-save and
    // group-delete handlers below, its body makes no directory call, so these events produce only
    // doJob's start and stop logs.
    private void organizationSave(JSONObject jsonData){
	}
    private void organizationDelete(JSONObject jsonData){
	}
    private void groupSave(JSONObject jsonData){
    	
    }
    private void groupDelete(JSONObject jsonData){
    	
    }
}
