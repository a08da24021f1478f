/*
 * Fetches one page of organisation records from the remote data service and turns them into
 * Organize objects. The single method builds a JSON parameter object and passes it, with the
 * configured base URL and client id, to HttpClientUtils.getData. It then parses the reply and
 * converts each element of its data array. A null result means the reply could not be parsed or
 * was not flagged successful, while a successful reply gives a list that may be empty.
 */
package com.mirario.insititute.jobs.nwpu.esb.repo.esb;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.nwpu.esb.dto.Organize;
import com.mirario.insititute.jobs.nwpu.esb.utils.HttpClientUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class OrganizeESBRemote {
    
    private static final Logger log = LoggerFactory.getLogger(OrganizeESBRemote.class);
    
    /**
     * Spring resolves this from configuration and uses the value after the colon when the property
     * is absent.
     */
    @Value("${nwpu.esb.base.url:http://localhost:9090/nwpudatacenterAPI}")
    private String baseUrl;
    
    @Value("${nwpu.esb.client.id:your-client-id}")
    private String clientId;
    
    public List<Organize> list(int pageIndex, int pageSize, String dateTime) {
       
        JSONObject paramsJson = new JSONObject();
        
        paramsJson.put("dataType", "organize");
        paramsJson.put("pageIndex", pageIndex);
        paramsJson.put("pageSize", pageSize);
        // A null or empty dateTime leaves the key out, so no blank filter is sent.
        if (dateTime != null && !dateTime.isEmpty()) {
            paramsJson.put("dateTime", dateTime);
        }
        
        String recordData = HttpClientUtils.getData(baseUrl, clientId, "cn.edu.nwpu.ggsjgl.organize.getlist", paramsJson.toJSONString());
        log.debug("{}", recordData);
        
        JSONObject responseJson = JSONObject.parseObject(recordData);
        // The containsKey check plus getBooleanValue means a reply without success, or with
        // success false, falls through to return null.
        if (responseJson != null && responseJson.containsKey("success") && responseJson.getBooleanValue("success")) {
            List<Organize> list = new ArrayList<Organize>();
            // The total is only logged, so the returned list carries no count.
            int totalCount = responseJson.getIntValue("totalCount");
            log.info("totalCount is {}.", totalCount);
            JSONArray data = responseJson.getJSONArray("data");
            for(int i=0; i<data.size(); ++i) {
                try {
                    JSONObject jsonObject = data.getJSONObject(i);
                    log.debug("{}", jsonObject.toJSONString());
                    Organize organize = Organize.convertFromJSONObject(jsonObject);
                    log.debug("{}", organize);
                    list.add(organize);
                } catch (Exception e) {
                    continue;
                }
            }
            return list;
        }
        return null;
    }
    
}
