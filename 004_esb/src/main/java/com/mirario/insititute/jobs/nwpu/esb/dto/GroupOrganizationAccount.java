/*
 * Carries six string fields read from a JSON object: convertFromJSONObject copies the upper-case
 * keys ID, SCBJ, JSLX, DWH, DWMC and JZGGH into a new instance, one setter each.
 */
package com.mirario.insititute.jobs.nwpu.esb.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString

public class GroupOrganizationAccount implements Serializable {

	private static final long serialVersionUID = -2787076536730614707L;
	/** 主键 */
	@Getter@Setter private String id;
	/** 生存标记 */
	@Getter@Setter private String scbj;
	/** 教师类型 */
	@Getter@Setter private String jslx;
	/** 单位号 */
	@Getter@Setter private String dwh;
	/** 单位名称 */
	@Getter@Setter private String dwmc;
	/** 教职工工号 */
	@Getter@Setter private String jzggh;
	
	/**
	 * JSON Object转换
	 * @return GroupOrganizationAccount实体
	 */
	public static GroupOrganizationAccount convertFromJSONObject(JSONObject jsonObject) {
		
		GroupOrganizationAccount goa = new GroupOrganizationAccount();
		
		// fastjson's getString leaves a field null when its key is absent, and a null jsonObject
		// fails here with NullPointerException.
		goa.setId(jsonObject.getString("ID"));
		goa.setScbj(jsonObject.getString("SCBJ"));
		goa.setJslx(jsonObject.getString("JSLX"));
		goa.setDwh(jsonObject.getString("DWH"));
		goa.setDwmc(jsonObject.getString("DWMC"));
		goa.setJzggh(jsonObject.getString("JZGGH"));
		
		return goa;
	}
}
