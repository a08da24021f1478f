/*
 * Fetches single pages of person records from five remote HTTP endpoints and converts each JSON
 * entry with the matching DTO's static converter: Teacher, PyTeacher, Student, Graduate or
 * NonAcademic. All five public methods share one flow. Each builds the URL from
 * NwpuPoaUtils.poaServerUrl() plus its injected path and adds pageIndex, pageSize and a non-empty
 * dateTime. It then sends a GET with a bearer token from NwpuPoaUtils.accessToken() and parses the
 * body with NwpuPoaUtils.parseJSONObject. Up to three tries are made, with waits of 1 and 4
 * seconds between them, and a body without status calls clearAccessToken before the next try.
 */
package com.mirario.insititute.jobs.nwpu.esb.repo.poa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.nwpu.esb.dto.Graduate;
import com.mirario.insititute.jobs.nwpu.esb.dto.NonAcademic;
import com.mirario.insititute.jobs.nwpu.esb.dto.PyTeacher;
import com.mirario.insititute.jobs.nwpu.esb.dto.Student;
import com.mirario.insititute.jobs.nwpu.esb.dto.Teacher;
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
public class UserPOARemote {
	
	private static final Logger log = LoggerFactory.getLogger(UserPOARemote.class);

	/**
	 * Each path can be set under nwpu.poa.apis.*; the default is the path written on the next line.
	 */
	@Value("${nwpu.poa.apis.jzgjbsj:/apis/dataAssetsApiXinRenShiShuJu/v1/d14712107f6e11ee36acb9bf6c475514/getData}")
	private String apisJZG = "/apis/dataAssetsApiXinRenShiShuJu/v1/d14712107f6e11ee36acb9bf6c475514/getData";
	
	/**
	 * Endpoint path read by pyTeacherList.
	 */
	@Value("${nwpu.poa.apis.pyteacher:/apis/dataAssetsApiJiaoZhiGongShuJu/v4/6a7684f0e83e11ead2811e27c9cbf29e/getData}")
	private String apisPY = "/apis/dataAssetsApiJiaoZhiGongShuJu/v4/6a7684f0e83e11ead2811e27c9cbf29e/getData";
	
	/**
	 * Endpoint path read by studentList.
	 */
	@Value("${nwpu.poa.apis.bksjbxx:/apis/dataAssetsApiBenKeShengShuJu/v10/510ba8f0e8fd11ead2811e27c9cbf29e/getData}")
	private String apisBKS = "/apis/dataAssetsApiBenKeShengShuJu/v10/510ba8f0e8fd11ead2811e27c9cbf29e/getData";
	
	/**
	 * Endpoint path read by graduateList.
	 */
	@Value("${nwpu.poa.apis.yjsxsjbsj:/apis/dataAssetsApiYanJiuShengShuJu/v8/0f50b570e90411ead2811e27c9cbf29e/getData}")
	private String apisYJS = "/apis/dataAssetsApiYanJiuShengShuJu/v8/0f50b570e90411ead2811e27c9cbf29e/getData";
	
	/**
	 * Endpoint path read by nonAcademicList.
	 */
	@Value("${nwpu.poa.apis.lxsjbxxzl:/apis/dataAssetsApiLiuXueShengShuJu/v2/3dcb3a70e91711ead2811e27c9cbf29e/getData}")
	private String apisLXS = "/apis/dataAssetsApiLiuXueShengShuJu/v2/3dcb3a70e91711ead2811e27c9cbf29e/getData";

