/*
 * Reads attest applications, and the scenes of one application, from a remote admin HTTP API over
 * the given RestTemplate. Each method builds a GET URL from the base URL and expects an envelope
 * like {"code":0,"data":{"items":[...]}}, then maps each element of items onto the entity class. A
 * null result covers every failure: a non-zero or missing code, a missing data or items field, or
 * any exception. An empty items array gives an empty list instead, so callers can tell "no rows"
 * from "call failed".
 */
package com.mirario.insititute.attest.server.remote.domain.attest.remote.cas.sa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.remote.domain.attest.entity.AttestApplication;
import com.mirario.insititute.attest.server.remote.domain.attest.entity.AttestScene;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class CasSaAttestApplicationRemote {

    private final static Logger log = LoggerFactory.getLogger(CasSaAttestApplicationRemote.class);

    private final RestTemplate restTemplate;
    private final String casServerSaApiServerUrl;

    public List<AttestApplication> query(int pageIndex, int pageSize) {
        try {
            // The page numbers are concatenated into the query string as given, and the
            // mapBean[deleted]=0 filter is always sent, so only undeleted rows are requested.
            String url = this.casServerSaApiServerUrl + "/v1/admin/attest/attestApplications?mapBean[deleted]=0&pageIndex=" + pageIndex + "&pageSize=" + pageSize;
            JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
            // A null response body throws here; the catch below turns that into a null result.
            log.debug( "CasSaAttestApplicationRemote.query, {}", jsonObject.toJSONString() );

            // getIntValue reads a missing or null code as 0, so the containsKey check is what
            // rejects a body without a code; {"code":1} returns null, {"code":0,...} continues.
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

            // Each item's JSON fields are mapped onto AttestApplication properties by name.
            return items.toJavaList(AttestApplication.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<AttestScene> queryApplicationScene(String applicationId) {
        try {
            // applicationId is put into the path unencoded, so a value containing "/" or "?"
            // changes which resource is requested.
            String url = this.casServerSaApiServerUrl + "/v1/admin/attest/attestApplications/" + applicationId + "/scenes?mapBean[deleted]=0";
            JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
            log.debug( "CasSaAttestApplicationRemote.queryApplicationScene, {}", jsonObject.toJSONString() );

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

            // Each scene item's JSON fields are mapped onto AttestScene properties by name.
            return items.toJavaList(AttestScene.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * The base URL is joined directly to paths that start with "/", so it should not end with a
     * slash.
     */
    public CasSaAttestApplicationRemote(final RestTemplate restTemplate,
                                        final String casServerSaApiServerUrl) {
        this.restTemplate = restTemplate;
        this.casServerSaApiServerUrl = casServerSaApiServerUrl;
    }
}
