/*
 * Listens for token and authentication events and turns them into online-user records and
 * behaviour log events. Token generation and logout events run asynchronously on the
 * asyncServiceExecutor pool and go straight to OnlineUserService. Success, failure and online
 * events run on the publishing thread. Each resolves a single Account from the authentication or
 * the id token, adds the request's client IP and user agent, and republishes an
 * AuthenticationSucceededLogEvent or AuthenticationFailedLogEvent. If no single account is found,
 * nothing is published, and exceptions inside these handlers are caught and printed rather than
 * returned to the publisher.
 */
package com.mirario.insititute.token.server.security.domain.event.listener;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.core.events.authentication.TokenAuthenticationFailureEvent;
import com.mirario.insititute.token.server.core.events.authentication.TokenAuthenticationOnlineEvent;
import com.mirario.insititute.token.server.core.events.authentication.TokenAuthenticationSuccessEvent;
import com.mirario.insititute.token.server.core.events.token.TokenGeneratedEvent;
import com.mirario.insititute.token.server.core.request.ClientInfo;
import com.mirario.insititute.token.server.core.request.ClientInfoHolder;
import com.mirario.insititute.token.server.core.request.HttpRequestUtils;
import com.mirario.insititute.token.server.security.domain.authentication.BiometricsLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.FaceLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.FederationLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.MiniProgramLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.PasswordlessLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.PhoneNumberLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.event.AuthenticationFailedLogEvent;
import com.mirario.insititute.token.server.security.domain.event.AuthenticationSucceededLogEvent;
import com.mirario.insititute.token.server.security.domain.event.TokenLogoutEvent;
import com.mirario.insititute.token.server.security.domain.event.model.AuthenticationFailedLog;
import com.mirario.insititute.token.server.security.domain.event.model.AuthenticationSucceededLog;
import com.mirario.insititute.token.server.security.domain.online.service.OnlineUserService;
import com.mirario.insititute.token.server.security.domain.utils.JWTTokenUtil;

import io.jsonwebtoken.Claims;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.stereotype.Component;

/**
 * 身份令牌及认证元数据创建及登出章节
 * <p>
 * TokenEventListener token event listener.
 *
 */
@Component
public class TokenEventListener {

	private static final Logger log = LoggerFactory.getLogger(TokenEventListener.class);
	
	/**
	 * Written as the entry point of every log record that the three authentication handlers build.
	 */
	private static final String ENTRY_POINT_TOKEN = "TOKEN";

	/**
	 * Stores and ends online sessions. Only the two asynchronous token handlers use it.
	 */
	@Autowired
	private OnlineUserService onlineUserService;
	
	/**
	 * Republishes the finished log records as AuthenticationSucceededLogEvent or
	 * AuthenticationFailedLogEvent, so other listeners receive them.
	 */
	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;
	
	/**
	 * Reloads a user by name when the event carries only a name: a failed password attempt, or the
	 * subject of an id token.
	 */
	@Autowired
	private UserDetailsService userDetailsService;
	
	/**
	 * Used only to read claims from an id token in getAccountFromIdToken.
	 */
	@Autowired
	private JWTTokenUtil jwtTokenUtil;
	
	/**
	 * Runs on the asyncServiceExecutor pool, so the publisher does not wait for the login to be
	 * stored, and an exception here stays on that executor instead of reaching the publisher.
	 */
	@Async("asyncServiceExecutor")
	@EventListener
	public void handleTokenGeneratedEvent(final TokenGeneratedEvent event) {
		log.debug("TokenEventListener.handleTokenGeneratedEvent event is [{}]", event);
		
		String username = event.getUsername();
		String deviceId = event.getDeviceId();
		String clientId = event.getClientId();
		String idToken = event.getIdToken();
		String ip = event.getIp();
		String userAgent = event.getUserAgent();

		// All six values pass through unchanged, and the argument order must match saveUserLogin:
		// username, device, client, id token, IP, user agent.
		onlineUserService.saveUserLogin(username, deviceId, clientId, idToken, ip, userAgent);
	}
	
	/**
	 * Also asynchronous; the logout is identified only by username and device ID.
	 */
	@Async("asyncServiceExecutor")
	@EventListener
	public void handleTokenLogoutEvent(final TokenLogoutEvent event) {
		log.debug("TokenEventListener.handleTokenLogoutEvent event is [{}]", event);
		
		String username = event.getUsername();
		String deviceId = event.getDeviceId();
		
		onlineUserService.saveUserLogout(username, deviceId);
	}
	
	// 行为日志记录开始，包括成功、失败、在线章节
	
