/*
 * Holds one scene: its ids, name, memo, app type, enabled flag and a comma-separated list of
 * attest ids. getSupportAttestIds splits that list. The class is Serializable and keeps no logic
 * beyond that split and toString.
 */
package com.mirario.insititute.attest.server.remote.domain.attest.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class AttestScene implements Serializable {

	private static final long serialVersionUID = -7454760114998190854L;
	
	private String id;
	private String sceneId;
	private String sceneName;
	private String memo;
	private String supportAppType;
	/**
	 * Comma-separated attest ids, read through getSupportAttestIds.
	 */
	private String supportAttests;
	private Boolean enabled;
	
	/**
	 * "a,b" gives [a, b]. Items are not trimmed, so "a, b" gives "a" and " b". Trailing empty
	 * items are dropped, so "a,b," also gives [a, b], while "" gives one empty string. The list
	 * has a fixed size, so add or remove throws. A null field gives null.
	 */
	public List<String> getSupportAttestIds() {
		
		if (this.supportAttests != null) {
			return Arrays.asList(this.supportAttests.split(","));
		}
		
		return null;
	}
	
	
	/**
	 * Values are read through the getters, so an overriding getter changes this output too.
	 */
	@Override
	public String toString() {
		return "AttestScene(" +
				"id=" + this.getId() +
				", sceneId=" + this.getSceneId() +
				", sceneName=" + this.getSceneName() +
				", memo=" + this.getMemo() +
				", supportAppType=" + this.getSupportAppType() +
				", supportAttests=" + this.getSupportAttests() +
				", enabled=" + this.getEnabled() +
				")";
	}

	public String getId() {
		return this.id;
	}

	public void setId(final String id) {
		this.id = id;
	}
	public String getSceneId() {
		return this.sceneId;
	}

	public void setSceneId(final String sceneId) {
		this.sceneId = sceneId;
	}
	public String getSceneName() {
		return this.sceneName;
	}

	public void setSceneName(final String sceneName) {
		this.sceneName = sceneName;
	}
	public String getMemo() {
		return this.memo;
	}

	public void setMemo(final String memo) {
		this.memo = memo;
	}
	public String getSupportAppType() {
		return this.supportAppType;
	}

	public void setSupportAppType(final String supportAppType) {
		this.supportAppType = supportAppType;
	}
	public String getSupportAttests() {
		return this.supportAttests;
	}

	public void setSupportAttests(final String supportAttests) {
		this.supportAttests = supportAttests;
	}
	public Boolean getEnabled() {
		return this.enabled;
	}

	public void setEnabled(final Boolean enabled) {
		this.enabled = enabled;
	}
}
