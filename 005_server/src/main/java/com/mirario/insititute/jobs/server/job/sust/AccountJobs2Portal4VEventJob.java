/*
 * Handles job trigger events and mirrors account saves and deletes from an event payload into a
 * portal through its SOAP user, company and group services. handleEvent ignores events for other
 * listeners, then, under a lock, reloads a classpath properties file, builds the SOAP clients and
 * resolves the company, API user and group ids into fields. doJob then reads the stored event JSON
 * and dispatches on its operation to accountSave or accountDelete. accountSave also reads an
 * organization sequence id over JDBC. The ids, clients and eventData are instance state written in
 * handleEvent before doJob reads them, so that order must hold.
 */
package com.mirario.insititute.jobs.server.job.sust;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.liferay.client.soap.portal.model.CompanySoap;
import com.liferay.client.soap.portal.model.GroupSoap;
import com.liferay.client.soap.portal.model.UserSoap;
import com.liferay.client.soap.portal.service.ServiceContext;
import com.liferay.client.soap.portal.service.http.CompanyServiceSoap;
import com.liferay.client.soap.portal.service.http.CompanyServiceSoapServiceLocator;
import com.liferay.client.soap.portal.service.http.GroupServiceSoap;
import com.liferay.client.soap.portal.service.http.GroupServiceSoapServiceLocator;
import com.liferay.client.soap.portal.service.http.UserServiceSoap;
import com.liferay.client.soap.portal.service.http.UserServiceSoapServiceLocator;
import com.mirario.insititute.jobs.server.event.JobTriggerEvent;
import com.mirario.insititute.jobs.server.job.AbstractEventJob;
import com.mirario.insititute.jobs.server.util.DBUtil;
import com.mirario.insititute.jobs.server.util.DataBaseType;
import com.mirario.insititute.jobs.server.util.RdbmsException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * The bean exists only when accountJobs2Portal4VEventJob.enabled is "true"; if the property is
 * absent, the job is not registered.
 */
