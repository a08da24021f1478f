/*
 * Builds NonAcademic records from JSON objects through two factory methods. As written, both read
 * the same keys and set the same fields, so they return equal results for the same input. Each
 * copies upper-case string keys into a new instance through Lombok setters and joins two keys into
 * xm.
 */
package com.mirario.insititute.jobs.nwpu.esb.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The generated toString includes hzhm, sjhm and dzyx along with every other field.
 */
@ToString

public class NonAcademic implements Serializable {

	private static final long serialVersionUID = -6182665403853578830L;
	/** 学号 */
	@Getter@Setter private String xh;
	/** 姓名 */
	@Getter@Setter private String xm;
	/** 国籍 */
	@Getter@Setter private String gj;
	/** 性别 */
	@Getter@Setter private String xb;
	/** 证件号码 */
	@Getter@Setter private String hzhm;
	/** 手机号码 */
	@Getter@Setter private String sjhm;
	/** 电子信箱 */
	@Getter@Setter private String dzyx;
	/** 学生类别 */
	@Getter@Setter private String xslb;
	/** 专业代码 */
	@Getter@Setter private String zydm;
	/** 院系代码 */
	@Getter@Setter private String yxdm;
	/** 学籍状态 */
	@Getter@Setter private String xjzt;
	/** 生存标记 */
	@Getter@Setter private String scbj;
		
	/**
	 * JSON Object转换
	 */
	public static NonAcademic ConvertFromJSONObject(JSONObject jsonObject) {
		
		NonAcademic o = new NonAcademic();
		
		// Neither factory checks that XH is present, so a record with a null xh can be returned.
		o.setXh(jsonObject.getString("XH"));
		// xm is HZM, then a space, then HZX; Java string concatenation writes a missing key as the
		// text null, so {"HZM":"A"} gives "A null" and an empty object gives "null null", never a
		// null field.
		o.setXm(jsonObject.getString("HZM") + " " + jsonObject.getString("HZX"));
		o.setXslb(jsonObject.getString("XSLB"));
		o.setYxdm(jsonObject.getString("YXDM"));
		o.setZydm(jsonObject.getString("ZYDM"));
		o.setXjzt(jsonObject.getString("XJZT"));
		o.setHzhm(jsonObject.getString("HZHM"));
		o.setXb(jsonObject.getString("XB"));
		o.setGj(jsonObject.getString("GJ"));
		o.setSjhm(jsonObject.getString("SJHM"));
		o.setDzyx(jsonObject.getString("DZYX"));
		o.setScbj(jsonObject.getString("SCBJ"));
		
		return o;
	}
	
	/**
	 * P_OA接口JSON Object转换
	 */
	public static NonAcademic ConvertFromPOAJSONObject(JSONObject jsonObject) {
		
		NonAcademic o = new NonAcademic();
		
		o.setXh(jsonObject.getString("XH"));
		// Same join as ConvertFromJSONObject: a missing HZM or HZX shows up as the text null
		// inside xm, not as a null xm.
		o.setXm(jsonObject.getString("HZM") + " " + jsonObject.getString("HZX"));
		o.setXslb(jsonObject.getString("XSLB"));
		o.setYxdm(jsonObject.getString("YXDM"));
		o.setZydm(jsonObject.getString("ZYDM"));
		o.setXjzt(jsonObject.getString("XJZT"));
		o.setHzhm(jsonObject.getString("HZHM"));
		o.setXb(jsonObject.getString("XB"));
		o.setGj(jsonObject.getString("GJ"));
		o.setSjhm(jsonObject.getString("SJHM"));
		o.setDzyx(jsonObject.getString("DZYX"));
		o.setScbj(jsonObject.getString("SCBJ"));
		
		return o;
	}	
}
