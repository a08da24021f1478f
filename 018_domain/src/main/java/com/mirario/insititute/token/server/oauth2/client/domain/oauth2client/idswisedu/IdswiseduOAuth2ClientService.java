/*
 * Performs an OAuth2 authorization-code login: getAuthzUrl builds the redirect, and getUserinfo
 * exchanges the callback "code" for an access token and a refresh token, then requests the
 * profile. Each token call hands its values as a parameter map to HttpUtils.executePost. The
 * profile call instead posts "access_token=..." as a form-encoded body. When the profile call
 * answers error 20003, getProfile uses refreshAccessToken to get a new token pair and tries again.
 * Every remote step is tried up to three times, and a failure comes back as null.
 */
package com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.idswisedu;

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
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdswiseduOAuth2ClientService implements OAuth2ClientService {
    private final static Logger log = LoggerFactory.getLogger(IdswiseduOAuth2ClientService.class);

    @Override
    public String getAuthzUrl(OAuth2ClientFactory.OAuth2Client client, String redirectUri, String state) {
        try {
            // Uses the client's configured redirect URI, URL-encoded, and appends the state as
            // given.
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
        // Unlike the GET-based flow, the code goes into a parameter map, so a missing code reaches
        // the provider as a null map value rather than throwing locally.
        String code = request.getParameter("code");

        JSONObject accessTokenJson = getAccessToken(client.getAccessTokenUrl(), client.getClientId(), client.getClientSecret(), client.getRedirectUri(), code);

        if (accessTokenJson == null) {
            return null;
        }

        String accessToken = accessTokenJson.getString("access_token");
        // The refresh token is read only so that getProfile can recover from error 20003.
        String refreshToken = accessTokenJson.getString("refresh_token");

        String profileUrl = client.getProfileUrl();
        // Derives the refresh endpoint from the profile URL: ".../user/profile" becomes
        // ".../token/refresh". replace changes every occurrence. A URL without that segment stays
        // unchanged, and refreshes are then posted to the profile URL itself.
        String tokenRefreshUrl = profileUrl.replace("/user/profile", "/token/refresh");
        JSONObject profileJson = getProfile(profileUrl, accessToken, tokenRefreshUrl, refreshToken);

        if (profileJson != null) {
            // The "id" field becomes the username. If it is absent, the username is null.
            String username = profileJson.getString("id");

            return new OAuth2ClientUserinfo(client.getType(), username);
        }
        return null;
    }

    private JSONObject getAccessToken(final String accessTokenUrl, final String clientId, final String clientSecret, final String redirectUri, final String code) {
        // Builds a fresh parameter map on every attempt. An unparsable reply or an exception leads
        // to the next attempt. After three failures the method returns null.
        for (int retry = 0; retry < 3; retry++) {
            String tokenUrl = accessTokenUrl;

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("grant_type", "authorization_code");
            parameters.put("client_id", clientId);
            parameters.put("client_secret", clientSecret);
            parameters.put("code", code);
            parameters.put("redirect_uri", redirectUri);

            HttpResponse httpResponse = null;
            try {
                httpResponse = HttpUtils.executePost(tokenUrl, null, parameters);

                JSONObject resultJsonObject = parseJSONObject(httpResponse);

                if (resultJsonObject == null) {
                    continue;
                }

                // This provider reports errors under "error_code". When the key is present the
                // whole reply is logged, even if its value is 0. A value of 0 is still returned as
                // success, and any other value returns null without retrying.
                int errcode = 0;
                if (resultJsonObject.containsKey("error_code")) {
                    errcode = resultJsonObject.getIntValue("error_code");
                    log.error("Get access_token from ids wisedu error: {}", resultJsonObject.toJSONString());
                }

                if(errcode != 0) {
                    return null;
                }

                return resultJsonObject;
            } catch (Exception e) {
                log.info("Get access_token by [{}] from ids wisedu excption: ", clientId, e);
            } finally {
                HttpUtils.close(httpResponse);
            }
        }

        return null;
    }

    private JSONObject refreshAccessToken(final String refreshUrl, final String refreshToken) {
        // Has the same attempt and error rules as getAccessToken but posts only the refresh token.
        // Its reply is expected to carry the new "access_token" and "refresh_token".
        for (int retry = 0; retry < 3; retry++) {
            String url = refreshUrl;

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("refresh_token", refreshToken);

            HttpResponse httpResponse = null;
            try {
                httpResponse = HttpUtils.executePost(url, null, parameters);

                JSONObject resultJsonObject = parseJSONObject(httpResponse);

                if (resultJsonObject == null) {
                    continue;
                }

                int errcode = 0;
                if (resultJsonObject.containsKey("error_code")) {
                    errcode = resultJsonObject.getIntValue("error_code");
                    log.error("Refresh access_token from ids wisedu error: {}", resultJsonObject.toJSONString());
                }

                if(errcode != 0) {
                    return null;
                }

                return resultJsonObject;
            } catch (Exception e) {
                log.info("Refresh access_token from ids wisedu excption: ", e);
            } finally {
                HttpUtils.close(httpResponse);
            }
        }

        return null;
    }

    /**
     * Fetches the profile with the access token, in at most 3 attempts; a 20003 refresh counts as
     * one, so a provider that keeps answering 20003 cannot keep the loop going.
     */
    private JSONObject getProfile(final String profileUrl, final String accessToken, final String tokenRefreshUrl, final String refreshToken) {
        // Local copies let each attempt use the newest token pair. Trace: attempt one gets 20003,
        // the refresh succeeds, and retry becomes 1. Attempt two succeeds and returns the profile.
        // If every reply is 20003, there are three profile posts and three refreshes, and then the
        // method returns null.
        String currentAccessToken = accessToken;
        String currentRefreshToken = refreshToken;

        int retry = 0;
        while (retry < 3) {
            String url = profileUrl;

            Map<String, Object> parameters = new HashMap<>();
            // The token is placed in the body without URL encoding, and the parameter map stays
            // empty.
            String entity = "access_token=" + currentAccessToken;

            HttpResponse httpResponse = null;
            try {
                httpResponse = HttpUtils.executePost(url, null,
                        null, entity,
                        parameters, ContentType.APPLICATION_FORM_URLENCODED);

                JSONObject resultJsonObject = parseJSONObject(httpResponse);

                if(resultJsonObject != null) {
                    int errcode = 0;
                    if (resultJsonObject.containsKey("error_code")) {
                        errcode = resultJsonObject.getIntValue("error_code");
                        log.error("Get userinfo from ids wisedu error: {}", resultJsonObject.toJSONString());
                    }

                    // error 20003 triggers a token refresh, which uses up an attempt
                    if(errcode == 20003) {
                        JSONObject accessTokenJson = refreshAccessToken(tokenRefreshUrl, currentRefreshToken);
                        // A failed refresh ends the lookup at once. The refresh loop has already
                        // used its own three attempts.
                        if (accessTokenJson == null) {
                            return null;
                        }

                        currentAccessToken = accessTokenJson.getString("access_token");
                        currentRefreshToken = accessTokenJson.getString("refresh_token");
                        retry++;
                        continue;
                    }

                    // Any other non-zero error code returns null without retrying.
                    if(errcode != 0) {
                        return null;
                    }

                    return resultJsonObject;
                }
            } catch (Exception e) {
                log.info("Get userinfo from ids wisedu excption: ", e);
            } finally {
                HttpUtils.close(httpResponse);
            }
            // Reached after an exception or an unparsable reply. The success, error and refresh
            // branches never get here (the refresh branch counts its attempt itself).
            retry++;
        }

        return null;
    }

    /**
     * Same parsing as in the GET-based client: the body is read as UTF-8 and its lines are joined
     * without separators. A null response or an I/O error yields null, and a parse error from
     * fastjson propagates to the caller's catch.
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
