/*
 * Turns a user-service change event into a JSON payload and posts it to every configured REST URL.
 * doJob reads the operation name and the data, then converts the data into one or two DTOs through
 * their convertFromRabbitMQData methods. For a delete operation it flags the DTO as deleted.
 * doRestRequest then sends the same body to each URL in turn, logging the outcome per URL.
 */
package com.mirario.insititute.jobs.server.job.rest;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.job.AbstractEventJob;
import com.mirario.insititute.jobs.server.dk.dto.AccountDTO;
import com.mirario.insititute.jobs.server.dk.dto.OrganizationDTO;
import com.mirario.insititute.jobs.server.job.rest.dto.GroupDTO;
import com.mirario.insititute.jobs.server.util.RestUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean exists only when jobs2RestEventJob.enabled is "true"; if the property is missing, the
 * job is off.
 */
@ConditionalOnProperty(name = "jobs2RestEventJob.enabled", havingValue = "true", matchIfMissing = false)
@Component

/*
User-service organization-save
User-service organization-delete
User-service account-save
User-service account-delete
User-service group-save
User-service group-delete

User-service account-group-add
User-service account-group-del
 * */
public class Jobs2RestEventJob extends AbstractEventJob implements InitializingBean {
	
	private static final Logger log = LoggerFactory.getLogger(Jobs2RestEventJob.class);
	
	@Value("${jobs2RestEventJob.trigger.event.listener:jobs2RestEventJob}")
	private String triggerEventListener;
	
	/**
	 * The comma-separated property is split into a list without trimming. When the property is
	 * unset, splitting the empty string gives a one-element list holding "" rather than an empty
	 * list.
	 */
	@Value("#{'${jobs2RestEventJob.rest.api.urls:}'.split(',')}")
	private List<String> restApiUrls;
	
	@Override
	public String getTriggerEventListener() {
		return triggerEventListener;
	}
	
	@Override
	public void doJob() {
		log.info("Jobs2RestEventJob.doJob start at {}", System.currentTimeMillis());
		
		if (eventData != null) {
			log.debug("Jobs2RestEventJob.doJob.eventData is [{}]", eventData);
		
			JSONObject jsonEventData = JSONObject.parseObject(eventData);
			// Guards against a parse that yields no object; in that case nothing is posted.
			if(jsonEventData != null) {
			
				String operation = jsonEventData.getString("operation");
				// data is read as text and parsed again, so it may arrive as a nested object or as
				// a JSON string.
				String data = jsonEventData.getString("data");
				JSONObject jsonData = JSONObject.parseObject(data);
				// Every payload carries the original operation plus the entity keys, for example
				// {"operation":"account-save","account":{...}}.
				JSONObject jsonPostData = new JSONObject();
				jsonPostData.put("operation", operation);
				
				// Matching ignores case, so "Organization-Save" is handled like
				// "organization-save".
				if ("organization-save".equalsIgnoreCase(operation)) {
					OrganizationDTO organizationDto = OrganizationDTO.convertFromRabbitMQData(jsonData);
					jsonPostData.put("organization", organizationDto);
				} else if ("organization-delete".equalsIgnoreCase(operation)) {
					OrganizationDTO organizationDto = OrganizationDTO.convertFromRabbitMQData(jsonData);
					// A delete uses the same conversion as a save and only sets deleted to true.
					// The receiver can tell the two cases apart by operation and by the flag.
					organizationDto.setDeleted(true);
					jsonPostData.put("organization", organizationDto);
				} else if ("account-save".equalsIgnoreCase(operation)) {
					AccountDTO accountDto = AccountDTO.convertFromRabbitMQData(jsonData);
					jsonPostData.put("account", accountDto);
				} else if ("account-delete".equalsIgnoreCase(operation)) {
					AccountDTO accountDto = AccountDTO.convertFromRabbitMQData(jsonData);
					accountDto.setDeleted(true);
					jsonPostData.put("account", accountDto);
				} else if ("group-save".equalsIgnoreCase(operation)) {
					GroupDTO groupDto = GroupDTO.convertFromRabbitMQData(jsonData);
					jsonPostData.put("group", groupDto);
				} else if ("group-delete".equalsIgnoreCase(operation)) {
					GroupDTO groupDto = GroupDTO.convertFromRabbitMQData(jsonData);
					groupDto.setDeleted(true);
					jsonPostData.put("group", groupDto);
				} else if ("account-group-add".equalsIgnoreCase(operation)) {
					// Account-group operations expect data to hold nested "account" and "group"
					// objects, and both are sent.
					AccountDTO accountDto = AccountDTO.convertFromRabbitMQData(jsonData.getJSONObject("account"));
					GroupDTO groupDto = GroupDTO.convertFromRabbitMQData(jsonData.getJSONObject("group"));
					jsonPostData.put("account", accountDto);
					jsonPostData.put("group", groupDto);
				} else if ("account-group-del".equalsIgnoreCase(operation)) {
					AccountDTO accountDto = AccountDTO.convertFromRabbitMQData(jsonData.getJSONObject("account"));
					GroupDTO groupDto = GroupDTO.convertFromRabbitMQData(jsonData.getJSONObject("group"));
					jsonPostData.put("account", accountDto);
					jsonPostData.put("group", groupDto);
				} else {
					// An unknown operation returns before the stop log, so nothing is posted and
					// no stop line is written.
					return;
				}
				
				doRestRequest(jsonPostData);
			}
		}
		
		log.info("Jobs2RestEventJob.doJob stop at {}", System.currentTimeMillis());
	}

	private void doRestRequest(JSONObject jsonPostData) {
		// Each URL receives the same body independently; with two URLs, the second is still tried
		// after the first fails.
		for(String restApiUrl : restApiUrls) {
			try {
				String url = restApiUrl;
				
				// No extra headers or query parameters are sent; only the JSON body.
				Map<String, Object> headers = new HashMap<String, Object>();
				Map<String, Object> paramters = new HashMap<String, Object>();
				String entity = jsonPostData.toJSONString();
				
				JSONObject result = RestUtil.post(url, headers, paramters, entity);
				// Success means the response has a "code" equal to 0. A null response or a missing
				// code counts as a failure.
				if(result != null && result.containsKey("code") && result.getIntValue("code") == 0) {
					// 成功
					log.debug("Jobs2RestEventJob.doRestRequest post to [{}] success", url);
				}else {
					// Reads "error" only when a response exists, so a null result logs a null
					// error.
					String error = result != null ? result.getString("error") : null;
					log.error("Jobs2RestEventJob.doRestRequest post to [{}] fail, error is [{}]", url, error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void triggerJob() {
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		log.debug("restApiUrls is {}", restApiUrls);
	}

}
