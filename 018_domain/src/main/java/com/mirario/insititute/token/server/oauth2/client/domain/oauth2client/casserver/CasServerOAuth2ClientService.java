/*
 * Signs a user in through a CAS-style OAuth2 provider. getAuthzUrl builds the browser redirect,
 * and getUserinfo later handles the callback: it trades the "code" request parameter for an access
 * token, then fetches the profile. Both back-channel calls are HTTP GETs with every value in the
 * query string, and each is tried up to three times. parseJSONObject turns each reply body into
 * JSON. A failure at any step comes back as null instead of an exception.
 */
package com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.casserver;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.utils.HttpUtils;
import com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.OAuth2ClientFactory;
import com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.OAuth2ClientService;
import com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.OAuth2ClientUserinfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CasServerOAuth2ClientService implements OAuth2ClientService {

    private final static Logger log = LoggerFactory.getLogger(CasServerOAuth2ClientService.class);

    @Override
    public String getAuthzUrl(OAuth2ClientFactory.OAuth2Client client, String redirectUri, String state) {

        try {
            // The redirect URI comes from the client configuration and is URL-encoded, while the
            // client id and state are appended as given. Every Java platform supports UTF-8, so
            // the catch branch is not expected to run.
            return client.getAuthorizeUrl() + "?response_type=code&client_id=" + client.getClientId()
                    + "&redirect_uri=" + URLEncoder.encode(client.getRedirectUri(),"UTF-8") + "&state=" + state;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public String getAuthzInfo(OAuth2ClientFactory.OAuth2Client client, String state) {
        // Always returns null for this provider.
        return null;
    }

    @Override
    public OAuth2ClientUserinfo getUserinfo(OAuth2ClientFactory.OAuth2Client client, HttpServletRequest request, HttpServletResponse response) {

        // If the callback has no "code", getAccessToken's URLEncoder.encode(null) throws
        // NullPointerException on each attempt. That exception is caught there, so all three tries
        // fail and null is returned.
        String code = request.getParameter("code");

        JSONObject accessTokenJson = getAccessToken(client.getAccessTokenUrl(), client.getClientId(), client.getClientSecret(), client.getRedirectUri(), code);

        if (accessTokenJson == null) {
            return null;
        }

        // A token reply without "access_token" gives null here. String concatenation in getProfile
        // then sends the literal text "access_token=null".
        String accessToken = accessTokenJson.getString("access_token");

        JSONObject profileJson = getProfile(client.getProfileUrl(), accessToken);

        if (profileJson != null) {
            // The provider's "id" field becomes the username. A profile without it yields a
            // userinfo whose username is null.
            String username = profileJson.getString("id");

            return new OAuth2ClientUserinfo(client.getType(), username);
        }
        return null;
    }

    private JSONObject getAccessToken(final String accessTokenUrl, final String clientId, final String clientSecret, final String redirectUri, final String code) {

        // An unparsable reply or an exception moves on to the next attempt. A parsed reply always
        // ends the loop, returning either the object or null. After three failed attempts the
        // method returns null.
        for (int retry = 0; retry < 3; retry++) {
            HttpResponse httpResponse = null;
            try {
                String tokenUrl = accessTokenUrl + "?grant_type=authorization_code&client_id=" + clientId + "&client_secret=" + clientSecret
                        + "&code=" + URLEncoder.encode(code, "UTF-8")
                        + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8");

                httpResponse = HttpUtils.executeGet(tokenUrl);

                JSONObject resultJsonObject = parseJSONObject(httpResponse);

                if (resultJsonObject == null) {
                    continue;
                }

                // A reply with no "errcode" key counts as success, for example
                // {"access_token":"..."}. A reply such as {"errcode":5} returns null at once, with
                // no retry.
                int errcode = 0;
                if (resultJsonObject.containsKey("errcode")) {
                    errcode = resultJsonObject.getIntValue("errcode");
                }

                if(errcode != 0) {
                    return null;
                }

                return resultJsonObject;
            } catch (Exception e) {
                log.info("Get access_token by [{}] from casserver excption: ", clientId, e);
            } finally {
                // Runs on every path, including continue and return, so each attempt's response
                // goes to HttpUtils.close before the next request is made.
                HttpUtils.close(httpResponse);
            }
        }

        return null;

    }

    private JSONObject getProfile(final String profileUrl, final String accessToken) {

        for (int retry = 0; retry < 3; retry++) {
            // The token is appended without URL encoding, unlike the values in getAccessToken.
            String url = profileUrl + "?access_token=" + accessToken;

            HttpResponse httpResponse = null;
            try {
                httpResponse = HttpUtils.executeGet(url);

                JSONObject resultJsonObject = parseJSONObject(httpResponse);

                if(resultJsonObject == null) {
                    continue;
                }

                int errcode = 0;
                if (resultJsonObject.containsKey("errcode")) {
                    errcode = resultJsonObject.getIntValue("errcode");
                }

                if(errcode != 0) {
                    return null;
                }

                return resultJsonObject;
            } catch (Exception e) {
                log.info("Get userinfo from casserver excption: ", e);
            } finally {
                HttpUtils.close(httpResponse);
            }
        }

        return null;
    }

    /**
     * Reads the whole body as UTF-8, one line at a time, and joins the lines with no separator
     * before parsing. A null response or an I/O failure gives null. A parse error from fastjson is
     * not caught here, so it reaches the caller's catch and counts as a failed attempt.
     */
    private JSONObject parseJSONObject(HttpResponse httpResponse) {

        try {
            if (httpResponse == null) {
                return null;
            }

            StringBuilder entityStringBuilder = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"), 8 * 1024);
            String line = null;
            while ((line = reader.readLine()) != null) {
                entityStringBuilder.append(line);
            }

            log.debug("Fetch response [{}]", entityStringBuilder.toString());

            return JSONObject.parseObject(entityStringBuilder.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

}
