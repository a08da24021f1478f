/*
 * Holds one staff member's record as twenty string fields and builds it from a fastjson JSONObject
 * in one of two key layouts. convertFromJSONObject reads keys that match the field names in upper
 * case. convertFromPOAJSONObject fills the same fields, but reads several code fields and the ID
 * number from differently named keys. Each factory creates a new instance, fills every field
 * through its setter and returns it, so no state is shared between calls. The class is
 * Serializable, and toString prints all twenty fields in declaration order.
 */
package com.mirario.insititute.jobs.nwpu.esb.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 教职工基本信息查询服务(cn.edu.nwpu.ggsjgl.teacher.getlist)
 */
public class Teacher implements Serializable {
	/**
	 * The explicit id stops Java serialization from computing one from the class shape, so
	 * compatible edits to the class do not reject already serialized copies.
	 */
	private static final long serialVersionUID = -7830433407650609806L;

	private String gh;      // 工号
	private String xm;      // 姓名
	/**
	 * Read from the YXSH key in both layouts.
	 */
	private String yxsh;
	private String ksdwdm;  // 单位代码
	private String ksdwmc;  // 单位名称
	private String zglxdm;  // 职工类型代码
	private String zglxmc;  // 职工类型名称
	private String ryztdm;  // 人员状态代码
	private String ryztmc;  // 人员状态名称
	private String zjhm;    // 证件号码
	private String xbdm;    // 性别代码
	private String xbmc;    // 性别名称
	private String mzdm;    // 民族代码
	private String mzmc;    // 民族名称
	private String zzmmdm;  // 政治面貌代码
	private String zzmmmc;  // 政治面貌名称
	private String lxdh;    // 联系电话
	private String yddh;    // 移动电话
	private String email;   // 电子邮箱
	private String scbj;    // 生存标记

	/**
	 * Each upper-case key maps to the field of the same name, e.g. KSDWDM to ksdwdm. fastjson
	 * getString returns null for an absent key, so a missing key leaves that field null instead of
	 * failing. A null jsonObject throws NullPointerException at the first read.
	 */
	public static Teacher convertFromJSONObject(JSONObject jsonObject) {
		Teacher teacher = new Teacher();
		teacher.setGh(jsonObject.getString("GH"));
		teacher.setXm(jsonObject.getString("XM"));
		teacher.setYxsh(jsonObject.getString("YXSH"));
		teacher.setKsdwdm(jsonObject.getString("KSDWDM"));
		teacher.setKsdwmc(jsonObject.getString("KSDWMC"));
		teacher.setZglxdm(jsonObject.getString("ZGLXDM"));
		teacher.setZglxmc(jsonObject.getString("ZGLXMC"));
		teacher.setRyztdm(jsonObject.getString("RYZTDM"));
		teacher.setRyztmc(jsonObject.getString("RYZTMC"));
		teacher.setZjhm(jsonObject.getString("ZJHM"));
		teacher.setXbdm(jsonObject.getString("XBDM"));
		teacher.setXbmc(jsonObject.getString("XBMC"));
		teacher.setMzdm(jsonObject.getString("MZDM"));
		teacher.setMzmc(jsonObject.getString("MZMC"));
		teacher.setZzmmdm(jsonObject.getString("ZZMMDM"));
		teacher.setZzmmmc(jsonObject.getString("ZZMMMC"));
		teacher.setLxdh(jsonObject.getString("LXDH"));
		teacher.setYddh(jsonObject.getString("YDDH"));
		teacher.setEmail(jsonObject.getString("EMAIL"));
		teacher.setScbj(jsonObject.getString("SCBJ"));
		return teacher;
	}

	/**
	 * P_OA接口JSON Object转换: code fields come from keys ending in "M" (XBM, MZM, ZZMMM) and the
	 * ID number from SFZJH, as in Graduate.convertFromPOAJSONObject.
	 */
	public static Teacher convertFromPOAJSONObject(JSONObject jsonObject) {
		// Besides the keys named above, KSDWM, ZGLXM and RYZTM also drop the D. That makes seven
		// of the twenty keys differ from convertFromJSONObject, while the other thirteen match it.
		Teacher teacher = new Teacher();
		teacher.setGh(jsonObject.getString("GH"));
		teacher.setXm(jsonObject.getString("XM"));
		teacher.setYxsh(jsonObject.getString("YXSH"));
		teacher.setKsdwdm(jsonObject.getString("KSDWM"));
		teacher.setKsdwmc(jsonObject.getString("KSDWMC"));
		teacher.setZglxdm(jsonObject.getString("ZGLXM"));
		teacher.setZglxmc(jsonObject.getString("ZGLXMC"));
		teacher.setRyztdm(jsonObject.getString("RYZTM"));
		teacher.setRyztmc(jsonObject.getString("RYZTMC"));
		// Example: a record with SFZJH but no ZJHM fills zjhm here, while convertFromJSONObject
		// would leave zjhm null for the same record.
		teacher.setZjhm(jsonObject.getString("SFZJH"));
		teacher.setXbdm(jsonObject.getString("XBM"));
		teacher.setXbmc(jsonObject.getString("XBMC"));
		teacher.setMzdm(jsonObject.getString("MZM"));
		teacher.setMzmc(jsonObject.getString("MZMC"));
		teacher.setZzmmdm(jsonObject.getString("ZZMMM"));
		teacher.setZzmmmc(jsonObject.getString("ZZMMMC"));
		teacher.setLxdh(jsonObject.getString("LXDH"));
		teacher.setYddh(jsonObject.getString("YDDH"));
		teacher.setEmail(jsonObject.getString("EMAIL"));
		teacher.setScbj(jsonObject.getString("SCBJ"));
		return teacher;
	}

