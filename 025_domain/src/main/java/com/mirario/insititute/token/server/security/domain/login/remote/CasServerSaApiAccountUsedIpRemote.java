/*
 * Fetches the IP addresses an account has used from a remote JSON API over HTTP GET and returns
 * them as AccountUsedIp lists. Both methods build a URL from the base address, read the code, data
 * and items envelope and convert the items array. Any other shape, an empty array or a thrown
 * exception ends in null, which callers take as nothing found.
 */
package com.mirario.insititute.token.server.security.domain.login.remote;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.security.domain.login.AccountUsedIp;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class CasServerSaApiAccountUsedIpRemote {

    private final static Logger log = LoggerFactory.getLogger(CasServerSaApiAccountUsedIpRemote.class);

    private final RestTemplate restTemplate;
    private final String casServerSaApiServerUrl;

    /**
     * Requests the first admin page of at most 100 IPs for accountName, newest lastUsedTime first;
     * unlike the agent query, no not-null filter is sent.
     */
    public List<AccountUsedIp> query(String username) {
        try {
            String url = casServerSaApiServerUrl + "/v1/admin/accountUsedIps?loadAll=false&pageIndex=0&pageSize=100" +
                    "&mapBean[accountName]=" + username +
                    "&orderBy[lastUsedTime]=desc";

            JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
            log.debug("{}", jsonObject.toJSONString());

            // Code must be checked with containsKey first, since getIntValue reports a missing
            // code as 0 and it would otherwise pass.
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

            return items.toJavaList(AccountUsedIp.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Trusted IPs of one user id, addressed by path with only a sort parameter; no page size is
     * sent.
     */
    public List<AccountUsedIp> queryTrustIp(String userId) {
        try {
            String url = casServerSaApiServerUrl + "/v1/security/accountUsed/accountUsedIps/" + userId + "/trustIp" +
                    "?orderBy[lastUsedTime]=desc";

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

            return items.toJavaList(AccountUsedIp.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public CasServerSaApiAccountUsedIpRemote(RestTemplate restTemplate, String casServerSaApiServerUrl) {
        this.restTemplate = restTemplate;
        this.casServerSaApiServerUrl = casServerSaApiServerUrl;
    }
}
