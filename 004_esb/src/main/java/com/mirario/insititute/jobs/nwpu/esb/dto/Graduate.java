/*
 * Builds Graduate records from JSON objects sent by two upstream interfaces, with one factory
 * method for each. Each factory starts from an empty instance and copies named string keys into it
 * through the Lombok setters, so any key the source leaves out stays null. Nothing is validated or
 * trimmed. The two mappings differ only in which source keys they read and which fields they fill.
 */
package com.mirario.insititute.jobs.nwpu.esb.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's generated toString prints every field, including the deprecated ones and the zjhm, sjhm
 * and email values.
 */
@ToString

public class Graduate implements Serializable {

	/**
	 * A fixed serial version lets Java-serialized instances stay readable after compatible field
	 * changes; change it only when old serialized data must be rejected.
	 */
	private static final long serialVersionUID = 2161316855555195487L;
	/** 学号 */
	@Getter@Setter private String xh;
	/** 姓名 */
	@Getter@Setter private String xm;
	/** 学生类别代码 */
	@Getter@Setter @Deprecated private String xslbdm;
	/** 学生类别名称 */
	@Getter@Setter @Deprecated private String xslbmc;
	/** 院系所号 */
	@Getter@Setter private String yxsh;
	/** 专业代码 */
	@Getter@Setter @Deprecated private String zydm;
	/** 专业名称 */
	@Getter@Setter @Deprecated private String zymc;
	/** 班级编号 */
	@Getter@Setter @Deprecated private String bjbh;
	/** 班级名称 */
	@Getter@Setter @Deprecated private String bjmc;
	/** 年级 */
	@Getter@Setter @Deprecated private String nj;
	/** 状态 */
	@Getter@Setter @Deprecated private String status;
	/** 状态名称 */
	@Getter@Setter @Deprecated private String statusmc;
	/** 学籍状态 */
	@Getter@Setter private String xjzt;
	/** 证件号码 */
	@Getter@Setter private String zjhm;
	/** 性别代码 */
	@Getter@Setter private String xbdm;
	/** 性别名称 */
	@Getter@Setter private String xbmc;
	/** 民族代码 */
	@Getter@Setter private String mzdm;
	/** 民族名称 */
	@Getter@Setter private String mzmc;
	/** 政治面貌代码 */
	@Getter@Setter @Deprecated private String zzmmdm;
	/** 政治面貌名称 */
	@Getter@Setter @Deprecated private String zzmmmc;
	/** 手机号码 */
	@Getter@Setter private String sjhm;
	/** 电子信箱 */
	@Getter@Setter private String email;
	/** 生存标记 */
	@Getter@Setter private String scbj;
	
	/**
	 * JSON Object转换
	 * @return Graduate实体
	 */
	public static Graduate convertFromJSONObject(JSONObject jsonObject) {
		
		Graduate o = new Graduate();
		
		// fastjson's getString returns null for an absent or null key and the text form of any
		// other value, so any setter here may receive null; a null jsonObject throws
		// NullPointerException at this first lookup.
		o.setXh(jsonObject.getString("XH"));
		o.setXm(jsonObject.getString("XM"));
		o.setXslbdm(jsonObject.getString("XSLBDM"));
		o.setXslbmc(jsonObject.getString("XSLBMC"));
		o.setYxsh(jsonObject.getString("YXSH"));
		o.setZydm(jsonObject.getString("ZYDM"));
		o.setZymc(jsonObject.getString("ZYMC"));
		o.setBjbh(jsonObject.getString("BJBH"));
		o.setBjmc(jsonObject.getString("BJMC"));
		o.setNj(jsonObject.getString("NJ"));
		o.setStatus(jsonObject.getString("STATUS"));
		o.setStatusmc(jsonObject.getString("STATUSMC"));
		o.setXjzt(jsonObject.getString("XJZT"));
		o.setZjhm(jsonObject.getString("ZJHM"));
		o.setXbdm(jsonObject.getString("XBDM"));
		o.setXbmc(jsonObject.getString("XBMC"));
		o.setMzdm(jsonObject.getString("MZDM"));
		o.setMzmc(jsonObject.getString("MZMC"));
		o.setZzmmdm(jsonObject.getString("ZZMMDM"));
		o.setZzmmmc(jsonObject.getString("ZZMMMC"));
		o.setSjhm(jsonObject.getString("SJHM"));
		o.setEmail(jsonObject.getString("EMAIL"));
		o.setScbj(jsonObject.getString("SCBJ"));
		
		return o;
	}
	
	/**
	 * P_OA接口JSON Object转换
	 * @return Graduate实体
	 */
	public static Graduate convertFromPOAJSONObject(JSONObject jsonObject) {
		
		Graduate o = new Graduate();
		
		o.setXh(jsonObject.getString("XH"));
		o.setXm(jsonObject.getString("XM"));
		// The P_OA payload uses other key names for several fields: XSLBM, ZYM, SZBH, SZNJ, SFZJH,
		// XBM, MZM, ZZMMM and YDDH stand where convertFromJSONObject reads XSLBDM, ZYDM, BJBH, NJ,
		// ZJHM, XBDM, MZDM, ZZMMDM and SJHM.
		o.setXslbdm(jsonObject.getString("XSLBM"));
		o.setXslbmc(jsonObject.getString("XSLBMC"));
		o.setYxsh(jsonObject.getString("YXSH"));
		o.setZydm(jsonObject.getString("ZYM"));
		o.setZymc(jsonObject.getString("ZYMC"));
		o.setBjbh(jsonObject.getString("SZBH"));
		o.setBjmc(jsonObject.getString("BJMC"));
		o.setNj(jsonObject.getString("SZNJ"));
		// Unlike convertFromJSONObject, this method never sets status or statusmc, so they remain
		// null on P_OA records.
		o.setXjzt(jsonObject.getString("XJZT"));
		o.setZjhm(jsonObject.getString("SFZJH"));
		o.setXbdm(jsonObject.getString("XBM"));
		o.setXbmc(jsonObject.getString("XBMC"));
		o.setMzdm(jsonObject.getString("MZM"));
		o.setMzmc(jsonObject.getString("MZMC"));
		o.setZzmmdm(jsonObject.getString("ZZMMM"));
		o.setZzmmmc(jsonObject.getString("ZZMMMC"));
		o.setSjhm(jsonObject.getString("YDDH"));
		o.setEmail(jsonObject.getString("EMAIL"));
		o.setScbj(jsonObject.getString("SCBJ"));
		
		return o;
	}
}
