package com.mirario.insititute.token.server.federation.domain.federated;

import com.mirario.insititute.token.server.federation.domain.federated.FederatedClientFactory.FederatedClient;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One kind of third-party sign-in provider: where to send the user (web), what to hand an app
 * (mobile), and who the user is once the provider called back.
 */
public interface FederatedClientService {

	/**
	 * The provider's authorize URL, calling back redirectUri with state; null when the provider has
	 * no web flow.
	 */
	String getAuthzUrl(FederatedClient client, String redirectUri, String state);

	/**
	 * What an app needs to start the provider's own sign-in; null when it needs nothing.
	 */
	String getAuthzInfo(FederatedClient client, String state);

	/**
	 * The user the provider's callback request stands for; null when it cannot be had.
	 */
	FederatedUserinfo getUserinfo(FederatedClient client, HttpServletRequest request, HttpServletResponse response);

}
