/*
 * Listens for trigger events and is created only when accountJobsSyncPassword2V4EventJob.enabled
 * is "true". It runs when the event name equals the configured listener name. doJob parses the
 * event data as a JSON object with an "account" object and a "password" string, and logs its start
 * and stop times. triggerJob does nothing.
 */
package com.mirario.insititute.jobs.server.job.account;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.job.AbstractEventJob;
import com.mirario.insititute.jobs.server.util.MD5Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 统一处理账号密码重置的服务(事件触发)
 *
 */
@ConditionalOnProperty(name = {"accountJobsSyncPassword2V4EventJob.enabled", }, havingValue = "true", matchIfMissing = false)
@Component
public class AccountJobsSyncPassword2V4EventJob extends AbstractEventJob {
	private static final Logger log = LoggerFactory.getLogger(AccountJobsSyncPassword2V4EventJob.class);

	// The trailing colon gives an empty default, so startup does not fail when the writer
	// datasource properties are absent.
	@Value("${accountJobsSyncPassword2V4EventJob.writer.datasource.jdbcUrl:}")
	private String writerJdbcUrl;

	@Value("${accountJobsSyncPassword2V4EventJob.writer.datasource.username:}")
	private String writerUsername;

	@Value("${accountJobsSyncPassword2V4EventJob.writer.datasource.password:}")
	private String writerPassword;

	// AbstractEventJob.handleEvent compares this with equals against the event's trigger name. The
	// default is accountJobsSyncPassword2V4EventJob.
	@Value("${accountJobsSyncPassword2V4EventJob.trigger.event.listener:accountJobsSyncPassword2V4EventJob}")
	private String triggerEventListener; // 触发事件标识

	/**
	 * 处理作业
	 */
	@Override
	public void doJob() {
		log.info("doJob start at {}", System.currentTimeMillis());
		// With no event data the job only logs.
		if (this.eventData != null) {
			log.debug("AccountJobsSyncPassword2V4EventJob.doJob.eventData received");
			JSONObject jsonData = JSONObject.parseObject(this.eventData);
			// If "account" is absent, jsonAccount is null and the next line throws
			// NullPointerException.
			JSONObject jsonAccount = jsonData.getJSONObject("account");
			String password = jsonData.getString("password");
			jsonAccount.getString("accountName");
			MD5Utils.MD5Encode(password, "utf8");
		}
		log.info("doJob stop at {}", System.currentTimeMillis());
	}


	// Has an empty body, so the call that handleEvent makes after doJob has no effect.
	@Override
	public void triggerJob() {
	}


	@Override
	public String getTriggerEventListener() {
		return this.triggerEventListener;
	}

}
