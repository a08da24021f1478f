/*
 * Holds one department record as delivered by a data exchange, together with the exchange and
 * processing status that travel with it. convertFromJSONObject is the only builder shown. It reads
 * a JSON object keyed by upper-case column names into a fresh instance. The remaining members are
 * plain accessors and a toString that lists every field through its getter.
 */
package com.mirario.insititute.jobs.server.job.organization.trans;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Date;

public class OrganizationTrans implements Serializable {

	/**
	 * A fixed serialVersionUID keeps instances serialized earlier readable after recompiling, as
	 * long as the field layout stays compatible; changing it makes those stored instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 3427508088919178781L;
	
	private String transStatus; // 数据交换状态
	private java.util.Date transTime; // 交换平台收到数据的时间 
	private String procStatus; // 消息被消费处理状态
	/**
	 * procResult and procTime are not read by convertFromJSONObject, so they stay null until a
	 * caller sets them.
	 */
	private String procResult; // 消息被消费处理时返回的提示信息，比如处理失败的原因等
	private java.util.Date procTime; // 消息被消费处理的时间
	
	private String id; // 部门主键标识
	/**
	 * Filled with getBooleanValue, so a missing DELETED key reads as false, that is not deleted.
	 */
	private boolean deleted; // 逻辑删除，true删除，false未删除
	/**
	 * 父级部门ID
	 */
	private String parentOrganizationId;
	
	/**
	 * 部门编码
	 */
	private String code;
	
	/**
	 * 部门名称
	 */
	private String name; // 部门名称
	/**
	 * 描述
	 */
	private String description; // 部门描述
		
	private String typeId; // 部门类型ID
	/**
	 * 状态
	 */
	private int state; // 部门状态
	
	/**
	 * 是否启用
	 */
	private boolean enable; // 是否启用
	/**
	 * 是否数据中心
	 */
	private boolean isDataCenter; // 是否数据中心
	private String originCode; // 原始部门编码
	
	/**
	 * Requires a non-null jsonObject, since the first get call would otherwise fail. Missing
	 * string keys become null, while missing boolean keys become false and a missing STATE becomes
	 * 0. An absent column therefore cannot be told apart from an explicit false or 0. For example,
	 * {"ID":"a1","ENABLE":true} yields id "a1", enable true, deleted false, state 0 and a null
	 * code.
	 */
	public static OrganizationTrans convertFromJSONObject(JSONObject jsonObject) {
		OrganizationTrans o = new OrganizationTrans();
		
		o.setTransStatus(jsonObject.getString("TRANS_STATUS"));
		// getDate converts the TRANS_TIME value with fastjson's own date casting, so the value
		// must be in a form fastjson can turn into a Date.
		o.setTransTime(jsonObject.getDate("TRANS_TIME" ));
		o.setProcStatus(jsonObject.getString("PROC_STATUS"));
		
		o.setId(jsonObject.getString("ID"));
		o.setDeleted(jsonObject.getBooleanValue("DELETED"));
		o.setParentOrganizationId(jsonObject.getString("PARENT_ORGANIZATION_ID"));
		o.setCode(jsonObject.getString("CODE"));
		o.setName(jsonObject.getString("NAME"));
		o.setDescription(jsonObject.getString("DESCRIPTION"));
		o.setTypeId(jsonObject.getString("TYPE_ID"));
		o.setState(jsonObject.getIntValue("STATE"));
		o.setEnable(jsonObject.getBooleanValue("ENABLE"));
		// IS_DATA_CENTER is stored through setDataCenter; there is no setIsDataCenter.
		o.setDataCenter(jsonObject.getBooleanValue("IS_DATA_CENTER"));
		o.setOriginCode(jsonObject.getString("ORIGIN_CODE"));
		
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

	public boolean isDeleted() {
		return deleted;
	}

	public String getParentOrganizationId() {
		return parentOrganizationId;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getTypeId() {
		return typeId;
	}

	public int getState() {
		return state;
	}

	public boolean isEnable() {
		return enable;
	}

	public boolean isDataCenter() {
		return isDataCenter;
	}

	public String getOriginCode() {
		return originCode;
	}

	public void setTransStatus(final String transStatus) {
		this.transStatus = transStatus;
	}

	public void setTransTime(final java.util.Date transTime) {
		this.transTime = transTime;
	}

	public void setProcStatus(final String procStatus) {
		this.procStatus = procStatus;
	}

	public void setProcResult(final String procResult) {
		this.procResult = procResult;
	}

	public void setProcTime(final java.util.Date procTime) {
		this.procTime = procTime;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setDeleted(final boolean deleted) {
		this.deleted = deleted;
	}

	public void setParentOrganizationId(final String parentOrganizationId) {
		this.parentOrganizationId = parentOrganizationId;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setTypeId(final String typeId) {
		this.typeId = typeId;
	}

	public void setState(final int state) {
		this.state = state;
	}

	public void setEnable(final boolean enable) {
		this.enable = enable;
	}

	public void setDataCenter(final boolean isDataCenter) {
		this.isDataCenter = isDataCenter;
	}

	public void setOriginCode(final String originCode) {
		this.originCode = originCode;
	}

	@Override
	public String toString() {
		// Built from the getters, so the fields convertFromJSONObject leaves unset print as null.
		return "OrganizationTrans(transStatus=" + this.getTransStatus() + ", transTime=" + this.getTransTime()
				+ ", procStatus=" + this.getProcStatus() + ", procResult=" + this.getProcResult() + ", procTime="
				+ this.getProcTime() + ", id=" + this.getId() + ", deleted=" + this.isDeleted()
				+ ", parentOrganizationId=" + this.getParentOrganizationId() + ", code=" + this.getCode() + ", name="
				+ this.getName() + ", description=" + this.getDescription() + ", typeId=" + this.getTypeId()
				+ ", state=" + this.getState() + ", enable=" + this.isEnable() + ", isDataCenter=" + this.isDataCenter()
				+ ", originCode=" + this.getOriginCode() + ")";
	}
	
}
