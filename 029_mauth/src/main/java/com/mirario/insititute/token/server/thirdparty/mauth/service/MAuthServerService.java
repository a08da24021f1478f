/*
 * Wraps a remote auth-server client to decide, for a username and device IMEI, whether to create a
 * user, report its user and cert state, or issue a fresh code, and to check detached signatures.
 * Each method calls the remote, treats resultcode "000000" as success and "RS0003" as the
 * not-found case, and builds a JSONObject whose "action" field names the branch taken. A null or
 * failed remote reply leaves the result empty instead of throwing. The injected remote client is
 * the only state.
 */
package com.mirario.insititute.token.server.thirdparty.mauth.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.thirdparty.mauth.remote.MAuthServerRemote;

public class MAuthServerService {
	
	/**
	 * Set once in the constructor and used by every method, so all calls go through the same
	 * client.
	 */
	private final MAuthServerRemote mAuthServerRemote;
	
	
	/**
	 * Returns an empty object when queryUser gives null or a resultcode other than RS0003 or
	 * 000000, or when any follow-up call fails, so callers should check for "action" before
	 * reading other keys.
	 */
	public JSONObject getUserStateOrNewUser(String imei, String username, String realname) {
		JSONObject jsonCodeOrState = new JSONObject();
		
		JSONObject jsonQueryUser = mAuthServerRemote.queryUser(username);
		if(jsonQueryUser!=null) {
			if("RS0003".equals(jsonQueryUser.getString("resultcode"))) {
				//用户不存在
				JSONObject jsonNewUser = mAuthServerRemote.newUser(username, realname, 0);
				if(jsonNewUser!=null && "000000".equals(jsonNewUser.getString("resultcode"))) {
					String uid = jsonNewUser.getString("uid");
					String code = jsonNewUser.getString("code");
					jsonCodeOrState.put("action", "newUser");
					jsonCodeOrState.put("username", username);
					jsonCodeOrState.put("uid", uid);
					jsonCodeOrState.put("code", code);
				}
			
			}else if("000000".equals(jsonQueryUser.getString("resultcode"))) {
				//用户存在
				JSONObject jsonGetUserState = mAuthServerRemote.getUserState(username, imei);
				if(jsonGetUserState!=null) {
					if("000000".equals(jsonGetUserState.getString("resultcode"))) {
						//正确
						String userstate = jsonGetUserState.getString("userstate");
						String certstate = jsonGetUserState.getString("certstate");
						jsonCodeOrState.put("action", "getUserState");
						jsonCodeOrState.put("username", username);
						jsonCodeOrState.put("userstate", userstate);
						jsonCodeOrState.put("certstate", certstate);
						
					}else if("RS0003".equals(jsonGetUserState.getString("resultcode"))) {
						//用户不存在或者认证码的IMEI不匹配
						JSONArray jsonQueryUserData = jsonQueryUser.getJSONArray("data");
						if(jsonQueryUserData!=null && !jsonQueryUserData.isEmpty()) {
							JSONObject jsonQueryUserDataUser = jsonQueryUserData.getJSONObject(0);
							String uid = jsonQueryUserDataUser.getString("uid");
							JSONObject jsonRefreshCode = mAuthServerRemote.refreshCode(uid);
							if(jsonRefreshCode!=null && "000000".equals(jsonRefreshCode.getString("resultcode"))) {
								String code = jsonRefreshCode.getString("code");
								jsonCodeOrState.put("action", "refreshCode");
								jsonCodeOrState.put("username", username);
								jsonCodeOrState.put("uid", uid);
								jsonCodeOrState.put("code", code);
							}
							
						}else {
							JSONObject jsonNewUser = mAuthServerRemote.newUser(username, realname, 0);
							if(jsonNewUser!=null && "000000".equals(jsonNewUser.getString("resultcode"))) {
								String uid = jsonNewUser.getString("uid");
								String code = jsonNewUser.getString("code");
								jsonCodeOrState.put("action", "newUser");
								jsonCodeOrState.put("username", username);
								jsonCodeOrState.put("uid", uid);
								jsonCodeOrState.put("code", code);
							}
						}
					}
				}
			}
		}
		return jsonCodeOrState;
	}
	
	
	public JSONObject refreshCode(String imei, String username) {
		JSONObject jsonCode = new JSONObject();
		
		JSONObject jsonQueryUser = mAuthServerRemote.queryUser(username);
		// A null reply or any resultcode other than 000000 takes this branch and gets a code bound
		// to the given IMEI, keyed by username.
		if(jsonQueryUser==null || "RS0003".equals(jsonQueryUser.getString("resultcode")) || !"000000".equals(jsonQueryUser.getString("resultcode"))) {
			//用户不存在
			JSONObject jsonRefreshCode = mAuthServerRemote.refreshCode(username, imei);
			if(jsonRefreshCode!=null && "000000".equals(jsonRefreshCode.getString("resultcode"))) {
				String code = jsonRefreshCode.getString("code");
				jsonCode.put("action", "refreshCode");
				jsonCode.put("username", username);
				jsonCode.put("code", code);
			}
			return jsonCode;
		}
		
		//用户存在
		JSONObject jsonGetUserState = mAuthServerRemote.getUserState(username, imei);
		// An existing user whose state lookup fails for this IMEI also gets an IMEI-bound code,
		// through the username-based refreshCode rather than the uid-based one used in
		// getUserStateOrNewUser.
		if(jsonGetUserState==null || !"000000".equals(jsonGetUserState.getString("resultcode"))) {
			JSONObject jsonRefreshCode = mAuthServerRemote.refreshCode(username, imei);
			if(jsonRefreshCode!=null && "000000".equals(jsonRefreshCode.getString("resultcode"))) {
				String code = jsonRefreshCode.getString("code");
				jsonCode.put("action", "refreshCode");
				jsonCode.put("username", username);
				jsonCode.put("code", code);
			}
			return jsonCode;
		}

		//用户存在
		JSONObject jsonRefreshCode = mAuthServerRemote.refreshCode(username, null);
		if(jsonRefreshCode!=null && "000000".equals(jsonRefreshCode.getString("resultcode"))) {
			String code = jsonRefreshCode.getString("code");
			jsonCode.put("action", "refreshCodeWithoutIMEI");
			jsonCode.put("username", username);
			jsonCode.put("code", code);
		}
		return jsonCode;
	}
	
	
	public boolean verifySign(String imei, String username, String plaintext, String signedtext) {
		// The same fixed tsatext is passed on every verification, whatever the inputs.
		String tsatext = "EMP";
		JSONObject jsonVerify = mAuthServerRemote.detachedVerify(plaintext, signedtext, tsatext, username, imei);
		// Returns true only for resultcode 000000; a null reply or any other code gives false.
		if(jsonVerify!=null && "000000".equals(jsonVerify.getString("resultcode"))) {
			return true;
		}
		return false;
	}
	
	
	
	public MAuthServerService(final MAuthServerRemote mAuthServerRemote) {
		this.mAuthServerRemote = mAuthServerRemote;
	}

}
