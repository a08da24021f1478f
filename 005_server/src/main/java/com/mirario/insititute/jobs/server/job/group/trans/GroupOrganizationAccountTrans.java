/*
 * Holds one change record for a link between a group, an organization and an account: the change
 * state and time, the processing status, result and time, and the link's id, deleted flag and
 * codes. convertFromJSONObject builds an instance from a JSONObject whose keys are upper-case
 * column-style names. Every other field is read and written through plain accessors with no
 * checks.
 */
package com.mirario.insititute.jobs.server.job.group.trans;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Date;

public class GroupOrganizationAccountTrans implements Serializable {
    private static final long serialVersionUID = 1565525685079301287L;

    /**
     * 变更事务状态
     */
    private String transStatus;

    /**
     * 变更时间
     */
    private Date transTime;

    /**
     * 处理状态
     */
    private String procStatus;

    /**
     * 处理结果
     */
    private String procResult;

    /**
     * 处理时间
     */
    private Date procTime;

    private String id;
    private Boolean deleted;

    private String groupCode;
    private String organizationCode;
    private String accountName;

    /**
     * Copies eight of the ten fields, each from a fixed upper-case key. procResult and procTime
     * are never read here, so they stay null until their setters run. A null jsonObject throws a
     * NullPointerException on the first getString call.
     */
    public static GroupOrganizationAccountTrans convertFromJSONObject(JSONObject jsonObject) {
        GroupOrganizationAccountTrans o = new GroupOrganizationAccountTrans();
        o.setTransStatus(jsonObject.getString("TRANS_STATUS"));
        // getDate turns the TRANS_TIME value into a Date, so the value must be one that fastjson
        // can convert.
        o.setTransTime(jsonObject.getDate("TRANS_TIME"));
        o.setProcStatus(jsonObject.getString("PROC_STATUS"));

        o.setId(jsonObject.getString("ID"));
        // The Boolean wrapper lets a DELETED value that is absent stay null instead of becoming
        // false, so callers must allow for null.
        o.setDeleted(jsonObject.getBoolean("DELETED"));

        o.setGroupCode(jsonObject.getString("GROUP_CODE"));
        o.setOrganizationCode(jsonObject.getString("ORGANIZATION_CODE"));
        o.setAccountName(jsonObject.getString("ACCOUNT_NAME"));
        return o;
    }

    public String getTransStatus() {
        return transStatus;
    }

    public Date getTransTime() {
        return transTime;
    }

    public String getProcStatus() {
        return procStatus;
    }

    public String getProcResult() {
        return procResult;
    }

    public Date getProcTime() {
        return procTime;
    }

    public String getId() {
        return id;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public String getOrganizationCode() {
        return organizationCode;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setTransStatus(final String transStatus) {
        this.transStatus = transStatus;
    }

    public void setTransTime(final Date transTime) {
        this.transTime = transTime;
    }

    public void setProcStatus(final String procStatus) {
        this.procStatus = procStatus;
    }

    public void setProcResult(final String procResult) {
        this.procResult = procResult;
    }

    public void setProcTime(final Date procTime) {
        this.procTime = procTime;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setDeleted(final Boolean deleted) {
        this.deleted = deleted;
    }

    public void setGroupCode(final String groupCode) {
        this.groupCode = groupCode;
    }

    public void setOrganizationCode(final String organizationCode) {
        this.organizationCode = organizationCode;
    }

    public void setAccountName(final String accountName) {
        this.accountName = accountName;
    }

    /**
     * Prints every field in declaration order and masks none of them.
     */
    public String toString() {
        return "GroupOrganizationAccountTrans(transStatus=" + this.getTransStatus() + ", transTime=" + this.getTransTime() + ", procStatus=" + this.getProcStatus() + ", procResult=" + this.getProcResult() + ", procTime=" + this.getProcTime() + ", id=" + this.getId() + ", deleted=" + this.getDeleted() + ", groupCode=" + this.getGroupCode() + ", organizationCode=" + this.getOrganizationCode() + ", accountName=" + this.getAccountName() + ")";
    }
}
