/*
 * The contract each client kind fulfils: build the authorisation URL for a client, exchange a code
 * for authorisation info, and read the user's info from a request.
 */
package com.mirario.insititute.token.server.oauth2.client.domain.oauth2client;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface OAuth2ClientService {
    String getAuthzUrl(OAuth2ClientFactory.OAuth2Client client, String service, String state);
    String getAuthzInfo(OAuth2ClientFactory.OAuth2Client client, String code);
    OAuth2ClientUserinfo getUserinfo(OAuth2ClientFactory.OAuth2Client client, HttpServletRequest request, HttpServletResponse response);

}
