/*
 * Carries the fields of a task definition that TaskRemoteClient serializes to JSON when
 * registering a task. Two factories decide whether an id is present: createTask leaves it null for
 * a new task, and updateTask carries an existing one. Both go through the single all-field
 * constructor, and setters allow later changes to any field.
 */
package com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.model;

import java.io.Serializable;

public class TaskModel implements Serializable {

  private static final long serialVersionUID = 3510181593990878532L;

  private String id;
  
  private String name;
  
  private String memo;
  
  private String refreshFrequency;
  
  private String content;
  
  /**
   * The initializer to true never survives, because the only constructor assigns enable from its
   * argument; passing null leaves it null.
   */
  private Boolean enable = true;
  
  private String bizType;
  
  private String bizName;
  
  private String bizId;
  
  /**
   * id is passed as null, so under fastjson defaults the serialized JSON for a new task has no id
   * field.
   */
  public static TaskModel createTask(String name, String memo, String refreshFrequency, String content, Boolean enable, String bizType, String bizName, String bizId) {
    return new TaskModel(null, name, memo, refreshFrequency, content, enable, bizType, bizName, bizId);
  }
  
  public static TaskModel updateTask(String id, String name, String memo, String refreshFrequency, String content, Boolean enable, String bizType, String bizName, String bizId) {
    return new TaskModel(id, name, memo, refreshFrequency, content, enable, bizType, bizName, bizId);
  }
  
  /**
   * The arguments are positional and mostly Strings, so swapping two of them, such as bizType and
   * bizName, still compiles.
   */
  public TaskModel(final String id, final String name, final String memo, final String refreshFrequency, final String content, final Boolean enable, final String bizType, final String bizName, final String bizId) {
    super();
    this.id = id;
    this.name = name;
    this.memo = memo;
    this.refreshFrequency = refreshFrequency;
    this.content = content;
    this.enable = enable;
    this.bizType = bizType;
    this.bizName = bizName;
    this.bizId = bizId;
  }

  public void setId(final String id) {
    this.id = id;
  }
  public String getId() {
    return id;
  }

  public void setName(final String name) {
    this.name = name;
  }
  public String getName() {
    return name;
  }

  public void setMemo(final String memo) {
    this.memo = memo;
  }
  public String getMemo() {
    return memo;
  }

  public String getRefreshFrequency() {
    return refreshFrequency;
  }
  public void setRefreshFrequency(final String refreshFrequency) {
    this.refreshFrequency = refreshFrequency;
  }

  public String getContent() {
    return content;
  }
  public void setContent(final String content) {
    this.content = content;
  }

  public Boolean getEnable() {
    return enable;
  }
  public void setEnable(final Boolean enable) {
    this.enable = enable;
  }

  public void setBizType(final String bizType) {
    this.bizType = bizType;
  }
  public String getBizType() {
    return bizType;
  }

  public void setBizName(final String bizName) {
    this.bizName = bizName;
  }
  public String getBizName() {
    return bizName;
  }

  public String getBizId() {
    return bizId;
  }
  public void setBizId(final String bizId) {
    this.bizId = bizId;
  }
  
}
