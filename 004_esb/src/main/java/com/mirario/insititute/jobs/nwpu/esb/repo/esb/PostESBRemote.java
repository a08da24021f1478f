/*
 * Fetches one page of records of the gxck_jzgjslx data type from the remote service and converts
 * them into GroupOrganizationAccount objects. The request JSON carries paging, an optional
 * dateTime and an optional nested params object holding the comma-joined JSLX filter. It is sent
 * through HttpClientUtils.getData with the configured base URL and client id. A reply that is null
 * or not flagged successful gives null; otherwise each data element is converted and failures are
 * skipped.
 */
package com.mirario.insititute.jobs.nwpu.esb.repo.esb;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.nwpu.esb.dto.GroupOrganizationAccount;
import com.mirario.insititute.jobs.nwpu.esb.utils.HttpClientUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class PostESBRemote {
    
    private static final Logger log = LoggerFactory.getLogger(PostESBRemote.class);
    
    /**
     * This uses the same property keys as the other remote repositories, so all of them share one
     * base URL and client id.
     */
    @Value("${nwpu.esb.base.url:http://localhost:9090/nwpudatacenterAPI}")
    private String baseUrl;
    
    @Value("${nwpu.esb.client.id:your-client-id}")
    private String clientId;
    
    public List<GroupOrganizationAccount> listGroupOrganizationAccount(int pageIndex, int pageSize, String dateTime, List<String> jslx) {
       
        JSONObject paramsJson = new JSONObject();
        
        paramsJson.put("dataType", "gxck_jzgjslx");
        paramsJson.put("pageIndex", pageIndex);
        paramsJson.put("pageSize", pageSize);
        if (dateTime != null && !dateTime.isEmpty()) {
            paramsJson.put("dateTime", dateTime);
        }
        // A null or empty list omits the params object entirely; for example ["A","B"] becomes
        // params {"JSLX":"A,B"}.
        if (jslx != null && jslx.size() > 0) {
            JSONObject params = new JSONObject();
            params.put("JSLX", StringUtils.join(jslx, ","));
            paramsJson.put("params", params);
        }
        
        String recordData = HttpClientUtils.getData(baseUrl, clientId, "cn.edu.nwpu.ggsjgl.jg.jzgjslx", paramsJson.toJSONString());
        log.debug("{}", recordData);
        
        JSONObject responseJson = JSONObject.parseObject(recordData);
        if (responseJson != null && responseJson.containsKey("success") && responseJson.getBooleanValue("success")) {
            List<GroupOrganizationAccount> list = new ArrayList<GroupOrganizationAccount>();
            // The total is logged only, so callers get no total back.
            int totalCount = responseJson.getIntValue("totalCount");
            log.info("totalCount is {}.", totalCount);
            JSONArray data = responseJson.getJSONArray("data");
            for(int i=0; i<data.size(); ++i) {
                try {
                    JSONObject jsonObject = data.getJSONObject(i);
                    log.debug("{}", jsonObject.toJSONString());
                    GroupOrganizationAccount account = GroupOrganizationAccount.convertFromJSONObject(jsonObject);
                    log.debug("{}", account);
                    list.add(account);
                } catch (Exception e) {
                    continue;
                }
            }
            return list;
        }
        return null;
    }
    
}
