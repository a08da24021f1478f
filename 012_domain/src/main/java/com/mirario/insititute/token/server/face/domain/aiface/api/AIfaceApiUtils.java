/*
 * Wraps a remote face service's HTTP API as static calls. It obtains an access token, manages
 * terminals and their grant lists, and runs face identification, verification and comparison on
 * photo files. Every request JSON is encrypted with EncryptionFactory.tEncryptDES, using the
 * algorithm and key from Constants, and is sent as the request_data field, with the token from
 * Constants.AIFACE_TOKEN in the headers. Replies are decoded by AifaceRetData. The token is shared
 * static state: each call fetches one through cacheToken when it is blank, and AifaceRetData
 * clears it when the service answers -2001.
 */
package com.mirario.insititute.token.server.face.domain.aiface.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.face.domain.aiface.utils.Constants;
import com.mirario.insititute.token.server.face.domain.aiface.utils.EncryptionFactory;
import com.mirario.insititute.token.server.face.domain.aiface.utils.HttpReqUtils;
import com.mirario.insititute.token.server.face.domain.aiface.utils.PhotoUtils;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class AIfaceApiUtils {

	/**
	 * Manual run: fetches a token, then verifies one local photo against an outid and prints the
	 * boolean.
	 */
	public static void main(String[] args) {
		cacheToken();
		File photoFile = new File("/Users/demo/Downloads/WechatIMG250.jpeg");
		String outid = "test022401";
		boolean faceverify = faceverify(photoFile,outid);
		System.out.println(faceverify);
	}

	/**
	 * Sends app_secret encrypted inside request_data, with app_key as a header, to /oauth/token,
	 * then stores access_token in Constants.AIFACE_TOKEN for all later calls. Any failure,
	 * including a non-1 code, surfaces as a RuntimeException with the reason appended, and the
	 * stored token is left unchanged.
	 */
	public static void cacheToken() {
		try {
			JSONObject reqHeader = new JSONObject();
			reqHeader.put("app_key", Constants.AIFACE_APPKEY);
			JSONObject json = new JSONObject();
			json.put("app_secret", Constants.AIFACE_APPSECRET);
			String jsondata = EncryptionFactory.tEncryptDES(Constants.AIFACE_SECRETALGORITHM, Constants.AIFACE_SECRETKEY, json.toString());
			JSONObject params = new JSONObject();
			params.put("request_data", jsondata);
			String retdata = HttpReqUtils.httpPostForm(Constants.AIFACE_URL + "/oauth/token", params, reqHeader);
			AifaceRetData aifaceRetData = new AifaceRetData(retdata);
			// Code 1 is success; AifaceRetData maps a null reply to -1, so a request that got no
			// answer also lands here.
			if (aifaceRetData.getCode()!=1) {
				throw new RuntimeException("申请token!" + aifaceRetData.getMsg());
			}
			Constants.AIFACE_TOKEN = aifaceRetData.getRetdata().getString("access_token");
		} catch (Exception e) {
			// This catch also receives the exception thrown just above, so that message then
			// carries both prefixes.
			throw new RuntimeException("申请token!原因:" + e.getMessage());
		}
	}

	/**
	 * Registers a terminal. termname, termcode and termtype are required; ioflag defaults to 0 and
	 * the other fields are sent as given, possibly null. Returns 1 on success. Every failure,
	 * validation included, is rethrown as a RuntimeException because the checks sit inside the
	 * try.
	 */
	public static Integer createterm(String termname, String termcode, String showname, Integer termtype, Integer ioflag, String address, String uid, String pwd, String group_code, String group_name) {
		try {
			if(StringUtils.isBlank(termname)) {
				throw new RuntimeException("参数值不能为空[termname]");
			}else if(StringUtils.isBlank(termcode)) {
				throw new RuntimeException("参数值不能为空[termcode]");
			}else if(termtype==null) {
				throw new RuntimeException("参数值不能为空[termtype]");
			}
			if(ioflag==null) {
				ioflag=0;
			}
			// Fetches the token lazily; if cacheToken fails, its exception is wrapped again by the
			// catch below.
			if (StringUtils.isBlank(Constants.AIFACE_TOKEN)) {
				cacheToken();
			}
			JSONObject reqHeader = new JSONObject();
			reqHeader.put("access_token", Constants.AIFACE_TOKEN);
			JSONObject json = new JSONObject();
			json.put("termname", termname);
			json.put("termcode", termcode);
			json.put("showname", showname);
			json.put("termtype", termtype);
			json.put("ioflag", ioflag);
			json.put("address", address);
			json.put("uid", uid);
			json.put("pwd", pwd);
			json.put("group_code", group_code);
			json.put("group_name", group_name);
			String jsondata = EncryptionFactory.tEncryptDES(Constants.AIFACE_SECRETALGORITHM, Constants.AIFACE_SECRETKEY, json.toString());
			String url=Constants.AIFACE_URL + "/managerapi/createterm";
			JSONObject params = new JSONObject();
			params.put("request_data", jsondata);
			String retdata = HttpReqUtils.httpPostForm(url, params, reqHeader);
			AifaceRetData aifaceRetData = new AifaceRetData(retdata);
			// There is no retry here on -2001: AifaceRetData has already cleared the token, so
			// only the next call fetches a fresh one.
			if (aifaceRetData.getCode()!=1) {
				throw new RuntimeException("创建设备失败!" + aifaceRetData.getMsg());
			}
		} catch (Exception e) {
			throw new RuntimeException("创建设备失败!原因:" + e.getMessage());
		}
		return 1;
	}
	
	/**
	 * Deletes the terminal with the given termcode, using the same token, encryption and error
	 * handling as createterm; returns 1 or throws.
	 */
	public static Integer deleteterm(String termcode) {
		try {
			if(StringUtils.isBlank(termcode)) {
				throw new RuntimeException("参数值不能为空[termcode]");
			}
			if (StringUtils.isBlank(Constants.AIFACE_TOKEN)) {
				cacheToken();
			}
			JSONObject reqHeader = new JSONObject();
			reqHeader.put("access_token", Constants.AIFACE_TOKEN);
			JSONObject json = new JSONObject();
			json.put("termcode", termcode);
			String jsondata = EncryptionFactory.tEncryptDES(Constants.AIFACE_SECRETALGORITHM, Constants.AIFACE_SECRETKEY, json.toString());
			String url=Constants.AIFACE_URL + "/managerapi/deleteterm";
			JSONObject params = new JSONObject();
			params.put("request_data", jsondata);
			String retdata = HttpReqUtils.httpPostForm(url, params, reqHeader);
			AifaceRetData aifaceRetData = new AifaceRetData(retdata);
			if (aifaceRetData.getCode()!=1) {
				throw new RuntimeException("删除设备失败!" + aifaceRetData.getMsg());
			}
		} catch (Exception e) {
			throw new RuntimeException("删除设备失败!原因:" + e.getMessage());
		}
		return 1;
	}
	
	/**
	 * Sends the grants array unchanged inside the encrypted payload. A null or empty array is
	 * rejected before any network call, and the shape of each element is left to the caller.
	 */
	public static Integer addgrant(JSONArray grants) {
		try {
			if(grants==null||grants.isEmpty()) {
				throw new RuntimeException("参数值不能为空[grants]");
			}
			if (StringUtils.isBlank(Constants.AIFACE_TOKEN)) {
				cacheToken();
			}
			JSONObject reqHeader = new JSONObject();
			reqHeader.put("access_token", Constants.AIFACE_TOKEN);
			JSONObject json = new JSONObject();
			json.put("grants", grants);
			String jsondata = EncryptionFactory.tEncryptDES(Constants.AIFACE_SECRETALGORITHM, Constants.AIFACE_SECRETKEY, json.toString());
			String url=Constants.AIFACE_URL + "/managerapi/addgrant";
			JSONObject params = new JSONObject();
			params.put("request_data", jsondata);
			String retdata = HttpReqUtils.httpPostForm(url, params, reqHeader);
			AifaceRetData aifaceRetData = new AifaceRetData(retdata);
			if (aifaceRetData.getCode()!=1) {
				throw new RuntimeException("添加授权名单失败!" + aifaceRetData.getMsg());
			}
		} catch (Exception e) {
			throw new RuntimeException("添加授权名单!原因:" + e.getMessage());
		}
		return 1;
	}
	
	/**
	 * Removes persons from the grant list of the termcode terminal; clearflag defaults to 0 when
	 * null and is otherwise passed through untouched.
	 */
	public static Integer removegrant(String termcode,JSONArray persons,Integer clearflag) {
		try {
			if(StringUtils.isBlank(termcode)) {
				throw new RuntimeException("参数值不能为空[termcode]");
			}
			if(persons==null||persons.isEmpty()) {
				throw new RuntimeException("参数值不能为空[persons]");
			}
			if(clearflag==null) {
				clearflag=0;
			}
			if (StringUtils.isBlank(Constants.AIFACE_TOKEN)) {
				cacheToken();
			}
			JSONObject reqHeader = new JSONObject();
			reqHeader.put("access_token", Constants.AIFACE_TOKEN);
			JSONObject json = new JSONObject();
			json.put("termcode", termcode);
			json.put("persons", persons);
			json.put("clearflag", clearflag);
			String jsondata = EncryptionFactory.tEncryptDES(Constants.AIFACE_SECRETALGORITHM, Constants.AIFACE_SECRETKEY, json.toString());
			String url=Constants.AIFACE_URL + "/managerapi/removegrant";
			JSONObject params = new JSONObject();
			params.put("request_data", jsondata);
			String retdata = HttpReqUtils.httpPostForm(url, params, reqHeader);
			AifaceRetData aifaceRetData = new AifaceRetData(retdata);
			if (aifaceRetData.getCode()!=1) {
				throw new RuntimeException("移除授权名单失败!" + aifaceRetData.getMsg());
			}
		} catch (Exception e) {
			throw new RuntimeException("移除授权名单!原因:" + e.getMessage());
		}
		return 1;
	}
	/**
	 * Returns the outid the service matches to the photo. Returns null when the service answers
	 * with any other code or any exception occurs, and the exception is only printed. Only code
	 * -2001 causes another attempt, with the token cleared so the next pass requests a new one.
	 * After three such answers the loop ends and null is returned.
	 */
	public static String faceidentify(File photoFile) {
		String outid=null;
		int retryTimes = 0;
		while (retryTimes < 3) {
			try {
				if (StringUtils.isBlank(Constants.AIFACE_TOKEN)) {
					cacheToken();
				}
				// The PhotoUtils signature is recomputed on every attempt and sent as photosign
				// alongside the photo.
				String photosign = PhotoUtils.getPhotoSign(photoFile);
				JSONObject reqHeader = new JSONObject();
				reqHeader.put("access_token", Constants.AIFACE_TOKEN);
				JSONObject json = new JSONObject();
				// term_code is included only when configured; otherwise request_data encrypts an
				// empty JSON object.
				if(StringUtils.isNotBlank(Constants.TERM_CODE)) {
					json.put("term_code", Constants.TERM_CODE);
				}
				System.out.println("faceidentify json: " + json);
				String jsondata = EncryptionFactory.tEncryptDES(Constants.AIFACE_SECRETALGORITHM, Constants.AIFACE_SECRETKEY, json.toString());
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.addTextBody("request_data", jsondata, ContentType.APPLICATION_JSON);
				// Each attempt names the file part with a fresh random .jpg name.
				builder.addBinaryBody("photo", photoFile, ContentType.MULTIPART_FORM_DATA, UUID.randomUUID() + ".jpg");
				builder.addTextBody("photosign", photosign);
				String url = Constants.AIFACE_URL + Constants.AIFACE_API_PREFIX + "/faceidentify";
				System.out.println("faceidentify url: " + url);
				// Multipart overload of httpPostForm: the builder carries the body and reqHeader
				// carries the token.
				String retdata = HttpReqUtils.httpPostForm(url, builder, reqHeader);
				AifaceRetData aifaceRetData = new AifaceRetData(retdata);
				System.out.println(aifaceRetData.getRetdata());
				if (aifaceRetData.getCode() == 1) {
					outid = aifaceRetData.getRetdata().getString("outid");
					break;
				} else if (aifaceRetData.getCode() == -2001) {// 失败需要更新token
					// AifaceRetData has already cleared it as well, so the next pass's blank check
					// triggers cacheToken. Example: the first answer is -2001, so retryTimes
					// becomes 1 and a token is fetched; the second answer is 1, so the outid is
					// returned.
					Constants.AIFACE_TOKEN = null;
					retryTimes++;
					continue;
				}else {
					// Any other code, such as -1 for a null reply, stops without retrying.
					System.out.println(aifaceRetData.getMsg());
					break;
				}
			} catch (Exception e) {
				// Any exception, a failed token fetch included, ends the loop with the current
				// result.
				e.printStackTrace();
				break;
			}
		}
		return outid;
	}
	/**
	 * Checks the photo against the person with the given outid. Returns true only when the service
	 * answers code 1 with resultcode exactly 1; other resultcode values, errors, exceptions and
	 * three -2001 answers all give false.
	 */
	public static boolean faceverify(File photoFile,String outid) {
		int resultcode=0;
		int retryTimes = 0;
		while (retryTimes < 3) {
			try {
				if (StringUtils.isBlank(Constants.AIFACE_TOKEN)) {
					cacheToken();
				}
				String photosign = PhotoUtils.getPhotoSign(photoFile);
				JSONObject reqHeader = new JSONObject();
				reqHeader.put("access_token", Constants.AIFACE_TOKEN);
				JSONObject json = new JSONObject();
				if(StringUtils.isNotBlank(Constants.TERM_CODE)) {
					json.put("term_code", Constants.TERM_CODE);
				}
				json.put("outid", outid);
				System.out.println("faceverify json: " + json);
				String jsondata = EncryptionFactory.tEncryptDES(Constants.AIFACE_SECRETALGORITHM, Constants.AIFACE_SECRETKEY, json.toString());
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.addTextBody("request_data", jsondata, ContentType.APPLICATION_JSON);
				builder.addBinaryBody("photo", photoFile, ContentType.MULTIPART_FORM_DATA, UUID.randomUUID() + ".jpg");
				builder.addTextBody("photosign", photosign);
				String url = Constants.AIFACE_URL + Constants.AIFACE_API_PREFIX + "/faceverify";
				System.out.println("faceverify url: " + url);
				String retdata = HttpReqUtils.httpPostForm(url, builder, reqHeader);
				AifaceRetData aifaceRetData = new AifaceRetData(retdata);
				System.out.println(aifaceRetData.getRetdata());
				if (aifaceRetData.getCode() == 1) {
					// getIntValue yields 0 when resultcode is absent, which leads to false.
					resultcode = aifaceRetData.getRetdata().getIntValue("resultcode");
					break;
				} else if (aifaceRetData.getCode() == -2001) {// 失败需要更新token
					Constants.AIFACE_TOKEN = null;
					retryTimes++;
					continue;
				}else {
					System.out.println(aifaceRetData.getMsg());
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return resultcode==1?true:false;
	}
	/**
	 * Compares two photos directly, each sent with its own signature, under the same retry and
	 * result rules as faceverify but without an outid.
	 */
	public static boolean facecompare(File photoFile, File photoCompareFile) {
		int resultcode=0;
		int retryTimes = 0;
		while (retryTimes < 3) {
			try {
				if (StringUtils.isBlank(Constants.AIFACE_TOKEN)) {
					cacheToken();
				}
				String photosign = PhotoUtils.getPhotoSign(photoFile);
				// Both files are signed before the request; an exception from either ends the loop
				// and gives false.
				String photosignCompare = PhotoUtils.getPhotoSign(photoCompareFile);
				JSONObject reqHeader = new JSONObject();
				reqHeader.put("access_token", Constants.AIFACE_TOKEN);
				JSONObject json = new JSONObject();
				if(StringUtils.isNotBlank(Constants.TERM_CODE)) {
					json.put("term_code", Constants.TERM_CODE);
				}
				System.out.println("facecompare json: " + json);
				String jsondata = EncryptionFactory.tEncryptDES(Constants.AIFACE_SECRETALGORITHM, Constants.AIFACE_SECRETKEY, json.toString());
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.addTextBody("request_data", jsondata, ContentType.APPLICATION_JSON);
				builder.addBinaryBody("photo", photoFile, ContentType.MULTIPART_FORM_DATA, UUID.randomUUID() + ".jpg");
				builder.addTextBody("photosign", photosign);
				// The second photo and its signature go in fields named photo_compare and
				// photosign_compare.
				builder.addBinaryBody("photo_compare", photoCompareFile, ContentType.MULTIPART_FORM_DATA, UUID.randomUUID() + ".jpg");
				builder.addTextBody("photosign_compare", photosignCompare);
				String url = Constants.AIFACE_URL + Constants.AIFACE_API_PREFIX + "/facecompare";
				System.out.println("facecompare url: " + url);
				String retdata = HttpReqUtils.httpPostForm(url, builder, reqHeader);
				AifaceRetData aifaceRetData = new AifaceRetData(retdata);
				System.out.println(aifaceRetData.getRetdata());
				if (aifaceRetData.getCode() == 1) {
					resultcode = aifaceRetData.getRetdata().getIntValue("resultcode");
					break;
				} else if (aifaceRetData.getCode() == -2001) {// 失败需要更新token
					Constants.AIFACE_TOKEN = null;
					retryTimes++;
					continue;
				}else {
					System.out.println(aifaceRetData.getMsg());
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return resultcode==1?true:false;
	}

}