@Deprecated
@ConditionalOnProperty(name = "accountJobs2Portal4VEventJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class AccountJobs2Portal4VEventJob extends AbstractEventJob {

  private static final Logger log = LoggerFactory.getLogger(AccountJobs2Portal4VEventJob.class);

  /**
   * JDBC settings used only by selectSeqIdById; each one is empty when its property is unset.
   */
  @Value("${accountJobs2Portal4VEventJob.organization.cas.datasource.jdbcUrl:}")
  private String jdbcUrl;

  @Value("${accountJobs2Portal4VEventJob.organization.cas.datasource.username:}")
  private String username;

  @Value("${accountJobs2Portal4VEventJob.organization.cas.datasource.password:}")
  private String password;

  /**
   * Compared with each event's trigger name in handleEvent; if not configured, it is the job's own
   * name.
   */
  @Value("${accountJobs2Portal4VEventJob.trigger.event.listener:accountJobs2Portal4VEventJob}")
  private String triggerEventListener;

  /**
   * Prepended to the account name for the second lookup in accountSave and for the only lookup in
   * accountDelete.
   */
  private static final String NAME_PREFIX = "cas.";

  /**
   * Null until the first matching event builds it in handleEvent; accountSave and accountDelete
   * call it without a null check.
   */
  UserServiceSoap userServiceSoap = null;

  boolean longConnect = false;

  /**
   * A value of 0 means the id has not been resolved yet; handleEvent looks it up again on each
   * event while it stays 0.
   */
  long companyId = 0;
  long groupId = 0;
  long apiUserId = 0;

  Map<String, Long> mapTypeIdentityId = new HashMap<String, Long>();
  Map<String, long[]> mapTypeGroupIds = new HashMap<String, long[]>();
  Map<String, long[]> mapTypeRoleIds = new HashMap<String, long[]>();
  Map<String, long[]> mapTypeUserGroupIds = new HashMap<String, long[]>();

  String orgMapBy = "code";  // 【组织】使用代码或名称，对照以映射组织
  String roMapBy = "code";  // 【角色】使用代码或名称，对照以映射角色

  String userPasswordGenerator = "static"; // 用户密码指定方式
  /**
   * Sent as both the password and its confirmation to addUser for each new portal user.
   */
  String userPasswordGeneratorStaticValue = "111111"; // 用户密码指定方式 static 静态时，使用的密码值
  String userBirthdayFormat = ""; // 用户生日格式

  boolean init = false; // 是否初始化

  CompanyServiceSoap companyServiceSoap = null;
  GroupServiceSoap groupServiceSoap = null;

  /**
   * Replaced on every event by initProperties, so edits to the resource file apply to the next
   * event.
   */
  protected Properties properties;
  String apiJsonws = "";

  @Value("${datasource.databaseType:mysql8}")
  private String databaseType;

  /**
   * An event with a null trigger, or one naming another listener, returns at once and leaves all
   * state untouched.
   */
  @EventListener
  @Override
  public void handleEvent(final JobTriggerEvent event) {
    String eventTriggerEvent = event.getTriggerEvent();
    if (eventTriggerEvent == null || !getTriggerEventListener().equals(eventTriggerEvent)) {
      return;
    }

    // eventData and the id fields are shared instance state, so one lock keeps each event's setup
    // and doJob from interleaving with another's.
    synchronized (this) {
      this.eventData = event.getData();

      // If the resource is missing, properties is empty, getProperty returns null, and the host is
      // concatenated as the text "null".
      initProperties();

      apiJsonws = "http://" + properties.getProperty("Push.PortalV4WsPushAdapter.portal.host") + "/api/jsonws";

      String apiAxis = "http://%s:%s@" + properties.getProperty("Push.PortalV4WsPushAdapter.portal.host") + "/api/axis";
      String apiUsername = properties.getProperty("Push.PortalV4WsPushAdapter.api.username");
      String apiPassword = properties.getProperty("Push.PortalV4WsPushAdapter.api.password");
      // Keeps the current value when the property is absent.
      orgMapBy = properties.getProperty("Push.PortalV4WsPushAdapter.org.mapBy", orgMapBy);
      // Boolean.parseBoolean gives true only for "true" in any letter case; a missing or other
      // value gives false.
      init = Boolean.parseBoolean(properties.getProperty("Push.PortalV4WsPushAdapter.init", "false"));
      log.info("init =" + init);

      String apiAxisUrl = String.format(apiAxis, apiUsername, apiPassword);

      log.info("请在同步服务器上验证下列地址能否正常访问:");
      // password is masked in the log
      log.info("curl " + String.format(apiAxis, apiUsername, "******"));

      longConnect = true;

      // The company is found by this web id, and the group by this name within that company.
      String webId = "digitalcampus.com"; // 代码、网站ID使用的是默认值
      String groupName = "Guest";
      try {
        // longConnect is set true just above, so each SOAP client is built on the first event and
        // reused afterwards; a client is rebuilt and its id resolved again while that id is still 0.
        if (!longConnect || companyServiceSoap == null || companyId == 0) {
          CompanyServiceSoapServiceLocator companyLocator = new CompanyServiceSoapServiceLocator();
          companyServiceSoap = companyLocator.getPortal_CompanyService(new URL(apiAxisUrl + "/Portal_CompanyService"));
          try {
            CompanySoap companySoap = companyServiceSoap.getCompanyByWebId(webId);
            companyId = companySoap.getCompanyId();
          } catch (Exception ex) {
            // A failed lookup is only logged, so companyId keeps its old value, which is 0 on the
            // first event, and the user and group lookups below run with it.
            log.error(ex.getMessage());
          }
        }
        // This block must run after the company block because the screen-name lookup needs
        // companyId.
        if (!longConnect || userServiceSoap == null || apiUserId == 0) {
          UserServiceSoapServiceLocator userLocator = new UserServiceSoapServiceLocator();
          userServiceSoap = userLocator.getPortal_UserService(new URL(apiAxisUrl + "/Portal_UserService"));

          try {
            // apiUserId is later set as the acting user in each ServiceContext that accountSave
            // builds.
            apiUserId = userServiceSoap.getUserIdByScreenName(companyId, apiUsername);
          } catch (Exception ex) {
            log.error(ex.getMessage());
          }
        }
        if (!longConnect || groupServiceSoap == null || groupId == 0) {
          GroupServiceSoapServiceLocator groupLocator = new GroupServiceSoapServiceLocator();
          groupServiceSoap = groupLocator.getPortal_GroupService(new URL(apiAxisUrl + "/Portal_GroupService"));

          try {
            GroupSoap defaultGroupSoap = groupServiceSoap.getGroup(companyId, groupName);
            // groupId becomes the only group id passed to addUser and updateUser in accountSave.
            groupId = defaultGroupSoap.getGroupId();
          } catch (Exception ex) {
            log.error(ex.getMessage());
          }
        }
      } catch (Exception ex) {
        log.error(ex.getMessage());
      }

      doJob();
      triggerJob();
    }
  }

  @Override
  public String getTriggerEventListener() {
    return triggerEventListener;
  }

  @Override
  public void triggerJob() {
    // 触发器：一次性执行，不触发新的事件
  }

  /**
   * The payload looks like {"operation":"account-save","data":{...}}. data is read back as text
   * and parsed again, so it may be a nested object or a JSON string. The operation is matched
   * without regard to case, and any other value does nothing.
   */
  @Override
  public void doJob() {

    log.info("accountJobs2Portal4VEventJob.doJob start at {}", System.currentTimeMillis());

    if (this.eventData != null) {
      log.debug("accountJobs2Portal4VEventJob.doJob.eventData is [{}]", this.eventData);

      JSONObject jsonEventData = JSONObject.parseObject(this.eventData);
      if (jsonEventData != null) {
        String operation = jsonEventData.getString("operation");
        String data = jsonEventData.getString("data");
        JSONObject jsonData = JSONObject.parseObject(data);
        if ("account-save".equalsIgnoreCase(operation)) {
          accountSave(jsonData);
        } else if ("account-delete".equalsIgnoreCase(operation)) {
          accountDelete(jsonData);
        }
      }
    }

    log.info("accountJobs2Portal4VEventJob.doJob stop at {}", System.currentTimeMillis());

  }

  private void accountSave(JSONObject jsonData) {

    // Reads uid, name, accountName, phoneNumber and email from "user" and id from "organization";
    // getJSONObject gives null for a missing object, and the next call on it throws.
    JSONObject jsonUser = jsonData.getJSONObject("user");
    String userid = jsonUser.getString("uid");
    String name = jsonUser.getString("name");
    String account = jsonUser.getString("accountName");
    String gender = "";
    // Only gender codes "1" and "2" are kept. Any other code, such as "3", becomes null, and a
    // missing gender key leaves the empty string.
    if (jsonUser.containsKey("gender")) {
      String genderCode = jsonUser.getJSONObject("gender").getString("code");
      if ("1".equals(genderCode)) {
        gender = genderCode;
      } else if ("2".equals(genderCode)) {
        gender = genderCode;
      } else {
        gender = null;
      }
    }
    String mobile = jsonUser.getString("phoneNumber");
    String email = jsonUser.getString("email");
    JSONObject jsonOrganization = jsonData.getJSONObject("organization");
    String organizationId = jsonOrganization.getString("id");

    // the portal's screen name is the account name (or "cas." + the account name, see below)
    String screenName = account;

    // A missing organization row returns -1, which is logged without stopping the save. A database
    // error thrown here is outside the try below, so it leaves accountSave and doJob.
    int department = selectSeqIdById(organizationId);
    if (department == -1) {
      log.error("accountSave error: {}, jsonData: {}", "department not exist", jsonData.toJSONString());
    }

    // enable is 1 only for a state of exactly "NORMAL", with case counting; a missing or other
    // state gives 0.
    int enable = 0;
    if (jsonData.containsKey("state")) {
      String state = jsonData.getString("state");
      enable = "NORMAL".equals(state) ? 1 : 0;
    }

    int main_department = department;
    boolean to_invite = false;
    int errcode = -1;
    String errmsg = null;


    try {

      boolean autoPassword = false;
      boolean autoScreenName = false;
      long facebookId = 0;
      String openId = "";
      String locale = "zh_CN";
      String middleName = "";
      String lastName = "";
      int prefixId = 0;
      int suffixId = 0;
      String jobTitle = "";
      long[] groupIds = new long[]{groupId};
      log.debug("groupIds = " + groupIds);
      long[] organizationIds = new long[]{};
      long[] roleIds = new long[]{};
      long[] userGroupIds = new long[]{};
      boolean sendEmail = true;

      UserSoap userSoap = null;
      ServiceContext serviceContext = new ServiceContext();

      // The same attributes are set on the context directly and also serialized as JSON text into
      // the "jsonAttributes" expando value, next to casAccountName.
      HashMap<String, Serializable> attributes = new HashMap<String, Serializable>();
      attributes.put("name", name);
      attributes.put("gender", gender);
      attributes.put("identityId", userid);
      attributes.put("studentno", account);
      attributes.put("phone", mobile);
      attributes.put("mobile", mobile);
      attributes.put("mail", email);
      String jsonAttributes = JSON.toJSONString(attributes);

      log.info("jsonAttributes = " + jsonAttributes);
      HashMap<String, Serializable> expandoBridgeAttributes = new HashMap<String, Serializable>();
      expandoBridgeAttributes.put("casAccountName", account);
      expandoBridgeAttributes.put("jsonAttributes", jsonAttributes);

      serviceContext.setExpandoBridgeAttributes(expandoBridgeAttributes);
      serviceContext.setAttributes(attributes);
      serviceContext.setCompanyId(companyId);
      serviceContext.setUserId(apiUserId);

      // 先使用 cas 生成的登录名
      try {
        // Lookup exceptions are swallowed so that "not found" falls through to the prefixed
        // lookup.
        userSoap = userServiceSoap.getUserByScreenName(companyId, screenName);
      } catch (Exception ex) {
      }

      // 使用 cas 添加了前缀的登录名
      if (userSoap == null) {
        // screenName is switched to the prefixed form before the lookup, so if neither name exists
        // the new user is created under it. For example, "alice" is not found, "cas.alice" is
        // queried, and if that is also absent the user "cas.alice" is added.
        String casPrefixName = NAME_PREFIX + screenName;
        screenName = casPrefixName;
        log.info("query by casPrefixName = " + casPrefixName);
        try {
          userSoap = userServiceSoap.getUserByScreenName(companyId, casPrefixName);
        } catch (Exception ex) {
        }
      }

      if (userSoap == null) {

        // The static password is used, with autoPassword false, and the event's name is sent as
        // the first name with empty middle and last names.
        userSoap = userServiceSoap.addUser(
            companyId, autoPassword, userPasswordGeneratorStaticValue, userPasswordGeneratorStaticValue,
            autoScreenName, screenName, email, facebookId, openId,
            locale, name, middleName, lastName, prefixId, suffixId, false, 0, 0, 0,
            jobTitle, groupIds, organizationIds, roleIds, userGroupIds,
            sendEmail, serviceContext);
        log.info("userServiceSoap.addUser=" + userSoap);
      } else {

        // The update targets the user just found.
        userSoap = userServiceSoap.updateUser(userSoap.getUserId(), "", "", "", false,
            "", "", screenName, email, facebookId, openId,
            "", "", "", "", "",
            middleName, lastName, prefixId, suffixId, false,
            0, 0, 0,
            "", "", "", "", "", "", "", "", "", "",
            jobTitle, groupIds, organizationIds, roleIds, null, userGroupIds,
            serviceContext);
        log.debug("userServiceSoap.updateUser = " + userSoap);

      }

    } catch (Exception ex) {
      ex.printStackTrace();
      log.error("accountJobs2Portal4VEventJob.accountSave error: " + ex.getMessage());
    }
  }

  private void accountDelete(JSONObject jsonData) {

    JSONObject jsonUser = jsonData.getJSONObject("user");
    String userId = jsonUser.getString("uid");
    // The portal screen name is "cas." plus the account name, as accountSave writes it.
    String account = jsonUser.getString("accountName");

    // A null or empty account name is only warned about, and nothing is looked up or deleted.
    if (account == null || account.isEmpty()) {
      log.warn("用户【" + userId + "】的帐户名不能为空！");
      return;
    }

    try {
      String screenName = account;
      screenName = NAME_PREFIX + screenName;
      UserSoap userSoap = null;
      try {
        userSoap = userServiceSoap.getUserByScreenName(companyId, screenName);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      // If no user has the prefixed screen name, or the lookup threw, nothing is deleted and
      // nothing is logged.
      if (userSoap != null) {
        long curUserId = userSoap.getUserId();
        userServiceSoap.deleteUser(curUserId);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Opens a new connection on each call and returns SEQ_ID from the first matching row, or -1 when
   * there is none. The finally block closes the result set, statement and connection even on
   * return.
   */
  private int selectSeqIdById(String id) {
    Connection conn = DBUtil.getConnection(this.getDatabaseType(), jdbcUrl, username, password);
    String querySql = "select SEQ_ID from TB_B_ORGANIZATION where ID=?";
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.prepareStatement(querySql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      stmt.setString(1, id);
      rs = stmt.executeQuery();

      if (rs.next()) {
        return rs.getInt("SEQ_ID");
      } else {
        return -1;
      }
    } catch (Exception e) {
      // Query failures are rethrown as RdbmsException, which carries the SQL, table and user name.
      throw RdbmsException.asQueryException(this.getDatabaseType(), e, querySql, "TB_B_ORGANIZATION", username);
    } finally {
      DBUtil.closeDBResources(rs, stmt, conn);
    }
  }

  /**
   * A missing resource leaves an empty Properties and prints "null"; a read error is printed, and
   * any keys already loaded are kept. The file is decoded as UTF-8.
   */
  protected void initProperties() {
    properties = new Properties();
    InputStream in = getClass().getResourceAsStream("/portal4v/portal-v4.properties");
    if (in == null) {
      System.out.println("null");
    } else {
      try {
        properties.load(new InputStreamReader(in, "UTF-8"));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Only the exact lowercase values "mysql8", "oracle" and "dameng" are accepted. "MySQL8", for
   * example, throws a RuntimeException before any connection is opened.
   */
  private DataBaseType getDatabaseType() {
    if ("mysql8".equals(this.databaseType)) {
      return DataBaseType.MySql8;
    } else if ("oracle".equals(this.databaseType)) {
      return DataBaseType.Oracle;
    } else if ("dameng".equals(this.databaseType)) {
      return DataBaseType.Dameng;
    } else {
      throw new RuntimeException("not support databaseType: " + this.databaseType);
    }
  }
}
