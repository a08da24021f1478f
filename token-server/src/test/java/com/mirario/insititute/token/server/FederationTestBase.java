package com.mirario.insititute.token.server;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config;
import com.mirario.insititute.token.server.config.domain.remote.cas.sa.CasServerSaApiConfigRemote;
import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedClientFactory;
import com.mirario.insititute.token.server.federation.webapi.controller.FederatedController;
import com.mirario.insititute.token.server.federation.webapi.controller.MiniProgramController;
import com.mirario.insititute.token.server.security.domain.attest.guard.FaceVerifyGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.FedAuthGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.SecureEmailGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.SecurePhoneGuardRemote;
import com.mirario.insititute.token.server.security.domain.mfa.filter.MfaVerifyFilter;
import com.mirario.insititute.token.server.security.domain.mfa.state.MfaStateStore;
import com.mirario.insititute.token.server.security.webapi.controller.PasswordLoginController;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Runs the federation and mini-program flows behind the licence gate (A-02-05). A request goes
 * through the server's own filters (request and client holders, the Spring Security chain of its
 * path) and then to the gated controller, as the dispatcher would hand it on if the licence
 * granted the function. Behind the gate the configs read as the config stand-in serves them (the
 * licence stand-in rewrites login.federation.* and the mobile switches false), so the controllers
 * here work with the providers a FederatedClientFactory builds from those configs.
 */
abstract class FederationTestBase extends TokenServerTestBase {

	protected static final String APP = "app1";
	protected static final String DEVICE = "dev-t21";

	@Autowired
	private AutowireCapableBeanFactory beanFactory;
	@Autowired
	private CasServerSaApiConfigRemote casServerSaApiConfigRemote;
	@Autowired
	private PasswordLoginController passwordLoginController;
	@Autowired
	private MfaStateStore mfaStateStore;

	/**
	 * The retriever hands out this live map, so a change to licensedConfigs is seen by
	 * licensedClients on its next load.
	 */
	protected final Map<String, Config> licensedConfigs = new ConcurrentHashMap<>();
	protected final ConfigRetriever licensedConfigRetriever = () -> licensedConfigs;
	protected FederatedClientFactory licensedClients;
	protected FederatedController federatedController;
	protected MiniProgramController miniProgramController;

	@BeforeEach
	void controllersBehindTheGate() {
		// The remote Config and the entity Config share a simple name; each remote entry is copied
		// into an entity keyed by its config key.
		for (com.mirario.insititute.token.server.config.domain.remote.cas.sa.Config remote : casServerSaApiConfigRemote.load()) {
			Config config = new Config();
			config.setConfigKey(remote.getConfigKey());
			config.setConfigValue(remote.getConfigValue());
			licensedConfigs.put(config.getConfigKey(), config);
		}
		licensedClients = new FederatedClientFactory(licensedConfigRetriever);
		// Fields are injected before load() so they are set when it builds the clients.
		beanFactory.autowireBean(licensedClients);
		licensedClients.load();
		federatedController = new FederatedController();
		beanFactory.autowireBean(federatedController);
		// This replaces the autowired application factory, so the controller works with the
		// licensed providers.
		ReflectionTestUtils.setField(federatedController, "federatedClientFactory", licensedClients);
		miniProgramController = new MiniProgramController();
		beanFactory.autowireBean(miniProgramController);
		ReflectionTestUtils.setField(miniProgramController, "federatedClientFactory", licensedClients);
	}

	@AfterEach
	void cleanOnlineRows() {
		// Every login here uses DEVICE, so its online rows are removed to keep one test's rows out
		// of the next test's checks.
		jdbcTemplate.update("delete from TB_ONLINE_USER where DEVICE_ID = ?", DEVICE);
	}

	/** A browser's request to path with parameters as name, value pairs. */
	protected static MockHttpServletRequest request(String method, String path, String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, path);
		// MockHttpServletRequest leaves the servlet path empty; it is set so path-based security
		// matching sees the path.
		request.setServletPath(path);
		request.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64)");
		// params holds name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	protected static JSONObject json(MockHttpServletResponse response) throws IOException {
		return JSONObject.parseObject(response.getContentAsString());
	}

	/**
	 * POST /password/passwordLogin behind the gate, with the MFA check as a licence granting MFA
	 * (A-03-04) runs it: the config stand-in switches MFA on, so the login needs an MFA state.
	 */
	protected MockHttpServletResponse passwordLoginWithMfa(String username, String password, String mfaState) throws Exception {
		// A new filter over the licensed configs, where MFA is on, is built on each call.
		MfaVerifyFilter licensedMfa = new MfaVerifyFilter(licensedConfigRetriever, context.getBean(SecureEmailGuardRemote.class),
				context.getBean(SecurePhoneGuardRemote.class), context.getBean(FedAuthGuardRemote.class),
				context.getBean(FaceVerifyGuardRemote.class), mfaStateStore);
		MockHttpServletRequest request = request("POST", "/password/passwordLogin", "username", username, "password", password,
				"appId", APP, "deviceId", DEVICE);
		// A null state leaves the parameter out entirely.
		if (mfaState != null) {
			request.addParameter("mfaState", mfaState);
		}
		return behindGate(request, (req, resp) -> passwordLoginController.passwordLogin(APP, DEVICE, req, resp), licensedMfa);
	}
}
