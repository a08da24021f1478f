/*
 * Holds a progress snapshot of one task run, which TaskRecordRemoteClient sends as a PUT body.
 * Three factories fill different subsets: start sets progress and counts with the insert, update
 * and delete counts at zero; process sets every counter; complete sets only taskId, batchNo and
 * dealStatus. Nothing here enforces an order between them, and any field may still be changed
 * through its setter.
 */
package com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.model;

import java.io.Serializable;

public class TaskRecordModel implements Serializable {
  
  private static final long serialVersionUID = -4821295703013843247L;

  private String taskId;
  
  private String batchNo;
  
  private String dealStatus;
  
  /**
   * No range is checked here; any Integer, including null, is stored as given.
   */
  private Integer progress;
  
  private Integer totalCount;
  
  private Integer currentCount;
  
  private Integer failureCount;
  
  private Integer insertCount;
  
  private Integer updateCount;
  
  private Integer deleteCount;
  
  /**
   * The insert, update and delete counts are fixed to 0 rather than null, so they appear in the
   * JSON; for example, start("t1","b1",s,0,100,0,0) sends totalCount 100 and all three change
   * counts as 0.
   */
  public static TaskRecordModel start(String taskId, String batchNo, String dealStatus, Integer progress, Integer totalCount, Integer currentCount, Integer failureCount) {
    return new TaskRecordModel(taskId, batchNo, dealStatus, progress, totalCount, currentCount, failureCount, 0, 0, 0);
  }
  
  public static TaskRecordModel process(String taskId, String batchNo, String dealStatus, Integer progress, Integer totalCount, Integer currentCount, Integer failureCount, Integer insertCount, Integer updateCount, Integer deleteCount) {
    return new TaskRecordModel(taskId, batchNo, dealStatus, progress, totalCount, currentCount, failureCount, insertCount, updateCount, deleteCount);
  }
  
  /**
   * Built through the no-arg constructor, so every counter stays null and fastjson leaves it out;
   * the update then carries only taskId, batchNo and dealStatus.
   */
  public static TaskRecordModel complete(String taskId, String batchNo, String dealStatus) {
    TaskRecordModel model = new TaskRecordModel();
    model.setTaskId(taskId);
    model.setBatchNo(batchNo);
    model.setDealStatus(dealStatus);
    return model;
  }
  
  /**
   * The ten arguments are positional and seven are Integers, so each call must keep the order
   * progress, totalCount, currentCount, failureCount, insertCount, updateCount, deleteCount after
   * the three Strings.
   */
  public TaskRecordModel(final String taskId, final String batchNo, final String dealStatus, final Integer progress, final Integer totalCount, final Integer currentCount, final Integer failureCount, final Integer insertCount, final Integer updateCount, final Integer deleteCount) {
    super();
    this.taskId = taskId;
    this.batchNo = batchNo;
    this.dealStatus = dealStatus;
    this.progress = progress;
    this.totalCount = totalCount;
    this.currentCount = currentCount;
    this.failureCount = failureCount;
    this.insertCount = insertCount;
    this.updateCount = updateCount;
    this.deleteCount = deleteCount;
  }
  
  /**
   * complete needs this empty constructor because it fills its three fields through setters.
   */
  public TaskRecordModel() {
    
  }

  public String getTaskId() {
    return taskId;
  }
  public void setTaskId(final String taskId) {
    this.taskId = taskId;
  }

  public String getBatchNo() {
    return batchNo;
  }
  public void setBatchNo(final String batchNo) {
    this.batchNo = batchNo;
  }

  public String getDealStatus() {
    return dealStatus;
  }
  public void setDealStatus(final String dealStatus) {
    this.dealStatus = dealStatus;
  }

  public Integer getProgress() {
    return progress;
  }
  public void setProgress(final Integer progress) {
    this.progress = progress;
  }

  public Integer getTotalCount() {
    return totalCount;
  }
  public void setTotalCount(final Integer totalCount) {
    this.totalCount = totalCount;
  }

  public Integer getCurrentCount() {
    return currentCount;
  }
  public void setCurrentCount(final Integer currentCount) {
    this.currentCount = currentCount;
  }

  public Integer getFailureCount() {
    return failureCount;
  }
  public void setFailureCount(final Integer failureCount) {
    this.failureCount = failureCount;
  }
  
  public Integer getInsertCount() {
    return insertCount;
  }
  public void setInsertCount(final Integer insertCount) {
    this.insertCount = insertCount;
  }

  public Integer getUpdateCount() {
    return updateCount;
  }
  public void setUpdateCount(final Integer updateCount) {
    this.updateCount = updateCount;
  }
  
  public Integer getDeleteCount() {
    return deleteCount;
  }
  
  public void setDeleteCount(final Integer deleteCount) {
    this.deleteCount = deleteCount;
  }
  
}