	/**
	 * Returns the Teacher entries of one page when the body reports status 200, null when it
	 * reports any other status, and null after three tries that gave no parsable body or no
	 * status. An exception from HttpUtils.execute or parseJSONObject is not caught and leaves the
	 * method once finally has closed the response.
	 */
	public List<Teacher> teacherList(int pageIndex, int pageSize, String dateTime) {
		
		// 请求三次，并且逐渐增加重试时间
		for(int retry = 0; retry < 3; retry++) {
			
			String url = NwpuPoaUtils.poaServerUrl() + apisJZG;
			
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("pageIndex", pageIndex);
			parameters.put("pageSize", pageSize);
			// An empty dateTime is treated like null, so only the two paging values are sent.
			if(dateTime != null && !dateTime.isEmpty()) {
				parameters.put("dateTime", dateTime);
			}
			
			Map<String, Object> headers = new HashMap<>();
			// The header is rebuilt on every try, so a try that follows clearAccessToken gets its
			// token from a new accessToken() call.
			headers.put("Authorization", "Bearer " + NwpuPoaUtils.accessToken());
			
			// Only the header names are logged, so the token value stays out of the debug output.
			log.debug("{}", headers.keySet());
			
			HttpResponse httpResponse = null;
			// 无结果或缺少 status 时跳出，稍后重试
			request:
			try {
				
				httpResponse = HttpUtils.execute(url, "GET", null, null, parameters, headers, null);
				
				JSONObject resultJsonObject = NwpuPoaUtils.parseJSONObject(httpResponse);
				// A null parse result goes straight to the wait and the next try without touching
				// the token.
				if (resultJsonObject == null) {
					break request;
				}
				
				if(!resultJsonObject.containsKey("status")) {
					// Unlike a null body, a body without status also clears the token before the
					// retry.
					NwpuPoaUtils.clearAccessToken();
					break request;
				}
				
				int status = resultJsonObject.getIntValue("status");

				if (status == 200) {
					
					JSONObject data = resultJsonObject.getJSONObject("data");
					// totalCount is only logged; the returned list holds just the entries of this
					// one page.
					int totalCount = data.getIntValue("totalCount");
					log.info("totalCount is {}.", totalCount);
					
					JSONArray list = data.getJSONArray("list");
					List<Teacher> items = new ArrayList<>();
					// Each entry is converted on its own; one that throws is dropped without a log
					// line, so the list can be shorter than the JSON array, or empty.
					for(int i=0;i<list.size();i++) {
						try {
							JSONObject jsonObject = list.getJSONObject(i);
							log.debug("{}", jsonObject.toJSONString());
							Teacher item = Teacher.convertFromPOAJSONObject(jsonObject);
							log.debug("{}", item);
							items.add(item);
						} catch (Exception e) {
						}
					}
					
					return items;
					
				} else {
					// Any status other than 200 ends the method at once with null and is not
					// retried.
					log.error("error: {}", resultJsonObject.toJSONString());
					return null;
				}
				
			} finally {
				HttpUtils.close(httpResponse);
			}

			if(retry + 1 < 3) {
				log.debug("retry: {}, after {} seconds", retry + 1, (retry + 1) * (retry + 1));
				// Worked waits: after try 0 the sleep is 1*1*1000 = 1000 ms, and after try 1 it is
				// 2*2*1000 = 4000 ms; try 2 has no wait because retry + 1 is then 3.
				try {
					Thread.sleep((retry + 1)  * (retry + 1) * 1000L);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early; the trace is printed and the next try
					// starts.
					e.printStackTrace();
				}
			}
		}
		// Reached only when all three tries broke out of the labeled request block.
		return null;
	}

