/*
 * Fetches the agents an account has used from a remote JSON API over HTTP GET and returns them as
 * AccountUsedAgent lists. Each method builds a URL from the base address and expects an envelope
 * whose code is 0 and whose data object holds an items array, which is then converted to the
 * domain type. Any other shape, an empty array or any exception ends in null, so callers cannot
 * tell a failure from no data.
 */
package com.mirario.insititute.token.server.security.domain.login.remote;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.security.domain.login.AccountUsedAgent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class CasServerSaApiAccountUsedAgentRemote {

    private final static Logger log = LoggerFactory.getLogger(CasServerSaApiAccountUsedAgentRemote.class);

    private final RestTemplate restTemplate;
    private final String casServerSaApiServerUrl;

    /**
     * Requests the first admin page of at most 100 agents for accountName that have a device id,
     * newest lastUsedTime first; LoginHistoryService relies on that order to stop at the first
     * entry past retention.
     */
    public List<AccountUsedAgent> query(String username) {
        try {
            String url = casServerSaApiServerUrl + "/v1/admin/accountUsedAgents?loadAll=false&pageIndex=0&pageSize=100" +
                    "&mapBean[deviceIdNotNull]=1" +
                    "&mapBean[accountName]=" + username +
                    "&orderBy[lastUsedTime]=desc";

            JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
            log.debug("{}", jsonObject.toJSONString());

            // The containsKey check on code comes first because getIntValue reads an absent code
            // as 0, which would pass the != 0 test.
            if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
                return null;
            }

            JSONObject data = jsonObject.getJSONObject("data");
            if (data == null) {
                return null;
            }
            log.debug("{}", data.toJSONString());

            JSONArray items =  data.getJSONArray("items");
            if (items == null || items.size() <= 0) {
                return null;
            }

            return items.toJavaList(AccountUsedAgent.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up the trust agents of one user id by path, keeping only entries with a fingerprint
     * id, newest first; no page index or page size is sent.
     */
    public List<AccountUsedAgent> queryTrustAgent(String userId) {
        try {
            String url = casServerSaApiServerUrl + "/v1/security/accountUsed/accountUsedAgents/" + userId + "/trustAgent" +
                    "?mapBean[fingerprintIdNotNull]=true" +
                    "&orderBy[lastUsedTime]=desc";

            JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
            log.debug("{}", jsonObject.toJSONString());

            if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
                return null;
            }

            JSONObject data = jsonObject.getJSONObject("data");
            if (data == null) {
                return null;
            }
            log.debug("{}", data.toJSONString());

            JSONArray items =  data.getJSONArray("items");
            if (items == null || items.size() <= 0) {
                return null;
            }

            return items.toJavaList(AccountUsedAgent.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public CasServerSaApiAccountUsedAgentRemote(RestTemplate restTemplate, String casServerSaApiServerUrl) {
        this.restTemplate = restTemplate;
        this.casServerSaApiServerUrl = casServerSaApiServerUrl;
    }
}
