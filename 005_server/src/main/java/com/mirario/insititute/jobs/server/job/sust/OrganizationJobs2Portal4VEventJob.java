/*
 * Listens for job trigger events whose name matches the configured listener and mirrors
 * organization saves and deletes, carried as a JSON payload, into a portal through its SOAP
 * services. handleEvent loads a classpath properties file, builds and caches company, organization
 * and user SOAP clients along with the resolved company id and API user id, then calls doJob.
 * doJob dispatches on the operation: a save reads local SEQ_ID values from TB_B_ORGANIZATION over
 * JDBC to choose between add and update and to find the parent, retrying while the parent is
 * missing, and a delete looks up the portal organization by code or name. All event handling runs
 * inside a lock on the instance, because the clients, ids and eventData are instance fields shared
 * across events.
 */
package com.mirario.insititute.jobs.server.job.sust;

import com.alibaba.fastjson.JSONObject;
import com.liferay.client.soap.portal.model.CompanySoap;
import com.liferay.client.soap.portal.model.OrganizationSoap;
import com.liferay.client.soap.portal.service.ServiceContext;
import com.liferay.client.soap.portal.service.http.CompanyServiceSoap;
import com.liferay.client.soap.portal.service.http.CompanyServiceSoapServiceLocator;
import com.liferay.client.soap.portal.service.http.OrganizationServiceSoap;
import com.liferay.client.soap.portal.service.http.OrganizationServiceSoapServiceLocator;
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
 * 门户V4数据源同步
 */
@Deprecated
@ConditionalOnProperty(name="organizationJobs2Portal4VEventJob.enabled", havingValue="true", matchIfMissing=false)
@Component
public class OrganizationJobs2Portal4VEventJob extends AbstractEventJob {
	
	private static final Logger log = LoggerFactory.getLogger(OrganizationJobs2Portal4VEventJob.class);
			
	@Value("${organizationJobs2Portal4VEventJob.organization.cas.datasource.jdbcUrl:}")
	private String jdbcUrl;
	
	@Value("${organizationJobs2Portal4VEventJob.organization.cas.datasource.username:}")
	private String username;
	
	@Value("${organizationJobs2Portal4VEventJob.organization.cas.datasource.password:}")
	private String password;
	
	/**
	 * Only events whose trigger name equals this value are handled; it defaults to the job's own
	 * key.
	 */
	@Value("${organizationJobs2Portal4VEventJob.trigger.event.listener:organizationJobs2Portal4VEventJob}")
    private String triggerEventListener;
	

   
    /**
     * Cached across events and built in handleEvent before doJob runs; the save and delete paths
     * call it directly.
     */
    OrganizationServiceSoap orgServiceSoap = null;
    UserServiceSoap userServiceSoap = null;
    boolean longConnect = false;
    /**
     * Zero means the company has not been resolved yet, which makes the next event build the
     * company client and look it up again.
     */
    long companyId = 0;
    long groupId = 0;
    long apiUserId = 0L;
    Map<String, Long> mapTypeIdentityId = new HashMap<>();
    Map<String, long[]> mapTypeGroupIds = new HashMap<>();
    Map<String, long[]> mapTypeRoleIds = new HashMap<>();
    Map<String, long[]> mapTypeUserGroupIds = new HashMap<>();

    /**
     * Chooses the delete lookup key: "code" by default, or "name". Each event overwrites it from
     * the properties file, falling back to the current value when the key is absent.
     */
    String orgMapBy = "code";
    String roMapBy = "code";

    String userPasswordGenerator = "static";
    String userPasswordGeneratorStaticValue = "111111";
    String userBirthdayFormat = "";
	boolean init = false;
	CompanyServiceSoap companyServiceSoap = null;
	/**
	 * Replaced by a fresh object on every event in initProperties.
	 */
	protected Properties properties;
	String apiJsonws = "";
	
