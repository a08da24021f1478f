/*
 * Runs SMS passwordless login through three JSON endpoints. smsInit stores a fresh state under the
 * PASSWORDLESS_TOKEN prefix and returns its nonce. smsSend loads that state by nonce, reuses or
 * creates a login code, throttles resends, sends the SMS, then retires the old nonce and saves the
 * updated state under a new one that the client must present on its next call. smsLogin does not
 * read the state store; it takes the principal that an earlier authentication step left in the
 * security context, and either asks the client to pick an account or issues tokens.
 */
package com.mirario.insititute.token.server.passwordless.webapi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.config.domain.utils.ConfigUtils;
import com.mirario.insititute.token.server.core.state.State;
import com.mirario.insititute.token.server.core.state.StateStore;
import com.mirario.insititute.token.server.passwordless.domain.service.SmsServcie;
import com.mirario.insititute.token.server.passwordless.webapi.utils.SmsCodeUtil;
import com.mirario.insititute.token.server.security.domain.authentication.PasswordlessLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.service.AuthService;
import com.mirario.insititute.token.server.security.domain.service.TokenService;
import com.mirario.institute.license.LicenseControlSwitch;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every endpoint answers with a JSON string whose code field is 0 on success; failures on smsSend
 * return code -1 with HTTP 500, or code 1 in the data for throttled or failed sends.
 */
@Controller
@LicenseControlSwitch(funcs={"A-02-02"})
public class PasswordlessLoginController {
	private static final Logger log = LoggerFactory.getLogger(PasswordlessLoginController.class);
	// Key prefix shared by smsInit and smsSend, so both read and write states in the same
	// namespace of the state store.
	private static final String PASSWORDLESS_TOKEN_KEY_PREFIX = "PASSWORDLESS_TOKEN";
	
    @Autowired
    private MessageSourceAccessor messageSourceAccessor;

    @Autowired
    protected SmsServcie smsService;
	@Autowired
	private StateStore redisStateStore;

	@Autowired
	private AccountService accountService;

	@Autowired
	protected AuthService authService;
	@Autowired
	protected TokenService tokenService;

	// The {prefix}, {name} and {token} placeholders are replaced in smsSend, and a runtime config
	// value can override this injected default.
	@Value("${token-server.passwordless.sms.textTemplate:{prefix}{name}：您正在进行登录，本次登录的动态密码为{token}，有效期5分钟，请尽快完成登录。}")
    private String smsTextTemplate;
	@Value("${token-server.passwordless.sms.from:TOKEN}")
    private String smsFrom;

