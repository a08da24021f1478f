/*
 * Checks a signature on each incoming HTTP request before the rest of the filter chain runs.
 * doFilter casts the request and response to their HTTP types and hands them to doFilterInternal.
 * That method reads username (or mobile), _imei, _verify and timestamp, and rebuilds the signed
 * string with convertToVerifyData. It maps the username to the first account's user number and
 * asks MAuthServerService to verify the signature. On success it sets a request attribute and
 * continues the chain; every failed check answers 400 and stops.
 */
package com.mirario.insititute.token.server.thirdparty.mauth.sign;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.thirdparty.mauth.service.MAuthServerService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;

public class MAuthSignVerifyFilter implements Filter, Ordered {
	
	private static final Logger log = LoggerFactory.getLogger(MAuthSignVerifyFilter.class);
	
	private final AccountService accountService;
	private final MAuthServerService mAuthServerService;
	/**
	 * When true, verifySign is still called, but its result and the timestamp age are ignored.
	 */
	private final boolean mAuthDebugMode;

	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
	
		// With no signing service configured, every request passes through unchecked and without
		// the marker attribute.
		if(mAuthServerService==null) {
			filterChain.doFilter(request, response);
			return;
		}
		
		String username = request.getParameter("username");
		if(username==null || username.trim().length()==0) {
			// Mobile is read only when username is missing or blank.
			username = request.getParameter("mobile");
		}
		
		String _imei = request.getParameter("_imei");
		
		String _verify = request.getParameter("_verify");
		log.debug("_verify is {}", _verify);
		
		String timestamp = request.getParameter("timestamp");
		log.debug("timestamp is {}", timestamp);
		if(timestamp==null || timestamp.trim().length()==0) {
			response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.mauth.sign.verify.timestamp.error, timestamp is empty");
			return;
		}
		
		String verifyData = convertToVerifyData(request);
		long currentTimestamp = System.currentTimeMillis();
		
		if(username==null || username.trim().length()==0) {
			response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.mauth.sign.verify.username.error, username is empty");
			return;
		}
		
		String userUid = username;
		List<Account> accounts = this.accountService.loadAccountsByUsername(username);
		if(accounts!=null && accounts.size()>0) {
			// Only the first matching account's user number is passed to verifySign; an empty or
			// null list is rejected.
			userUid = accounts.get(0).getUserNo();
		}else {
			response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.mauth.sign.verify.username.error, username not exist");
			return;
		}
		
		try {
			boolean verify = false;
			// This runs even in debug mode, so an exception from verifySign still ends in the
			// generic error below.
			verify = mAuthServerService.verifySign(_imei, userUid, verifyData, _verify);
			if(!this.mAuthDebugMode) {
				if(!verify) {
					response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.mauth.sign.verify.not.verify");
					return;
				}
				// Long.valueOf throws on a non-numeric timestamp, and the catch turns that into
				// the unknown error. The window is 300000 ms either way: a timestamp 300000 ms off
				// passes, 300001 ms off is rejected.
				long l = Long.valueOf(timestamp) - currentTimestamp;
				if(Math.abs(l) > 5 * 60 * 1000) {
					response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.mauth.sign.verify.timestamp.expired");
					return;
				}
			}
			
			// Lets later handlers tell that this request passed the signature check.
			request.setAttribute("MAuthSignVerifyFilter", true);
			
		} catch (Exception e) {
			e.printStackTrace();
			// Every exception, including parse failures, collapses into this single 400 response.
			response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.mauth.sign.verify.unknown.error");
			return;
		}
		filterChain.doFilter(request, response);
		
	}
	
	
	/**
	 * Builds the signed string from name=value pairs, sorted by the TreeSet's string order and
	 * joined with &. For example, parameters b=2, a=1 and a=0 give "a=0&a=1&b=2". Repeated
	 * identical pairs collapse to one entry, and values are used as received, without encoding.
	 */
	private String convertToVerifyData(HttpServletRequest request) {
    	
        // 排序
        Set<String> parameterNameValues = new TreeSet<>();
        Enumeration<String> pNames = request.getParameterNames();
        String parameterName;
        while (pNames.hasMoreElements()) {
            parameterName = pNames.nextElement();
            // Sign, _verify and _imei are left out, matched without regard to case, since they
            // carry the signature and device identifier rather than signed data.
            if("sign".equalsIgnoreCase(parameterName) || "_verify".equalsIgnoreCase(parameterName) || "_imei".equalsIgnoreCase(parameterName)) {
            	continue;
            }
            
            String[] parameterValues = request.getParameterValues(parameterName);
            for (String parameterValue : parameterValues) {
                String parameterNameValue = String.format("%s=%s",
                		parameterName,
                		parameterValue);
                log.debug("parameterNameValue is {}", parameterNameValue);
                parameterNameValues.add(parameterNameValue);
            }
        }
        
        String signData = "";
        StringBuffer sb = new StringBuffer();
        
        Iterator<?> it = parameterNameValues.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append("&");
            }
        }
        
        signData = sb.toString();
        
        if (log.isDebugEnabled()) {
            log.debug("signData.length is {}", signData.length());
        }
        
        return signData;
        
	}
	

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// A non-HTTP request makes these casts throw ClassCastException.
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		doFilterInternal(httpRequest, httpResponse, chain);
	}

	@Override
	public void destroy() {
	}

	@Override
	public int getOrder() {
		// Under Spring's Ordered, a lower value means earlier, so -200 places this filter ahead of
		// those with higher order values.
		return -200;
	}


	public MAuthSignVerifyFilter(final AccountService accountService, final MAuthServerService mAuthServerService, final boolean mAuthDebugMode) {
		this.accountService = accountService;
		this.mAuthServerService = mAuthServerService;
		this.mAuthDebugMode = mAuthDebugMode;
	}
	

}
