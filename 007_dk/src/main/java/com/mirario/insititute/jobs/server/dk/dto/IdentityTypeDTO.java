/*
 * Holds one user identity category with its own id, code, name, enable and sort, plus the id, code
 * and name of a parent category. convertFromMap builds it from a map and copies only keys with
 * non-null values, so absent keys stay null. The map keys for the parent do not all match the
 * field names. The deleted flag starts false and is never taken from the map.
 */
package com.mirario.insititute.jobs.server.dk.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 用户身份类别
 */
public class IdentityTypeDTO implements Serializable {

	private static final long serialVersionUID = 60491997244221474L;
	/**
	 * Returns null for a null map. enable is true only for the text "true" in any case, and sort
	 * throws NumberFormatException on text that is not a whole number, such as "2.0".
	 */
	public static IdentityTypeDTO convertFromMap(Map map) {
		if (map == null) {
			return null;
		}
		IdentityTypeDTO dto = new IdentityTypeDTO();
		if (map.containsKey("id") && map.get("id") != null) {
			dto.setId(String.valueOf(map.get("id")));
		}
		if (map.containsKey("code") && map.get("code") != null) {
			dto.setCode(String.valueOf(map.get("code")));
		}
		if (map.containsKey("name") && map.get("name") != null) {
			dto.setName(String.valueOf(map.get("name")));
		}
		if (map.containsKey("enable") && map.get("enable") != null) {
			dto.setEnable(Boolean.valueOf(String.valueOf(map.get("enable"))));
		}
		if (map.containsKey("sort") && map.get("sort") != null) {
			dto.setSort(Long.valueOf(String.valueOf(map.get("sort"))));
		}
		// The parent id uses the full key parentIdentityTypeId, but code and name use the short
		// keys parentCode and parentName; a map that uses the long forms for these two leaves them
		// null.
		if (map.containsKey("parentIdentityTypeId") && map.get("parentIdentityTypeId") != null) {
			dto.setParentIdentityTypeId(String.valueOf(map.get("parentIdentityTypeId")));
		}
		if (map.containsKey("parentCode") && map.get("parentCode") != null) {
			dto.setParentIdentityTypeCode(String.valueOf(map.get("parentCode")));
		}
		if (map.containsKey("parentName") && map.get("parentName") != null) {
			dto.setParentIdentityTypeName(String.valueOf(map.get("parentName")));
		}
		return dto;
	}
	
	private Boolean deleted = false;
	private String id;
	private String code;
	private String name;
	private Boolean enable;
	private Long sort;

	/**
	 * These three fields are filled from differently named map keys, so renaming a field does not
	 * change which key feeds it.
	 */
	private String parentIdentityTypeId;
	private String parentIdentityTypeCode;
	private String parentIdentityTypeName;
	
	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getEnable() {
		return enable;
	}

	public void setEnable(Boolean enable) {
		this.enable = enable;
	}

	public Long getSort() {
		return sort;
	}

	public void setSort(Long sort) {
		this.sort = sort;
	}

	public String getParentIdentityTypeId() {
		return parentIdentityTypeId;
	}

	public void setParentIdentityTypeId(String parentIdentityTypeId) {
		this.parentIdentityTypeId = parentIdentityTypeId;
	}

	public String getParentIdentityTypeCode() {
		return parentIdentityTypeCode;
	}

	public void setParentIdentityTypeCode(String parentIdentityTypeCode) {
		this.parentIdentityTypeCode = parentIdentityTypeCode;
	}

	public String getParentIdentityTypeName() {
		return parentIdentityTypeName;
	}

	public void setParentIdentityTypeName(String parentIdentityTypeName) {
		this.parentIdentityTypeName = parentIdentityTypeName;
	}

}
