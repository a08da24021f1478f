/*
 * Wraps the admin API's task endpoints: it registers a task by POSTing its model, switches a task
 * on or off with a PUT, and triggers a run with a GET. Each call builds its URL from the
 * configured base and passes empty header and parameter maps. Each returns whatever JSON RestUtil
 * yields.
 */
package com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.client;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.model.TaskModel;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.service.TaskService;
import com.mirario.insititute.jobs.server.util.RestUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TaskRemoteClient implements TaskService {

  @Value("${jobs-server-admin-api.server.url:http://localhost:8059}")
  private String jobsServerAdminApiServerUrl;

  public JSONObject registered(TaskModel model) {

    String url = jobsServerAdminApiServerUrl + "/api/v1/biz/task";
    Map<String, Object> headers = new HashMap<String, Object>();
    Map<String, Object> paramters = new HashMap<String, Object>();
    String entity = JSONObject.toJSONString(model);
    return RestUtil.post(url, headers, paramters, entity);
  }

  /**
   * The body is the bare text "true" or "false", not a JSON object; a null enable throws
   * NullPointerException at booleanValue before any request is sent.
   */
  public JSONObject editEnable(String id, Boolean enable) {

    String url = jobsServerAdminApiServerUrl + "/api/v1/biz/task/enable/" + id;
    Map<String, Object> headers = new HashMap<String, Object>();
    Map<String, Object> paramters = new HashMap<String, Object>();
    String entity = String.valueOf(enable.booleanValue());
    return RestUtil.put(url, headers, paramters, entity);
  }
  
  /**
   * Triggering uses a GET with no body, and the id in the path is the only input.
   */
  public JSONObject execute(String id) {
    
    String url = jobsServerAdminApiServerUrl + "/api/v1/biz/task/execute/" + id;
    Map<String, Object> headers = new HashMap<String, Object>();
    Map<String, Object> paramters = new HashMap<String, Object>();
    return RestUtil.get(url, headers, paramters);
  }

}
