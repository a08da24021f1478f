/*
 * Keeps state for a login step that spans requests. It copies request parameters and saves them,
 * with the app, device and candidate accounts, into a StateStore under a generated id (cid), then
 * reloads or expires that state by id. parseRequestParamter and getRequestParamter move string
 * parameters into and out of a state. convertAccounts turns accounts into a JSON array, optionally
 * hiding written-off ones. afterPropertiesSet must run before parsing so that username, password,
 * appId and deviceId are left out.
 */
package com.mirario.insititute.token.server.security.domain.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.config.domain.utils.ConfigUtils;
import com.mirario.insititute.token.server.core.state.State;
import com.mirario.insititute.token.server.core.state.StateStore;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class AuthService implements InitializingBean {
	private static final Logger log = LoggerFactory.getLogger(AuthService.class);

	private static final String CHOOSE_ACCOUNT_STATE_KEY_PREFIX = "CHOOSE_ACCOUNT_STATE";
	private static final String SNSBIND_ACCOUNT_STATE_KEY_PREFIX = "SNSBIND_ACCOUNT_STATE";
	/**
	 * Names dropped by parseRequestParamter. It is filled in afterPropertiesSet, so it stays empty
	 * until Spring has initialized the bean.
	 */
	private Set<String> excludeParameters = new HashSet<String>();
	
	@Autowired
	private StateStore redisStateStore;

	@Override
	public void afterPropertiesSet() throws Exception {
		// Defaults are added only when the set is empty, so running this twice adds nothing.
		if (excludeParameters.isEmpty()) {
			excludeParameters.add("username");
			excludeParameters.add("password");
			excludeParameters.add("appId");
			excludeParameters.add("deviceId");
		}		
	}

	public Map<String, String> parseRequestParamter(HttpServletRequest request) {
		Map<String, String> requestParamters = new HashMap<String, String>();

		Enumeration<String> enumeration = request.getParameterNames();

		while (enumeration.hasMoreElements()) {
			String parameterName = enumeration.nextElement();
			// getParameter returns only the first value of a repeated parameter.
			String parameterValue = request.getParameter(parameterName);

			if (excludeParameters.contains(parameterName)) {
				continue;
			}

			requestParamters.put(parameterName, parameterValue);

			log.debug("parse request parameter[{}={}]", parameterName, parameterValue);
			
		}

		return requestParamters;
	}

	/**
	 * Keeps only entries whose value is a String; values of any other type are dropped.
	 */
	public Map<String, String> getRequestParamter(State stateData) {
		Map<String, String> requestParamters = new HashMap<String, String>();

		for (String key : stateData.getStateData().keySet()) {
			Object v = stateData.getStateData().get(key); 
			if (v instanceof String) {
				requestParamters.put(key, String.valueOf(v));
			}
		}
		
		return requestParamters;
	}

	/**
	 * Returns the id the state was saved under, which callers pass to loadByCid and expireByCid.
	 */
	public String buildCid(String appId, String deviceId, List<Account> accounts, Map<String, String> requestParamters) {
		State stateData = new State();
		
		stateData.put("appId", appId);
		stateData.put("deviceId", deviceId);
		stateData.put("accounts", JSONObject.toJSONString(accounts));
		
		// Request parameters are written after appId, deviceId and accounts; a parameter with
		// one of those names is skipped so the stored values are kept.
		for (String parameterName : requestParamters.keySet()) {
			if (stateData.getStateData().containsKey(parameterName)) {
				continue;
			}
			String parameterValue = requestParamters.get(parameterName);
			
			stateData.put(parameterName, parameterValue);
			
			log.debug("save parameter[{}={}] into stateData", parameterName, parameterValue);
		}
		
		return this.redisStateStore.saveState(CHOOSE_ACCOUNT_STATE_KEY_PREFIX, stateData);
	}

	/**
	 * Returns whatever the store holds for this id under the choose-account prefix.
	 */
	public State loadByCid(String cid) {
		return this.redisStateStore.loadState(CHOOSE_ACCOUNT_STATE_KEY_PREFIX, cid);
	}

	public void expireByCid(String cid) {
		this.redisStateStore.expireState(CHOOSE_ACCOUNT_STATE_KEY_PREFIX, cid);
	}

	/**
	 * Saves a new state under a prefix separate from the cid states and returns its id.
	 */
	public String buildBid(List<Account> accounts) {
		State stateData = new State();
		
		return this.redisStateStore.saveState(SNSBIND_ACCOUNT_STATE_KEY_PREFIX, stateData);
	}
	
	public JSONArray convertAccounts(List<Account> accounts) {
		// Read on every call, so a config change applies to the next conversion. The false default
		// keeps written-off accounts.
		boolean hideWrittenoffAccount = (boolean)ConfigUtils.instance().getConfigValue("casServer.config.hideWrittenoffAccount", false);
		
		JSONArray arrAccounts = new JSONArray();
		
		for (Account a : accounts) {
			if (hideWrittenoffAccount) {
				if (a.isWrittenoff()) {
					continue;
				}
			}
			
			// Only these seven fields are exposed for each account.
			JSONObject objAccount = new JSONObject();
			objAccount.put("id", a.getId());
			objAccount.put("username", a.getUsername());
			objAccount.put("name", a.getName());
			objAccount.put("identityTypeName", a.getIdentityTypeName());
			objAccount.put("organizationName", a.getOrganizationName());
			objAccount.put("normal", a.isNormal());
			objAccount.put("activation", a.getActivation());
			
			arrAccounts.add(objAccount);
		}
		
		return arrAccounts;
	}
}
