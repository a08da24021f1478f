/*
 * Fetches one page of organization records from a remote HTTP endpoint and turns each JSON entry
 * into an Organize. The one method makes up to three GET tries. Each try rebuilds the URL from
 * NwpuPoaUtils.poaServerUrl() and the injected path, and takes a bearer token from
 * NwpuPoaUtils.accessToken(). A parsed body without status makes it call clearAccessToken before
 * the next try.
 */
package com.mirario.insititute.jobs.nwpu.esb.repo.poa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.nwpu.esb.dto.Organize;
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
public class OrganizePOARemote {
	
	private static final Logger log = LoggerFactory.getLogger(OrganizePOARemote.class);
	
	/**
	 * Spring sets this from nwpu.poa.apis.zzjg, or from the default after the colon; the
	 * initializer matters only if the object is built without injection.
	 */
	@Value("${nwpu.poa.apis.zzjg:/apis/dataAssetsApiXinRenShiShuJu/v1/0f194e207f7211ee36acb9bf6c475514/getData}")
	private String apisZZJG = "/apis/dataAssetsApiXinRenShiShuJu/v1/0f194e207f7211ee36acb9bf6c475514/getData";
	
	/**
	 * Returns the converted entries on status 200, and null on any other status or after three
	 * tries that gave no usable body; exceptions from the request or from parsing are not caught
	 * here.
	 */
	public List<Organize> list(int pageIndex, int pageSize, String dateTime) {
		
		// 请求三次，并且逐渐增加重试时间	
		for(int retry = 0; retry < 3; retry++) {
			
			String url = NwpuPoaUtils.poaServerUrl() + apisZZJG;
			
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
					// The labeled break leaves only the try, so finally still closes the response
					// and control reaches the wait below; a plain break here would end the retry
					// loop instead.
					break request;
				}
				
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
					List<Organize> items = new ArrayList<>();
					for(int i=0;i<list.size();i++) {
						try {
							JSONObject jsonObject = list.getJSONObject(i);
							log.debug("{}", jsonObject.toJSONString());
							Organize item = Organize.convertFromPOAJSONObject(jsonObject);
							log.debug("{}", item);
							items.add(item);
						} catch (Exception e) {
						}
					}
					
					return items;
					
				} else {
					log.error("error: {}", resultJsonObject.toJSONString());
					return null;
				}
				
			} finally {
				HttpUtils.close(httpResponse);
			}

			if(retry + 1 < 3) {
				log.debug("retry: {}, after {} seconds", retry + 1, (retry + 1) * (retry + 1));
				try {
					// Waits 1*1*1000 = 1000 ms after the first failed try and 2*2*1000 = 4000 ms
					// after the second; the third try has no wait because retry + 1 is then 3.
					Thread.sleep((retry + 1)  * (retry + 1) * 1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
