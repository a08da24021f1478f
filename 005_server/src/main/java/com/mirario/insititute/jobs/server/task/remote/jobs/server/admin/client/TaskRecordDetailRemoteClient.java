/*
 * Sends one task record detail to the admin API by serializing the model with fastjson and POSTing
 * it, returning the JSON that RestUtil gives back.
 */
package com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.client;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.model.TaskRecordDetailModel;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.service.TaskRecordDetailService;
import com.mirario.insititute.jobs.server.util.RestUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TaskRecordDetailRemoteClient implements TaskRecordDetailService {

  /**
   * The base URL is shared in form with the other admin clients and falls back to localhost:8059
   * when the property is unset.
   */
  @Value("${jobs-server-admin-api.server.url:http://localhost:8059}")
  private String jobsServerAdminApiServerUrl;

  public JSONObject create(TaskRecordDetailModel model) {

    String url = jobsServerAdminApiServerUrl + "/api/v1/biz/taskRecordDetail";
    Map<String, Object> headers = new HashMap<String, Object>();
    Map<String, Object> paramters = new HashMap<String, Object>();
    // Headers and query parameters are empty maps, and the whole model travels as the JSON body.
    String entity = JSONObject.toJSONString(model);
    return RestUtil.post(url, headers, paramters, entity);
  }

}
