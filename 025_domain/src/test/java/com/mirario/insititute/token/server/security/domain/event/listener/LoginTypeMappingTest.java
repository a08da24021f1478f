package com.mirario.insititute.token.server.security.domain.event.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.core.events.authentication.TokenAuthenticationSuccessEvent;
import com.mirario.insititute.token.server.core.rabbitmq.events.AuthenticationSucceeded;
import com.mirario.insititute.token.server.security.domain.authentication.BiometricsLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.FaceLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.FederationLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.HuaweiIDLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.MiniProgramLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.PasswordlessLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.PhoneNumberLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.event.AuthenticationSucceededLogEvent;
import com.mirario.insititute.token.server.security.domain.rabbitmq.sender.LocalAuthenticationEventSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The login type each kind of login token is logged under (TokenEventListener), and the authnWay
 * the succeeded message then carries (TokenServerRabbitMQSenderEventListener).
 */
class LoginTypeMappingTest {

	private final List<Object> published = new ArrayList<>();
	private final List<AuthenticationSucceeded> sent = new ArrayList<>();
	private final TokenEventListener tokenEventListener = new TokenEventListener();
	private final TokenServerRabbitMQSenderEventListener senderEventListener = new TokenServerRabbitMQSenderEventListener();

	LoginTypeMappingTest() {
		ReflectionTestUtils.setField(tokenEventListener, "applicationEventPublisher",
				(org.springframework.context.ApplicationEventPublisher) published::add);
		ReflectionTestUtils.setField(senderEventListener, "localAuthenticationEventSender", new LocalAuthenticationEventSender() {
			@Override
			public void sendSucceeded(AuthenticationSucceeded authenticationSucceeded) {
				sent.add(authenticationSucceeded);
			}
		});
	}

	private static TokenUser user() {
		Account account = new Account();
		account.setUsername("zhangsan");
		account.setUserId("u1001");
		account.setLoginType("PhoneNumber");
		account.setLoginName("13800000001");
		TokenUser tokenUser = new TokenUser("zhangsan", "x", Collections.emptyList(), new HashMap<>());
		tokenUser.setAccounts(Collections.singletonList(account));
		return tokenUser;
	}

	/** Publishes the success of this login and hands the resulting log on; the message sent, or null. */
	private AuthenticationSucceeded login(Authentication authentication) {
		published.clear();
		sent.clear();
		tokenEventListener.handleAuthenticationSuccessEvent(new TokenAuthenticationSuccessEvent(authentication, "app1", "dev1"));
		if (published.isEmpty()) {
			return null;
		}
		AuthenticationSucceededLogEvent event = (AuthenticationSucceededLogEvent) published.get(0);
		assertEquals("dev1", event.getAuthenticationSucceededLog().getDeviceId());
		senderEventListener.handleAuthenticationSucceededEvent(event);
		return sent.get(0);
	}

	@Test
	void eachLoginTokenIsLoggedUnderItsLoginTypeAndAuthnWay() {
		TokenUser u = user();
		Object[][] cases = {
				// a password login keeps the type the account was looked up by
				{new UsernamePasswordAuthenticationToken(u, null, u.getAuthorities()), "SECURE_MOBILE"},
				{new FederationLoginAuthenticationToken("qq", "id", "x", u, null, u.getAuthorities()), "FEDERATION"},
				{new MiniProgramLoginAuthenticationToken("wx", "id", "x", u, null, u.getAuthorities()), "QUICK"},
				{new PasswordlessLoginAuthenticationToken("13800000001", "123456", u, null, u.getAuthorities()), "SMS_CODE"},
				{new PhoneNumberLoginAuthenticationToken("t", "g", "13800000001", u, null, u.getAuthorities()), "PHONE"},
				{new FaceLoginAuthenticationToken("zhangsan", u, null, u.getAuthorities()), "FACE"},
				{new BiometricsLoginAuthenticationToken("zhangsan", "FaceID", u, null, u.getAuthorities()), "FACE_ID"},
				{new BiometricsLoginAuthenticationToken("zhangsan", "TouchID", u, null, u.getAuthorities()), "TOUCH_ID"}};
		for (Object[] c : cases) {
			AuthenticationSucceeded message = login((Authentication) c[0]);
			assertEquals(c[1], message.getAuthnWay(), c[0].getClass().getSimpleName());
			assertEquals("u1001", message.getUserId());
			assertEquals("13800000001", message.getUsername());
		}
		assertEquals("APPLET", login(new MiniProgramLoginAuthenticationToken("wx", "id", "x", u, null, u.getAuthorities())).getAgentType());
	}

	@Test
	void unmappedTokensAndUsersWithoutOneAccountAreNotLogged() {
		TokenUser u = user();
		assertNull(login(new HuaweiIDLoginAuthenticationToken("code", "13800000001", u, null, u.getAuthorities())));
		u.setAccounts(new ArrayList<>());
		assertNull(login(new FaceLoginAuthenticationToken("zhangsan", u, null, u.getAuthorities())));
		assertTrue(sent.isEmpty());
	}
}
