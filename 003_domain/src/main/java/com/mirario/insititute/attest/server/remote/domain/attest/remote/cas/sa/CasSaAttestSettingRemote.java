/*
 * Pages through attest settings from the remote admin API, using the same envelope handling as the
 * application remote: GET, check that code is present and 0, read data.items, and map each item to
 * AttestSetting. Null means the call or the envelope failed; an empty list means the page had no
 * rows.
 */
package com.mirario.insititute.attest.server.remote.domain.attest.remote.cas.sa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.remote.domain.attest.entity.AttestSetting;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class CasSaAttestSettingRemote {

    private final static Logger log = LoggerFactory.getLogger(CasSaAttestSettingRemote.class);

    private final RestTemplate restTemplate;
    private final String casServerSaApiServerUrl;

    public List<AttestSetting> query(int pageIndex, int pageSize) {
        try {
            // Deleted settings are filtered out on the server through mapBean[deleted]=0;
            // pageIndex and pageSize are passed through unchecked.
            String url = this.casServerSaApiServerUrl + "/v1/admin/attest/attestSettings?mapBean[deleted]=0&pageIndex=" + pageIndex + "&pageSize=" + pageSize;
            JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
            log.debug( "CasSaAttestSettingRemote.query, {}", jsonObject.toJSONString() );

            // A body without code, or with a code other than 0, yields null before data is looked
            // at.
            if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0) {
                return null;
            }

            if (!jsonObject.containsKey("data")) {
                return null;
            }

            JSONObject data = jsonObject.getJSONObject("data");

            if (data == null) {
                return null;
            }

            JSONArray items = data.getJSONArray("items");

            if (items == null) {
                return null;
            }

            // Each item's JSON fields are mapped onto AttestSetting properties by name.
            return items.toJavaList(AttestSetting.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * The base URL is prefixed verbatim to a path starting with "/", so a trailing slash on it
     * would produce a double slash.
     */
    public CasSaAttestSettingRemote(final RestTemplate restTemplate,
                                    final String casServerSaApiServerUrl) {
        this.restTemplate = restTemplate;
        this.casServerSaApiServerUrl = casServerSaApiServerUrl;
    }
}
