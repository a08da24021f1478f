/*
 * Holds one attest type's configuration: ids, name, memo, supported app types, an enabled flag and
 * the settings as raw JSON text. getSettingJSON parses that text on demand. The class is
 * Serializable; apart from that parse and toString it is plain fields with getters and setters.
 */
package com.mirario.insititute.attest.server.remote.domain.attest.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class AttestSetting implements Serializable {

	private static final long serialVersionUID = 1249274289190788416L;
	
	private String id;
	private String attestId;
	private String attestName;
	private String memo;
	private String supportAppTypes;
	private Boolean enabled;
	/**
	 * Raw JSON object text; it is kept as a String and parsed again on every getSettingJSON call.
	 */
	private String setting;

	public AttestSetting() {
	}

	/**
	 * Parses only non-blank text that begins with { and ends with }. "{\"a\":1}" gives {"a":1},
	 * while "[1]" or " {}" with a leading space gives null. Malformed text between the braces
	 * makes fastjson throw. Each call returns a new object, so edits to it do not change setting.
	 */
	public JSONObject getSettingJSON() {
		
		if (StringUtils.isNotBlank(setting)
				&& setting.startsWith("{")
				&& setting.endsWith("}")) {
			
			return JSONObject.parseObject(setting);
			
		}
		
		return null;
	}
	
	/**
	 * Built from the getters, and prints setting as raw text rather than parsed.
	 */
	@Override
	public String toString() {
		return "AttestSetting(" +
				"id=" + this.getId() +
				", attestId=" + this.getAttestId() +
				", attestName=" + this.getAttestName() +
				", memo=" + this.getMemo() +
				", supportAppTypes=" + this.getSupportAppTypes() +
				", enabled=" + this.getEnabled() +
				", setting=" + this.getSetting() +
				")";
	}

	public String getId() {
		return this.id;
	}

	public void setId(final String id) {
		this.id = id;
	}
	public String getAttestId() {
		return this.attestId;
	}

	public void setAttestId(final String attestId) {
		this.attestId = attestId;
	}
	public String getAttestName() {
		return this.attestName;
	}

	public void setAttestName(final String attestName) {
		this.attestName = attestName;
	}
	public String getMemo() {
		return this.memo;
	}

	public void setMemo(final String memo) {
		this.memo = memo;
	}
	public String getSupportAppTypes() {
		return this.supportAppTypes;
	}

	public void setSupportAppTypes(final String supportAppTypes) {
		this.supportAppTypes = supportAppTypes;
	}
	public Boolean getEnabled() {
		return this.enabled;
	}

	public void setEnabled(final Boolean enabled) {
		this.enabled = enabled;
	}
	public String getSetting() {
		return this.setting;
	}

	public void setSetting(final String setting) {
		this.setting = setting;
	}
}
