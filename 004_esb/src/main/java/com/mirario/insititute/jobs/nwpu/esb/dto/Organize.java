/*
 * Builds Organize records from JSON objects sent by two sources, with one factory method for each.
 * Each copies upper-case string keys into a fresh instance through Lombok setters. The two fill
 * different fields: convertFromJSONObject sets dwjc, dwywmc, dwdz, dwlbm and jlny but never ydwdm,
 * ydwmc or ysjdw. The P_OA method sets those three and leaves the first five null.
 */
package com.mirario.insititute.jobs.nwpu.esb.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString

public class Organize implements Serializable {

	private static final long serialVersionUID = -1405329967187754972L;
	/** 隶属单位号 */
	@Getter@Setter private String lsdwh;
	/** 单位号 */
	@Getter@Setter private String dwh;
	/** 单位名称 */
	@Getter@Setter private String dwmc;
	/** 单位简称 */
	@Getter@Setter @Deprecated private String dwjc;
	/** 单位英文名称 */
	@Getter@Setter @Deprecated private String dwywmc;
	/** 单位地址 */
	@Getter@Setter @Deprecated private String dwdz;
	/** 单位类别码 */
	@Getter@Setter private String dwlbm;
	/** 单位部别码 */
	@Getter@Setter @Deprecated private String dwbbm;
	/** 单位有效标识 */
	@Getter@Setter private String dwyxbs;
	/** 失效日期 */
	@Getter@Setter private String sxrq;
	/** 是否实体 */
	@Getter@Setter private String sfst;
	/** 简历内容 */
	@Getter@Setter @Deprecated private String jlny;
	/** 单位层级 */
	@Getter@Setter private String dwcj;
	/** 生存标记 */
	@Getter@Setter private String scbj;
	/** 员工单位代码 */
	@Getter@Setter private String ydwdm;
	/** 员工单位名称 */
	@Getter@Setter private String ydwmc;
	/** 隶属单位 */
	@Getter@Setter private String ysjdw;
	/**
	 * JSON Object转换
	 */
	public static Organize convertFromJSONObject(JSONObject jsonObject) {
		
		Organize o = new Organize();
		
		o.setLsdwh(jsonObject.getString("LSDWH"));
		o.setDwh(jsonObject.getString("DWH"));
		o.setDwmc(jsonObject.getString("DWMC"));
		o.setDwjc(jsonObject.getString("DWJC"));
		o.setDwywmc(jsonObject.getString("DWYWMC"));
		o.setDwdz(jsonObject.getString("DWDZ"));
		o.setDwlbm(jsonObject.getString("DWLBM"));
		o.setDwbbm(jsonObject.getString("DWBBM"));
		o.setDwyxbs(jsonObject.getString("DWYXBS"));
		// sxrq keeps the raw string from the source; nothing here parses it as a date, so its
		// format is whatever upstream sends.
		o.setSxrq(jsonObject.getString("SXRQ"));
		o.setSfst(jsonObject.getString("SFST"));
		o.setJlny(jsonObject.getString("JLNY"));
		o.setDwcj(jsonObject.getString("DWCJ"));
		o.setScbj(jsonObject.getString("SCBJ"));
		
		return o;
	}
	
	/**
	 * P_OA接口JSON Object转换
	 */
	public static Organize convertFromPOAJSONObject(JSONObject jsonObject) {
		
		Organize o = new Organize();
		
		o.setLsdwh(jsonObject.getString("LSDWH"));
		o.setDwh(jsonObject.getString("DWH"));
		o.setDwmc(jsonObject.getString("DWMC"));
		// DWLBM is not read from the P_OA payload, so getDwlbm returns null for records built
		// here.
		o.setDwbbm(jsonObject.getString("DWBBM"));
		o.setDwyxbs(jsonObject.getString("DWYXBS"));
		o.setSxrq(jsonObject.getString("SXRQ"));
		o.setSfst(jsonObject.getString("SFST"));
		o.setDwcj(jsonObject.getString("DWCJ"));
		o.setScbj(jsonObject.getString("SCBJ"));
		// YSJDW, YDWDM and YDWMC are read only in this mapping; they map to ysjdw, ydwdm and
		// ydwmc, which stay null on records from convertFromJSONObject.
		o.setYsjdw(jsonObject.getString("YSJDW"));
		o.setYdwdm(jsonObject.getString("YDWDM"));
		o.setYdwmc(jsonObject.getString("YDWMC"));
		
		return o;
	}	
}