	/**
	 * Same contract as teacherList, against the apisPY path, converting entries with
	 * PyTeacher.convertFromPOAJSONObject.
	 */
	public List<PyTeacher> pyTeacherList(int pageIndex, int pageSize, String dateTime) {
		
		for(int retry = 0; retry < 3; retry++) {
			
			String url = NwpuPoaUtils.poaServerUrl() + apisPY;
			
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
				// break request exits only the labeled try; finally still closes the response
				// before the wait, whereas a plain break would leave the retry loop.
				if (resultJsonObject == null) {
					break request;
				}
				
				if(!resultJsonObject.containsKey("status")) {
					// Clearing here means the next try's header comes from a fresh accessToken()
					// call.
					NwpuPoaUtils.clearAccessToken();
					break request;
				}
				
				int status = resultJsonObject.getIntValue("status");

				if (status == 200) {
					
					JSONObject data = resultJsonObject.getJSONObject("data");
					int totalCount = data.getIntValue("totalCount");
					log.info("totalCount is {}.", totalCount);
					
					JSONArray list = data.getJSONArray("list");
					List<PyTeacher> items = new ArrayList<>();
					// Conversion failures are swallowed per entry, so a partial page is returned
					// rather than null.
					for(int i=0;i<list.size();i++) {
						try {							
							JSONObject jsonObject = list.getJSONObject(i);
							log.debug("{}", jsonObject.toJSONString());
							PyTeacher item = PyTeacher.convertFromPOAJSONObject(jsonObject);
							log.debug("{}", item);
							items.add(item);
						} catch (Exception e) {
						}
					}
					
					return items;
					
				} else {
					// A non-200 status is final for this call and returns null with no wait.
					log.error("error: {}", resultJsonObject.toJSONString());
					return null;
				}
				
			} finally {
				HttpUtils.close(httpResponse);
			}

			if(retry + 1 < 3) {
				log.debug("retry: {}, after {} seconds", retry + 1, (retry + 1) * (retry + 1));
				try {
					// Sleeps 1 s after the first failed try and 4 s after the second.
					Thread.sleep((retry + 1)  * (retry + 1) * 1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Null here means three tries without a parsable body carrying status.
		return null;
	}
	
	/**
	 * Same contract as teacherList, against apisBKS; entries go through
	 * Student.ConvertFromPOAJSONObject.
	 */
	public List<Student> studentList(int pageIndex, int pageSize, String dateTime) {
		
		for(int retry = 0; retry < 3; retry++) {
			
			String url = NwpuPoaUtils.poaServerUrl() + apisBKS;
			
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
				
				// A body missing status clears the token, so the next pass asks accessToken()
				// again.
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
					List<Student> items = new ArrayList<>();
					// An entry whose conversion throws is left out silently; the others are still
					// returned.
					for(int i=0;i<list.size();i++) {
						try {							
							JSONObject jsonObject = list.getJSONObject(i);
							log.debug("{}", jsonObject.toJSONString());
							Student item = Student.ConvertFromPOAJSONObject(jsonObject);
							log.debug("{}", item);
							items.add(item);
						} catch (Exception e) {
						}
					}
					
					return items;
					
				} else {
					// Other statuses return null immediately, so only a null body or a missing
					// status leads to a retry.
					log.error("error: {}", resultJsonObject.toJSONString());
					return null;
				}
				
			} finally {
				HttpUtils.close(httpResponse);
			}

			if(retry + 1 < 3) {
				log.debug("retry: {}, after {} seconds", retry + 1, (retry + 1) * (retry + 1));
				try {
					// Wait grows as the square of the try number: 1000 ms, then 4000 ms.
					Thread.sleep((retry + 1)  * (retry + 1) * 1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Returned after the third failed try, once no wait is left.
		return null;
	}

	/**
	 * Same contract as teacherList, against apisYJS; entries go through
	 * Graduate.convertFromPOAJSONObject.
	 */
	public List<Graduate> graduateList(int pageIndex, int pageSize, String dateTime) {
		
		for(int retry = 0; retry < 3; retry++) {
			
			String url = NwpuPoaUtils.poaServerUrl() + apisYJS;
			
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
				
				// The finally block below closes this response on every exit from the try,
				// including both break request paths and both returns.
				httpResponse = HttpUtils.execute(url, "GET", null, null, parameters, headers, null);
				
				JSONObject resultJsonObject = NwpuPoaUtils.parseJSONObject(httpResponse);
				if (resultJsonObject == null) {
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
					List<Graduate> items = new ArrayList<>();
					// Entries that fail to convert are skipped without logging, so the list may be
					// shorter than the JSON array.
					for(int i=0;i<list.size();i++) {
						try {
							JSONObject jsonObject = list.getJSONObject(i);
							log.debug("{}", jsonObject.toJSONString());
							Graduate item = Graduate.convertFromPOAJSONObject(jsonObject);
							log.debug("{}", item);
							items.add(item);
						} catch (Exception e) {
						}
					}
					
					return items;
					
				} else {
					// A non-200 status is logged with the whole body and returned as null without
					// retry.
					log.error("error: {}", resultJsonObject.toJSONString());
					return null;
				}
			} finally {
				HttpUtils.close(httpResponse);
			}

			if(retry + 1 < 3) {
				log.debug("retry: {}, after {} seconds", retry + 1, (retry + 1) * (retry + 1));
				try {
					// Sleeps 1 s, then 4 s, between the three tries.
					Thread.sleep((retry + 1)  * (retry + 1) * 1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Null here means every try broke out of the request block.
		return null;
	}

	/**
	 * Same contract as teacherList, against apisLXS; entries go through
	 * NonAcademic.ConvertFromPOAJSONObject.
	 */
	public List<NonAcademic> nonAcademicList(int pageIndex, int pageSize, String dateTime) {
		
		for(int retry = 0; retry < 3; retry++) {
			
			String url = NwpuPoaUtils.poaServerUrl() + apisLXS;
			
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
				
				// Null from the parser leads to a retry without clearing the token.
				JSONObject resultJsonObject = NwpuPoaUtils.parseJSONObject(httpResponse);
				if (resultJsonObject == null) {
					break request;
				}
				
				// A body missing status clears the token before the next try.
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
					List<NonAcademic> items = new ArrayList<>();
					// One failing entry is dropped silently; the rest of the page is still
					// returned.
					for(int i=0;i<list.size();i++) {
						try {							
							JSONObject jsonObject = list.getJSONObject(i);
							log.debug("{}", jsonObject.toJSONString());
							NonAcademic item = NonAcademic.ConvertFromPOAJSONObject(jsonObject);
							log.debug("{}", item);
							items.add(item);
						} catch (Exception e) {
						}
					}
					
					return items;
					
				} else {
					// Any non-200 status returns null at once, with no retry.
					log.error("error: {}", resultJsonObject.toJSONString());
					return null;
				}
			} finally {
				HttpUtils.close(httpResponse);
			}

			if(retry + 1 < 3) {
				log.debug("retry: {}, after {} seconds", retry + 1, (retry + 1) * (retry + 1));
				try {
					// An interrupt only shortens the wait; the loop continues with the next try.
					Thread.sleep((retry + 1)  * (retry + 1) * 1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Null after three tries, none of which gave a body with a status.
		return null;
	}
	

}