	@Override
	@EventListener
	public void handleEvent(final JobTriggerEvent event) {
		String eventTriggerEvent = event.getTriggerEvent();
		// A null trigger name is ignored, as is any name that does not match exactly.
		if(eventTriggerEvent != null && this.getTriggerEventListener().equals(eventTriggerEvent)) {
			// Serializes events so that eventData, the cached clients and the ids are not
			// interleaved between two triggers.
			synchronized (this) {
				eventData = event.getData();
				initProperties();
				apiJsonws = "http://" +  properties.getProperty("Push.PortalV4WsPushAdapter.portal.host") + "/api/jsonws";
		        String apiAxis = "http://%s:%s@" +  properties.getProperty("Push.PortalV4WsPushAdapter.portal.host") + "/api/axis";
		        String apiUsername = properties.getProperty("Push.PortalV4WsPushAdapter.api.username");
		        String apiPassword = properties.getProperty("Push.PortalV4WsPushAdapter.api.password");
		        orgMapBy = properties.getProperty("Push.PortalV4WsPushAdapter.org.mapBy",orgMapBy);
		        init = Boolean.parseBoolean(properties.getProperty("Push.PortalV4WsPushAdapter.init","false"));
		        log.info("init ="+ init);
		        String apiAxisUrl = String.format(apiAxis, apiUsername, apiPassword);
		        log.info("请在同步服务器上验证下列地址能否正常访问:");
		        log.info("curl " + String.format(apiAxis, apiUsername, "******"));
		        longConnect = true;
		        // The company is looked up by this fixed web id to obtain companyId.
		        String webId = "digitalcampus.com";
		        String groupName = "Guest";
	        
				try {

	                // longConnect is set to true just above, so each SOAP client is built only while
	                // it is still null or its lookup has not yet succeeded. Later events reuse the
	                // clients and the companyId and apiUserId once resolved.
	                if (!this.longConnect || companyServiceSoap == null || companyId == 0) {
	                	CompanyServiceSoapServiceLocator companyLocator = new CompanyServiceSoapServiceLocator();
	                	companyServiceSoap = companyLocator.getPortal_CompanyService(new URL(apiAxisUrl + "/Portal_CompanyService"));
		                // If the lookup fails, companyId stays 0, so the next event rebuilds the
		                // client and tries again.
		                try {
		                	CompanySoap companySoap = companyServiceSoap.getCompanyByWebId(webId);
	                	
		                	companyId = companySoap.getCompanyId();
		                } catch (Exception ex) {
		                	log.error(ex.getMessage());
		                }
	                }
                
	                if (!this.longConnect || orgServiceSoap == null) {
	                	OrganizationServiceSoapServiceLocator orgLocator = new OrganizationServiceSoapServiceLocator();
	                	orgServiceSoap = orgLocator.getPortal_OrganizationService(new URL(apiAxisUrl + "/Portal_OrganizationService"));
	                }
                
	                // This must run after the company block, because the user id lookup needs
	                // companyId; while companyId is still 0 the call uses 0.
	                if (!this.longConnect || userServiceSoap == null || apiUserId == 0) {
	                	UserServiceSoapServiceLocator userLocator = new UserServiceSoapServiceLocator();
	                	userServiceSoap = userLocator.getPortal_UserService(new URL(apiAxisUrl + "/Portal_UserService"));
	                	try {
	                        apiUserId = userServiceSoap.getUserIdByScreenName(companyId,apiUsername);
	                	} catch (Exception ex) {
	                		log.error(ex.getMessage());
	                    }
	                }

				} catch (Exception ex) {
					log.error(ex.getMessage());
				}
			
				this.doJob();
				this.triggerJob();
			}
		}
	}

	@Override
	public String getTriggerEventListener() {
		return triggerEventListener;
	}

	/**
	 * Runs after doJob on each matching event and does nothing here.
	 */
	@Override
	public void triggerJob() {
		
	}
	
    @Override
	public void doJob() {
		long startAt = System.currentTimeMillis();
		log.info("organizationJobs2Portal4VEventJob.doJob start at {}", startAt);
		
		if (eventData != null) {
			log.debug("organizationJobs2Portal4VEventJob.doJob.eventData is [{}]", eventData);
			JSONObject jsonEventData = JSONObject.parseObject(this.eventData);
			if (jsonEventData != null) {
				// Any operation other than the two below is ignored without a log entry.
				String operation = jsonEventData.getString("operation");
				String data = jsonEventData.getString("data");
				JSONObject jsonData = JSONObject.parseObject(data);
				
				if ("organization-save".equalsIgnoreCase(operation)) {
					organizationSaveWithRetry(jsonData);
				} else if ("organization-delete".equalsIgnoreCase(operation)) {
					organizationDelete(jsonData);
				}
		        
			}
		}
		
		long stopAt = System.currentTimeMillis();
		log.info("organizationJobs2Portal4VEventJob.doJob stop at {}", stopAt);
	}
	