	@RequestMapping(method = RequestMethod.GET, path = {"/passwordless/smsInit"}, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String passwordlessTokenInit(){

    	int code = 0;
    	JSONObject data = new JSONObject();

    	State stateData = new State();
		// Starting at 0 puts the first smsSend call in the 0 to 5 branch, where a new code is
		// generated.
		stateData.setErrorCount(0);
		// smsSend refuses any state without this flag, so a nonce must come from this endpoint.
		stateData.put("smsInit", String.valueOf(true));

		// saveState returns the key under which the state was stored, and the client sends it back
		// as the nonce.
		String nonce = redisStateStore.saveState(PASSWORDLESS_TOKEN_KEY_PREFIX, stateData);
		
		data.put("nonce", nonce);
		data.put("success", true);
		data.put("message", messageSourceAccessor.getMessage("sms.init.success"));

    	JSONObject response = new JSONObject();
    	response.put("code", code);
    	response.put("data", data);
    	
    	return response.toJSONString();
    }

	@RequestMapping(method = RequestMethod.POST, path = {"/passwordless/smsSend"}, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String passwordlessTokenSend(
    		@RequestParam(name = "nonce") final String nonce, 
    		@RequestParam(name = "mobile") final String mobile, 
    		HttpServletRequest request, 
    		HttpServletResponse response){

    	int code = 0;
    	JSONObject data = new JSONObject();
    	
    	// A null state means the nonce is unknown or no longer stored.
    	State stateData = redisStateStore.loadState(PASSWORDLESS_TOKEN_KEY_PREFIX, nonce);
    	if(stateData == null){
    		JSONObject resp = new JSONObject();
    		resp.put("code", -1);
    		resp.put("error", messageSourceAccessor.getMessage("nonce.invalid", "nonce invalid"));
        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		return resp.toJSONString();
    	}
    	
    	// A state that lacks the smsInit flag falls through to the state.invalid error at the end.
    	if(stateData.containsKey("smsInit") && stateData.getBoolean("smsInit")){
    		// Default name for a mobile with no account, used only when guest auto-registration is
    		// on; mobile 123 gives Guest_123.
    		String name = "Guest_" + mobile;

    		List<Account> accounts = accountService.loadAccountsByMobile(mobile);
    		if(accounts != null && !accounts.isEmpty()){
    			// When several accounts share the mobile, only the first one's name goes into the
    			// SMS.
    			Account account = accounts.get(0);
    			name = account.getName();
    		}else{
    			// An unknown mobile is rejected unless guest accounts may be auto-registered.
    			if(!accountService.autoRegisterGuestAccountByMobileEnabled()){
    				JSONObject resp = new JSONObject();
    	    		resp.put("code", -1);
    	    		resp.put("error", messageSourceAccessor.getMessage("mobile.invalid", "mobile invalid"));
    	        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	    		return resp.toJSONString();
    			}
    		}
    		
    		String token = "";
    		// This method only reads or resets the error count and never increments it.
    		int errorCount = stateData.getErrorCount();
    		JSONObject tokenObject = null;
    		long timestamp = 0L;
    		
    		// Within 0 to 5 errors a stored code and its send time are reused, so resends deliver
    		// the same code.
    		if(errorCount >= 0 && errorCount <= 5){
        		if(stateData.containsKey("token")){
        			tokenObject = JSONObject.parseObject(stateData.getString("token"));
        			
        			token = tokenObject.getString("token");
        			timestamp = tokenObject.getLongValue("timestamp");
        		}else{
        			// The local timestamp stays 0 here, so the throttle check below passes and the
        			// first code is sent at once.
        			token = SmsCodeUtil.generateCode();
    				
        			tokenObject = new JSONObject();
    				tokenObject.put("token", token);
    				tokenObject.put("timestamp", System.currentTimeMillis());
        		}
    		}else{
    			// 超过
    			token = SmsCodeUtil.generateCode();
    			// Above 5 errors, or with a negative count, a new code replaces the old one and
    			// the count restarts at 0; the local timestamp stays 0, so the code is sent
    			// without waiting.
    			errorCount = 0;

    			tokenObject = new JSONObject();
    			tokenObject.put("token", token);
    			tokenObject.put("timestamp", System.currentTimeMillis());
    		}
			stateData.setErrorCount(errorCount);
    		
			// The mobile and the code with its timestamp travel with the state into the next
			// nonce.
			stateData.put("mobile", mobile);
    		stateData.put("token", tokenObject.toJSONString());
    		
    		// Only a reused code can be throttled, because the other branches leave timestamp at
    		// 0. For example, stored 1,000,000 ms and now 1,030,000 gives 30,000, under 50,000, so
    		// the send is refused; at 1,060,000 it goes out.
    		if(System.currentTimeMillis() - timestamp > -50000
    				&& System.currentTimeMillis() - timestamp < 50000){
    			code = 1;
				data.put("error", "发送失败");
				data.put("reason", "发送太频繁了");
    		}else{
        		// The runtime config value wins over the injected template.
        		String smsTextTemplate = ConfigUtils.instance().getConfigValue("login.authentication.smsCode.smsTextTemplate", this.smsTextTemplate);
        		// The braces are escaped because replaceAll takes a regular expression.
        		String text = smsTextTemplate.replaceAll("\\{prefix\\}", smsFrom).replaceAll("\\{name\\}", name).replaceAll("\\{token\\}", token);
        		log.debug("text template is {}", smsTextTemplate);
    			 
    			// The send time is recorded before sending, so a failed send also starts the
    			// 50-second window.
    			tokenObject.put("timestamp", System.currentTimeMillis());
    			stateData.put("token", tokenObject.toJSONString());
    			boolean sended = smsService.send(smsFrom, mobile, text);
        		
    			if(sended){
            		stateData.put("smsSend", String.valueOf(true));
    				data.put("success", true);
    				data.put("message", messageSourceAccessor.getMessage("sms.send.success"));
    			}else{
    				code = 1;
    				stateData.put("smsSend", String.valueOf(false));
    				data.put("error", "发送失败");
    				data.put("reason", "发送接口异常");
    			}
    		}

    		// The old nonce is expired and the state is saved under a new one, even for throttled
    		// or failed sends, so each nonce works once.
    		redisStateStore.expireState(PASSWORDLESS_TOKEN_KEY_PREFIX, nonce);
    		String newNonce = redisStateStore.saveState(PASSWORDLESS_TOKEN_KEY_PREFIX, stateData);
    		data.put("nonce", newNonce);

        	JSONObject resp = new JSONObject();
        	resp.put("code", code);
        	resp.put("data", data);
    		return resp.toJSONString();
    	}else{
    		// Returned when the state exists but was not created by smsInit.
    		JSONObject resp = new JSONObject();
    		resp.put("code", -1);
    		resp.put("error", messageSourceAccessor.getMessage("state.invalid", "state invalid"));
        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		return resp.toJSONString();
    	}
    }
	
	@RequestMapping(method = RequestMethod.POST, path = {"/passwordless/smsLogin"}, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String passwordlessTokenLogin(@RequestParam(name = "appId", required = true) String appId, @RequestParam(name = "deviceId", required = true) String deviceId, HttpServletRequest request, HttpServletResponse response){
		TokenUser tokenUser = null;
		// 验证成功，获取验证主体
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// Only an authenticated PasswordlessLoginAuthenticationToken whose principal is a
		// TokenUser yields a user; any other authentication ends in UsernameNotFoundException.
		if(authentication instanceof PasswordlessLoginAuthenticationToken) {
			PasswordlessLoginAuthenticationToken token = (PasswordlessLoginAuthenticationToken)authentication;
			if(token.isAuthenticated() && token.getPrincipal() instanceof TokenUser){
				tokenUser = (TokenUser)token.getPrincipal();
			}
		}
		
		if(tokenUser == null) {
			throw new UsernameNotFoundException("user not found");
		}
		
		// The parsed request parameters go both into the cid and into token generation.
		Map<String, String> requestParamters = authService.parseRequestParamter(request);
	    
	    // 3、若账号列表大于1个，则生成 cid 返回
		List<Account> accounts = tokenUser.getAccounts();
		// With more than one account, code 100000 returns a cid and the account list so the client
		// can choose one.
		if(accounts != null && accounts.size() > 1) {
	    	String cid = authService.buildCid(appId, deviceId, accounts, requestParamters);
	    	JSONArray arrAccounts = authService.convertAccounts(accounts);
		
	    	JSONObject data = new JSONObject();
			data.put("cid", cid);
			data.put("accounts", arrAccounts);
			
			JSONObject result = new JSONObject();
			result.put("code", 100000);
			result.put("message", messageSourceAccessor.getMessage("multi.account.choose", "select one account from accounts"));
			result.put("data", data);
	    	return result.toJSONString();
		}else {
			// Reached with at most one account, and the first is the one logged in.
			Account account = accounts.get(0);
			String idToken = null, refreshToken = null;
			
			JSONObject data = new JSONObject();
			// Tokens are issued only for activated accounts; a non-activated account still gets
			// code 0 with its status flags but no tokens.
			if(!account.getUserNonActivated()) {
				// 4、生成并设置 idToken 返回
				// 5、刷新 token ，与 refreshToken 一并返回
				JSONObject token = tokenService.generateToken(appId, deviceId, tokenUser, requestParamters);
				idToken = token.getString("idToken");
				refreshToken = token.getString("refreshToken");
				
				data.put("idToken", idToken);
				data.put("refreshToken", refreshToken);
			}
			data.put("userNonActivated", account.getUserNonActivated());
			data.put("userNonCompleted", account.getUserNonCompleted());
			// This login path always reports password status 0.
			data.put("passwordStatus", 0);
			
			JSONObject result = new JSONObject();
			result.put("code", 0);
			result.put("data", data);
			
			log.debug("result: userNonActivated={}, userNonCompleted={}", account.getUserNonActivated(), account.getUserNonCompleted());
			
			return result.toJSONString();
		}
    	
    }
}
