/*
 * Calls the remote MAuth HTTP service to look up, create and query users, refresh their codes and
 * verify signatures. Each public method appends an endpoint path to the base URL, fills a
 * parameter map and sends it with HttpUtils.executeGet. It then parses the body with
 * parseJSONObject and closes the response in a finally block. The parsed object is filtered by its
 * resultcode: "000000" is returned, queryUser and getUserState also return "RS0003", and any other
 * code, like any request or parse failure, is logged and becomes null. The final base URL is the
 * only instance state.
 */
package com.mirario.insititute.token.server.thirdparty.mauth.remote;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MAuthServerRemote {
    private static final Logger log = LoggerFactory.getLogger(MAuthServerRemote.class);
    
    /**
     * Endpoint paths start with "/" and are appended straight to this value, so a base URL ending
     * in "/" yields a double slash.
     */
    private final String mAuthServerUrl;
    
    /**
     * Manual walk-through of the intended call sequence: look the user up, create it with istoken
     * 1 when the lookup answers "RS0003", otherwise read its state for the imei and refresh the
     * code when that query also answers "RS0003".
     */
    public static void main(String args[]) {
        MAuthServerRemote mAuthServerRemote = new MAuthServerRemote("http://10.0.99.156:20080/MAuthServer");
        
        String username = "smartadmin";
        String imei = "1232143123";
        String realname = "超级管理员";
        
        JSONObject jsonQueryUser = mAuthServerRemote.queryUser(username);
        
        if (jsonQueryUser != null) {
            // From queryUser, "RS0003" means the user is unknown, which is why queryUser passes
            // this code through instead of returning null.
            if ("RS0003".equals(jsonQueryUser.getString("resultcode"))) {
                //用户不存在
                
                //申请二码
                JSONObject jsonNewUser = mAuthServerRemote.newUser(username, realname, 1);
                if (jsonNewUser != null && "000000".equals(jsonNewUser.getString("resultcode"))) {
                    jsonNewUser.getString("uid");
                    jsonNewUser.getString("code");
                }
            } else if ("000000".equals(jsonQueryUser.getString("resultcode"))) {
                //用户存在
                
                JSONObject jsonGetUserState = mAuthServerRemote.getUserState(username, imei);
                if (jsonGetUserState != null) {
                    // getUserState lets through two codes: "000000" carries the userstate and
                    // certstate fields, and "RS0003" leads to the refresh below.
                    if ("000000".equals(jsonGetUserState.getString("resultcode"))) {
                        //存在该二码的人
                        jsonGetUserState.getString("userstate");
                        jsonGetUserState.getString("certstate");
                    } else if ("RS0003".equals(jsonGetUserState.getString("resultcode"))) {
                        //不存在该二码的人-尝试刷新
                        JSONObject jsonRefreshCode = mAuthServerRemote.refreshCode(username, imei);
                        if (jsonRefreshCode != null && "000000".equals(jsonRefreshCode.getString("resultcode"))) {
                            jsonRefreshCode.getString("code");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Gives null for a null response and for read errors, which are printed, not rethrown; a body
     * that is not valid JSON makes JSONObject.parseObject throw, and the public callers catch
     * that.
     */
    private static JSONObject parseJSONObject(HttpResponse httpResponse) {
        try {
            if (httpResponse == null) {
                return null;
            }
            
            StringBuilder entityStringBuilder = new StringBuilder();
            // The body is decoded as UTF-8 through an 8 KB buffer.
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"), 8 * 1024);
            String line = null;
            // Lines are joined with no separator, which keeps the JSON intact because line breaks
            // between tokens are only whitespace; the lines {, "resultcode":"000000" and } become
            // {"resultcode":"000000"}.
            while ((line = reader.readLine()) != null) {
                entityStringBuilder.append(line);
            }
            
            log.debug("Fetch response [{}]", entityStringBuilder.toString());
            
            return JSONObject.parseObject(entityStringBuilder.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Reached only after one of the caught exceptions.
        return null;
    }
    
    /**
     * Returns the parsed reply both for "000000" (user exists) and "RS0003" (user missing), so
     * callers must check resultcode; null means the request failed, the body could not be read or
     * parsed, or the server sent another code.
     */
    public JSONObject queryUser(String username) {
        try {
            String url = mAuthServerUrl + "/user/queryUser.do";
            
            JSONObject jsonObject = null;
            HttpResponse httpResponse = null;
            try {
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("username", username);
                
                log.debug("queryUser, parameters {}", parameters);
                
                // The inner try catches request and parse failures, so the finally below still
                // closes the response, and jsonObject stays null.
                httpResponse = HttpUtils.executeGet(url, parameters);
                jsonObject = parseJSONObject(httpResponse);
                // Returning here still runs the finally block, so the response is closed on this
                // path too.
                if (jsonObject == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                HttpUtils.close(httpResponse);
            }
            
            log.debug("{}", jsonObject);
            // containsKey filters out replies that parse but carry no resultcode; they fall
            // through to the error log and null.
            if (jsonObject != null && jsonObject.containsKey("resultcode")) {
                if ("000000".equals(jsonObject.getString("resultcode"))) {//用户存在
                    return jsonObject;
                } else if ("RS0003".equals(jsonObject.getString("resultcode"))) {//用户不存在
                    return jsonObject;
                }
            }
            // Reached for a null reply, a missing resultcode or any code not listed above.
            log.error("{}", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Creates the user with the given real name and istoken value, always sending flag 0; only a
     * "000000" reply is returned, and the walk-through in main reads uid and code from it.
     */
    public JSONObject newUser(String username, String realname, int istoken) {
        try {
            String url = mAuthServerUrl + "/user/newUser.do";
            
            JSONObject jsonObject = null;
            HttpResponse httpResponse = null;
            try {
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("username", username);
                parameters.put("realname", realname);
                parameters.put("istoken", istoken);
                parameters.put("flag", 0);
                
                log.debug("newUser, parameters {}", parameters);
                
                httpResponse = HttpUtils.executeGet(url, parameters);
                jsonObject = parseJSONObject(httpResponse);
                if (jsonObject == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                HttpUtils.close(httpResponse);
            }
            
            log.debug("{}", jsonObject);
            if (jsonObject != null && jsonObject.containsKey("resultcode")) {
                if ("000000".equals(jsonObject.getString("resultcode"))) {
                    return jsonObject;
                }
            }
            log.error("{}", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Like queryUser, this passes "RS0003" through, which in the walk-through triggers a code
     * refresh; any other non-success code gives null.
     */
    public JSONObject getUserState(String username, String imei) {
        try {
            String url = mAuthServerUrl + "/user/getUserState.do";
            
            JSONObject jsonObject = null;
            HttpResponse httpResponse = null;
            try {
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("username", username);
                parameters.put("imei", imei);
                
                log.debug("getUserState, parameters {}", parameters);
                
                httpResponse = HttpUtils.executeGet(url, parameters);
                jsonObject = parseJSONObject(httpResponse);
                if (jsonObject == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                HttpUtils.close(httpResponse);
            }
            
            log.debug("{}", jsonObject);
            if (jsonObject != null && jsonObject.containsKey("resultcode")) {
                if ("000000".equals(jsonObject.getString("resultcode"))) {
                    return jsonObject;
                } else if ("RS0003".equals(jsonObject.getString("resultcode"))) {//需要刷新
                    return jsonObject;
                }
            }
            log.error("{}", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Refreshes by uid against the same endpoint as the username overload; flag is always 0, and
     * only a "000000" reply is returned.
     */
    public JSONObject refreshCode(String uid) {
        try {
            String url = mAuthServerUrl + "/user/refreshCode.do";
            
            JSONObject jsonObject = null;
            HttpResponse httpResponse = null;
            try {
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("uid", uid);
                parameters.put("flag", 0);
                
                log.debug("refreshCode, parameters {}", parameters);
                
                httpResponse = HttpUtils.executeGet(url, parameters);
                jsonObject = parseJSONObject(httpResponse);
                if (jsonObject == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                HttpUtils.close(httpResponse);
            }
            
            log.debug("{}", jsonObject);
            if (jsonObject != null && jsonObject.containsKey("resultcode")) {
                if ("000000".equals(jsonObject.getString("resultcode"))) {//调接口成功，已经刷新二码
                    return jsonObject;
                }
            }
            log.error("{}", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Username-based variant of the refresh; flag is always 0, and only "000000" is returned.
     */
    public JSONObject refreshCode(String username, String imei) {
        try {
            String url = mAuthServerUrl + "/user/refreshCode.do";
            
            JSONObject jsonObject = null;
            HttpResponse httpResponse = null;
            try {
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("username", username);
                // A null, empty or whitespace-only imei leaves the parameter out of the request
                // entirely, not sent as an empty value.
                if (StringUtils.isNotBlank(imei)) {
                    parameters.put("imei", imei);
                }
                parameters.put("flag", 0);
                
                log.debug("refreshCode, parameters {}", parameters);
                
                httpResponse = HttpUtils.executeGet(url, parameters);
                jsonObject = parseJSONObject(httpResponse);
                if (jsonObject == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                HttpUtils.close(httpResponse);
            }
            
            log.debug("{}", jsonObject);
            if (jsonObject != null && jsonObject.containsKey("resultcode")) {
                if ("000000".equals(jsonObject.getString("resultcode"))) {//调接口成功，已经刷新二码
                    return jsonObject;
                }
            }
            log.error("{}", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Sends the plaintext, signature, timestamp text and certificate with the user and device
     * identifiers. Only a "000000" reply comes back. Every other outcome, including a rejected
     * signature, is null, so callers cannot tell a bad signature from a network error.
     */
    public JSONObject rawVerify(String plaintext, String signedtext, String tsatext, String cert, String username, String imei) {
        try {
            String url = mAuthServerUrl + "/sign/rawVerify.do";
            
            JSONObject jsonObject = null;
            HttpResponse httpResponse = null;
            try {
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("plaintext", plaintext);
                parameters.put("signedtext", signedtext);
                parameters.put("tsatext", tsatext);
                parameters.put("cert", cert);
                parameters.put("username", username);
                parameters.put("imei", imei);
                parameters.put("flag", 0);
                
                log.debug("rawVerify, parameters {}", parameters);
                
                httpResponse = HttpUtils.executeGet(url, parameters);
                jsonObject = parseJSONObject(httpResponse);
                if (jsonObject == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                HttpUtils.close(httpResponse);
            }
            
            log.debug("{}", jsonObject);
            if (jsonObject != null && jsonObject.containsKey("resultcode")) {
                if ("000000".equals(jsonObject.getString("resultcode"))) {//验签成功
                    return jsonObject;
                }
            }
            log.error("{}", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Verifies a signature sent without separate plaintext and with needcert 0 and no flag; as
     * with the other verify calls, anything but "000000" gives null.
     */
    public JSONObject attachedVerify(String signedtext, String tsatext, String username, String imei) {
        try {
            String url = mAuthServerUrl + "/sign/attachedVerify.do";
            
            JSONObject jsonObject = null;
            HttpResponse httpResponse = null;
            try {
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("signedtext", signedtext);
                parameters.put("tsatext", tsatext);
                parameters.put("username", username);
                parameters.put("imei", imei);
                parameters.put("needcert", 0);
                
                log.debug("attachedVerify, parameters {}", parameters);
                
                httpResponse = HttpUtils.executeGet(url, parameters);
                jsonObject = parseJSONObject(httpResponse);
                if (jsonObject == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                HttpUtils.close(httpResponse);
            }
            
            log.debug("{}", jsonObject);
            if (jsonObject != null && jsonObject.containsKey("resultcode")) {
                if ("000000".equals(jsonObject.getString("resultcode"))) {//验签成功
                    return jsonObject;
                }
            }
            log.error("{}", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Verifies a signature against separately supplied plaintext, sending needcert 0 and flag 0;
     * any code other than "000000" gives null.
     */
    public JSONObject detachedVerify(String plaintext, String signedtext, String tsatext, String username, String imei) {
        try {
            String url = mAuthServerUrl + "/sign/detachedVerify.do";
            
            JSONObject jsonObject = null;
            HttpResponse httpResponse = null;
            try {
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("plaintext", plaintext);
                parameters.put("signedtext", signedtext);
                parameters.put("tsatext", tsatext);
                parameters.put("username", username);
                parameters.put("imei", imei);
                parameters.put("needcert", 0);
                parameters.put("flag", 0);
                
                log.debug("detachedVerify, parameters {}", parameters);
                
                httpResponse = HttpUtils.executeGet(url, parameters);
                jsonObject = parseJSONObject(httpResponse);
                if (jsonObject == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                HttpUtils.close(httpResponse);
            }
            
            log.debug("{}", jsonObject);
            if (jsonObject != null && jsonObject.containsKey("resultcode")) {
                if ("000000".equals(jsonObject.getString("resultcode"))) {//验签成功
                    return jsonObject;
                }
            }
            log.error("{}", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * The URL is stored as given with no check, so a null or malformed value only surfaces when a
     * request is built from it.
     */
    public MAuthServerRemote(final String mAuthServerUrl) {
        this.mAuthServerUrl = mAuthServerUrl;
    }
    
}