	/**
	 * The getters and setters only read and write their field, with no validation or trimming, so
	 * a null from either factory passes through unchanged.
	 */
	public String getGh() {
		return this.gh;
	}

	public String getXm() {
		return this.xm;
	}

	public String getYxsh() {
		return this.yxsh;
	}

	public String getKsdwdm() {
		return this.ksdwdm;
	}

	public String getKsdwmc() {
		return this.ksdwmc;
	}

	public String getZglxdm() {
		return this.zglxdm;
	}

	public String getZglxmc() {
		return this.zglxmc;
	}

	public String getRyztdm() {
		return this.ryztdm;
	}

	public String getRyztmc() {
		return this.ryztmc;
	}

	public String getZjhm() {
		return this.zjhm;
	}

	public String getXbdm() {
		return this.xbdm;
	}

	public String getXbmc() {
		return this.xbmc;
	}
	
	public String getMzdm() {
		return this.mzdm;
	}

	public String getMzmc() {
		return this.mzmc;
	}

	public String getZzmmdm() {
		return this.zzmmdm;
	}

	public String getZzmmmc() {
		return this.zzmmmc;
	}

	public String getLxdh() {
		return this.lxdh;
	}

	public String getYddh() {
		return this.yddh;
	}

	public String getEmail() {
		return this.email;
	}

	public String getScbj() {
		return this.scbj;
	}

	/**
	 * Both factories fill fields through these setters; each one accepts null and empty strings.
	 */
	public void setGh(final String gh) {
		this.gh = gh;
	}

	public void setXm(final String xm) {
		this.xm = xm;
	}

	public void setYxsh(final String yxsh) {
		this.yxsh = yxsh;
	}

	public void setKsdwdm(final String ksdwdm) {
		this.ksdwdm = ksdwdm;
	}

	public void setKsdwmc(final String ksdwmc) {
		this.ksdwmc = ksdwmc;
	}

	public void setZglxdm(final String zglxdm) {
		this.zglxdm = zglxdm;
	}

	public void setZglxmc(final String zglxmc) {
		this.zglxmc = zglxmc;
	}

	public void setRyztdm(final String ryztdm) {
		this.ryztdm = ryztdm;
	}

	public void setRyztmc(final String ryztmc) {
		this.ryztmc = ryztmc;
	}

	public void setZjhm(final String zjhm) {
		this.zjhm = zjhm;
	}

	public void setXbdm(final String xbdm) {
		this.xbdm = xbdm;
	}

	public void setXbmc(final String xbmc) {
		this.xbmc = xbmc;
	}

	public void setMzdm(final String mzdm) {
		this.mzdm = mzdm;
	}

	public void setMzmc(final String mzmc) {
		this.mzmc = mzmc;
	}

	public void setZzmmdm(final String zzmmdm) {
		this.zzmmdm = zzmmdm;
	}

	public void setZzmmmc(final String zzmmmc) {
		this.zzmmmc = zzmmmc;
	}

	public void setLxdh(final String lxdh) {
		this.lxdh = lxdh;
	}

	public void setYddh(final String yddh) {
		this.yddh = yddh;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public void setScbj(final String scbj) {
		this.scbj = scbj;
	}

	@Override
	public String toString() {
		// String concatenation prints a null field as the text null, e.g. a record built from JSON
		// without an EMAIL key shows email=null. The output includes the ID number and phone
		// fields exactly as stored.
		return "Teacher(gh=" + this.getGh() + ", xm=" + this.getXm() + ", yxsh=" + this.getYxsh() + ", ksdwdm=" + this.getKsdwdm() + ", ksdwmc=" + this.getKsdwmc() + ", zglxdm=" + this.getZglxdm() + ", zglxmc=" + this.getZglxmc() + ", ryztdm=" + this.getRyztdm() + ", ryztmc=" + this.getRyztmc() + ", zjhm=" + this.getZjhm() + ", xbdm=" + this.getXbdm() + ", xbmc=" + this.getXbmc() + ", mzdm=" + this.getMzdm() + ", mzmc=" + this.getMzmc() + ", zzmmdm=" + this.getZzmmdm() + ", zzmmmc=" + this.getZzmmmc() + ", lxdh=" + this.getLxdh() + ", yddh=" + this.getYddh() + ", email=" + this.getEmail() + ", scbj=" + this.getScbj() + ")";
	}
}
