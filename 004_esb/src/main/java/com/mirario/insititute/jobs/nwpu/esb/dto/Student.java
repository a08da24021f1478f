/*
 * Holds one student record from the ESB as twenty string fields and builds it from a fastjson
 * JSONObject. ConvertFromJSONObject reads the plain key names, and ConvertFromPOAJSONObject reads
 * another layout whose keys differ for eight of the fields. Each factory creates a new object,
 * copies every value through its setter and returns it, so nothing is shared between calls or
 * instances. Both factory names begin with an upper-case C, unlike the lower-case
 * convertFromJSONObject on PyTeacher, so callers must match that case exactly.
 */
package com.mirario.insititute.jobs.nwpu.esb.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class Student implements Serializable {

    /**
     * Java serialization accepts earlier serialized Student data only while this value stays
     * unchanged. Changing it makes previously stored or sent objects fail to deserialize.
     */
    private static final long serialVersionUID = 8885029338917205838L;

    // Each field is filled from the upper-case key of the same name in the ESB record.

    private String xh;
    private String xm;
    private String xslbdm;
    private String xslbmc;
    private String yxsh;
    private String zydm;
    private String zymc;
    private String nj;
    private String zxzt;
    private String xjzt;
    private String zjhm;
    private String xbdm;
    private String xbmc;
    private String mzdm;
    private String mzmc;
    private String zzmmdm;
    private String zzmmmc;
    private String sjhm;
    private String email;
    private String scbj;

    /**
     * Each getString returns null when its key is absent and the value's toString form otherwise,
     * so an XH sent as the number 1001 is stored as "1001". Values are copied without checks, so
     * an empty record yields a Student whose twenty fields are all null. A null jsonObject throws
     * NullPointerException at the first getString.
     */
    public static Student ConvertFromJSONObject(JSONObject jsonObject) {
        Student o = new Student();
        o.setXh(jsonObject.getString("XH"));
        o.setXm(jsonObject.getString("XM"));
        o.setXslbdm(jsonObject.getString("XSLBDM"));
        o.setXslbmc(jsonObject.getString("XSLBMC"));
        o.setYxsh(jsonObject.getString("YXSH"));
        o.setZydm(jsonObject.getString("ZYDM"));
        o.setZymc(jsonObject.getString("ZYMC"));
        o.setNj(jsonObject.getString("NJ"));
        o.setZxzt(jsonObject.getString("ZXZT"));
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
     * P_OA接口JSON Object转换: code fields come from keys ending in "M" (XSLBM, ZYM, XBM, MZM,
     * ZZMMM), the grade from SZNJ, the ID number from SFZJH and the mobile number from YDDH, as in
     * Graduate.convertFromPOAJSONObject.
     */
    public static Student ConvertFromPOAJSONObject(JSONObject jsonObject) {
        Student o = new Student();
        // The twelve keys shared with ConvertFromJSONObject are XH, XM, XSLBMC, YXSH, ZYMC, ZXZT,
        // XJZT, XBMC, MZMC, ZZMMMC, EMAIL and SCBJ. If a plain-layout record is passed here, only
        // those fields get values and the other eight stay null.
        o.setXh(jsonObject.getString("XH"));
        o.setXm(jsonObject.getString("XM"));
        o.setXslbdm(jsonObject.getString("XSLBM"));
        o.setXslbmc(jsonObject.getString("XSLBMC"));
        o.setYxsh(jsonObject.getString("YXSH"));
        o.setZydm(jsonObject.getString("ZYM"));
        o.setZymc(jsonObject.getString("ZYMC"));
        // NJ is not read in this layout. A record holding NJ but no SZNJ leaves nj null.
        o.setNj(jsonObject.getString("SZNJ"));
        o.setZxzt(jsonObject.getString("ZXZT"));
        o.setXjzt(jsonObject.getString("XJZT"));
        // As with the other renamed keys, a missing SFZJH does not fall back to ZJHM, so zjhm
        // simply stays null.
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

    /**
     * Getters hand back the stored string as is, null included. Callers must expect null for any
     * key the source record lacked.
     */
    public String getXh() {
        return this.xh;
    }

    public String getXm() {
        return this.xm;
    }

    public String getXslbdm() {
        return this.xslbdm;
    }

    public String getXslbmc() {
        return this.xslbmc;
    }

    public String getYxsh() {
        return this.yxsh;
    }

    public String getZydm() {
        return this.zydm;
    }

    public String getZymc() {
        return this.zymc;
    }

    public String getNj() {
        return this.nj;
    }

    public String getZxzt() {
        return this.zxzt;
    }

    public String getXjzt() {
        return this.xjzt;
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

    public String getSjhm() {
        return this.sjhm;
    }

    public String getEmail() {
        return this.email;
    }

    public String getScbj() {
        return this.scbj;
    }

    /**
     * Setters store the value without trimming or validation. Both factories depend on them, so
     * adding a check here also changes what both converters accept.
     */
    public void setXh(final String xh) {
        this.xh = xh;
    }

    public void setXm(final String xm) {
        this.xm = xm;
    }

    public void setXslbdm(final String xslbdm) {
        this.xslbdm = xslbdm;
    }

    public void setXslbmc(final String xslbmc) {
        this.xslbmc = xslbmc;
    }

    public void setYxsh(final String yxsh) {
        this.yxsh = yxsh;
    }

    public void setZydm(final String zydm) {
        this.zydm = zydm;
    }

    public void setZymc(final String zymc) {
        this.zymc = zymc;
    }

    public void setNj(final String nj) {
        this.nj = nj;
    }

    public void setZxzt(final String zxzt) {
        this.zxzt = zxzt;
    }

    public void setXjzt(final String xjzt) {
        this.xjzt = xjzt;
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

    public void setSjhm(final String sjhm) {
        this.sjhm = sjhm;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setScbj(final String scbj) {
        this.scbj = scbj;
    }

    /**
     * Prints all twenty fields in declaration order. Null fields appear as "null".
     */
    @Override
    public String toString() {
        // Reads through the getters rather than the fields, so a getter override changes the
        // printed value. The labels are the lower-case field names, not the JSON keys, so "nj" is
        // shown even when the value came from SZNJ.
        return "Student(xh=" + this.getXh() + ", xm=" + this.getXm() + ", xslbdm=" + this.getXslbdm() + ", xslbmc=" + this.getXslbmc() + ", yxsh=" + this.getYxsh() + ", zydm=" + this.getZydm() + ", zymc=" + this.getZymc() + ", nj=" + this.getNj() + ", zxzt=" + this.getZxzt() + ", xjzt=" + this.getXjzt() + ", zjhm=" + this.getZjhm() + ", xbdm=" + this.getXbdm() + ", xbmc=" + this.getXbmc() + ", mzdm=" + this.getMzdm() + ", mzmc=" + this.getMzmc() + ", zzmmdm=" + this.getZzmmdm() + ", zzmmmc=" + this.getZzmmmc() + ", sjhm=" + this.getSjhm() + ", email=" + this.getEmail() + ", scbj=" + this.getScbj() + ")";
    }
}
