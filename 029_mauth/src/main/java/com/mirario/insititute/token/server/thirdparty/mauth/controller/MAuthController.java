/*
 * Exposes two POST endpoints that take an imei and a username, map the username to a local account
 * and pass the account's user number to MAuthServerService. Each handler replies with code 0 and
 * the service result under data. It replies with code -1 and a nested error object when either
 * parameter is blank or no account matches the username. The two handlers share the same
 * validation and lookup steps and differ only in the service call they make.
 */
package com.mirario.insititute.token.server.thirdparty.mauth.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.thirdparty.mauth.service.MAuthServerService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("mAuthController")
public class MAuthController {
    
    @Autowired
    private AccountService accountService;
    
    /**
     * With required = false the controller is still created when no MAuthServerService bean is
     * present, and the field is then null.
     */
    @Autowired(required = false)
    private MAuthServerService mAuthServerService;
    
    //通过用户名查询用户-若用户不存在则新建-返回二码状态
    @PostMapping(path = "/mauth/user/getStateOrCode")
    @ResponseBody
    public JSONObject getUserStateOrNewUser(@RequestParam(name = "imei") String imei,
            @RequestParam(name = "username") String username) {
        JSONObject jsonResult = new JSONObject();
        
        // Blank covers null, empty and whitespace-only, so an imei of "  " gets code -1 before any
        // account lookup.
        if (StringUtils.isBlank(imei)) {
            JSONObject jsonError = new JSONObject();
            jsonError.put("error", "参数错误");
            jsonResult.put("code", -1);
            jsonResult.put("error", jsonError);
            return jsonResult;
        }
        
        if (StringUtils.isBlank(username)) {
            JSONObject jsonError = new JSONObject();
            jsonError.put("error", "参数错误");
            jsonResult.put("code", -1);
            jsonResult.put("error", jsonError);
            return jsonResult;
        }
        
        // Both values start as the username but are replaced from the matched account before the
        // service call, so the service never receives the raw username.
        String userUid = username;
        String realname = username;
        List<Account> accounts = accountService.loadAccountsByUsername(username);
        // When several accounts share the username, only the first in the list is used; with two
        // matches, the first account's userNo and name are sent.
        if (accounts != null && accounts.size() > 0) {
            userUid = accounts.get(0).getUserNo();
            realname = accounts.get(0).getName();
            //查询二码状态，用户不存在则新建
            JSONObject jsonObject = mAuthServerService.getUserStateOrNewUser(imei, userUid, realname);
            jsonResult.put("code", 0);
            jsonResult.put("data", jsonObject);
            return jsonResult;
        }
        
        //不存在该用户
        JSONObject jsonError = new JSONObject();
        // An unknown username gets the same -1 body as a blank parameter, so a caller cannot tell
        // the two cases apart from the response.
        jsonError.put("error", "参数错误");
        jsonResult.put("code", -1);
        jsonResult.put("error", jsonError);
        return jsonResult;
    }
    
    @PostMapping(path = "/mauth/user/refreshCode")
    @ResponseBody
    public JSONObject refreshCode(@RequestParam(name = "imei") String imei,
            @RequestParam(name = "username") String username) {
        JSONObject jsonResult = new JSONObject();
        
        if (StringUtils.isBlank(imei)) {
            JSONObject jsonError = new JSONObject();
            jsonError.put("error", "参数错误");
            jsonResult.put("code", -1);
            jsonResult.put("error", jsonError);
            return jsonResult;
        }
        
        if (StringUtils.isBlank(username)) {
            JSONObject jsonError = new JSONObject();
            jsonError.put("error", "参数错误");
            jsonResult.put("code", -1);
            jsonResult.put("error", jsonError);
            return jsonResult;
        }
        
        String userUid = username;
        List<Account> accounts = accountService.loadAccountsByUsername(username);
        if (accounts != null && accounts.size() > 0) {
            // Only the account's user number is passed on, because the refresh call takes no real
            // name.
            userUid = accounts.get(0).getUserNo();
            //刷新二码
            JSONObject jsonObject = mAuthServerService.refreshCode(imei, userUid);
            jsonResult.put("code", 0);
            jsonResult.put("data", jsonObject);
            return jsonResult;
        }
        
        //不存在该用户
        JSONObject jsonError = new JSONObject();
        jsonError.put("error", "参数错误");
        jsonResult.put("code", -1);
        jsonResult.put("error", jsonError);
        return jsonResult;
    }
    
}
