/*
 * Updates an existing task record on the admin API with a PUT whose path carries the record id and
 * whose body is the model as fastjson JSON.
 */
package com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.client;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.model.TaskRecordModel;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.service.TaskRecordService;
import com.mirario.insititute.jobs.server.util.RestUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TaskRecordRemoteClient implements TaskRecordService {

  @Value("${jobs-server-admin-api.server.url:http://localhost:8059}")
  private String jobsServerAdminApiServerUrl;
  
  public JSONObject update(String taskRecordId, TaskRecordModel model) {
    
    // taskRecordId is appended as-is, so a null id produces a path ending in "null".
    String url = jobsServerAdminApiServerUrl + "/api/v1/biz/taskRecord/" + taskRecordId;
    Map<String, Object> headers = new HashMap<String, Object>();
    Map<String, Object> paramters = new HashMap<String, Object>();
    // Model fields left null, as in TaskRecordModel.complete, are omitted from the body by
    // fastjson's default serialization.
    String entity = JSONObject.toJSONString(model);
    return RestUtil.put(url, headers, paramters, entity);
  }
  
}
