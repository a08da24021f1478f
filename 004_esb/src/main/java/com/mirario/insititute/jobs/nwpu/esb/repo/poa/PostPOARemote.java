/*
 * Fetches one page of account records from a remote HTTP endpoint and maps each JSON entry with
 * GroupOrganizationAccount.convertFromJSONObject. The method makes up to three GET tries. Each try
 * builds its URL from NwpuPoaUtils.poaServerUrl() plus the injected path, and its Authorization
 * header from NwpuPoaUtils.accessToken(). Tries stop early on status 200 or any other status, and
 * a body without status calls clearAccessToken before the next try.
 */
package com.mirario.insititute.jobs.nwpu.esb.repo.poa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.nwpu.esb.dto.GroupOrganizationAccount;
import com.mirario.insititute.jobs.nwpu.esb.utils.HttpUtils;
import com.mirario.insititute.jobs.nwpu.esb.utils.NwpuPoaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class PostPOARemote {
	
	private static final Logger log = LoggerFactory.getLogger(PostPOARemote.class);

	/**
	 * When Spring injects the bean, the property nwpu.poa.apis.jzgjs overrides this path.
	 */
	@Value("${nwpu.poa.apis.jzgjs:/apis/dataAssetsApiXinRenShiShuJu/v1/853e55f0842711ee36acb9bf6c475514/getData}")
	private String apisJZGJS = "/apis/dataAssetsApiXinRenShiShuJu/v1/853e55f0842711ee36acb9bf6c475514/getData";
	
	
	/**
	 * Null means either a non-200 status or three tries that produced no body with a status; an
	 * empty list means status 200 with no convertible entries.
	 */
	public List<GroupOrganizationAccount> listGroupOrganizationAccount(int pageIndex, int pageSize,
			String dateTime, List<String> jslx) {
		
		// 请求三次，并且逐渐增加重试时间
		for(int retry = 0; retry < 3; retry++) {
			
			String url = NwpuPoaUtils.poaServerUrl() + apisJZGJS;
			
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("pageIndex", pageIndex);
			parameters.put("pageSize", pageSize);
			if(dateTime != null && !dateTime.isEmpty()) {
				parameters.put("dateTime", dateTime);
			}
			
			Map<String, Object> headers = new HashMap<>();
			headers.put("Authorization", "Bearer " + NwpuPoaUtils.accessToken());
			
			log.debug("{}", headers.keySet());
			
			HttpResponse httpResponse = null;
			// 无结果或缺少 status 时跳出，稍后重试
			request:
			try {
				
				httpResponse = HttpUtils.execute(url, "GET", null, null, parameters, headers, null);
				
				JSONObject resultJsonObject = NwpuPoaUtils.parseJSONObject(httpResponse);
				if (resultJsonObject == null) {
					break request;
				}
				
				// Unlike a null body, a body without status also clears the token, so the next try
				// builds its header from a new accessToken() call.
				if(!resultJsonObject.containsKey("status")) {
					NwpuPoaUtils.clearAccessToken();
					break request;
				}
				
				int status = resultJsonObject.getIntValue("status");

				if (status == 200) {
					
					JSONObject data = resultJsonObject.getJSONObject("data");
					int totalCount = data.getIntValue("totalCount");
					log.info("totalCount is {}.", totalCount);
					
					JSONArray list = data.getJSONArray("list");
					List<GroupOrganizationAccount> items = new ArrayList<>();
					// A conversion that throws drops only that entry, with no log line, so the
					// result can be shorter than the JSON array.
					for(int i=0;i<list.size();i++) {
						try {
							JSONObject jsonObject = list.getJSONObject(i);
							log.debug("{}", jsonObject.toJSONString());
							GroupOrganizationAccount item = GroupOrganizationAccount.convertFromJSONObject(jsonObject);
							log.debug("{}", item);
							items.add(item);
						} catch (Exception e) {
						}
					}
					
					return items;
					
				} else {
					log.error("error: {}", resultJsonObject.toJSONString());
					// A status other than 200 is final: it returns null at once, with no wait and
					// no further try.
					return null;
				}
				
			} finally {
				HttpUtils.close(httpResponse);
			}

			if(retry + 1 < 3) {
				log.debug("retry: {}, after {} seconds", retry + 1, (retry + 1) * (retry + 1));
				try {
					// An interrupt cuts the wait short; its trace is printed and the next try
					// starts at once.
					Thread.sleep((retry + 1)  * (retry + 1) * 1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
