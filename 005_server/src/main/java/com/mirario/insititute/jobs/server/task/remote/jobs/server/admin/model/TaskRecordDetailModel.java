/*
 * Describes one detail line of a task execution record, posted by TaskRecordDetailRemoteClient.
 * Two factories set the type: bizDetail records the outcome for one piece of business data, and
 * execDetail records a step of the run itself. Both share batchNo, content, contentDetail and
 * processTime, while the bizData fields carry values only for business entries.
 */
package com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.model;

import java.io.Serializable;
import java.util.Date;

public class TaskRecordDetailModel implements Serializable {

  private static final long serialVersionUID = -7021732318349386123L;

  private String batchNo;

  private String content;

  private String contentDetail;

  /**
   * type holds "BIZ_DATA" or "TASK_EXEC" when built through the factories, but the constructor and
   * the setter accept any text.
   */
  private String type;

  private Date processTime;

  private String processResult;

  private String bizDataType;

  private String bizDataPk;

  private String bizDataProcess;

  /**
   * The caller supplies processResult and the three bizData fields, while type is fixed to
   * "BIZ_DATA".
   */
  public static TaskRecordDetailModel bizDetail(String batchNo, String content, String contentDetail, Date processTime, String processResult, String bizDataType, String bizDataPk, String bizDataProcess) {
    return new TaskRecordDetailModel(batchNo, content, contentDetail, "BIZ_DATA", processTime, processResult, bizDataType, bizDataPk, bizDataProcess);
  }

  /**
   * processResult is fixed to "1" and the bizData fields to null, so execDetail(b, c, d, t) yields
   * type "TASK_EXEC", processResult "1" and bizDataType null.
   */
  public static TaskRecordDetailModel execDetail(String batchNo, String content, String contentDetail, Date processTime) {
    return new TaskRecordDetailModel(batchNo, content, contentDetail, "TASK_EXEC", processTime, "1", null, null, null);
  }

  /**
   * type is the fourth argument, between contentDetail and processTime; the factories fill it, so
   * their callers cannot misplace it.
   */
  public TaskRecordDetailModel(
      final String batchNo,
      final String content,
      final String contentDetail,
      final String type,
      final Date processTime,
      final String processResult,
      final String bizDataType,
      final String bizDataPk,
      final String bizDataProcess) {
    super();
    this.batchNo = batchNo;
    this.content = content;
    this.contentDetail = contentDetail;
    this.type = type;
    this.processTime = processTime;
    this.processResult = processResult;
    this.bizDataType = bizDataType;
    this.bizDataPk = bizDataPk;
    this.bizDataProcess = bizDataProcess;
  }

  public String getBatchNo() {
    return batchNo;
  }

  public void setBatchNo(final String batchNo) {
    this.batchNo = batchNo;
  }

  public String getContent() {
    return content;
  }

  public void setContent(final String content) {
    this.content = content;
  }

  public String getContentDetail() {
    return contentDetail;
  }

  public void setContentDetail(final String contentDetail) {
    this.contentDetail = contentDetail;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public void setProcessTime(final Date processTime) {
    this.processTime = processTime;
  }

  public Date getProcessTime() {
    return processTime;
  }

  public String getProcessResult() {
    return processResult;
  }

  public void setProcessResult(final String processResult) {
    this.processResult = processResult;
  }

  public String getBizDataType() {
    return bizDataType;
  }

  public void setBizDataType(final String bizDataType) {
    this.bizDataType = bizDataType;
  }

  public String getBizDataPk() {
    return bizDataPk;
  }

  public void setBizDataPk(final String bizDataPk) {
    this.bizDataPk = bizDataPk;
  }

  public String getBizDataProcess() {
    return bizDataProcess;
  }

  public void setBizDataProcess(final String bizDataProcess) {
    this.bizDataProcess = bizDataProcess;
  }

}
