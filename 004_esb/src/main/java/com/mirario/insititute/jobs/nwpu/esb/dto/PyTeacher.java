/*
 * Holds one teacher record from the ESB as twelve string fields and builds it from a fastjson
 * JSONObject. There are two static factories for two record layouts. convertFromJSONObject reads
 * the plain keys, and convertFromPOAJSONObject reads the same keys for all but three fields. Each
 * factory creates a new object, copies every value through its setter and returns it, and nothing
 * is shared between calls or instances.
 */
package com.mirario.insititute.jobs.nwpu.esb.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class PyTeacher implements Serializable {

    /**
     * Java serialization accepts earlier serialized PyTeacher data only while this value stays the
     * same.
     */
    private static final long serialVersionUID = -7314816836833006378L;

    // Each field is filled from the upper-case key of the same name in the ESB record.

    private String gh;
    private String xm;
    private String yxsh;
    private String sfzx;
    private String sxrq;
    private String zjhm;
    private String xbdm;
    private String xbmc;
    private String sjhm;
    private String email;
    private String scbj;
    private String identitytype;

    /**
     * getString returns null for a missing key and the toString form of a non-string value, so a
     * numeric GH of 1001 is stored as "1001". Nothing is validated or trimmed, so an empty record
     * gives a PyTeacher with every field null. A null jsonObject throws NullPointerException at
     * the first getString.
     */
    public static PyTeacher convertFromJSONObject(JSONObject jsonObject) {
        PyTeacher o = new PyTeacher();
        o.setGh(jsonObject.getString("GH"));
        o.setXm(jsonObject.getString("XM"));
        o.setYxsh(jsonObject.getString("YXSH"));
        o.setSfzx(jsonObject.getString("SFZX"));
        o.setSxrq(jsonObject.getString("SXRQ"));
        o.setZjhm(jsonObject.getString("ZJHM"));
        o.setXbdm(jsonObject.getString("XBDM"));
        o.setXbmc(jsonObject.getString("XBMC"));
        o.setSjhm(jsonObject.getString("SJHM"));
        o.setEmail(jsonObject.getString("EMAIL"));
        o.setIdentitytype(jsonObject.getString("IDENTITYTYPE"));
        o.setScbj(jsonObject.getString("SCBJ"));
        return o;
    }

    /**
     * Builds a PyTeacher from one P_OA record: the ID number is SFZJH, the gender code XBM and the
     * mobile number YDDH, as in Graduate.convertFromPOAJSONObject.
     */
    public static PyTeacher convertFromPOAJSONObject(JSONObject jsonObject) {
        // The other nine keys match convertFromJSONObject. A plain-layout record holding ZJHM but
        // no SFZJH therefore leaves zjhm null here instead of failing.
        PyTeacher o = new PyTeacher();
        o.setGh(jsonObject.getString("GH"));
        o.setXm(jsonObject.getString("XM"));
        o.setYxsh(jsonObject.getString("YXSH"));
        o.setSfzx(jsonObject.getString("SFZX"));
        o.setSxrq(jsonObject.getString("SXRQ"));
        o.setZjhm(jsonObject.getString("SFZJH"));
        o.setXbdm(jsonObject.getString("XBM"));
        o.setXbmc(jsonObject.getString("XBMC"));
        o.setSjhm(jsonObject.getString("YDDH"));
        o.setEmail(jsonObject.getString("EMAIL"));
        o.setIdentitytype(jsonObject.getString("IDENTITYTYPE"));
        o.setScbj(jsonObject.getString("SCBJ"));
        return o;
    }

    /**
     * Getters return the stored string unchanged, null included, so callers must handle null for
     * any key the source record lacked.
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

    public String getSfzx() {
        return this.sfzx;
    }

    public String getSxrq() {
        return this.sxrq;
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

    public String getSjhm() {
        return this.sjhm;
    }

    public String getEmail() {
        return this.email;
    }

    public String getScbj() {
        return this.scbj;
    }

    public String getIdentitytype() {
        return this.identitytype;
    }

    /**
     * Setters store the value as given. Both factories go through them, so any check added here
     * also changes what both converters accept.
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

    public void setSfzx(final String sfzx) {
        this.sfzx = sfzx;
    }

    public void setSxrq(final String sxrq) {
        this.sxrq = sxrq;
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

    public void setSjhm(final String sjhm) {
        this.sjhm = sjhm;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setScbj(final String scbj) {
        this.scbj = scbj;
    }

    public void setIdentitytype(final String identitytype) {
        this.identitytype = identitytype;
    }

    @Override
    public String toString() {
        // Reads through the getters rather than the fields, so a subclass overriding a getter
        // changes this text. Null fields print as "null".
        return "PyTeacher(gh=" + this.getGh() + ", xm=" + this.getXm() + ", yxsh=" + this.getYxsh() + ", sfzx=" + this.getSfzx() + ", sxrq=" + this.getSxrq() + ", zjhm=" + this.getZjhm() + ", xbdm=" + this.getXbdm() + ", xbmc=" + this.getXbmc() + ", sjhm=" + this.getSjhm() + ", email=" + this.getEmail() + ", scbj=" + this.getScbj() + ", identitytype=" + this.getIdentitytype() + ")";
    }
}