	/*
	 * 组织机构保存失败时，延时后进行重试保存，最多5次
	 */
	private void organizationSaveWithRetry(JSONObject jsonData) {
		int retry = 0;
		boolean saved = true;
		// Only a false result from organizationSave triggers a retry. That happens when the
		// parent organization has no SEQ_ID yet or the portal call fails; the loop waits first.
		while (retry < 5) {
			saved = organizationSave(jsonData);
			if (!saved) {
				retry += 1;
				try {
					// The waits are 1, 4, 9, 16 and 25 seconds. The fifth failure still sleeps
					// before the loop ends, so the worst case is five attempts and 55 seconds of
					// waiting. An interrupt only prints a stack trace, and the loop goes on.
					Thread.sleep(1000 * retry * retry);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
	}
	
	private boolean organizationSave(JSONObject jsonData) {

		String organizationId = jsonData.getString("id");
		// The payload must contain a parentOrganization object. This line and the two lookups
		// below sit outside the try, so their exceptions leave the retry loop and doJob instead of
		// causing a retry.
		String parentOrganizationId = jsonData.getJSONObject("parentOrganization").getString("id");
		String organizationCode = jsonData.getString("code");
		String organizationName = jsonData.getString("name");
		
		int id = selectSeqIdById(organizationId);
		int parentid = selectSeqIdById(parentOrganizationId);
		// A parent with no local row is treated as the root, SEQ_ID 1, when its id is empty or
		// "1". For example, parent id "1" with no row gives parentid 1, while parent id "X" with
		// no row stays -1.
		if (parentid == -1 && (parentOrganizationId == null || parentOrganizationId.length() == 0 || "1".equals(parentOrganizationId))) {
			parentid = 1;
		}
		
		// 如果parentId不存在，则等待parent数据同步后再同步
		if (parentid == -1) {
			return false;
		}
		
		String name = organizationName;
		try {
			
			String type = "regular-organization";
			boolean recursable = true;
			long regionId = 0L;
			long countryId = 0L;
			int statusId = 12017;
			boolean site = false;
			
			HashMap<String, Serializable> attributes = new HashMap<>();
			attributes.put("extCode",organizationCode);
			attributes.put("extName",organizationName);
			
			ServiceContext serviceContext = new ServiceContext();
			serviceContext.setAttributes(attributes);
			serviceContext.setCompanyId(companyId);
			serviceContext.setUserId(apiUserId);
			
			OrganizationSoap organizationSoap = null;
			// An id of -1 means the organization has no local row and is added. Otherwise the
			// local SEQ_ID is passed to the portal as the organization id to update, so the two
			// numbering schemes must agree.
			if (id == -1)
                organizationSoap =  orgServiceSoap.addOrganization(parentid, name,
                            type, recursable, regionId, countryId, statusId,
                            "", site, serviceContext);
			else
				organizationSoap = orgServiceSoap.updateOrganization(id, parentid, name, type, recursable, regionId, countryId, statusId, "", site, serviceContext);
				
			log.info("同步组织机构到门户 成功");
		}catch (Exception e) {
			e.printStackTrace();
			log.info("同步组织机构到门户 异常");
			return false;
		}
		
		return true;
	}
	
	private void organizationDelete(JSONObject jsonData) {
		String orgId = jsonData.getString("id");
		String orgCode = jsonData.getString("code");
		String orgName = jsonData.getString("name");
		
        try {
			// The name is required even when lookups map by code.
			if (orgName == null || orgName.isEmpty()) {
			    log.warn("组织机构【" + orgId + "】的名称不能为空！");
			    return;
			}
			long organizationId = 0;
			// By default the code is what gets passed as the name argument of the portal lookup.
			String name = orgCode;
			if ("name".equals(orgMapBy)) {
			    name = orgName;
			}
			try {
			    organizationId = this.orgServiceSoap.getOrganizationId(companyId,name);
			} catch (Exception ex) {
				log.error("orgServiceSoap getOrganizationId error: {}", ex.getMessage());
			}
			// Zero means either not found or a failed lookup; in both cases nothing is deleted.
			if (organizationId > 0) {
				this.orgServiceSoap.deleteOrganization(organizationId);
			}
			
		} catch (Exception ex) {
            log.error("orgServiceSoap deleteOrganization error: {} {}", ex.getMessage(), jsonData.toJSONString());
        }
	}
	
	private int selectSeqIdById(String id) {
		// Each lookup opens its own connection from the configured URL and credentials, and the
		// finally block closes it, so one save opens two connections.
		Connection conn = DBUtil.getConnection(getDatabaseType(), jdbcUrl, username, password);
		String querySql = "select SEQ_ID from TB_B_ORGANIZATION where ID=?";
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = conn.prepareStatement(querySql,
				ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, id);
			
			rs = stmt.executeQuery();
			// Only the first row is read; when there is no row the method returns -1, which
			// callers treat as not yet synchronized.
			if (rs.next()) {
				return rs.getInt("SEQ_ID");
			} else {
				// 组织机构ID 不存在
				return -1;
			}
			
		} catch (Exception e) {
			// Any query failure is wrapped and rethrown rather than mapped to -1.
			throw RdbmsException.asQueryException(this.getDatabaseType(),
        			e, querySql, "TB_B_ORGANIZATION", username);
		} finally {
			DBUtil.closeDBResources(rs, stmt, conn);
		}

	}
	
	
	protected void initProperties() {
		this.properties = new Properties();
		String filePath = "/portal4v/portal-v4.properties";
		// The file is read from the classpath as UTF-8. If it is missing, the properties stay
		// empty, so every later getProperty call without a default returns null.
		InputStream in = getClass().getResourceAsStream(filePath);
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
	
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;
	
	private DataBaseType getDatabaseType() {
		// Matches exactly and is case-sensitive; the default is mysql8, and any other value throws
		// before a connection is opened.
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