	/**
	 * 身份认证提供者产生认证成功事件后发布隐式日志监听事件，实现从身份令牌中提取身份ID并记录行为日志
	 */
	@EventListener
	public void handleAuthenticationSuccessEvent(final TokenAuthenticationSuccessEvent event) {
		log.debug("TokenEventListener.handleAuthenticationSuccessEvent event is [{}]", event);
		// This method has no @Async, so it runs on the thread that published the event and reads
		// the client info and user agent there. The catch at the end keeps a logging error from
		// propagating back into the authentication flow.
		try {
			// May be null; in that case the IP falls back to unknown.ip further down.
			ClientInfo clientInfo = ClientInfoHolder.getClientInfo();
			String agent = HttpRequestUtils.getHttpServletRequestUserAgent();
			Boolean trustAgent = HttpRequestUtils.getHttpServletRequestTrustAgent();
			
			Authentication authentication = event.getAuthentication();
			// agentType stays null except for mini-program logins. agentId is never set before the
			// deviceId fallback, so it always ends up equal to the event's device ID.
			String agentType = null;
			String agentId = null;
			
			Account account = null;
			String loginType = null;
			// Each token type maps to a fixed login type. A plain username/password token leaves
			// loginType null, so the account's own login type is used further down.
			if(authentication instanceof UsernamePasswordAuthenticationToken) {
				UsernamePasswordAuthenticationToken t = (UsernamePasswordAuthenticationToken) authentication;
				account = getAccountFromPrincipal(t.getPrincipal());
				
			} else if(authentication instanceof FederationLoginAuthenticationToken) {
				FederationLoginAuthenticationToken t = (FederationLoginAuthenticationToken) authentication;
				account = getAccountFromPrincipal(t.getPrincipal());
				loginType = "Federated";
				
			} else if(authentication instanceof MiniProgramLoginAuthenticationToken) {
				MiniProgramLoginAuthenticationToken t = (MiniProgramLoginAuthenticationToken) authentication;
				account = getAccountFromPrincipal(t.getPrincipal());
				loginType = "Quick";
				agentType = "APPLET";
				
			} else if(authentication instanceof PasswordlessLoginAuthenticationToken) {
				PasswordlessLoginAuthenticationToken t = (PasswordlessLoginAuthenticationToken) authentication;
				account = getAccountFromPrincipal(t.getPrincipal());
				loginType = "PasswordlessToken";
				
			} else if(authentication instanceof PhoneNumberLoginAuthenticationToken) {
				PhoneNumberLoginAuthenticationToken t = (PhoneNumberLoginAuthenticationToken) authentication;
				account = getAccountFromPrincipal(t.getPrincipal());
				loginType = "Phone";
				
			} else if(authentication instanceof FaceLoginAuthenticationToken) {
				FaceLoginAuthenticationToken t = (FaceLoginAuthenticationToken) authentication;
				account = getAccountFromPrincipal(t.getPrincipal());
				loginType = "Face";
				
			} else if(authentication instanceof BiometricsLoginAuthenticationToken) {
				BiometricsLoginAuthenticationToken t = (BiometricsLoginAuthenticationToken) authentication;
				account = getAccountFromPrincipal(t.getPrincipal());
				// An unrecognised biometrics type, for example "Iris", matches none of the three
				// checks and leaves loginType null. The account's stored login type is then logged
				// instead.
				if("TouchID".equals(t.getBiometricsType())) {
					loginType = "TouchID";
				} else if("FaceID".equals(t.getBiometricsType())) {
					loginType = "FaceID";
				} else if("Fingerprint".equals(t.getBiometricsType())) {
					loginType = "Fingerprint";
				}
			}
			
			// Ends here without publishing when the token type is not recognised, or when the
			// principal is not a TokenUser with exactly one account.
			if(account == null) {
				return;
			}
			if(loginType == null) {
				loginType = account.getLoginType();
			}
			
			String loginUsername = account.getLoginName();
			String accountName = account.getUsername();
			String userId = account.getUserId();
			String userName = account.getName();
			String identityTypeCode = account.getIdentityTypeCode();
			String identityTypeName = account.getIdentityTypeName();
			String organizationCode = account.getOrganizationCode();
			String organizationName = account.getOrganizationName();
			String ip = clientInfo!=null? clientInfo.getClientIpAddress() : "unknown.ip";
			String userAgent = agent;
			// Geo location is not resolved here and is always logged as an empty string.
			String geoLocation = "";
			String entryPoint = ENTRY_POINT_TOKEN;
			// The event timestamp is taken as epoch milliseconds for the recorded authentication
			// time.
			Date authnTime = new Date(event.getTimestamp());
			String deviceId = event.getDeviceId();
			
			if(agentId == null) {
				agentId = deviceId;
			}
			
			// Argument order follows the AuthenticationSucceededLog constructor, with trustAgent
			// placed between agentId and ip.
			AuthenticationSucceededLog authenticationSucceededLog = new AuthenticationSucceededLog(
					accountName,
					userId,
					userName,
					identityTypeCode,
					identityTypeName,
					organizationCode,
					organizationName,
					loginUsername,
					loginType,
					agentType,
					agentId,
					trustAgent,
					ip,
					deviceId,
					userAgent,
					geoLocation,
					entryPoint,
					authnTime);
			applicationEventPublisher.publishEvent(new AuthenticationSucceededLogEvent(authenticationSucceededLog));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like the success handler and also runs on the publishing thread. It builds a failure
	 * record that includes the exception text and has no trust-agent flag.
	 */
	@EventListener
	public void handleAuthenticationFailureEvent(final TokenAuthenticationFailureEvent event) {
		log.debug("TokenEventListener.handleAuthenticationFailureEvent event is [{}]", event);
		try {
			ClientInfo clientInfo = ClientInfoHolder.getClientInfo();
			String agent = HttpRequestUtils.getHttpServletRequestUserAgent();
			
			Authentication authentication = event.getAuthentication();
			String agentType = null;
			String agentId = null;
			
			Account account = null;
			String loginType = null;
			if(authentication instanceof UsernamePasswordAuthenticationToken) {
				UsernamePasswordAuthenticationToken t = (UsernamePasswordAuthenticationToken) authentication;
				// the principal of a failed attempt is the raw username, so the user is loaded again
				String username = (String) t.getPrincipal();
				UserDetails userDetails = null;
				// Lookup errors, such as an unknown username, are swallowed and treated like a
				// null result. A failure for a nonexistent user therefore only logs a warning and
				// publishes no event.
				try {
					userDetails = userDetailsService.loadUserByUsername(username);
				} catch (Exception e) {}
				if(userDetails == null) {
					log.warn("userDetails is null");
					return;
				}
				account = getAccountFromPrincipal(userDetails);
				
			} else if(authentication instanceof FederationLoginAuthenticationToken) {
				FederationLoginAuthenticationToken t = (FederationLoginAuthenticationToken) authentication;
				account = getAccountFromPrincipal(t.getPrincipal());
				loginType = "Federated";
				
			} else if(authentication instanceof MiniProgramLoginAuthenticationToken) {
				MiniProgramLoginAuthenticationToken t = (MiniProgramLoginAuthenticationToken) authentication;
				account = getAccountFromPrincipal(t.getPrincipal());
				loginType = "Quick";
				agentType = "APPLET";
				
			} else if(authentication instanceof PasswordlessLoginAuthenticationToken) {
				PasswordlessLoginAuthenticationToken t = (PasswordlessLoginAuthenticationToken) authentication;
				account = getAccountFromPrincipal(t.getPrincipal());
				loginType = "PasswordlessToken";
				
			} else if(authentication instanceof PhoneNumberLoginAuthenticationToken) {
				PhoneNumberLoginAuthenticationToken t = (PhoneNumberLoginAuthenticationToken) authentication;
				account = getAccountFromPrincipal(t.getPrincipal());
				loginType = "Phone";
				
			} else if(authentication instanceof FaceLoginAuthenticationToken) {
				FaceLoginAuthenticationToken t = (FaceLoginAuthenticationToken) authentication;
				account = getAccountFromPrincipal(t.getPrincipal());
				loginType = "Face";
				
			} else if(authentication instanceof BiometricsLoginAuthenticationToken) {
				BiometricsLoginAuthenticationToken t = (BiometricsLoginAuthenticationToken) authentication;
				account = getAccountFromPrincipal(t.getPrincipal());
				if("TouchID".equals(t.getBiometricsType())) {
					loginType = "TouchID";
				} else if("FaceID".equals(t.getBiometricsType())) {
					loginType = "FaceID";
				} else if("Fingerprint".equals(t.getBiometricsType())) {
					loginType = "Fingerprint";
				}
			}
			
			// Ends here without publishing when the token type is not recognised or no single
			// account is found.
			if(account == null) {
				return;
			}
			if(loginType == null) {
				loginType = account.getLoginType();
			}
			
			String loginUsername = account.getLoginName();
			String accountName = account.getUsername();
			String userId = account.getUserId();
			String userName = account.getName();
			String identityTypeCode = account.getIdentityTypeCode();
			String identityTypeName = account.getIdentityTypeName();
			String organizationCode = account.getOrganizationCode();
			String organizationName = account.getOrganizationName();
			String ip = clientInfo!=null? clientInfo.getClientIpAddress() : "unknown.ip";
			String userAgent = agent;
			String geoLocation = "";
			String entryPoint = ENTRY_POINT_TOKEN;
			Date authnTime = new Date(event.getTimestamp());
			String deviceId = event.getDeviceId();
			
			if(agentId == null) {
				agentId = deviceId;
			}
			
			// Builds the reason from the exception's simple class name and message. For example,
			// BadCredentialsException with message "Bad credentials" gives
			// "BadCredentialsException: Bad credentials;", and a null message becomes the text
			// null.
			Throwable e = event.getException();
			String authnFailReason = e.getClass().getSimpleName() + ": " + e.getMessage() + ";";
			
			// Argument order follows the AuthenticationFailedLog constructor, with the reason last
			// and no trust-agent argument.
			AuthenticationFailedLog authenticationFailedLog = new AuthenticationFailedLog(
					accountName,
					userId,
					userName,
					identityTypeCode,
					identityTypeName,
					organizationCode,
					organizationName,
					loginUsername,
					loginType,
					agentType,
					agentId,
					ip,
					deviceId,
					userAgent,
					geoLocation,
					entryPoint,
					authnTime,
					authnFailReason);
			applicationEventPublisher.publishEvent(new AuthenticationFailedLogEvent(authenticationFailedLog));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Records an existing session being used. The account comes from the id token rather than from
	 * an Authentication, and the login type is always Online.
	 */
	@EventListener
	public void handleAuthenticationOnlineEvent(final TokenAuthenticationOnlineEvent event) {
		log.debug("TokenEventListener.handleAuthenticationOnlineEvent event is [{}]", event);
		try {
			ClientInfo clientInfo = ClientInfoHolder.getClientInfo();
			
			String agent = HttpRequestUtils.getHttpServletRequestUserAgent();
			Boolean trustAgent = HttpRequestUtils.getHttpServletRequestTrustAgent();
			
			String idToken = event.getIdToken();
			String agentType = null;
			String agentId = null;
			
			Account account = null;
			String loginType = "Online";
			
			// A null or empty id token skips the lookup and leaves account null, so nothing is
			// logged.
			if(idToken != null && !idToken.isEmpty()) {
				account = getAccountFromIdToken(idToken);
			}
			if(account == null) {
				return;
			}
			
			String loginUsername = account.getLoginName();
			String accountName = account.getUsername();
			String userId = account.getUserId();
			String userName = account.getName();
			String identityTypeCode = account.getIdentityTypeCode();
			String identityTypeName = account.getIdentityTypeName();
			String organizationCode = account.getOrganizationCode();
			String organizationName = account.getOrganizationName();
			String ip = clientInfo!=null? clientInfo.getClientIpAddress() : "unknown.ip";
			String userAgent = agent;
			String geoLocation = "";
			String entryPoint = ENTRY_POINT_TOKEN;
			Date authnTime = new Date(event.getTimestamp());
			String deviceId = event.getDeviceId();
			
			if(agentId == null) {
				agentId = deviceId;
			}
			
			// Logged as a success record, so online activity and real logins share one event type
			// and differ only by the login type Online.
			AuthenticationSucceededLog authenticationSucceededLog = new AuthenticationSucceededLog(
					accountName,
					userId,
					userName,
					identityTypeCode,
					identityTypeName,
					organizationCode,
					organizationName,
					loginUsername,
					loginType,
					agentType,
					agentId,
					trustAgent,
					ip,
					deviceId,
					userAgent,
					geoLocation,
					entryPoint,
					authnTime);

			applicationEventPublisher.publishEvent(new AuthenticationSucceededLogEvent(authenticationSucceededLog));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// 行为日志记录结束
	
	private Account getAccountFromPrincipal(final Object principal) {
		// Returns an account only for a TokenUser holding exactly one account. With zero or
		// several accounts, for example a user linked to two, it returns null and the caller
		// publishes no log.
		log.debug("getAccountFromPrincipal principal is {}", principal);
		if(principal instanceof TokenUser) {
			TokenUser tokenUser = (TokenUser) principal;
			log.debug("getAccountFromPrincipal tokenUser.accounts is {}", tokenUser.getAccounts());
			if(tokenUser.getAccounts().size() == 1) {
				return tokenUser.getAccounts().get(0);
			}
		}
		return null;
	}
	
	private Account getAccountFromIdToken(final String idToken) {
		// Null claims give null. Otherwise the subject claim is used as the username, the user is
		// reloaded, and the account is resolved through getAccountFromPrincipal.
		Claims claims = jwtTokenUtil.getClaimsFromToken(idToken);
		if(claims == null) {
			return null;
		}
		String username = claims.getSubject();
		
		UserDetails userDetails = null;
		try {
			// As in the failure handler, lookup errors are swallowed, so a subject that cannot be
			// loaded yields null and no online log.
			userDetails = userDetailsService.loadUserByUsername(username);
		} catch (Exception e) {}
		if(userDetails == null) {
			log.warn("userDetails is null");
			return null;
		}
		return getAccountFromPrincipal(userDetails);
	}
}
