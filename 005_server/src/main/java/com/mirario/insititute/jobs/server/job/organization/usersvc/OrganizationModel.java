/*
 * Serializable value object for a department in a code-based form: the parent and the type are
 * referenced by parentOrganizationCode and typeCode rather than by IDs. It holds no logic beyond
 * field accessors and a toString. Unset fields keep Java defaults: null strings, state 0 and false
 * flags.
 */
package com.mirario.insititute.jobs.server.job.organization.usersvc;

import java.io.Serializable;

public class OrganizationModel implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable as long as the
	 * fields stay compatible; changing it breaks reading them.
	 */
	private static final long serialVersionUID = -6438026213911489506L;
	
	/** 部门编号 */
    private String code;
    /** 机构名称 */
    private String name;
    /** 部门类型编码 */
    private String typeCode;
    /** 所属父部门编号*/
    private String parentOrganizationCode;
    /** 状态 */
    private int state;
    /** 是否启用 */
    private boolean enable;
    /** 部门描述 */
    private String description;
    /** 是否数据中心*/
    private boolean isDataCenter;
    /** 原始部门编码 */
    private String originCode;
    
	public String getCode() {
		return code;
	}
	public String getName() {
		return name;
	}
	public String getTypeCode() {
		return typeCode;
	}
	public String getParentOrganizationCode() {
		return parentOrganizationCode;
	}
	/**
	 * An int, so an unset state reads as 0 rather than null.
	 */
	public int getState() {
		return state;
	}
	public boolean isEnable() {
		return enable;
	}
	public String getDescription() {
		return description;
	}
	/**
	 * The boolean field isDataCenter is exposed as isDataCenter() with the setter setDataCenter.
	 */
	public boolean isDataCenter() {
		return isDataCenter;
	}
	public String getOriginCode() {
		return originCode;
	}
	public void setCode(final String code) {
		this.code = code;
	}
	public void setName(final String name) {
		this.name = name;
	}
	public void setTypeCode(final String typeCode) {
		this.typeCode = typeCode;
	}
	public void setParentOrganizationCode(final String parentOrganizationCode) {
		this.parentOrganizationCode = parentOrganizationCode;
	}
	public void setState(final int state) {
		this.state = state;
	}
	public void setEnable(final boolean enable) {
		this.enable = enable;
	}
	public void setDescription(final String description) {
		this.description = description;
	}
	public void setDataCenter(final boolean isDataCenter) {
		this.isDataCenter = isDataCenter;
	}
	public void setOriginCode(final String originCode) {
		this.originCode = originCode;
	}
	/**
	 * Lists every field through its getter, in declaration order.
	 */
	@Override
	public String toString() {
		return "OrganizationModel(code=" + this.getCode() + ", name=" + this.getName() + ", typeCode=" + this.getTypeCode()
				+ ", parentOrganizationCode=" + this.getParentOrganizationCode() + ", state=" + this.getState()
				+ ", enable=" + this.isEnable() + ", description=" + this.getDescription() + ", isDataCenter="
				+ this.isDataCenter() + ", originCode=" + this.getOriginCode() + ")";
	}
    
}
