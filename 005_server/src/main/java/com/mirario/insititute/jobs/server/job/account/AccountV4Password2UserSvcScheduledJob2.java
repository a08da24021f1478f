/*
 * Finds accounts in the Oracle T_ACCOUNT table that changed during the last hour, pushes each
 * password to the user data service over REST, and then writes the same accounts into an LDAP
 * directory. A scheduled run goes handleScheduled → doJob → doJobByPage, which calls read to fetch
 * the rows and write to push them. write ends by handing the whole list to updateSup. A success
 * from the service clears the row's LAST_UPDATE_TIME, and a success in LDAP sets its TOLDAP column
 * to '2'; both updates use the reader connection settings. The bean exists only when
 * accountV4Password2UserSvcJob2.enabled is true.
 */
package com.mirario.insititute.jobs.server.job.account;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.common.transmit.user.User;
import com.mirario.insititute.jobs.server.job.ScheduledJob;
import com.mirario.insititute.jobs.server.util.DBUtil;
import com.mirario.insititute.jobs.server.util.DataBaseType;
import com.mirario.insititute.jobs.server.util.RdbmsException;
import com.mirario.insititute.jobs.server.util.RestUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * account password变动, 发送user-data-service的job
 */

@Deprecated
@ConditionalOnProperty(name = "accountV4Password2UserSvcJob2.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class AccountV4Password2UserSvcScheduledJob2 implements ScheduledJob {
	
	private static final Logger log = LoggerFactory.getLogger(AccountV4Password2UserSvcScheduledJob2.class);

	/**
	 * Settings for the LDAP connection that updateSup puts into its JNDI environment, in this
	 * order: context factory, provider URL, authentication type, bind principal and bind
	 * credential.
	 */
	@Value("${spring.ldap.lcf:com.sun.jndi.ldap.LdapCtxFactory}")
  	private String ldaplcf;
    @Value("${spring.supldap.pl:ldap://ldap.example:389/}")
  	private String supldappl;
    @Value("${spring.supldap.sa:simple}")
  	private String supldapsa;
    @Value("${spring.supldap.baseDn:dc=digitalcampus,dc=example}")
  	private String supldapbasedn;
    @Value("${spring.supldap.sp:cn=root,dc=digitalcampus,dc=example}")
  	private String supldapsp;
	@Value("${spring.supldap.sc:CHANGE_ME}")
  	private String supldapsc;
	/**
	 * Parent DN for user entries. updateSup puts uid= and the account name in front of it, so
	 * account u100 maps to uid=u100 followed by this suffix.
	 */
	@Value("${spring.supldap.ou_suffix:ou=Users,dc=digitalcampus,dc=example}")
  	private String supldapousuffix;



	/**
	 * Connection settings for T_ACCOUNT. They are used both to read changed accounts and to write
	 * back LAST_UPDATE_TIME and TOLDAP after each push.
	 */
	@Value("${accountV4Password2UserSvcJob2.reader.datasource.jdbcUrl:}")
	private String readerJdbcUrl;

	@Value("${accountV4Password2UserSvcJob2.reader.datasource.username:}")
	private String readerUsername;

	@Value("${accountV4Password2UserSvcJob2.reader.datasource.password:}")
	private String readerPassword;

	@Value("${accountTrans2UserSvcJob.reader.pageSize:1000}")
	private int pageSize;

	/**
	 * Base URL of the user data service. It has no default, so the placeholder must resolve or the
	 * bean cannot be created.
	 */
	@Value("${accountV4Password2UserSvcJob2.writer.user-data-service.server.url}")
	private String writerUserDataServiceServerUrl;

	/**
	 * Runs doJob and then the empty triggerJob. Both delays default to 5000 ms when their
	 * properties are absent.
	 */
	@Override
	@Async
	@Scheduled(fixedDelayString = "${accountV4Password2UserSvcJob2.scheduled.fixedDelay:5000}",
			initialDelayString = "${accountV4Password2UserSvcJob2.scheduled.initialDelay:5000}")
	public void handleScheduled() {
		doJob();
		triggerJob();
	}

	@Override
	public void doJob() {
		log.info("doJob start at {}", System.currentTimeMillis());
		
		doJobByPage();
		
		log.info("doJob stop at {}", System.currentTimeMillis());
	}
	
	private void doJobByPage() {
		log.info("accountV4Password2UserSvcJob2.doJobByPage");
		
		int currentItemCount = -1;
		
		// Any exception from read or write is printed and dropped, so a failed run leaves its rows
		// uncleared for the next scheduled run.
		try {
			List<Map<String, String>> list = read();
			if (list == null) {
				// 读不到数据，和读到0个item是不一样的
				return;
			}
			
			currentItemCount = list.size();
			log.info("accountV4Password2UserSvcJob2.doJobByPage, currentItemCount={}", currentItemCount);
			
			write(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void triggerJob() {
	}
	
	/**
	 * Selects accounts whose LAST_UPDATE_TIME is at or after one hour before now, newest first. It
	 * returns them as string maps keyed accountName, password, encodedPassword and name, and
	 * returns an empty list, not null, when nothing matches.
	 */
	private List<Map<String, String>> read() {
		Calendar calNow = Calendar.getInstance(); 
        // Uses the local clock minus one hour: a run at 10:30:00 reads rows updated at 09:30:00 or
        // later. A row that is not cleared keeps being picked up for an hour after its last
        // update.
        calNow.add(Calendar.HOUR_OF_DAY, -1);
        String d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calNow.getTime());

		Connection connection = DBUtil.getConnection(DataBaseType.Oracle, readerJdbcUrl, readerUsername, readerPassword);

		final String[] columnLabels = new String[]{"ID", "ACCOUNT_NAME", "PASSWORD", "ENCODED_PASSWORD", "NAME"};
		String querySql = "select " + StringUtils.join(columnLabels, ",") + " from T_ACCOUNT where LAST_UPDATE_TIME is not null ";
		// The bound is written into the SQL text as a literal and parsed back by to_date with a
		// pattern that matches the SimpleDateFormat above.
		querySql += "  and LAST_UPDATE_TIME >= to_date('" + d + "', 'YYYY-MM-DD HH24:MI:SS') ";
		querySql += "order by LAST_UPDATE_TIME desc ";
		String table = "T_ACCOUNT";
		

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> o = null;
		ResultSet rs = null;
		try {
			rs = DBUtil.query(connection, querySql);
			while (rs.next()) {
				JSONObject jsonObject = new JSONObject(); // 注意：必须在循环体内！
				for (String columnLabel : columnLabels) {
					// Copying through a JSONObject turns each value into its string form. A SQL
					// NULL stays null in the map.
					jsonObject.put(columnLabel, rs.getObject(columnLabel));
				}

				log.debug("accountV4Password2UserSvcJob2.read, accountName={}", jsonObject.getString("ACCOUNT_NAME"));

                // accountName, password, encodedPassword, name
                o = new HashMap<String, String>();
				o.put("accountName", jsonObject.getString("ACCOUNT_NAME"));
				o.put("password", jsonObject.getString("PASSWORD"));
				o.put("encodedPassword", jsonObject.getString("ENCODED_PASSWORD"));
				o.put("name", jsonObject.getString("NAME"));
				log.debug("accountV4Password2UserSvcJob2.read, accountName={}", o.get("accountName"));

                list.add(o);
			}

			return list;
		} catch (Exception e) {
			// Query failures are rethrown as RdbmsException carrying the SQL, the table and the
			// user. The finally block still closes the result set and the connection.
			throw RdbmsException.asQueryException(DataBaseType.Oracle, e, querySql, table, readerUsername);
		} finally {
			DBUtil.closeDBResources(rs, null, connection);
		}
	}
	
	/**
	 * Sends every row to the service one at a time, then passes the whole list to updateSup
	 * whatever the individual REST results were.
	 */
	private void write(List<Map<String, String>> list) {
		for (Map<String, String> m : list) {
			log.debug("accountV4Password2UserSvcJob2.write, accountName={}", m.get("accountName"));
			
			String accountName = m.get("accountName");
			// encodedPassword wins when it is non-empty; otherwise the plain PASSWORD column is
			// used. A row with ENCODED_PASSWORD null and PASSWORD abc therefore sends abc.
			String password = m.get("encodedPassword");
			if (password == null || password.length() == 0) {
				password = m.get("password");
			}
			
			updatePassword(accountName, password);

			log.debug("accountV4Password2UserSvcJob2.write, updatePassword accountName={}", accountName);
		}

		updateSup(list);  //用户同步账户密码到OPENLDAP
	}

	// user-data-service RESTful client
	private boolean updatePassword(String accountName, String password) {
		// The account name forms one path segment of the endpoint.
		String url = writerUserDataServiceServerUrl + "/api/v1/trans/account/"+accountName+"/updatePassword";
		
		Map<String, Object> headers = new HashMap<String, Object>();
		Map<String, Object> paramters = new HashMap<String, Object>();

		JSONObject requestBody = new JSONObject();
		requestBody.put("password", password);
		String entity = requestBody.toJSONString();
		
		// X-FORWARD-USER
        try {
        	// The caller identity header is the JSON form of User.TRANS in URL-safe Base64 without
        	// padding. If building it fails, the request goes out without this header.
        	String jsonUser = JSONObject.toJSONString(User.TRANS);
            String headerValue = Base64.encodeBase64URLSafeString(jsonUser.getBytes("UTF-8"));
            headers.put("X-FORWARD-USER", headerValue);
        } catch (Exception e) {
        }
		
		JSONObject result = RestUtil.post(url, headers, paramters, entity);
		log.info("result: " + (result != null && result.containsKey("success")));

		// A response counts as accepted only when its "success" value is true.
		if(result != null && result.getBooleanValue("success")){
			
			// Oracle stores an empty string as NULL. This drops the row from read's
			// "LAST_UPDATE_TIME is not null" filter until that column is set again.
			String updateSql = "update t_account set LAST_UPDATE_TIME='' where ACCOUNT_NAME=?";
			PreparedStatement ps = null;
			Connection connection = DBUtil.getConnection(DataBaseType.Oracle, readerJdbcUrl, readerUsername, readerPassword);
			try {
				ps = connection.prepareStatement(updateSql);
				ps.setString(1, accountName);
				// If this update throws, it is only printed and the method still returns true. The
				// row then keeps its timestamp and stays inside read's window.
				ps.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBUtil.closeDBResources(null, ps, connection);
			}
			
			return true;
		} else {
			return false;
		}
	}

	
	// modify openldap password
    public void updateSup(List<Map<String, String>> list) {
		DirContext ctx = null;
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, ldaplcf);
		env.put(Context.PROVIDER_URL, supldappl);
		env.put(Context.SECURITY_AUTHENTICATION, supldapsa);
		env.put(Context.SECURITY_PRINCIPAL, supldapsp);
		env.put(Context.SECURITY_CREDENTIALS, supldapsc);
		try {
			// A bind failure is only logged, and ctx stays null for the loop below.
			ctx = new InitialDirContext(env);
			log.info("Initial_context_factory success");
		} catch (AuthenticationException e) {
			log.info("LDAP "+ supldapsp+" 认证失败！");
		} catch (Exception e) {
			log.error("连接失败：" + e.getMessage());
		}

		try {
		for (Map<String, String> m : list) {
			log.debug("accountV4Password2UserSvcJob2.write, accountName={}", m.get("accountName"));
			
			String uid = m.get("accountName");
			String sn = uid;
			String cn = m.get("name"); 
			// Makes the same choice as write: encodedPassword when it is non-empty, otherwise
			// password.
			String password = m.get("encodedPassword");
			String fullname = m.get("name");
			if (password == null || password.length() == 0) {
				password = m.get("password");
			}
			String userdn = "uid=" + uid + "," + supldapousuffix;
			log.info("LDAP: [uid="+uid+"] ");
			Boolean canInsert=true;
			try {
				// A non-null search result is taken to mean the entry exists. If search throws
				// instead, the outer catch prints the exception, canInsert stays true, and the
				// entry is created below.
				if (ctx.search(userdn, null)!=null) {
					log.info (userdn+"已存在，无须插入");
					canInsert = false;
					try {
						ModificationItem[] classModification = new ModificationItem[1];
						// REPLACE_ATTRIBUTE overwrites all existing userPassword values with the
						// single chosen password.
						classModification[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,new BasicAttribute("userPassword", password));
						  try {
								ctx.modifyAttributes(userdn, classModification);
								log.info("用户"+uid + "更新密码成功！");
									String updateSql = "update t_account set TOLDAP='2' where ACCOUNT_NAME=?";
									PreparedStatement ps = null;
									Connection connection = DBUtil.getConnection(DataBaseType.Oracle, readerJdbcUrl, readerUsername, readerPassword);
									try {
										ps = connection.prepareStatement(updateSql);
										ps.setString(1, uid);
										ps.executeUpdate();
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										DBUtil.closeDBResources(null, ps, connection);
									}
						  } catch (NamingException e) {
								e.printStackTrace();
						  }
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
			}catch (Exception e) { 
			   e.printStackTrace();
			}
			// In a new entry, sn takes the account name, and both cn and userName take the NAME
			// column.
			if (canInsert){
				try {
					BasicAttributes entry = new BasicAttributes();
					BasicAttribute objclassSet = new BasicAttribute("objectClass");
					objclassSet.add("person");
					objclassSet.add("inetOrgPerson");
					objclassSet.add("campusUser");
					entry.put(objclassSet);
					entry.put("sn", sn);
					entry.put("cn", cn);
					entry.put("userPassword", password);
					entry.put("userName", fullname);
					ctx.createSubcontext(userdn, entry);
					log.info("新增用户[" + uid + "](OpenLDAP)成功！");

					// TOLDAP is set to '2' only after createSubcontext returns. This is the same
					// marker used after a successful password replace.
					String updateSql = "update t_account set TOLDAP='2' where ACCOUNT_NAME=?";
					PreparedStatement ps = null;
					Connection connection = DBUtil.getConnection(DataBaseType.Oracle, readerJdbcUrl, readerUsername, readerPassword);
					try {
						ps = connection.prepareStatement(updateSql);
						ps.setString(1, uid);
						ps.executeUpdate();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						DBUtil.closeDBResources(null, ps, connection);
					}
				} catch (NamingException e) {
					e.printStackTrace();
					log.error("新增用户[" + uid + "](OpenLDAP)失败！");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs for every account whether or not the LDAP step worked. It repeats the REST post
			// and, on success, clears LAST_UPDATE_TIME again.
			updatePassword(uid,password);
		}
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					e.printStackTrace();
				}
			}
		}

  }

}
